package com.intellij.openapi.util
// Stand-in for the IntelliJ Platform's Key: a plain host implementation, not the real platform.
open class Key<T>(private val name: String) {
    fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
    fun get(holder: UserDataHolder?, defaultValue: T): T = get(holder) ?: defaultValue
    fun set(holder: UserDataHolder?, value: T?) { holder?.putUserData(this, value) }
    fun isIn(holder: UserDataHolder?): Boolean = get(holder) != null
    override fun toString(): String = name
    companion object {
        @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
    }
}
