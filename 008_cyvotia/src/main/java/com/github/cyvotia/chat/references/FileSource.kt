package com.github.cyvotia.chat.references

/**
 * This tells which search produced a result. Project results are listed before library results.
 */
internal enum class FileSource {
    PROJECT,
    LIBRARY,
}
