/*
 * Lets files dragged onto the chat UI be added as chat references.
 * addDragAndDropListenerToAllChildren installs this listener as the drop target on a whole
 * component tree. dragEnter accepts a drag only when it carries usable files, and drop hands each
 * usable file to ChatReferenceAdditionListener. Both paths share one filter that keeps local files
 * that are neither directories nor of a binary file type.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.references.ChatReferenceAdditionListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.io.File

class DragAndDropFileListener(val project: Project) : DropTargetAdapter() {

    /**
     * The drop is accepted, then matching files are added as references; with none it is
     * completed unsuccessfully.
     */
    override fun drop(event: DropTargetDropEvent) {
        // The drop is accepted before the transferable is read. The action matches the reference
        // action the drop targets were created with.
        event.acceptDrop(DnDConstants.ACTION_REFERENCE)
        val virtualFiles = getValidVirtualFiles(event)

        virtualFiles.forEach {
            ChatReferenceAdditionListener.onReferenceAddition(project, it)
        }

        if (virtualFiles.isNotEmpty()) {
            event.dropComplete(true)
        } else {
            event.dropComplete(false)
        }
    }

    /**
     * For unusable files nothing is called, so the drag is neither accepted nor rejected here; a
     * null event is ignored.
     */
    override fun dragEnter(event: DropTargetDragEvent?) {
        if (event != null && getValidVirtualFiles(event).isNotEmpty()) {
            event.acceptDrag(DnDConstants.ACTION_REFERENCE)
        }
    }

    /**
     * DropTargetDragEvent and DropTargetDropEvent have no shared supertype method for the
     * transferable, hence two overloads feeding one filter.
     */
    private fun getValidVirtualFiles(event: DropTargetDragEvent): List<VirtualFile> {
        val transferable = event.transferable
        return getValidVirtualFilesFromTransferable(transferable)
    }

    private fun getValidVirtualFiles(event: DropTargetDropEvent): List<VirtualFile> {
        val transferable = event.transferable
        return getValidVirtualFilesFromTransferable(transferable)
    }

    /**
     * Returns an empty list when the file-list flavor is missing. Otherwise it keeps each File
     * that the local file system resolves and that passes the type check. For example, dropping a
     * folder and a .kt file yields just the .kt file.
     */
    private fun getValidVirtualFilesFromTransferable(transferable: Transferable): List<VirtualFile> {
        val dataFlavor = DataFlavor.javaFileListFlavor

        val virtualFiles: MutableList<VirtualFile> = mutableListOf()

        if (transferable.isDataFlavorSupported(dataFlavor)) {
            val files = transferable.getTransferData(dataFlavor)

            if (files is List<*>) {
                files
                    .filterIsInstance<File>()
                    .mapNotNull {
                        // Files the local file system cannot resolve come back as null and are
                        // dropped here.
                        LocalFileSystem.getInstance().findFileByIoFile(it)
                    }
                    .let {
                        // Only plain text files are accepted as references
                        virtualFiles += it.filter { f -> !(f.isDirectory || f.fileType.isBinary) }
                    }
            }
        }

        return virtualFiles
    }

    /**
     * Recurses through the tree as it stands at call time, giving each component its own active
     * DropTarget bound to this listener. Components added afterwards get none.
     */
    fun addDragAndDropListenerToAllChildren(component: Component) {
        DropTarget(component, DnDConstants.ACTION_REFERENCE, this, true, null)
        if (component is Container) {
            component.components.forEach {
                addDragAndDropListenerToAllChildren(it)
            }
        }
    }
}
