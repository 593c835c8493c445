/*
 * One built-in scheme named Default is kept: allSchemes and getScheme see only it, even after
 * another scheme is set as global, whereas the platform lists its bundled and user schemes.
 */
package com.intellij.openapi.editor.colors
// Stand-in for the IntelliJ Platform's EditorColorsManager: a plain host implementation (one scheme), not the real platform.
import com.intellij.openapi.editor.colors.impl.SimpleEditorColorsScheme
import com.intellij.util.messages.Topic

abstract class EditorColorsManager {
    abstract var globalScheme: EditorColorsScheme
    abstract val allSchemes: Array<EditorColorsScheme>
    open val schemeForCurrentUITheme: EditorColorsScheme get() = globalScheme
    open val isDarkEditor: Boolean get() {
        val bg = globalScheme.defaultBackground
        return (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 < 128
    }
    abstract fun getScheme(schemeName: String): EditorColorsScheme?


    private class Impl : EditorColorsManager() {
        private val default: EditorColorsScheme = SimpleEditorColorsScheme("Default")
        override var globalScheme: EditorColorsScheme = default
            set(value) {
                field = value
                try {
                    com.intellij.openapi.application.ApplicationManager.getApplicationOrNull()?.messageBus?.syncPublisher(TOPIC)?.globalSchemeChange(value)
                } catch (_: Throwable) {}
            }
        override val allSchemes: Array<EditorColorsScheme> get() = arrayOf(default)
        override fun getScheme(schemeName: String): EditorColorsScheme? = allSchemes.firstOrNull { it.name == schemeName }
    }

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<EditorColorsListener> = Topic("EditorColorsListener", EditorColorsListener::class.java)
        const val DEFAULT_SCHEME_NAME: String = "Default"
        private val theInstance: EditorColorsManager by lazy { Impl() }
        @JvmStatic fun getInstance(): EditorColorsManager = theInstance
    }
}
