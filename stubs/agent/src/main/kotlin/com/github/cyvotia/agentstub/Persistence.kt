// Stand-in for the real agent: where conversations are stored on disk (`conversation/persistence`).
package com.github.cyvotia.agentstub

import java.nio.file.Path

/** Answers `conversation/persistence` with the folder under the state folder that the plugin stores its sessions in. */
fun Server.registerPersistence(stateDir: Path) {
    onRequest("conversation/persistence") { obj("path" to stateDir.resolve("persistence").toString()) }
}
