// Stand-in for the IntelliJ Platform's xmlb @XMap: a plain host implementation, not the real platform.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class XMap(
    val propertyElementName: String = "",
    val entryTagName: String = "entry",
    val keyAttributeName: String = "key",
    val valueAttributeName: String = "value",
)
