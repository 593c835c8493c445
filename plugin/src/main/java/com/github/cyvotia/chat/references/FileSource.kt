/*
 * Tags a file search result as project or library origin.
 */
package com.github.cyvotia.chat.references

enum class FileSource {
    PROJECT,
    LIBRARY,
}
