/*
 * Keeps a scroll pane following new content while the view sits at the bottom, and lets scrolling
 * up stop that. A scroll-bar adjustment listener maintains an isSticky flag: two consecutive
 * upward moves clear it, and reaching the end sets it again. Resizes of the scroll bar or target
 * scroll to the bottom when sticky or on the first resize. They also resize named padding panels
 * so the stored user and copilot messages plus padding fill the viewport. The manager is stored as
 * a client property on the scroll pane, so findManager can reach it from any nested component, and
 * notifyUserAction pauses resize scrolling for 100 ms.
 */
package com.github.cyvotia.ui.manager

import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Container
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicLong
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.math.max

class StickyScrollingManager(
    private val target: JComponent,
    private val scrollPane: JScrollPane,
    private val isAutoScrollEnabled: Boolean = true
) : ScrollingManager(scrollPane) {
    /**
     * Previous scroll-bar value, compared with each adjustment to detect upward movement.
     */
    private var lastVerticalValue = 0
    /**
     * Number of consecutive decreasing adjustments needed before stickiness is dropped, so a
     * single upward event is ignored.
     */
    private val debounceCount: Int = 2
    private var currentDebounceCount = 0
    private var forceInitialScroll: Boolean = true // Force scroll to ensure spacing is applied on load
    /**
     * Starts equal to isAutoScrollEnabled, so a disabled manager begins non-sticky.
     */
    private var isSticky: Boolean = isAutoScrollEnabled

    var userMessageComponent: JComponent? = null
    var copilotMessageComponent: JComponent? = null

    /**
     * Re-entrancy guard, since scrolling and padding changes inside the handler can raise further
     * resize events.
     */
    private var isHandlingResize = false

    /**
     * Epoch milliseconds of the last external scroll, held atomically so the resize handler reads
     * the latest write from notifyExternalScroll.
     */
    private val lastExternalScrollTime = AtomicLong(0)
    private val externalScrollSuppressionWindow = 100L // ms

    init {
        // Associate this manager with the scrollPane
        scrollPane.putClientProperty(CLIENT_PROPERTY_KEY, this)

        // A click sets stickiness by whether the scroll bar's value plus extent reaches its maximum,
        // and restarts the upward-move count.
        scrollPane.verticalScrollBar.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                val point = e?.point
                if (point != null) {
                    isSticky =
                        scrollPane.verticalScrollBar.let { bar -> bar.value + bar.visibleAmount >= bar.maximum }
                    currentDebounceCount = 0
                }
            }
        })

        scrollPane.verticalScrollBar.addAdjustmentListener {
            // With auto-scroll disabled, every adjustment forces stickiness off and only the last
            // value is tracked.
            if (!isAutoScrollEnabled) {
                isSticky = false
                lastVerticalValue = it.value
                return@addAdjustmentListener
            }

            // Example: values 500, 480, 460 give counts 1 then 2, so isSticky turns false; 500,
            // 480, 490 resets the count to 0 instead.
            if (lastVerticalValue > it.value) {
                currentDebounceCount++
            } else {
                currentDebounceCount = 0
            }

            if (currentDebounceCount >= debounceCount) {
                isSticky = false
                currentDebounceCount = 0
            }

            this.scrollPane.verticalScrollBar.apply {
                // Runs after the upward check, so reaching the end re-enables stickiness even in
                // the same event; maximum 1000, extent 200, value 800 counts as the end.
                if ((this.value + this.visibleAmount) >= this.maximum) {
                    isSticky = true
                    currentDebounceCount = 0
                }
            }

            lastVerticalValue = it.value
        }

        // One adapter serves both the scroll bar and the target, so a resize of either can trigger
        // the scroll.
        object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                if (!isHandlingResize && !shouldSuppressAutoScroll()) {
                    try {
                        isHandlingResize = true

                        // forceInitialScroll lets the first handled resize scroll and size the
                        // padding even when not sticky; it is cleared only after that run.
                        if (isSticky || forceInitialScroll) {
                            scrollToBottom()
                            setupPaddingResizeListener()

                            if (forceInitialScroll) {
                                forceInitialScroll = false
                            }
                        }
                    } finally {
                        // Clears the guard even if scrolling throws, so later resizes are still
                        // handled.
                        isHandlingResize = false
                    }
                }
            }
        }.run {
            scrollPane.verticalScrollBar.addComponentListener(this)
            target.addComponentListener(this)
        }
    }

    /**
     * Public method to update the isSticky flag.
     */
    fun setSticky(sticky: Boolean) {
        isSticky = sticky
    }

    /**
     * Notify that an external scroll happened.
     */
    fun notifyExternalScroll() {
        lastExternalScrollTime.set(System.currentTimeMillis())
    }

    private fun shouldSuppressAutoScroll(): Boolean {
        val timeSinceExternalScroll = System.currentTimeMillis() - lastExternalScrollTime.get()
        // Example: an external scroll at 1000 ms suppresses a resize at 1060 ms (60 < 100) but not
        // one at 1100 ms.
        return timeSinceExternalScroll < externalScrollSuppressionWindow
    }

    /**
     * Public method to update the forceInitialScroll flag.
     */
    fun setForceInitialScroll(force: Boolean) {
        forceInitialScroll = force
    }

    /**
     * Scrolls the user's message to the top of the visible area.
     */
    fun scrollUserMessageToTop() {
        // Setting the value to maximum is clamped by the scroll-bar model to maximum minus the
        // visible extent, which is the bottom.
        ApplicationManager.getApplication().invokeLater {
            scrollPane.verticalScrollBar.value = scrollPane.verticalScrollBar.maximum
        }
    }

    /**
     * Creates a padding panel sized to the viewport height left over after the
     * user message, the copilot message and the extra padding.
     */
    fun createMessagePaddingPanel(
        panelName: String = "message-padding-panel",
        userMessageComponent: JComponent,
        copilotMessageComponent: JComponent,
        extraPadding: Int = 0
    ): JPanel {
        // Store references to the components for resize handling
        this.userMessageComponent = userMessageComponent
        // Stored so setupPaddingResizeListener can recompute padding on later resizes.
        this.copilotMessageComponent = copilotMessageComponent

        val paddingPanel = JPanel().apply {
            name = panelName
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }

        available@ run {
            val availableHeight = scrollPane.viewport.height
            val userMessageHeight = userMessageComponent.preferredSize.height
            val copilotMessageHeight = copilotMessageComponent.preferredSize.height

            // Example: viewport 800, copilot 300, user 100, extra 50 gives 350; this value is
            // clamped at zero.
            val requiredPadding = max(0, availableHeight - copilotMessageHeight - userMessageHeight - extraPadding)

            paddingPanel.apply {
                    // Equal minimum, preferred and maximum sizes fix the panel's height in the
                    // BoxLayout.
                    preferredSize = Dimension(1, requiredPadding)
                    minimumSize = preferredSize
                    maximumSize = preferredSize
                    isOpaque = false
                    isFocusable = false    // Don't allow focus
                }
        }

        return paddingPanel
    }

    /**
     * Removes all padding panels from the target component.
     */
    fun cleanupPaddingPanels(panelName: String = "message-padding-panel") {
        // Only direct JPanel children with the given name are removed.
        target.components.filterIsInstance<JPanel>()
            .filter { it.name == panelName }
            .forEach { target.remove(it) }
        target.revalidate()
        target.repaint()
    }

    /**
     * Resizes the padding panels to the space left by the stored messages and
     * scrolls the user's message to the top.
     */
    private fun setupPaddingResizeListener() {
        // Returns early until createMessagePaddingPanel has stored both components.
        val userComponent = userMessageComponent ?: return
        val copilotComponent = copilotMessageComponent ?: return

        val availableHeight = this.scrollPane.viewport.height
        val userMessageHeight = userComponent.preferredSize.height
        val copilotMessageHeight = copilotComponent.preferredSize.height

        // Clamped at zero: viewport 600 with messages 400 and 300 gives 0 rather than -100;
        // extraPadding is not subtracted here.
        val paddingHeight = max(0, availableHeight - userMessageHeight - copilotMessageHeight)

        // Matches only the default panel name, so panels created under another name keep their
        // initial height.
        target.components.filterIsInstance<JPanel>()
            .filter { it.name == "message-padding-panel" }
            .forEach { paddingPanel ->
                paddingPanel.apply {
                    // Keeps each panel's current width and replaces only the height.
                    preferredSize = Dimension(preferredSize.width, paddingHeight)
                    minimumSize = preferredSize
                    maximumSize = preferredSize
                }
            }

        target.revalidate()

        // Scroll the user's message to the top
        scrollUserMessageToTop()
        scrollPane.revalidate()
        scrollPane.repaint()
    }

    companion object {
        const val CLIENT_PROPERTY_KEY = "StickyScrollingManager"

        /**
         * Finds the StickyScrollingManager associated with the given component.
         * Traverses up the parent hierarchy to find the JScrollPane and retrieves the manager.
         *
         * @param component The component to start searching from
         * @return The StickyScrollingManager if found, null otherwise
         */
        @RequiresEdt
        @JvmStatic
        fun findManager(component: JComponent): StickyScrollingManager? {
            // Starts from the parent, so passing the scroll pane itself does not find its own
            // manager.
            var current: Container? = component.parent
            while (current != null) {
                // A scroll pane without a manager does not end the search; outer scroll panes are
                // checked too.
                if (current is JScrollPane) {
                    val manager = current.getClientProperty(CLIENT_PROPERTY_KEY)
                    if (manager is StickyScrollingManager) {
                        return manager
                    }
                }
                current = current.parent
            }
            return null
        }

        /**
         * Notifies the StickyScrollingManager that an external scroll action was performed.
         * This suppresses auto-scroll for a short time window to avoid conflicting with the user's action.
         *
         * @param component A component within the scroll pane
         */
        @JvmStatic
        fun notifyUserAction(component: JComponent) {
            // Dispatched to the EDT because findManager requires it.
            runOnEdt {
                findManager(component)?.notifyExternalScroll()
            }
        }
    }
}
