// Stand-in for the IntelliJ Platform's MessageConstants: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

object MessageConstants {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2

    @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.PROPERTY)
    @Retention(AnnotationRetention.SOURCE)
    annotation class YesNoCancelResult
}
