/*
 * Adapts an IntelliJ project to the content-exclusion Project interface by turning the editor
 * manager's open files and open and close events into EditorFile snapshots. Each snapshot fixes
 * its URI and modification time when created. Only snapshots made on open also record the visible
 * range of the selected text editor. Later range changes reach callers through scroll listeners
 * attached on the EDT.
 */
package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.getVisibleLogicalPositionRange
import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.runWhenInitialized
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.time.Instant

internal data class PlatformProjectWrapper(private val project: Project) : com.github.cyvotia.chat.contentExclusion.Project {
  override fun getAllOpenFiles(): List<EditorFile> {
    val fileEditorManager = FileEditorManager.getInstance(project)
    return fileEditorManager.openFiles.map { file -> editorFile(file, fileEditorManager) }
  }

  override fun addFileListener(listener: FileListener) {
    project.subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
          // Binary files never reach the listener, though getAllOpenFiles still includes them.
          if (file.fileType.isBinary) return
          // Only opens capture an initial range, read from the selected text editor at that
          // moment.
          listener.fileOpened(editorFile(file, source, canGetInitialVisibleRange = true))
        }

        override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
          if (file.fileType.isBinary) return
          listener.fileClosed(editorFile(file, source))
        }
      }
    )
  }

  private fun editorFile(
    file: VirtualFile,
    fileEditorManager: FileEditorManager,
    canGetInitialVisibleRange: Boolean = false
  ): EditorFile {
    val uri = file.getUri()
    // If the timestamp conversion fails, the time falls back to Instant.EPOCH instead of throwing.
    val modifiedAt = runCatching { Instant.ofEpochMilli(file.timeStamp) }.getOrDefault(Instant.EPOCH)
    val initialVisibleRange = if (canGetInitialVisibleRange) {
      fileEditorManager.getEditors(file).filterIsInstance<TextEditor>().firstOrNull()
        ?.editor?.getVisibleLogicalPositionRange()
    } else {
      null
    }
    return object : EditorFile {
      override fun getUri(): String = uri

      override fun getModifiedAt(): Instant = modifiedAt

      override fun getInitialVisibleRange(): LogicalPositionRange? = initialVisibleRange

      /**
       * Attaches one listener per TextEditor open for this file at call time. A scroll reports a
       * range only when one can be computed.
       */
      override fun addVisibleRangeListener(listener: (LogicalPositionRange) -> Unit) = runOnEdt {
        fileEditorManager.getEditors(file).forEach {
          if (it is TextEditor) {
            it.editor.scrollingModel.addVisibleAreaListener { event ->
              event.editor.getVisibleLogicalPositionRange()?.let(listener)
            }
          }
        }
      }
    }
  }

  /**
   * Forwards to the platform helper so the action waits for project initialization.
   */
  override fun runWhenInitialized(action: () -> Unit) {
    project.runWhenInitialized {
      action()
    }
  }
}
