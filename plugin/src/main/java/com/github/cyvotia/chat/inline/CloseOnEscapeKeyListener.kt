/*
 * Listens for key presses on an inline chat component and, on Escape, asks the application-level
 * InlineChatService to close that same component.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.application.ApplicationManager
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class CloseOnEscapeKeyListener(private val component: InlineChatComponent) : KeyAdapter() {
	override fun keyPressed(e: KeyEvent?) {
		e?.let {
			if (it.keyCode == KeyEvent.VK_ESCAPE) {
				val serviceClass = InlineChatService::class.java
				// If the service is missing, Escape throws instead of doing nothing; null events
				// are skipped above.
				val service = ApplicationManager.getApplication().getService(serviceClass)
					?: throw RuntimeException("Cannot find service " + serviceClass.name + " (classloader: " + serviceClass.classLoader)
				service.closeInlineChat(component)
			}
		}
	}
}
