package com.github.cyvotia.platform.utils

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.future.await
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.swing.Icon

object FileUtil {
  private val log: Logger = GitHubLogger(FileUtil::class.java)

  private val markdownExtensions = setOf("md", "markdown")

  const val FILE_OPERATION_TIMEOUT_MESSAGE_PREFIX = "Operation timed out for file: "

  internal fun createFileConflictMessage(filePath: String): String =
    "File conflict error. The target path `$filePath` already exists and cannot be overwritten."

  private val excludedFileExtensions =
    setOf(
      "tif",
      "ico",
      "raw",
      "indd",
      "ai",
      "eps",
      "pdf",
      // executables and libraries
      "bin",
      "exe",
      "dat",
      "dll",
      "so",
      "class",
      "jar",
      // applications and disk images
      "app",
      "dmg",
      "iso",
      "img",
      // office formats
      "docx",
      "pptx",
      "xlsx",
      // audio/video
      "mp3",
      "wav",
      "flac",
      "mp4",
      "avi",
      "mov",
    )

  /**
   * Lowercases as well as unifying separators, so results suit comparison rather than opening
   * files. For example, "Src\Main.kt" becomes "src/main.kt" on macOS or Linux, and "C:/A/B.kt"
   * becomes "c:\a\b.kt" on Windows.
   */
  private fun normalizePath(path: String): String =
    if (SystemInfoRt.isWindows) path.replace('/', '\\').lowercase()
    else path.replace('\\', '/').lowercase()

  fun getFullPath(file: VirtualFile): String? {
    return normalizePath(file.presentableUrl)
  }

  fun getRelativePath(file: VirtualFile): String? {
    // These early returns give the presentable URL without normalization; only the two branches
    // below normalize.
    val project = findProject(file) ?: return file.presentableUrl
    val basePath = project.basePath ?: return file.presentableUrl
    val baseDir = VfsUtil.findFileByIoFile(File(basePath), true) ?: return file.presentableUrl

    val relativePath = VfsUtil.getRelativePath(file, baseDir)
    // An empty relative path, such as the file being the base directory itself, falls back to the
    // full presentable URL.
    return if (relativePath.isNullOrEmpty()) {
      normalizePath(file.presentableUrl)
    } else {
      normalizePath(relativePath)
    }
  }

  /** The icon of [file]'s type, or by [fileName] when there is no file. */
  fun getFileIcon(project: Project, file: VirtualFile?, fileName: String): Icon = file?.fileType?.icon ?: getFileIcon(project, fileName)

  fun getFileIcon(project: Project, filename: String): Icon {
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(filename)
    // Unknown file types and types without an icon both fall back to the plain text icon.
    return if (fileType == UnknownFileType.INSTANCE) {
      AllIcons.FileTypes.Text
    } else {
      fileType.icon ?: AllIcons.FileTypes.Text
    }
  }

  /**
   * Opens the specified file in the editor or, if it has changes,
   * opens the diff viewer intead. Needs to be run under an EDT
   * context.
   *
   * @param project Project context
   * @param file The VirtualFile to open
   * @param hasChanges Whether the file has changes
   * @param showDiff Lambda to show diff viewer
   */
  @RequiresEdt
  fun openFileOrShowDiff(
    project: Project,
    file: VirtualFile,
    hasChanges: Boolean,
    showDiff: () -> Unit,
  ) {
    if (hasChanges) {
      showDiff()
    } else {
      FileEditorManager.getInstance(project).openFile(file, true)
    }
  }

  /**
   * Finds a file by name in the working set files
   *
   * @param workingSetFiles List of files to search in
   * @param filename Name of the file to find
   * @return The matching VirtualFile or null if not found
   */
  fun findFileInWorkingSet(workingSetFiles: List<VirtualFile>, filename: String): VirtualFile? {
    // Matches on the bare name, case-sensitively, and returns the first match when several files
    // share that name.
    return workingSetFiles.find { it.name == filename }
  }

  /**
   * Switches Markdown preview to editor mode
   *
   * @param file The file to switch mode for
   * @param fileEditorManager FileEditorManager instance
   */
  fun switchMarkdownToEditorMode(file: VirtualFile, fileEditorManager: FileEditorManager) {
    // Runs on the EDT, so this can be called from any thread. The extension is lowercased, so
    // "README.MD" also matches.
    runInEdt {
      if (markdownExtensions.contains(file.extension?.lowercase())) {
        fileEditorManager
          .getEditors(file)
          .filterIsInstance<TextEditorWithPreview>()
          .forEach { it.setLayout(TextEditorWithPreview.Layout.SHOW_EDITOR) }
      }
    }
  }

  /**
   * Open a file by URI. Expected to be called within an EDT context.
   *
   * @param project The project context
   * @param uri URI of the file to open
   */
  @RequiresEdt
  fun openFileFromUri(project: Project, uri: String): Boolean {
    return try {
      val file = uri.toVirtualFileByUrl() ?: return false
      // An empty array from openFile means nothing was opened, which is reported as false, the
      // same as any exception while resolving the URI.
      FileEditorManager.getInstance(project).openFile(file, true).isNotEmpty()
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Determines if a file should be excluded from file search results.
   * Excludes diff view files, read-only files and mock/dynamic files that are not persisted.
   *
   * @param file The VirtualFile to check
   * @return true if the file should be excluded from search results
   */
  fun isFileSearchExcludedFile(file: VirtualFile): Boolean {
    return file.fileType.name == "DIFF" || !file.isWritable || file.url.startsWith("mock://")
  }

  fun FileDocumentManager.getDocumentWithReadAction(file: VirtualFile): Document? =
    application.runReadAction(Computable {
      getDocument(file)
    })

  fun updateDocumentContent(project: Project, file: VirtualFile, content: String) {
    val documentManager = FileDocumentManager.getInstance()
    val document = documentManager.getDocumentWithReadAction(file)

    // Nothing is written when the file has no document.
    if (document != null) {
      // The edit runs as a write command action, so it has write access and is recorded as an
      // undoable command.
      WriteCommandAction.runWriteCommandAction(project) { document.setText(content) }
    }
  }

  fun getOriginalContent(file: VirtualFile): String {
    val documentManager = FileDocumentManager.getInstance()
    val document =
      documentManager.getDocumentWithReadAction(file)
        ?: // For newly created files, return empty content
        return ""
    return document.text
  }

  fun contentHasChanges(file: VirtualFile, newContent: String): Boolean {
    val documentManager = FileDocumentManager.getInstance()
    val document =
      documentManager.getDocumentWithReadAction(file)
        ?: // Can't compare if we can't get the document
        return false
    return document.text != newContent
  }

  /**
   * Creates or updates a file with the given content and timeout.
   * If the file doesn't exist, it will be created. If it exists, its content will be updated.
   *
   * @param project The project context
   * @param filePath The absolute path to the file
   * @param content The content to write to the file
   * @param timeoutSeconds The timeout in seconds for the file operation
   * @return CompletableFuture with Pair containing the VirtualFile (if successful) and result message
   */
  fun createOrUpdateFileWithTimeout(
    project: Project,
    filePath: String,
    content: String,
    timeoutSeconds: Long = 30,
    failIfExists: Boolean = false,
  ): CompletableFuture<Pair<VirtualFile?, String>> {
    // Any failure, including a timeout, becomes a null file plus a message; the returned future
    // never completes exceptionally to the caller.
    val future = createOrUpdateFile(project, filePath, content, failIfExists)

    // orTimeout fails this same future with a raw TimeoutException, so handle sees it unwrapped.
    // The scheduled EDT work is not cancelled, and its later complete call is ignored because the
    // future is already done.
    return future
      .orTimeout(timeoutSeconds, TimeUnit.SECONDS)
      .handle { result, throwable ->
        when {
          throwable is TimeoutException ->
            Pair(null, "$FILE_OPERATION_TIMEOUT_MESSAGE_PREFIX$filePath")
          throwable != null -> Pair(null, "Operation failed for file $filePath: ${throwable.message}")
          else -> result
        }
      }
  }

  /**
   * Convenience API that wraps the result of [createOrUpdateFile]
   * in a simple object that allows for checking whether the operation succeeded
   *
   * @param project Project in which to execute the file create/update
   * @param filePath File path
   * @param content File content
   * @param failIfExists If true, will refuse to overwrite an existing file
   */
  suspend fun createOrUpdateFileResult(
    project: Project,
    filePath: String,
    content: String,
    failIfExists: Boolean,
  ): FileOperationResult {
    val (file, message) =
      createOrUpdateFile(project, filePath, content, failIfExists)
        .await()
    return when {
      file != null -> FileOperationResult(status = FileOperationStatus.Success, virtualFile = file, message = message)
      // Conflict is recognised only by exact equality with the conflict message text, so that
      // message must stay identical to what createOrUpdateFile and createNewFile emit.
      message == createFileConflictMessage(filePath) ->
        FileOperationResult(status = FileOperationStatus.Conflict, virtualFile = null, message = message)
      else -> FileOperationResult(status = FileOperationStatus.Error, virtualFile = null, message = message)
    }
  }

  internal fun createOrUpdateFile(
    project: Project,
    filePath: String,
    content: String,
    failIfExists: Boolean,
  ): CompletableFuture<Pair<VirtualFile?, String>> {
    log.debug("Starting file creation/update for path: $filePath in project: ${project.name}")
    val future = CompletableFuture<Pair<VirtualFile?, String>>()

    // Checked here and again inside runInEdt, because the project can be disposed between
    // scheduling and running on the EDT.
    if (project.isDisposed) {
      future.complete(Pair(null, "Failed to update file: $filePath - project is disposed"))
      return future
    }

    if (filePath.isBlank()) {
      future.complete(Pair(null, "Failed to create file: file path cannot be blank"))
      return future
    }

    // Errors are reported as a null file with a message, never as an exceptional completion. The
    // isDone guards keep the first result when several paths race to complete.
    try {
      runInEdt {
        if (project.isDisposed) {
          future.complete(Pair(null, "Failed to process file: $filePath - project disposed"))
          return@runInEdt
        }

        try {
          // The VFS lookup needs a read action. A null or invalid file is treated as absent and
          // routed to creation.
          val existingVFile =
            application.runReadAction(Computable { LocalFileSystem.getInstance().findFileByIoFile(File(filePath)) })
              ?: LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(filePath))

          if (existingVFile?.isValid == true) {
            if (failIfExists) {
              if (!future.isDone) {
                future.complete(Pair(null, createFileConflictMessage(filePath)))
              }
            } else {
              updateExistingFile(project, existingVFile, filePath, content, future)
            }
          } else {
            createNewFile(project, filePath, content, future)
          }
        } catch (e: Exception) {
          if (!future.isDone) {
            future.complete(Pair(null, "Failed to process file $filePath: ${e.message}"))
          }
        }
      }
    } catch (e: Exception) {
      log.warn("Error scheduling file operation for $filePath in project ${project.name}", e)
      if (!future.isDone) {
        future.complete(Pair(null, "Failed to schedule file operation for $filePath: ${e.message}"))
      }
    }

    log.debug("returning future for file create/update: $filePath in project: ${project.name}")
    return future
  }

  private fun updateExistingFile(
    project: Project,
    existingVFile: VirtualFile,
    filePath: String,
    content: String,
    future: CompletableFuture<Pair<VirtualFile?, String>>,
  ) {
    try {
      WriteCommandAction.runWriteCommandAction(project) {
        if (project.isDisposed) {
          if (!future.isDone) {
            future.complete(Pair(null, "Failed to update file: $filePath - project disposed during operation"))
          }
          return@runWriteCommandAction
        }

        // Checked again because the file can be deleted or invalidated between the EDT lookup and
        // this write command.
        if (existingVFile.isValid) {
          log.debug("Updating existing file: $filePath in project: ${project.name}")
          VfsUtil.saveText(existingVFile, content)
          if (!future.isDone) {
            future.complete(Pair(existingVFile, "Successfully updated file: $filePath"))
          }
        } else {
          if (!future.isDone) {
            future.complete(Pair(null, "Failed to update file: $filePath - file became invalid"))
          }
        }
      }
    } catch (e: Exception) {
      log.warn("Error updating existing file: $filePath in project ${project.name}", e)
      if (!future.isDone) {
        future.complete(Pair(null, "Failed to update file $filePath: ${e.message}"))
      }
    }
  }

  private fun createNewFile(
    project: Project,
    filePath: String,
    content: String,
    future: CompletableFuture<Pair<VirtualFile?, String>>,
  ) {
    val ioFile = File(filePath)
    val fileName = ioFile.name
    val parentIoFile = ioFile.parentFile

    // A bare relative name such as "a.txt" has no parent File, so creation stops before any write
    // command.
    if (parentIoFile == null) {
      log.warn("Cannot determine parent directory for file: $filePath")
      future.complete(Pair(null, "Cannot determine parent directory for: $filePath"))
      return
    }

    try {
      WriteCommandAction.runWriteCommandAction(project) {
        if (project.isDisposed) {
          if (!future.isDone) {
            future.complete(Pair(null, "Failed to create file: $filePath - project disposed"))
          }
          return@runWriteCommandAction
        }

        try {
          var parentVFile =
            LocalFileSystem.getInstance().findFileByIoFile(parentIoFile)
              ?: VfsUtil.createDirectories(parentIoFile.absolutePath)

          if (parentVFile == null) {
            if (!future.isDone) {
              future.complete(Pair(null, "Failed to create parent directory: ${parentIoFile.absolutePath}"))
            }
            return@runWriteCommandAction
          }

          log.debug("Starting file creation: $filePath in project: ${project.name}")
          val targetIoFile = File(filePath)
          // Synchronous, non-recursive refresh so that findChild below sees a file created on disk
          // outside the IDE.
          parentVFile.refresh(false, false)

          // Both the disk and the VFS are checked, so a file that exists in either one is reported
          // as a conflict instead of being overwritten.
          if (targetIoFile.exists() || parentVFile.findChild(fileName) != null) {
            log.info("Refusing to overwrite existing file: $filePath in project: ${project.name}")
            if (!future.isDone) {
              future.complete(Pair(null, createFileConflictMessage(filePath)))
            }
            return@runWriteCommandAction
          }

          val newVFile = parentVFile.createChildData(this, fileName)

          if (newVFile.isValid) {
            log.debug("Creating new file: $filePath in project: ${project.name}")
            VfsUtil.saveText(newVFile, content)
            if (!future.isDone) {
              future.complete(Pair(newVFile, "Successfully created file: $filePath"))
            }
          } else {
            log.warn("Failed to create file: $filePath - file is invalid")
            if (!future.isDone) {
              future.complete(Pair(null, "Failed to create file: $filePath - file is invalid"))
            }
          }
        } catch (e: Exception) {
          if (!future.isDone) {
            future.complete(Pair(null, "Failed to create file $filePath: ${e.message}"))
          }
        }
      }
    } catch (e: Exception) {
      log.warn("Error creating new file: $filePath in project ${project.name}", e)
      if (!future.isDone) {
        future.complete(Pair(null, "Failed to create file $filePath: ${e.message}"))
      }
    }
  }

  /**
   * Get the EditorEx for a file if it's open in a text editor.
   * If the file is not currently open, opens it first.
   * 
   * @param project The project context
   * @param file The VirtualFile to get the editor for
   * @param fileEditorManager FileEditorManager instance (optional, will get from project if not provided)
   * @return EditorEx if successful, null otherwise
   */
  @RequiresEdt
  fun getEditorForFile(
    project: Project,
    file: VirtualFile,
    fileEditorManager: FileEditorManager? = null,
  ): EditorEx? {
    val manager = fileEditorManager ?: FileEditorManager.getInstance(project)
    
    // Try to get the currently selected editor for the file
    val selectedEditor = manager.getSelectedEditor(file)
    // Returns null when the editor is not a TextEditor or its editor is not an EditorEx.
    if (selectedEditor is TextEditor) {
      return selectedEditor.editor as? EditorEx
    }
    
    // If not currently selected, open the file
    manager.openFile(file, true)
    
    // Try to get the editor again after opening
    val editor = manager.getSelectedEditor(file)
    return if (editor is TextEditor) {
      editor.editor as? EditorEx
    } else {
      // Could be a preview or other editor type
      null
    }
  }

  fun getCurrentFile(project: Project): VirtualFile? =
    application.runReadAction(Computable {
      // Try getting the active/selected file in the editor
      val fileEditorManager = FileEditorManager.getInstance(project)
      val selectedFiles = fileEditorManager.selectedFiles

      if (selectedFiles.isNotEmpty()) {
        // With split editors, only the first selected file is returned.
        return@Computable selectedFiles.first()
      }

      return@Computable null
    })

  fun isExcludedFile(file: VirtualFile): Boolean {
    // Directories are always excluded, before any extension or type check.
    if (file.isDirectory) return true

    // The extension is compared lowercased, so "PDF" and "pdf" match. A file with no extension is
    // excluded only by the other two checks.
    return isFileSearchExcludedFile(file) ||
      excludedFileExtensions.contains(file.extension?.lowercase()) ||
      file.fileType.isBinary
  }
}
