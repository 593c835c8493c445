package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileEditor: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
    val component: JComponent
    val preferredFocusedComponent: JComponent?
    val name: String
    val file: VirtualFile?
    val isModified: Boolean
    val isValid: Boolean
    fun setState(state: FileEditorState) {}
    fun getState(level: FileEditorStateLevel): FileEditorState = FileEditorState.INSTANCE
    fun selectNotify() {}
    fun deselectNotify() {}
    /**
     * An editor that doesn't override this drops the listener and never calls it; in the platform
     * this method is abstract.
     */
    fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    fun removePropertyChangeListener(listener: PropertyChangeListener) {}
}
