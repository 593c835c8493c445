// Stand-in for the IntelliJ Platform's InputValidator: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

interface InputValidator {
    fun checkInput(inputString: String?): Boolean
    fun canClose(inputString: String?): Boolean
}
