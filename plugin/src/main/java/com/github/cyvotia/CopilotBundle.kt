/*
 * The plugin's message bundle: texts come from messages/CopilotBundle.properties, formatted with
 * the given parameters.
 */
package com.github.cyvotia

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

const val BUNDLE = "messages.CopilotBundle"

object CopilotBundle : DynamicBundle(BUNDLE) {

    @JvmStatic
    operator fun get(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
