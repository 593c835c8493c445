/*
 * Renders a welcome page whose text follows the sign-in status. The init block subscribes the page
 * to status events on the application message bus, reads the IDE's version name and renders once.
 * Each later event stores the new status and rebuilds the title and content. When not signed in,
 * the content carries a link whose activation starts interactive login.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager

import javax.swing.event.HyperlinkEvent

import kotlinx.html.a
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class WelcomePage(nextPage : PageProgress? = null, previousPage : PageProgress? = null, parentDisposable: Disposable) : Page(nextPage, previousPage), CopilotStatusListener {

	/**
	 * Seeded from the status service so that the first render reflects the state held before any
	 * event arrives.
	 */
	private var currentStatus: CopilotStatus? = CopilotStatusService.getCurrentStatus().first

	companion object {
		const val LOGIN = "login"
	}

	private val ideName: String

	init {
		// The connection is bound to parentDisposable, so the subscription ends when that
		// disposable is disposed.
		ApplicationManager
			.getApplication()
			.messageBus
			.connect(parentDisposable)
			.subscribe(
					CopilotStatusListener.TOPIC,
					this
			)

		val applicationInfo = ApplicationInfo.getInstance()
		ideName = applicationInfo.versionName

		// Must come after the ideName assignment, since updateContent reads it.
		updateContent()

		content.addHyperlinkListener { event ->
			if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
				// The link's href is the LOGIN marker rather than a URL, so matching the
				// description picks out the sign-in link.
				if (event.description == LOGIN) {
					GitHubService.getInstance().loginInteractive(project)
				}
			}
		}
	}

	private fun updateContent() {
		title.text = createHTML().h1 {
			+
			"Welcome to GitHub Copilot ${if (ideName.isNotBlank()) "for $ideName" else ""}"
		}

		content.text = createHTML().div {
			+"GitHub Copilot is your AI pair programmer${
			if (ideName.isNotBlank())
				", now in $ideName"
			else ""
			}. Get autocomplete-style suggestions as you code, fix code, generate tests, and much more!"

			if (currentStatus == CopilotStatus.NotSignedIn) {
				br
				br
				+"GitHub Copilot${if (ideName.isNotBlank()) " for $ideName" else ""} requires a GitHub account. Sign in to your GitHub account to get started."
				br
				br
				a(
					href = LOGIN
				) {
					+"Sign in to GitHub"
				}
			}
		}
	}

	override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
		currentStatus = status
		updateContent()
	}

}
