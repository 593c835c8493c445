// Stand-in for the IntelliJ Platform's AbstractBundle: a plain host implementation, not the real platform.
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.function.Supplier

/** A message bundle (`.properties` on the classpath); messages are formatted with MessageFormat. */
open class AbstractBundle(private val pathToBundle: String) {
    @Volatile private var bundle: ResourceBundle? = null

    protected open fun findBundle(pathToBundle: String, loader: ClassLoader): ResourceBundle =
        ResourceBundle.getBundle(pathToBundle, java.util.Locale.getDefault(), loader)

    fun getResourceBundle(): ResourceBundle = bundle ?: findBundle(pathToBundle, javaClass.classLoader).also { bundle = it }

    fun getMessage(key: String, vararg params: Any?): String = message(getResourceBundle(), key, *params)

    fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }

    fun messageOrNull(key: String, vararg params: Any?): String? = messageOrNull(getResourceBundle(), key, *params)

    fun messageOrDefault(key: String, defaultValue: String?, vararg params: Any?): String? =
        messageOrNull(key, *params) ?: defaultValue?.let { format(it, *params) }

    fun containsKey(key: String): Boolean = getResourceBundle().containsKey(key)

    companion object {
        @JvmStatic
        fun message(bundle: ResourceBundle, key: String, vararg params: Any?): String =
            messageOrNull(bundle, key, *params) ?: "!$key!"

        @JvmStatic
        fun messageOrNull(bundle: ResourceBundle, key: String, vararg params: Any?): String? {
            val value = try { bundle.getString(key) } catch (_: MissingResourceException) { return null }
            return format(value, *params)
        }

        // This stub formats the raw text only and leaves mnemonic markers such as "&" in place,
        // unlike the IntelliJ Platform, whose bundles also turn those markers into mnemonics.
        internal fun format(value: String, vararg params: Any?): String =
            if (params.isEmpty() && !value.contains("''")) value else try { MessageFormat(value).format(params) } catch (_: Exception) { value }
    }
}
