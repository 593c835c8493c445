// Stand-in for the IntelliJ Platform's PlatformIcons: a plain host implementation, not the real platform.
package com.intellij.util

import com.intellij.icons.AllIcons
import javax.swing.Icon

object PlatformIcons {
    @JvmField val COPY_ICON: Icon = AllIcons.Actions.Copy
    @JvmField val ADD_ICON: Icon = AllIcons.General.Add
    @JvmField val DELETE_ICON: Icon = AllIcons.General.Remove
    @JvmField val EDIT: Icon = AllIcons.Actions.Edit
    @JvmField val FOLDER_ICON: Icon = AllIcons.Nodes.Folder
}
