package com.intellij.openapi.editor
// Stand-in helper of the plain IntelliJ Platform host (not the real platform): the `editorFactoryListener` extensions of plugin.xml.
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.extensions.ExtensionPointName

object EditorFactoryHooks {
    @JvmField val EP_NAME: ExtensionPointName<EditorFactoryListener> = ExtensionPointName.create("com.intellij.editorFactoryListener")
    internal fun extensionListeners(): List<EditorFactoryListener> = try { EP_NAME.extensionList } catch (e: Throwable) { emptyList() }
}
