package com.github.cyvotia.customization.dialog

/**
 * Kinds of custom files, with their dialog titles, file name suffix and default content.
 *
 * @property INSTRUCTION Instruction files, named using the pattern [name].instructions.md
 *
 * @property PROMPT Prompt files, named using the pattern [name].prompt.md
 *
 * Attributes:
 * @property dialogTitle Dialog title for this file type
 * @property fileSuffix File name suffix including the extension
 * @property inputDialogTitle Title shown in creation input dialogs
 * @property defaultContent Default content for new files
 */
enum class CustomFileType(
    val dialogTitle: String,
    val fileSuffix: String,
    val inputDialogTitle: String,
    val defaultContent: String,
) {
    /**
     * Files are named <name>.instructions.md. trimIndent strips the shared indent so the --- front
     * matter lines start at column zero; applyTo '**' matches every path.
     */
    INSTRUCTION(
        dialogTitle = "Instruction Files",
        fileSuffix = ".instructions.md",
        inputDialogTitle = "Create Instruction File",
        defaultContent = """
            ---
            applyTo: '**'
            description: 'description'
            ---
            Provide project context and coding guidelines that AI should follow when generating code, answering questions, or reviewing changes.
        """.trimIndent()
    ),

    /**
     * Files are named <name>.prompt.md; the default front matter holds only a description.
     */
    PROMPT(
        dialogTitle = "Prompt Files",
        fileSuffix = ".prompt.md",
        inputDialogTitle = "Create Prompt File",
        defaultContent = """
            ---
            description: 'description'
            ---
            Define reusable prompts for specific tasks.
        """.trimIndent()
    )
}
