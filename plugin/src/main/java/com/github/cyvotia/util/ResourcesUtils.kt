/*
 * Loads a classpath resource as text, returning empty text when it is missing.
 */
package com.github.cyvotia.util

object ResourcesUtils {
    fun load(path: String): String {
        // A path without a leading slash resolves relative to this object's package.
        val resource = javaClass.getResource(path)
        return resource?.readText() ?: ""
    }
}
