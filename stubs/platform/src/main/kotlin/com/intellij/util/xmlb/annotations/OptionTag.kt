// Stand-in for the IntelliJ Platform's xmlb @OptionTag: a plain host implementation, not the real platform.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class OptionTag(
    val value: String = "",
    val tag: String = "option",
    val nameAttribute: String = "name",
    val valueAttribute: String = "value",
    val converter: kotlin.reflect.KClass<*> = Any::class,
)
