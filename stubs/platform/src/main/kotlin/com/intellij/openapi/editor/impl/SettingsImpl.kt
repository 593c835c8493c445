package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's editor SettingsImpl: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.project.Project

open class SettingsImpl : EditorSettings {
    var onChange: (() -> Unit)? = null
    private fun <T> changed(v: T): T { onChange?.invoke(); return v }
    /**
     * Only this setter, soft wraps and tab size call onChange; the platform refreshes the editor
     * on more setters, such as whitespace shown.
     */
    override var isLineNumbersShown: Boolean = true; set(v) { field = changed(v) }
    override var isLineMarkerAreaShown: Boolean = true
    override var isFoldingOutlineShown: Boolean = true
    override var isIndentGuidesShown: Boolean = true
    override var isRightMarginShown: Boolean = false
    override var isUseSoftWraps: Boolean = false; set(v) { field = changed(v) }
    override var isBlinkCaret: Boolean = true
    override var isAnimatedScrolling: Boolean = false
    override var isAutoCodeFoldingEnabled: Boolean = false
    override var isCaretRowShown: Boolean = true
    override var isWhitespacesShown: Boolean = false
    override var isAdditionalPageAtBottom: Boolean = false
    override var additionalLinesCount: Int = 0
    override var additionalColumnsCount: Int = 0
    override var isVirtualSpace: Boolean = false
    override var isCamelWords: Boolean = false
    override var isUseCustomSoftWrapIndent: Boolean = false
    override var isShowIntentionBulb: Boolean = true
    override var isDndEnabled: Boolean = true
    override var isWheelFontChangeEnabled: Boolean = false
    override var isGutterIconsShown: Boolean = true
    override var isSmartHome: Boolean = true
    override var isRefrainFromScrolling: Boolean = false
    override var isAllowSingleLogicalLineFolding: Boolean = false
    override var isCaretInsideTabs: Boolean = false
    override var isBlockCursor: Boolean = false
    override var lineCursorWidth: Int = 2
    private var tabSize = 4
    private var useTabs = false
    override fun getTabSize(project: Project?): Int = tabSize
    /**
     * Fixed at 120 for any project; the platform reads it from code style.
     */
    override fun getRightMargin(project: Project?): Int = 120
    override fun setTabSize(tabSize: Int) { this.tabSize = tabSize; changed(Unit) }
    override fun isUseTabCharacter(project: Project?): Boolean = useTabs
    override fun setUseTabCharacter(useTabCharacter: Boolean) { useTabs = useTabCharacter }
}
