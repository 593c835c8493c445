/*
 * Defines the customization file kinds as fixed shared instances. Each pairs a scope with a path
 * descriptor and a default text that is built lazily. Static-path kinds name one known file.
 * Dialog kinds ask the user for a name when relativeFilePath is read, and list the matching files
 * under a subdirectory. withRelativePath turns any kind into a static-path copy that shares the
 * original's default content.
 */
package com.github.cyvotia.customization

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.customization.CustomizationFilePathDescriptor.StaticPath
import com.github.cyvotia.customization.CustomizationFilePathDescriptor.UserProvideFileNameViaDialog
import java.nio.file.Path

// A Copilot customization file: its scope, where it is located and the content it starts with.
class CustomizationFile
/**
 * Internal, so only this module creates new kinds. defaultContentGetter runs at most once per
 * instance, through defaultContent.
 */
internal constructor(
  val scope: CustomizationFileScope,
  private val pathDescriptor: CustomizationFilePathDescriptor,
  defaultContentGetter: () -> String = { "" },
) {

  // The seven kinds are built once, on first use of the companion, and each getter returns that
  // same instance. Because the class is not a data class, kinds compare by identity.
  companion object {
    private val CopilotInstruction =
      CustomizationFile(CustomizationFileScope.Workspace, StaticPath("copilot-instructions.md"))
    val copilotInstruction: CustomizationFile
      get() = CopilotInstruction

    private val GlobalCopilotInstruction =
      CustomizationFile(CustomizationFileScope.Global, StaticPath("global-copilot-instructions.md"))
    val globalCopilotInstruction: CustomizationFile
      get() = GlobalCopilotInstruction

    /**
     * The subdirectory, extension and dialog texts are read from the message bundle when the
     * companion initializes, not each time the dialog opens.
     */
    private val CustomInstruction =
      CustomizationFile(
        CustomizationFileScope.Workspace,
        UserProvideFileNameViaDialog(
          subDir = CopilotBundle.get("copilot.customization.instruction.subdir"),
          fileExtension = CopilotBundle.get("copilot.customization.instruction.fileExtension"),
          dialogMessage = CopilotBundle.get("copilot.customization.instruction.dialog.message"),
          dialogTitle = CopilotBundle.get("copilot.customization.instruction.dialog.title"),
        ),
        defaultContentGetter = { customizationResource("default.instructions.md") },
      )
    val customInstruction: CustomizationFile
      get() = CustomInstruction

    private val GitCommitInstruction =
      CustomizationFile(CustomizationFileScope.Workspace, StaticPath("git-commit-instructions.md"))
    val gitCommitInstruction: CustomizationFile
      get() = GitCommitInstruction

    private val GlobalGitCommitInstruction =
      CustomizationFile(CustomizationFileScope.Global, StaticPath("global-git-commit-instructions.md"))
    val globalGitCommitInstruction: CustomizationFile
      get() = GlobalGitCommitInstruction

    private val Prompt =
      CustomizationFile(
        CustomizationFileScope.Workspace,
        UserProvideFileNameViaDialog(
          subDir = CopilotBundle.get("copilot.customization.prompt.subdir"),
          fileExtension = CopilotBundle.get("copilot.customization.prompt.fileExtension"),
          dialogMessage = CopilotBundle.get("copilot.customization.prompt.dialog.message"),
          dialogTitle = CopilotBundle.get("copilot.customization.prompt.dialog.title"),
        ),
        defaultContentGetter = { customizationResource("default.prompt.md") },
      )
    val prompt: CustomizationFile
      get() = Prompt

    /**
     * Agent names may also contain spaces: "my agent" passes this pattern but fails the default
     * one.
     */
    private val Agent =
      CustomizationFile(
        CustomizationFileScope.Workspace,
        UserProvideFileNameViaDialog(
          subDir = CopilotBundle.get("copilot.customization.agent.subdir"),
          fileExtension = CopilotBundle.get("copilot.customization.agent.fileExtension"),
          dialogMessage = CopilotBundle.get("copilot.customization.agent.dialog.message"),
          dialogTitle = CopilotBundle.get("copilot.customization.agent.dialog.title"),
          fileNamePattern = Regex("[a-zA-Z0-9._\\- ]+"),
        ),
        defaultContentGetter = { customizationResource("default.agent.md") },
      )
    val agent: CustomizationFile
      get() = Agent
  }

  // Computed on first read and cached afterwards. The static-path kinds keep the empty-string
  // default.
  val defaultContent: String by lazy(defaultContentGetter)

  // Not cached: for dialog kinds every read opens a new input dialog and yields null if the user
  // cancels.
  val relativeFilePath: Path?
    get() = pathDescriptor.getRelativeFilePath()

  fun enumerateAllFilePaths(basePath: Path) = pathDescriptor.enumerateAllFilePaths(basePath)

  // The copy keeps the scope but fixes the path, so it never prompts. Its default content defers
  // to this instance, so the lazy value is shared rather than rebuilt.
  fun withRelativePath(relativePath: Path) =
    CustomizationFile(scope, StaticPath(relativePath), defaultContentGetter = { defaultContent })
}
