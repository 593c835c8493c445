// Stand-in for the IntelliJ Platform's Notification: a plain host implementation, not the real platform.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

/** A notification: shown by Notifications.Bus (a balloon in the main window, a line in idea.log). */
open class Notification(
    val groupId: String,
    @set:JvmName("setTitleValue") var title: String,
    @set:JvmName("setContentValue") var content: String,
    val type: NotificationType,
) {
    constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

    val actions = CopyOnWriteArrayList<AnAction>()
    private val expireCallbacks = CopyOnWriteArrayList<Runnable>()
    @Volatile var isExpired: Boolean = false
        private set
    @set:JvmName("setSubtitleValue")
    var subtitle: String? = null
    @set:JvmName("setIconValue")
    var icon: Icon? = null
    @set:JvmName("setImportantValue")
    var isImportant: Boolean = false
    @set:JvmName("setSuggestionTypeValue")
    var isSuggestionType: Boolean = false
    @set:JvmName("setDisplayIdValue")
    var displayId: String? = null
    @set:JvmName("setListenerValue")
    var listener: NotificationListener? = null
    var project: Project? = null
        internal set

    fun addAction(action: AnAction): Notification { actions.add(action); return this }
    fun addActions(actions: Collection<AnAction>): Notification { this.actions.addAll(actions); return this }
    fun setTitle(title: String?): Notification { this.title = title ?: ""; return this }
    fun setTitle(title: String?, subtitle: String?): Notification { this.title = title ?: ""; this.subtitle = subtitle; return this }
    fun setContent(content: String?): Notification { this.content = content ?: ""; return this }
    fun setSubtitle(subtitle: String?): Notification { this.subtitle = subtitle; return this }
    fun setIcon(icon: Icon?): Notification { this.icon = icon; return this }
    fun setImportant(important: Boolean): Notification { isImportant = important; return this }
    fun setSuggestionType(suggestion: Boolean): Notification { isSuggestionType = suggestion; return this }
    fun setDisplayId(id: String): Notification { displayId = id; return this }
    fun setListener(listener: NotificationListener?): Notification { this.listener = listener; return this }
    fun hasContent(): Boolean = content.isNotEmpty()
    fun hasTitle(): Boolean = title.isNotEmpty()

    fun whenExpired(runnable: Runnable): Notification { expireCallbacks.add(runnable); return this }

    fun expire() {
        if (isExpired) return
        isExpired = true
        expireCallbacks.forEach { runCatching { it.run() } }
        com.intellij.notification.impl.NotificationsManagerImpl.expired(this)
    }

    open fun notify(project: Project?) {
        this.project = project
        Notifications.Bus.notify(this, project)
    }

    override fun toString(): String = "Notification($groupId, $type, $title: $content)"
}
