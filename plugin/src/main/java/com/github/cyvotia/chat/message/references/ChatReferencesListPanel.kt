/*
 * Builds a vertical list of chips for the FILE entries of the reference map, and ignores every
 * other type. Each reference is resolved in its own pooled-thread task. A reference that resolves
 * to a VirtualFile while the project is open gets its icon under a read action and is added as a
 * clickable FileSystemLabel chip. Any other reference gets a plain name label with a generic icon.
 * Since the tasks run independently, the chips can appear in a different order from the list.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.nio.file.Paths
import kotlin.io.path.name
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class ChatReferencesListPanel(chatReferences: Map<ReferenceType, List<ChatReference>>, project: Project) :
    JPanel(GridBagLayout()) {

    /**
     * gridx 0 with a RELATIVE gridy puts each added chip on the next row, stretched to full width,
     * with a 4px gap above it. GridBagLayout copies the constraints on each add, so this single
     * object can be shared.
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
            chatReferences[ReferenceType.FILE]!!.forEach {
                ApplicationManager.getApplication().executeOnPooledThread {
                    val file = toVirtualFile(it)
                    // A null file, or a project disposed before the task ran, goes to the fallback
                    // chip instead of making PSI lookups.
                    if (file != null && !project.isDisposed) {
                        ApplicationManager.getApplication().runReadAction(Runnable {
                            val psiFile = PsiManager.getInstance(project).findFile(file)
                            // Tries the PSI file's icon first, then the file type's icon, then a
                            // generic icon.
                            val icon = psiFile?.getIcon(0) ?: file.fileType.icon ?: AllIcons.FileTypes.Any_type
                            // Swing components must be changed on the UI thread, so the chip is
                            // added there and the layout is refreshed.
                            ApplicationManager.getApplication().invokeLater {
                                add(
                                    ChatReferenceComponent(icon, FileSystemLabel(file, project)),
                                    gridBagConstraints
                                )
                                revalidate()
                                repaint()
                            }
                        })
                    } else {
                        ApplicationManager.getApplication().invokeLater {
                            add(
                                ChatReferenceComponent(AllIcons.FileTypes.Any_type, JLabel(this.toFileName(it))),
                                gridBagConstraints
                            )
                            revalidate()
                            repaint()
                        }
                    }
                }
            }
        }
    }

    private fun toFileName(reference: ChatReference): String {
        return try {
            // Keeps the last path segment, so "/src/Main.kt" becomes "Main.kt". If the value
            // cannot be parsed as a path, the exception falls back to the raw value.
            Paths.get(reference.value).name
        } catch (_: Exception) {
            reference.value
        }
    }

    private fun toVirtualFile(reference: ChatReference): (VirtualFile?) = reference.value.toVirtualFileByUrlOrNull()
}
