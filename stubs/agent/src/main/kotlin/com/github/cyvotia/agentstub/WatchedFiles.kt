// Stand-in for the real agent: asks the client for the files of each workspace folder ("copilot/watchedFiles")
// and keeps the lists up to date from the client's "workspace/didChangeWatchedFiles" notifications.
package com.github.cyvotia.agentstub

import java.util.concurrent.ConcurrentHashMap

/** The watched files of each workspace folder, by folder URI; every change is logged. */
class WatchedFiles(private val server: Server, private val log: (String) -> Unit) {
    private val files = ConcurrentHashMap<String, MutableSet<String>>()

    fun register() {
        server.onNotification("workspace/didChangeWatchedFiles") { params ->
            val p = params.asObj()
            val folder = files[p.str("workspaceUri")] ?: return@onNotification
            p.arr("changes")?.forEach { change ->
                val uri = change.asObj().str("uri") ?: return@forEach
                val type = change.asObj().str("type")
                if (type == "deleted") folder.remove(uri) else folder.add(uri)
                log("watched file $type: ${uri.substringAfterLast('/')}")
            }
        }
    }

    /** Asks the client once for the files of [folderUri]; the client then sends their changes. */
    fun watch(folderUri: String) {
        if (files.putIfAbsent(folderUri, ConcurrentHashMap.newKeySet()) != null) return
        server.request("copilot/watchedFiles", obj("workspaceUri" to folderUri, "excludeGitignoredFiles" to true, "excludeIDEIgnoredFiles" to true))
            .whenComplete { result, error ->
                if (error != null) return@whenComplete log("watched files of $folderUri failed: ${error.message}")
                val list = result.asObj().arr("files")?.mapNotNull { it.asString } ?: emptyList()
                files[folderUri]?.addAll(list)
                log("watching ${list.size} files in $folderUri")
            }
    }
}
