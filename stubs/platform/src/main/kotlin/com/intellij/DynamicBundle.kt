// Stand-in for the IntelliJ Platform's DynamicBundle: a plain host implementation, not the real platform.
package com.intellij

import java.util.ResourceBundle

/** A message bundle loaded with the class loader of the subclass (the plugin's). */
open class DynamicBundle(private val bundleClass: Class<*>?, pathToBundle: String) : AbstractBundle(pathToBundle) {
    constructor(pathToBundle: String) : this(null, pathToBundle)

    override fun findBundle(pathToBundle: String, loader: ClassLoader): ResourceBundle =
        ResourceBundle.getBundle(pathToBundle, java.util.Locale.getDefault(), (bundleClass ?: javaClass).classLoader ?: loader)

    companion object {
        @JvmStatic
        fun getLocale(): java.util.Locale = java.util.Locale.getDefault()

        /** A message from bundle [path] as the class loader [loader] sees it, or null when missing. */
        @JvmStatic
        fun messageOrNull(path: String, loader: ClassLoader, key: String, vararg params: Any?): String? = try {
            messageOrNull(ResourceBundle.getBundle(path, java.util.Locale.getDefault(), loader), key, *params)
        } catch (_: java.util.MissingResourceException) { null }
    }
}
