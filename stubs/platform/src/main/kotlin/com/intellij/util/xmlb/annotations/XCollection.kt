// Stand-in for the IntelliJ Platform's xmlb @XCollection: a plain host implementation, not the real platform.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class XCollection(
    val propertyElementName: String = "",
    val elementName: String = "",
    val valueAttributeName: String = "",
    val elementTypes: Array<kotlin.reflect.KClass<*>> = [],
    val style: Style = Style.v1,
) {
    @Suppress("EnumEntryName")
    enum class Style { v1, v2 }
}
