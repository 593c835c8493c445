/*
 * Logger that writes through the IDE's log under the category of the class it is made for.
 */
package com.github.cyvotia.platform.utils.observability

/**
 * Every call forwards directly to one IDE logger created for type, so level filtering is left to
 * the IDE's log configuration.
 */
class GitHubLogger(type: Class<*>) : Logger {
    private val log = com.intellij.openapi.diagnostic.Logger.getInstance(type)

    override fun trace(message: String) = log.trace(message)

    /**
     * The message and the throwable go out as two separate trace entries; a null throwable logs
     * only the message.
     */
    override fun trace(message: String, throwable: Throwable?) {
        log.trace(message)
        throwable?.let { log.trace(it) }
    }

    override fun debug(message: String) = log.debug(message)

    /**
     * Unlike trace, the throwable is passed along with the message in one call.
     */
    override fun debug(message: String, throwable: Throwable?) = log.debug(message, throwable)

    override fun info(message: String) = log.info(message)

    override fun warn(message: String) = log.warn(message)

    override fun warn(throwable: Throwable) = log.warn(throwable)

    override fun warn(message: String, throwable: Throwable?) = log.warn(message, throwable)

    override fun error(message: String) = log.error(message)

    override fun error(throwable: Throwable) = log.error(throwable)

    override fun error(message: String, throwable: Throwable?) = log.error(message, throwable)
}
