package com.intellij.openapi.util
// Stand-in for the IntelliJ Platform's UserDataHolderBase: a plain host implementation, not the real platform.
open class UserDataHolderBase : UserDataHolder {
    private val userData = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()
    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
    override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) userData.remove(key) else userData[key] = value }
    fun <T> putUserDataIfAbsent(key: Key<T>, value: T & Any): T & Any {
        @Suppress("UNCHECKED_CAST")
        return userData.putIfAbsent(key, value) as T? ?: value
    }
    fun copyUserDataTo(other: UserDataHolderBase) { other.userData.putAll(userData) }
}
