package com.intellij.openapi.util
// Stand-in for the IntelliJ Platform's UserDataHolder: a plain host implementation, not the real platform.
interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}
