// Stand-in for the IntelliJ Platform's @RequiresBackgroundThread: a plain host implementation, not the real platform.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class RequiresBackgroundThread(val generateAssertion: Boolean = true)
