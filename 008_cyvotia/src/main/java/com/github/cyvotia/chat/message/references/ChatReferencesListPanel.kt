/*
 * Builds a vertical list of reference rows from the FILE entries of the given map; entries of
 * other types are not shown. Each FILE value is looked up as a virtual file URL. A file that
 * resolves becomes a clickable FileSystemLabel row, added later on the UI thread together with its
 * PSI or file-type icon. A value that does not resolve is added at once as plain text with a
 * generic icon.
 */
package com.github.cyvotia.chat.message.references

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class ChatReferencesListPanel(
    chatReferences: Map<ReferenceType, List<ChatReference>>,
    project: Project
) : JPanel(GridBagLayout()) {

    /**
     * One constraints object serves every add, because GridBagLayout copies constraints on add;
     * RELATIVE gridy puts each row below the previous one.
     */
    private val gridBagConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = GridBagConstraints.RELATIVE
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        insets = JBUI.insetsTop(4)
    }

    init {
        border = BorderFactory.createEmptyBorder()

        if (chatReferences.containsKey(ReferenceType.FILE)) {
            chatReferences[ReferenceType.FILE]!!.forEach { chatReference ->
                val file = chatReference.toVirtualFile()
                if (file != null) {
                    // Rows added here appear only after init returns, so they follow any
                    // unresolved rows added synchronously, whatever the list order; revalidate and
                    // repaint are needed because the panel may already be on screen.
                    ApplicationManager.getApplication().invokeLater {
                        val psiFile = PsiManager.getInstance(project).findFile(file)
                        // Falls back to the file type's icon when no PSI file is found.
                        val icon = psiFile?.getIcon(0) ?: file.fileType.icon
                        add(ChatReferenceComponent(icon, FileSystemLabel(file, project)), gridBagConstraints)
                        revalidate()
                        repaint()
                    }
                } else {
                    val icon = AllIcons.FileTypes.Any_type
                    add(ChatReferenceComponent(icon, JLabel(chatReference.value)), gridBagConstraints)
                }
            }
        }
    }

    private fun ChatReference.toVirtualFile(): VirtualFile? {
        return VirtualFileManager.getInstance().findFileByUrl(value)
    }
}
