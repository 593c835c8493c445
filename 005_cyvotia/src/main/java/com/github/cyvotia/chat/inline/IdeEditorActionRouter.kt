package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.keymap.KeymapManager

import javax.swing.KeyStroke

/**
 * A router that directs editor actions to the appropriate handler based on a predicate.
 *
 * [predicate] A predicate to determine whether the alternative handler should be used.
 * [keyStrokeExecutorProvider] A provider for the keystroke executor for the given [Editor].
 * [log] An optional parameter of [Logger] instance used for logging.
 */
class IdeEditorActionRouter(
    private val predicate: ConditionalEditorActionPredicate,
    private val keyStrokeExecutorProvider: KeyStrokeExecutorProvider,
    private val log: Logger = GitHubLogger(IdeEditorActionRouter::class.java)
) {

    /**
     * Shortcuts are read from the keymap active when this runs; every id from IdeActionService has
     * its editor handler replaced.
     */
    init {
        for (action in IdeActionService.ideActions) {
            val keyStrokes: MutableList<KeyStroke> = mutableListOf()
            val shortcuts = KeymapManager.getInstance().activeKeymap.getShortcuts(action)

            // Non-keyboard shortcuts are skipped. Both strokes of a two-stroke shortcut become
            // separate entries, so either one alone may be executed on dispatch.
            shortcuts.filterIsInstance<KeyboardShortcut>().forEach { shortcut ->
                val firstKeyStroke: KeyStroke = shortcut.firstKeyStroke
                keyStrokes.add(firstKeyStroke)
                val secondKeyStroke: KeyStroke? = shortcut.secondKeyStroke
                if (secondKeyStroke != null) {
                    keyStrokes.add(secondKeyStroke)
                }
                log.debug("Registered action $action with keyStrokes $firstKeyStroke and $secondKeyStroke")
            }

            // Actions without keyboard shortcuts are still replaced, with an empty list. When the
            // predicate holds, they are reported disabled and nothing is dispatched.
            val conditionalActionConfiguration = ConditionalActionConfiguration(
                predicate = predicate,
                keyStrokeExecutorProvider = keyStrokeExecutorProvider,
                boundKeyStrokes = keyStrokes
            )
            val editorActionManager = EditorActionManager.getInstance()
            editorActionManager.replaceWithConditionalAction(
                actionId = action,
                configuration = conditionalActionConfiguration
            )
        }
    }
}
