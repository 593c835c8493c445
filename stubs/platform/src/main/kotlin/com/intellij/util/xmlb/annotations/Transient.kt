// Stand-in for the IntelliJ Platform's xmlb @Transient: a plain host implementation, not the real platform.
package com.intellij.util.xmlb.annotations

/** The property is not saved. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class Transient
