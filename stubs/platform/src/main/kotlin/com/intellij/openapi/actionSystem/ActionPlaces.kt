// Stand-in for the IntelliJ Platform's ActionPlaces: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

object ActionPlaces {
    const val UNKNOWN = "unknown"
    const val MAIN_MENU = "MainMenu"
    const val MAIN_TOOLBAR = "MainToolbar"
    const val EDITOR_POPUP = "EditorPopup"
    const val EDITOR_TAB_POPUP = "EditorTabPopup"
    const val EDITOR_GUTTER_POPUP = "EditorGutterPopup"
    const val EDITOR_INLAY = "EditorInlay"
    const val EDITOR_TOOLBAR = "EditorToolbar"
    const val PROJECT_VIEW_POPUP = "ProjectViewPopup"
    const val TOOLWINDOW_TITLE = "ToolwindowTitle"
    const val TOOLWINDOW_CONTENT = "ToolwindowContent"
    const val TOOLWINDOW_POPUP = "ToolwindowPopup"
    const val TOOLBAR = "Toolbar"
    const val POPUP = "popup"
    const val KEYBOARD_SHORTCUT = "keyboard shortcut"
    const val ACTION_SEARCH = "GoToAction"
    const val NOTIFICATION = "Notification"
    const val STATUS_BAR_PLACE = "StatusBarPlace"
    const val ACTION_PLACE_QUICK_LIST_POPUP_ACTION = "QuickListPopupAction"
    const val COMMIT_MESSAGE_EDITOR_POPUP = "CommitMessageEditorPopup"
    const val CHANGES_VIEW_POPUP = "ChangesViewPopup"
    const val CONTEXT_TOOLBAR = "ContextToolbar"

    /**
     * Any place whose name contains "Popup", or is exactly "popup", counts as a popup place in
     * this stub, while the platform checks against its own list of known popup places.
     */
    @JvmStatic
    fun isPopupPlace(place: String): Boolean = place.contains("Popup") || place == POPUP
}
