/*
 * Turns files dropped onto a Swing component tree into agent references for one project.
 * addDragAndDropListenerToAllChildren installs one DropTarget per component, and all of them share
 * this listener. dragEnter accepts a drag only when the payload yields at least one usable file,
 * and drop passes each usable file with the project to AgentReferenceAdditionListener. Files come
 * first from a plain Java file list and then, if none were found, from a ChangeListDragBean
 * through reflective getters. Directories and binary file types are always left out.
 */
package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.ChangeListDragBean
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
     * The drop is accepted before any files are read. If an exception occurs partway through, the
     * drop is rejected, but files already passed to the addition listener stay added.
     */
    override fun drop(event: DropTargetDropEvent) {
        try {
            event.acceptDrop(DnDConstants.ACTION_LINK)
            // handle list of local files
            val validFiles = getValidVirtualFiles(event)
            for (file in validFiles) {
                AgentReferenceAdditionListener.onReferenceAddition(project, file)
            }
            event.dropComplete(true)
        } catch (e: Exception) {
            event.rejectDrop()
            event.dropComplete(false)
        }
    }

    /**
     * When the payload yields no usable file, acceptDrag is never called, so the drag is not
     * accepted for this component.
     */
    override fun dragEnter(event: DropTargetDragEvent?) {
        if (event != null) {
            val validFiles = getValidVirtualFiles(event)
            if (validFiles.isNotEmpty()) {
                event.acceptDrag(DnDConstants.ACTION_LINK)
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

    /**
     * Returns an empty list when neither source yields a usable file, and never returns null.
     */
    private fun getValidVirtualFilesFromTransferable(transferable: Transferable): List<VirtualFile> {
        val fileDataFlavor = DataFlavor.javaFileListFlavor
        val virtualFiles: MutableList<VirtualFile> = mutableListOf()

        // Handle Java file list flavor
        if (transferable.isDataFlavorSupported(fileDataFlavor)) {
            val transferData = transferable.getTransferData(fileDataFlavor)
            if (transferData is List<*>) {
                val javaFiles = transferData.filterIsInstance<File>()
                val localFS = LocalFileSystem.getInstance()

                // findFileByIoFile returns null for paths the virtual file system cannot resolve,
                // and mapNotNull drops those. For example, dropping a folder and one source file
                // yields only the source file.
                val validFiles = javaFiles
                    .mapNotNull { localFS.findFileByIoFile(it) }
                    .filter { !it.isDirectory && !it.fileType.isBinary }

                virtualFiles.clear()
                virtualFiles.addAll(validFiles)
            }
        }

        // If no files were found using standard flavor, try with ChangeListDragBean
        if (virtualFiles.isEmpty()) {
            // Try to get the ChangeListDragBean directly
            val changeListBean = runCatching {
                transferable.transferDataFlavors.firstNotNullOfOrNull { flavor ->
                    runCatching { transferable.getTransferData(flavor) as? ChangeListDragBean }.getOrNull()
                }
            }.getOrNull() ?: return virtualFiles

            // Method names to try
            val methodNames = listOf(
                "getChanges",
                "getUnversionedFiles",
                "getIgnoredFiles"
            )

            // Try each method and collect the files from all that succeed
            for (methodName in methodNames) {
                // Each getter is tried on its own. A missing method, a result that is not a List,
                // or any Throwable skips only that getter, so files from the getters that do
                // succeed are still collected.
                try {
                    val method = changeListBean.javaClass.getMethod(methodName)
                    val items = method.invoke(changeListBean) as? List<*> ?: continue

                    items.mapNotNull { extractVirtualFileFromObject(it) }
                        .filter { !it.isDirectory && !it.fileType.isBinary }
                        .forEach { virtualFiles.add(it) }

                } catch (t: Throwable) {
                    continue
                }
            }
        }

        return virtualFiles
    }

    /**
     * A VirtualFile is returned as is. Any other object is asked for a public no-argument
     * getVirtualFile, and the result is null when that method is absent, throws, or returns
     * something other than a VirtualFile.
     */
    private fun extractVirtualFileFromObject(obj: Any?): VirtualFile? {
        if (obj == null) return null

        return when (obj) {
            is VirtualFile -> obj
            else -> runCatching {
                val method = obj.javaClass.getMethod("getVirtualFile")
                method.invoke(obj) as? VirtualFile
            }.getOrNull()

        }
    }

    /**
     * Constructing a DropTarget with a component registers it as that component's drop target. The
     * recursion covers only children present at call time, so components added later get no drop
     * target.
     */
    fun addDragAndDropListenerToAllChildren(component: Component) {
        DropTarget(
            component,
            DnDConstants.ACTION_LINK,
            this,
            true,
            null
        )

        // If this component contains other components, recursively add the listener to them
        if (component is Container) {
            component.components.forEach { child ->
                addDragAndDropListenerToAllChildren(child)
            }
        }
    }
}
