/*
 * Hosts Swing components as full-width block inlays above or below editor lines, with one manager
 * per editor kept in the editor's user data. `insert` anchors a block element at a line start, and
 * its renderer sizes and paints the component on every editor paint. A viewport resize listener
 * and a 300 ms font-polling timer both lead into `refreshAllInlays`, which invalidates each
 * component and repaints the editor. Disposal is tied to the editor: it removes the listener,
 * stops the timer and disposes every inlay handle.
 */
package com.github.cyvotia.diff

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.components.JBScrollPane.Flip
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.Timer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class EditorComponentInlaysManager(val editor: EditorImpl, private val onlyOneInlay: Boolean) : Disposable {

    /**
     * Keys drive font updates and refreshes; values are the handles returned by `insert`, disposed
     * on `dispose` or when `onlyOneInlay` replaces earlier inlays.
     */
    private val managedInlays = mutableMapOf<FullWidthComponentRenderer, Disposable>()

    private val editorWidthWatcher = EditorTextWidthWatcher()

    /**
     * Set by `dispose` so that later `insert` calls return null instead of adding inlays.
     */
    private var isDisposed = false

    // 存储上一次检测到的字体，用于检测字体变化
    private var lastEditorFont: Font? = null

    // 定时检查字体变化的计时器
    private var fontCheckTimer: Timer? = null

    init {
        editor.scrollPane.viewport.addComponentListener(editorWidthWatcher)

        // 初始化字体
        lastEditorFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)

        // 创建定时器定期检查编辑器字体是否发生变化
        fontCheckTimer = Timer(300) {
            val currentEditorFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)
            if (lastEditorFont != currentEditorFont) {
                lastEditorFont = currentEditorFont
                // 更新所有 Inlay 组件的字体
                managedInlays.keys.forEach { renderer ->
                    renderer.updateComponentFont(currentEditorFont)
                }
                refreshAllInlays()
            }
        }
        fontCheckTimer?.start()

        // Runs when this manager is disposed, undoing the listener and timer started above.
        Disposer.register(this) {
            editor.scrollPane.viewport.removeComponentListener(editorWidthWatcher)
            // 停止定时器
            fontCheckTimer?.stop()
        }

        // Makes disposing the editor also dispose this manager and so all its inlays.
        EditorUtil.disposeWithEditor(editor, this)
    }

    @RequiresEdt
    fun insert(lineIndex: Int, component: JComponent, showAbove: Boolean = false): Disposable? {
        if (isDisposed) return null

        // With `onlyOneInlay`, every earlier handle is disposed first, so a new insert replaces
        // the previous inlay.
        if (onlyOneInlay) {
            managedInlays.values.toList().forEach { Disposer.dispose(it) }
        }

        val renderer = FullWidthComponentRenderer(component, editor)
        // `lineIndex` must be a valid document line; the block attaches at that line's start
        // offset.
        val offset = editor.document.getLineStartOffset(lineIndex)

        // `showAbove` chooses above or below the line; the last argument 0 is the priority.
        val inlay = editor.inlayModel.addBlockElement(
            offset,
            false,
            showAbove,
            0,
            renderer
        )
        renderer.inlay = inlay

        // The handle disposes only the inlay, so a caller can remove it early or leave it to the
        // manager.
        val dispose = Disposable {
            inlay?.dispose()
            managedInlays.remove(renderer)
        }

        managedInlays[renderer] = dispose
        return dispose
    }

    override fun dispose() {
        isDisposed = true
        managedInlays.values.toList().forEach { Disposer.dispose(it) }
    }

    /**
     * Each component is marked for relayout and the whole editor component is repainted.
     */
    fun refreshAllInlays() {
        managedInlays.keys.forEach { renderer ->
            renderer.component.invalidate()
            renderer.inlay?.update()
        }
        editor.component.repaint()
    }

    private inner class FullWidthComponentRenderer(
        val component: JComponent,
        private val targetEditor: EditorImpl
    ) : EditorCustomElementRenderer {

        var inlay: Inlay<*>? = null

        /**
         * Applies the editor font at construction, so the first height taken from `preferredSize`
         * already reflects that font.
         */
        init {
            // 初始化时设置字体
            val editorFont = targetEditor.colorsScheme.getFont(EditorFontType.PLAIN)
            updateComponentFont(editorFont)
        }

        /**
         * Takes the wider of viewport and content, e.g. viewport 800 and content 1200 give 1200,
         * so the inlay spans the scrollable width.
         */
        override fun calcWidthInPixels(inlay: Inlay<*>): Int {
            val viewportWidth = targetEditor.scrollPane.viewport.width
            val contentWidth = targetEditor.contentComponent.width
            return maxOf(viewportWidth, contentWidth)
        }

        /**
         * Height follows the component's preferred height and is recomputed from it.
         */
        override fun calcHeightInPixels(inlay: Inlay<*>): Int {
            return component.preferredSize.height
        }

        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            val g2d = g as Graphics2D

            val viewportWidth = targetEditor.scrollPane.viewport.width
            val contentWidth = targetEditor.contentComponent.width
            val fullWidth = maxOf(viewportWidth, contentWidth)

            // 首先绘制完整宽度的背景
            component.background?.let { bg ->
                if (component.isOpaque) {
                    g2d.color = bg
                    // Fills from x = 0 across `fullWidth` rather than just `targetRegion`, so the
                    // background also covers the area left of the region.
                    g2d.fillRect(0, targetRegion.y, fullWidth, targetRegion.height)
                }
            }

            // 设置组件边界
            component.setBounds(targetRegion.x, targetRegion.y, targetRegion.width, targetRegion.height)

            // 临时禁用不透明度，避免重复绘制背景
            val wasOpaque = component.isOpaque
            // The background is already drawn full width, so opacity is switched off to stop the
            // component refilling its own region; `finally` restores it even if painting throws.
            component.isOpaque = false

            // 创建新的 Graphics 上下文并渲染组件
            val componentGraphics = g2d.create(
                targetRegion.x,
                targetRegion.y,
                targetRegion.width,
                targetRegion.height
            )

            try {
                // Painting goes into a graphics clipped and translated to the inlay region, which
                // is disposed afterwards.
                component.paint(componentGraphics)
            } finally {
                componentGraphics.dispose()
                // 恢复原始不透明度
                component.isOpaque = wasOpaque
            }
        }

        fun updateComponentFont(editorFont: Font) {
            updateComponentFont(component, editorFont)
        }

        private fun updateComponentFont(comp: JComponent, editorFont: Font) {
            // Only a `JTextArea` supplies its text for the fallback-font check; other components
            // pass empty text.
            val textContent = if (comp is JTextArea) comp.text else ""
            comp.font = UIUtil.getFontWithFallbackIfNeeded(editorFont, textContent)
            // 递归更新所有子组件
            comp.components.forEach { child ->
                if (child is JComponent) {
                    // Recurses through nested `JComponent` children; other AWT children are
                    // skipped.
                    updateComponentFont(child, editorFont)
                }
            }
        }
    }

    /**
     * Recomputes a clamped text width when the viewport is resized, shown or hidden, and refreshes
     * the inlays only when that width changes.
     */
    private inner class EditorTextWidthWatcher : ComponentAdapter() {
        private val maximumEditorTextWidth: Int
        private val verticalScrollbarFlipped: Boolean

        var editorTextWidth: Int = 0

        init {
            val metrics = editor.getFontMetrics(Font.PLAIN)
            val spaceWidth = FontLayoutService.getInstance().charWidth2D(metrics, ' '.code)
            // Right margin in pixels, minus 4 and rounded up: a 7.2 px space and a margin of 120
            // give ceil(864 - 4) = 860.
            maximumEditorTextWidth = ceil(spaceWidth * editor.settings.getRightMargin(editor.project) - 4).toInt()
            val scrollbarFlip =
                editor.scrollPane.getClientProperty(Flip::class.java) as? Flip
            // Only the `HORIZONTAL` or `BOTH` flip counts; a missing property means not flipped.
            verticalScrollbarFlipped =
                scrollbarFlip == Flip.HORIZONTAL ||
                        scrollbarFlip == Flip.BOTH
        }

        override fun componentResized(e: ComponentEvent) {
            updateWidthForAllInlays()
        }

        override fun componentHidden(e: ComponentEvent) {
            updateWidthForAllInlays()
        }

        override fun componentShown(e: ComponentEvent) {
            updateWidthForAllInlays()
        }

        private fun updateWidthForAllInlays() {
            val newWidth = calcWidth()
            // An unchanged width skips the refresh, so repeated events cost nothing.
            if (editorTextWidth == newWidth) {
                return
            }
            editorTextWidth = newWidth
            refreshAllInlays()
        }

        private fun calcWidth(): Int {
            val visibleEditorTextWidth =
                editor.scrollPane.viewport.width - getVerticalScrollbarWidth() - getGutterTextGap()
            // Clamped to 0..maximum: viewport 900, a 14 px scrollbar counted twice (28) and no gap
            // give 872, capped to 860.
            return min(max(visibleEditorTextWidth, 0), maximumEditorTextWidth)
        }

        private fun getVerticalScrollbarWidth(): Int {
            val width = editor.scrollPane.verticalScrollBar.width
            return if (!verticalScrollbarFlipped) width * 2 else width
        }

        private fun getGutterTextGap(): Int {
            return if (verticalScrollbarFlipped) {
                // With a flipped scrollbar, the gutter width minus its separator offset is also
                // taken off the visible width.
                val gutter = (editor as EditorEx).gutterComponentEx
                gutter.width - gutter.whitespaceSeparatorOffset
            } else 0
        }
    }

    companion object {
        private val INLAYS_KEY = Key.create<EditorComponentInlaysManager>("EditorComponentInlaysManager")

        fun from(editor: Editor, onlyOneInlay: Boolean): EditorComponentInlaysManager {
            val unwrappedEditor = editor
            // Locks on the editor so two concurrent calls create a single manager; an existing
            // manager is returned as is, ignoring the `onlyOneInlay` passed in.
            synchronized(unwrappedEditor) {
                val manager = unwrappedEditor.getUserData(INLAYS_KEY)
                if (manager == null) {
                    // The cast throws if the editor is not an `EditorImpl`.
                    val newManager = EditorComponentInlaysManager(unwrappedEditor as EditorImpl, onlyOneInlay)
                    unwrappedEditor.putUserData(INLAYS_KEY, newManager)
                    return newManager
                }
                return manager
            }
        }
    }
}
