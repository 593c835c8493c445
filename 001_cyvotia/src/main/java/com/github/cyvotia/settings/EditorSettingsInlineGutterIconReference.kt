/*
 * Exposes the form's inline gutter icon flag through a get and set pair.
 */
package com.github.cyvotia.settings

internal class EditorSettingsInlineGutterIconReference(private val form: SettingsForm) {
    fun get(): Boolean? = form.inlineGutterIconEnabled

    fun set(value: Boolean?) {
        form.inlineGutterIconEnabled = value!!
    }
}
