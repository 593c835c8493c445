/*
 * Three-way status carried by FileOperationResult.
 */
package com.github.cyvotia.platform.utils

// Outcome of a file operation
enum class FileOperationStatus {
    Success,
    Conflict,
    Error
}
