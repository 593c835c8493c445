/*
 * Turns files dropped onto a chat component tree into chat references. One filter decides both
 * whether a drag is accepted on entry and which files a drop adds: only local files that are
 * neither directories nor binary. Each accepted file is passed with the project to
 * ChatReferenceAdditionListener. Call addDragAndDropListenerToAllChildren on the root so nested
 * components become drop targets too.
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
    override fun drop(event: DropTargetDropEvent) {
        // The drop is accepted before its data is inspected. dropComplete then reports success
        // only if at least one file qualified, so dropping a lone folder reports false.
        event.acceptDrop(DnDConstants.ACTION_LINK)
        val virtualFiles = getValidVirtualFiles(event)
        for (virtualFile in virtualFiles) {
            ChatReferenceAdditionListener.onReferenceAddition(project, virtualFile)
        }
        if (virtualFiles.isNotEmpty()) {
            event.dropComplete(true)
        } else {
            event.dropComplete(false)
        }
    }

    override fun dragEnter(event: DropTargetDragEvent?) {
        // When nothing qualifies, or the event is null, the drag is not accepted.
        if (event != null && getValidVirtualFiles(event).isNotEmpty()) {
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

    // Keeps only dropped local files that are neither directories nor binary
    private fun getValidVirtualFilesFromTransferable(transferable: Transferable): List<VirtualFile> {
        val dataFlavor = DataFlavor.javaFileListFlavor
        var virtualFiles: List<VirtualFile> = mutableListOf()
        // Transferables without the Java file-list flavor yield an empty list. Non-File entries
        // and files the local file system cannot resolve are skipped.
        if (transferable.isDataFlavorSupported(dataFlavor)) {
            val data = transferable.getTransferData(dataFlavor)
            if (data is List<*>) {
                virtualFiles = data.filterIsInstance<File>()
                    .mapNotNull { file ->
                        LocalFileSystem.getInstance().findFileByIoFile(file)
                    }.filter { virtualFile ->
                        !virtualFile.isDirectory && virtualFile.fileType.isBinary.not()
                    }.toMutableList()
            }
        }
        return virtualFiles
    }

    fun addDragAndDropListenerToAllChildren(component: Component) {
        // Each DropTarget is created active and bound to this listener. The recursion reaches only
        // the children present when this is called.
        DropTarget(component, DnDConstants.ACTION_LINK, this, true)
        if (component is Container) {
            for (child in component.components) {
                addDragAndDropListenerToAllChildren(child)
            }
        }
    }
}
