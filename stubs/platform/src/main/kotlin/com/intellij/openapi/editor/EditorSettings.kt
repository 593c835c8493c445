package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's EditorSettings: a plain host implementation (flags kept, few acted on), not the real platform.
interface EditorSettings {
    var isLineNumbersShown: Boolean
    var isLineMarkerAreaShown: Boolean
    var isFoldingOutlineShown: Boolean
    var isIndentGuidesShown: Boolean
    var isRightMarginShown: Boolean
    var isUseSoftWraps: Boolean
    var isBlinkCaret: Boolean
    var isAnimatedScrolling: Boolean
    var isAutoCodeFoldingEnabled: Boolean
    var isCaretRowShown: Boolean
    var isWhitespacesShown: Boolean
    var isAdditionalPageAtBottom: Boolean
    var additionalLinesCount: Int
    var additionalColumnsCount: Int
    var isVirtualSpace: Boolean
    var isCamelWords: Boolean
    var isUseCustomSoftWrapIndent: Boolean
    var isShowIntentionBulb: Boolean
    var isDndEnabled: Boolean
    var isWheelFontChangeEnabled: Boolean
    var isGutterIconsShown: Boolean
    var isSmartHome: Boolean
    var isRefrainFromScrolling: Boolean
    var isAllowSingleLogicalLineFolding: Boolean
    var isCaretInsideTabs: Boolean
    var isBlockCursor: Boolean
    var lineCursorWidth: Int
    fun getTabSize(project: com.intellij.openapi.project.Project?): Int
    fun setTabSize(tabSize: Int)
    fun getRightMargin(project: com.intellij.openapi.project.Project?): Int
    fun isUseTabCharacter(project: com.intellij.openapi.project.Project?): Boolean
    fun setUseTabCharacter(useTabCharacter: Boolean)
}
