/*
 * Turns files dragged onto a chat component into chat references for the project.
 * addDragAndDropListenerToAllChildren registers this adapter as a DropTarget on a component and
 * every nested child, so a drop anywhere in that tree reaches it. dragEnter accepts the drag only
 * when the payload holds usable files. drop reads the same payload again, applies the same filter,
 * and hands each file to ChatReferenceAdditionListener.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.references.ChatReferenceAdditionListener
import com.github.cyvotia.util.isImageFile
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
        // If reading the payload or adding any reference throws, the catch rejects the drop and
        // reports it as failed, even when some files were already added.
        var accepted = false
        try {
            event.acceptDrop(DnDConstants.ACTION_REFERENCE)
            accepted = true
            val virtualFiles = getValidVirtualFiles(event)
            for (file in virtualFiles) {
                ChatReferenceAdditionListener.onReferenceAddition(project, file)
            }
            event.dropComplete(true)
        } catch (e: Exception) {
            // rejectDrop already completes the drop, so dropComplete runs only after an accept.
            if (accepted) event.dropComplete(false) else event.rejectDrop()
        }
    }

    override fun dragEnter(event: DropTargetDragEvent?) {
        if (event != null) {
            val virtualFiles = getValidVirtualFiles(event)
            if (virtualFiles.isNotEmpty()) {
                // A drag with no valid files is never accepted here. Acceptance uses the
                // reference action the target is registered with.
                event.acceptDrag(DnDConstants.ACTION_REFERENCE)
            }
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

    // Keeps dropped files that are not directories and are either text or images
    private fun getValidVirtualFilesFromTransferable(transferable: Transferable): List<VirtualFile> {
        val dataFlavor = DataFlavor.javaFileListFlavor
        return if (transferable.isDataFlavorSupported(dataFlavor)) {
            val data = transferable.getTransferData(dataFlavor)
            // A payload that is not a list gives an empty list, as does an unsupported flavor.
            // Entries that are not File, or that have no VirtualFile in the local file system, are
            // dropped. For example, a text file plus a folder keeps only the text file.
            if (data is List<*>) {
                data.filterIsInstance<File>()
                    .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
                    .filter { !it.isDirectory && (!it.fileType.isBinary || it.isImageFile()) }
                    .toMutableList()
            } else {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    fun addDragAndDropListenerToAllChildren(component: Component) {
        // Constructing the DropTarget attaches it to the component, so the new instance does not
        // need to be stored. The arguments set the default reference action, this listener, an
        // active target and no flavor map.
        DropTarget(
            component,
            DnDConstants.ACTION_REFERENCE,
            this,
            true,
            null
        )

        // The recursion reaches only the children present at call time. Components added later get
        // no drop target.
        if (component is Container) {
            component.components.forEach {
                addDragAndDropListenerToAllChildren(it)
            }
        }
    }
}
