// Stand-in for the IntelliJ Platform's xmlb @Property: a plain host implementation, not the real platform.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class Property(val surroundWithTag: Boolean = true, val alwaysWrite: Boolean = false, val flat: Boolean = false)
