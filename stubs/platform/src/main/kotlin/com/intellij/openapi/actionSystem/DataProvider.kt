// Stand-in for the IntelliJ Platform's DataProvider: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

fun interface DataProvider {
    fun getData(dataId: String): Any?
}
