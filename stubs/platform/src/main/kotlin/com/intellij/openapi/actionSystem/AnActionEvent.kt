// Stand-in for the IntelliJ Platform's AnActionEvent: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent

/** An action invocation (or update) with its data context, place and presentation. */
open class AnActionEvent(
    val inputEvent: InputEvent?,
    val dataContext: DataContext,
    val place: String,
    val presentation: Presentation,
    val actionManager: ActionManager,
    val modifiers: Int,
    val isFromContextMenu: Boolean = false,
    val isFromActionToolbar: Boolean = false,
) {
    /**
     * uiKind is ignored in this stub, so isFromContextMenu and isFromActionToolbar stay false,
     * while the platform derives them from it.
     */
    constructor(dataContext: DataContext, presentation: Presentation, place: String, uiKind: Any?, inputEvent: InputEvent?, modifiers: Int, actionManager: ActionManager) :
        this(inputEvent, dataContext, place, presentation, actionManager, modifiers)

    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

    fun <T : Any> getRequiredData(key: DataKey<T>): T = getData(key) ?: throw IllegalStateException("No ${key.name} in $dataContext")

    /**
     * Only a context menu or a place name containing "Popup" counts here, while the platform asks
     * ActionPlaces.
     */
    val isPopupPlace: Boolean get() = isFromContextMenu || place.contains("Popup")

    /**
     * Always the empty session in this stub, while the platform gives the session of the update in
     * progress.
     */
    val updateSession: UpdateSession get() = UpdateSession.EMPTY

    fun withDataContext(dataContext: DataContext): AnActionEvent =
        AnActionEvent(inputEvent, dataContext, place, presentation, actionManager, modifiers, isFromContextMenu, isFromActionToolbar)

    companion object {
        @JvmStatic
        fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
            AnActionEvent(null, dataContext, place, presentation ?: Presentation(), ActionManager.getInstance(), 0)

        @JvmStatic
        fun createFromAnAction(action: AnAction, event: InputEvent?, place: String, dataContext: DataContext): AnActionEvent =
            AnActionEvent(event, dataContext, place, action.templatePresentation.clone(), ActionManager.getInstance(), event?.modifiersEx ?: 0)

        @JvmStatic
        fun createFromInputEvent(event: InputEvent?, place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
            AnActionEvent(event, dataContext, place, presentation ?: Presentation(), ActionManager.getInstance(), event?.modifiersEx ?: 0)

        @JvmStatic
        fun createEvent(dataContext: DataContext, presentation: Presentation?, place: String, uiKind: Any?, event: InputEvent?): AnActionEvent =
            createFromInputEvent(event, place, presentation, dataContext)
    }
}
