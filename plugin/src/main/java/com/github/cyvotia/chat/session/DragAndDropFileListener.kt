/*
 * Accepts files dragged onto the chat UI and adds each one as a chat reference. Drag-enter and
 * drop both read the dragged file list through one helper that keeps only local files that are
 * neither directories nor binary. dragEnter accepts the drag only when such files exist, and drop
 * passes each of them to ChatReferenceAdditionListener. addDragAndDropListenerToAllChildren must
 * be called on a root component to install this listener on it and on each descendant it has at
 * that moment.
 */
package com.github.cyvotia.chat.session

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
    override fun drop(event: DropTargetDropEvent) {
        // AWT expects the drop to be accepted before its transfer data is read.
        event.acceptDrop(DnDConstants.ACTION_LINK)
        val virtualFiles = getValidVirtualFiles(event)
        // Every valid file is added as a reference before the drop is answered. A drop with no
        // valid file completes unsuccessfully.
        virtualFiles.forEach { ChatReferenceAdditionListener.onReferenceAddition(project, it) }
        
        if (virtualFiles.isNotEmpty()) {
            event.dropComplete(true)
        } else {
            event.dropComplete(false)
        }
    }

    /**
     * A null event is ignored, and a drag with no usable file is left unaccepted.
     */
    override fun dragEnter(event: DropTargetDragEvent?) {
        if (event == null) return
        val virtualFiles = getValidVirtualFiles(event)
        if (virtualFiles.isNotEmpty()) {
            event.acceptDrag(DnDConstants.ACTION_LINK)
        }
    }

    private fun getValidVirtualFiles(event: DropTargetDragEvent): List<VirtualFile> {
        val transferable = event.transferable
        return getValidVirtualFilesFromTransferable(transferable)
    }

    private fun getValidVirtualFiles(event: DropTargetDropEvent): List<VirtualFile> {
        val transferable = event.transferable
        return getValidVirtualFilesFromTransferable(transferable)
    }

    /**
     * Files without a VirtualFile in the local file system are skipped, and an unsupported flavor
     * or non-list data gives an empty list.
     */
    private fun getValidVirtualFilesFromTransferable(transferable: Transferable): List<VirtualFile> {
        val dataFlavor = DataFlavor.javaFileListFlavor
        var virtualFiles: List<VirtualFile> = mutableListOf()
        if (transferable.isDataFlavorSupported(dataFlavor)) {
            val data = transferable.getTransferData(dataFlavor)
            if (data is List<*>) {
                virtualFiles = data.filterIsInstance<File>()
                    .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
                    .filter { !it.isDirectory && !it.fileType.isBinary }
                    .toMutableList()
            }
        }
        return virtualFiles
    }

    fun addDragAndDropListenerToAllChildren(component: Component) {
        // Components added to the tree later get no drop target.
        DropTarget(component, DnDConstants.ACTION_LINK, this, true)
        if (component is Container) {
            for (child in component.components) {
                addDragAndDropListenerToAllChildren(child)
            }
        }
    }
}
