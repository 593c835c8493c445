/*
 * Describes how a customization kind locates its files: either as one fixed relative path or as a
 * name typed into a modal dialog. Both resolve against a base path the caller supplies.
 */
package com.github.cyvotia.customization

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.Icon
import kotlin.io.path.PathWalkOption
import kotlin.io.path.walk

sealed interface CustomizationFilePathDescriptor {
  fun getRelativeFilePath(): Path?

  fun enumerateAllFilePaths(basePath: Path): Sequence<Path>

  /**
   * Equal paths make equal instances. Enumeration yields the one resolved path, even if no file
   * exists there.
   */
  data class StaticPath(private val relativePath: Path) : CustomizationFilePathDescriptor {
    constructor(relativePath: String) : this(Paths.get(relativePath))

    override fun getRelativeFilePath() = relativePath

    override fun enumerateAllFilePaths(basePath: Path) = sequenceOf(basePath.resolve(relativePath))
  }

  class UserProvideFileNameViaDialog(
    private val subDir: String,
    private val fileExtension: String,
    private val dialogMessage: String,
    private val dialogTitle: String,
    private val dialogIcon: Icon = Messages.getQuestionIcon(),
    private val fileNamePattern: Regex = Regex("[a-zA-Z0-9._-]+"),
  ) : CustomizationFilePathDescriptor {

    /**
     * For example, name "a" with subDir "x" and extension ".md" becomes x/a.md. An empty subDir
     * places the file directly under the base.
     */
    override fun getRelativeFilePath(): Path? {
      val fileName = getFileNameFromUser() ?: return null
      return if (subDir.isEmpty()) {
        Paths.get(fileName + fileExtension)
      } else {
        Paths.get(subDir, fileName + fileExtension)
      }
    }

    /**
     * toList forces the walk inside runCatching, so a missing or unreadable directory yields an
     * empty sequence instead of failing later during iteration.
     */
    override fun enumerateAllFilePaths(basePath: Path) =
      runCatching { basePath.resolve(subDir).walk(PathWalkOption.BREADTH_FIRST).toList().asSequence() }
        .getOrElse { emptySequence() }
        .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(fileExtension) }

    private fun getFileNameFromUser() =
      Messages.showInputDialog(
        null as Project?,
        dialogMessage,
        dialogTitle,
        dialogIcon,
        /* initialValue = */ "",
        FileNameValidator(),
      )

    /**
     * checkInput disables OK until the name is non-blank and fully matches the pattern. canClose
     * only rejects blank input.
     */
    private inner class FileNameValidator : InputValidator {
      override fun checkInput(inputString: String?) =
        !inputString.isNullOrBlank() && fileNamePattern.matches(inputString)

      override fun canClose(inputString: String?) = !inputString.isNullOrBlank()
    }
  }
}
