// Stand-in for the IntelliJ Platform's ContentManagerListener: a plain host implementation, not the real platform.
package com.intellij.ui.content

interface ContentManagerListener : java.util.EventListener {
    fun contentAdded(event: ContentManagerEvent) {}
    fun contentRemoved(event: ContentManagerEvent) {}
    fun contentRemoveQuery(event: ContentManagerEvent) {}
    fun selectionChanged(event: ContentManagerEvent) {}
}
