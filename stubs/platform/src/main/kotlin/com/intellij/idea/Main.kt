// Stand-in for the IntelliJ Platform's launcher: a plain host implementation, not the real platform.
package com.intellij.idea

import java.nio.file.Path
import javax.swing.SwingUtilities

/**
 * Starts the host: `Main [projectFolder]` boots the application with the plugin.xml found on the class path, opens the
 * folder (default: the current directory) as a project and shows its main window; further arguments are files
 * (relative to the folder) opened in the editor.
 */
object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        val folder = Path.of(args.firstOrNull() ?: System.getProperty("user.dir")).toAbsolutePath().normalize()
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            System.err.println("No display: the host needs a window system (use xvfb-run on a server)")
        }
        IdeHost.boot()
        val project = IdeHost.openProject(folder, showWindow = true, waitForStartup = false)
        SwingUtilities.invokeLater {
            IdeHost.frame(project)?.toFront()
            for (name in args.drop(1)) {
                val file = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(folder.resolve(name).toString()) ?: continue
                com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFile(file, true)
            }
        }
    }
}
