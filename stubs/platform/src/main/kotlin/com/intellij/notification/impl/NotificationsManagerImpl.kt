// Stand-in for the IntelliJ Platform's notification display: a plain host implementation, not the real platform.
package com.intellij.notification.impl

import com.intellij.ide.DataManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Keeps every shown notification ([all], for tests), logs it to idea.log, and shows a balloon panel in the bottom
 * right of the project's main window (once that window shows) with the content and one button per action; expired
 * ones disappear.
 */
object NotificationsManagerImpl {
    private val LOG = Logger.getInstance("#com.intellij.notification")
    private val shown = CopyOnWriteArrayList<Notification>()
    private val balloons = java.util.concurrent.ConcurrentHashMap<Notification, JComponent>()

    /** All notifications shown so far (newest last). */
    @JvmStatic
    val all: List<Notification> get() = shown.toList()

    @JvmStatic
    fun active(): List<Notification> = shown.filter { !it.isExpired }

    fun clear() = shown.clear()

    fun show(n: Notification, project: Project?) {
        shown.add(n)
        val line = "Notification [${n.groupId}] ${n.type}: ${n.title} ${n.content}".trim()
        when (n.type) {
            NotificationType.ERROR -> LOG.warn(line)
            else -> LOG.info(line)
        }
        val group = NotificationGroupManager.getInstance().takeIf { it.isGroupRegistered(n.groupId) }?.getNotificationGroup(n.groupId)
        if (group?.displayType == NotificationDisplayType.NONE) return
        if (project == null) return
        SwingUtilities.invokeLater { balloon(n, project) }
    }

    /** Balloons notified before their project's main window showed: shown once it does ([frameShown]). */
    private val pending = CopyOnWriteArrayList<Pair<Notification, Project>>()

    /** Called by the host on the EDT once [project]'s main window shows. */
    fun frameShown(project: Project) {
        pending.removeIf { it.second.isDisposed }
        for (p in pending.filter { it.second === project }) {
            pending.remove(p)
            balloon(p.first, project)
        }
    }

    private fun balloon(n: Notification, project: Project) {
        if (n.isExpired || project.isDisposed) return
        val frame = WindowManager.getInstance().getFrame(project)
        if (frame == null || !frame.isShowing) {
            pending.add(n to project)
            return
        }
        val panel = JPanel(BorderLayout())
        panel.border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY), BorderFactory.createEmptyBorder(6, 8, 6, 8))
        val text = JEditorPane("text/html", "<html><b>${n.title}</b>${if (n.title.isNotEmpty()) "<br>" else ""}${n.content}</html>")
        text.isEditable = false
        text.addHyperlinkListener { e ->
            if (e.eventType == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) n.listener?.hyperlinkUpdate(n, e)
        }
        panel.add(text, BorderLayout.CENTER)
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
        for (a in n.actions) {
            val b = JButton(a.templatePresentation.text)
            b.addActionListener {
                val ctx = SimpleDataContext.builder().add(NotificationAction.NOTIFICATION_KEY, n)
                    .setParent(DataManager.getInstance().getDataContext(frame.rootPane)).build()
                ActionUtil.invokeAction(a, ctx, ActionPlaces.NOTIFICATION, null)
            }
            buttons.add(b)
        }
        val close = JButton("×")
        close.addActionListener { n.expire() }
        buttons.add(close)
        panel.add(buttons, BorderLayout.SOUTH)
        val layered = frame.layeredPane
        val size = panel.preferredSize
        val w = minOf(420, size.width.coerceAtLeast(260))
        // laid out at that width first, so the height is that of the text wrapped there
        panel.setSize(w, 240); panel.doLayout()
        val h = panel.getPreferredSize().height.coerceAtMost(240)
        panel.setBounds(layered.width - w - 16, layered.height - h - 40 - balloons.size * (h + 8), w, h)
        // on the popup layer, above the window's content (so the editor's repaints don't paint over it)
        layered.setLayer(panel, JLayeredPane.POPUP_LAYER)
        layered.add(panel)
        balloons[n] = panel
        // Expired by another thread while the balloon was built (a review done in milliseconds): it goes at once.
        if (n.isExpired) expired(n)
        layered.revalidate(); layered.repaint()
        if (n.type == NotificationType.INFORMATION && !n.isImportant && n.actions.isEmpty()) {
            javax.swing.Timer(10000) { n.expire() }.apply { isRepeats = false; start() }
        }
    }

    fun expired(n: Notification) {
        val b = balloons.remove(n) ?: return
        SwingUtilities.invokeLater {
            val parent = b.parent
            parent?.remove(b)
            parent?.repaint()
        }
    }
}
