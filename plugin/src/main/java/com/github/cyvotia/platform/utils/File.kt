package com.github.cyvotia.platform.utils

/**
 * A file as the agent sees it: by its URI.
 */
interface File {
    val uri: String
}
