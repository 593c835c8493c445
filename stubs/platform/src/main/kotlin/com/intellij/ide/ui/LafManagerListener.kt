// Stand-in for the IntelliJ Platform's LafManagerListener: a plain host implementation, not the real platform.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

/** Told (on the application bus) after the look and feel changed. */
fun interface LafManagerListener {
    fun lookAndFeelChanged(source: LafManager)

    companion object {
        @JvmField val TOPIC: Topic<LafManagerListener> = Topic("LaF changed", LafManagerListener::class.java)
    }
}
