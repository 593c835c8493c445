// Stand-in for the IntelliJ Platform's xmlb @Attribute: a plain host implementation, not the real platform.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class Attribute(val value: String = "")
