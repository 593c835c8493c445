/*
 * The plugin's logging interface; GitHubLogger writes through the IDE log.
 */
package com.github.cyvotia.platform.utils.observability

import kotlin.reflect.KClass

/**
 * Every level takes a message, with or without a nullable throwable; only warn and error also
 * accept a bare throwable.
 */
interface Logger {
    fun trace(message: String)
    fun trace(message: String, throwable: Throwable?)
    fun debug(message: String)
    fun debug(message: String, throwable: Throwable?)
    fun info(message: String)
    fun warn(message: String)
    fun warn(throwable: Throwable)
    fun warn(message: String, throwable: Throwable?)
    fun error(message: String)
    fun error(throwable: Throwable)
    fun error(message: String, throwable: Throwable?)

    companion object {
        // Reified, so getLogger<Foo>() needs no class argument; both factories build a
        // GitHubLogger.
        inline fun <reified T : Any> getLogger(): Logger = GitHubLogger(T::class.java)

        fun getInstance(type: KClass<*>): Logger = GitHubLogger(type.java)
    }
}
