/*
 * Checks whether the platform's new UI is enabled by looking up NewUI.isEnabled reflectively once,
 * then calling it on each query.
 */
package com.github.cyvotia.platform.utils

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import java.lang.reflect.Method

object UiVersionUtil {
    private val log = GitHubLogger(UiVersionUtil::class.java)
    var method: Method? = null

    init {
        // Looked up reflectively because older platforms have no NewUI class.
        try {
            val newUIClass = Class.forName("com.intellij.ui.NewUI")
            method = newUIClass.getMethod("isEnabled")
        } catch (e: Exception) {
            log.debug("New UI is not present in platform")
        }
    }

    fun isNewUIEnabled(): Boolean {
        return try {
            // A null method makes this cast throw, so a missing method or a failed call both
            // return false.
            method?.invoke(null) as Boolean
        } catch (e: Exception) {
            false
        }
    }
}
