// Stand-in for the IntelliJ Platform's @RequiresWriteLock: a plain host implementation, not the real platform.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class RequiresWriteLock(val generateAssertion: Boolean = true)
