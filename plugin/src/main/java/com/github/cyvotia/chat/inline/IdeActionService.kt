/*
 * Uses reflection to collect the values of every public static field of IdeActions, and caches the
 * list on the first read of ideActions.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.actionSystem.IdeActions

import java.lang.reflect.Modifier

/**
 * This class holds a list of supported action ids that are defined in the `IdeActions` class.
 */
object IdeActionService {
    private var _ideActions: List<String>? = null

    val ideActions: List<String>
        get() {
            if (_ideActions == null) {
                _ideActions = allIdeActionIds()
            }
            return _ideActions!!
        }

    private fun allIdeActionIds(): List<String> {
        return try {
            IdeActions::class.java.declaredFields
                .filter { field ->
                    field.modifiers and Modifier.PUBLIC != 0 && field.modifiers and Modifier.STATIC != 0
                }
                .map { it.get(null) as String }
        } catch (e: Exception) {
            // Any reflection or cast failure, such as a field whose value is not a String, yields
            // an empty list, which is then cached like any other result.
            emptyList()
        }
    }
}
