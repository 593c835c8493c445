/*
 * Holds label rules keyed by lowercased file name, lowercased extension, or file name paired with
 * a content-reading provider, and merges whatever matches a given file. Each add method returns
 * the same instance so registrations chain, and init applies such a block to a fresh instance.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

class ProjectLabelsIndicators {
    private val fileNameIndicators = mutableMapOf<String, List<String>>()
    private val fileExtensionIndicators = mutableMapOf<String, List<String>>()
    private val fileContentIndicators = mutableMapOf<String, FileContentLabelProvider>()

    fun addFileNameIndicator(fileName: String, labels: List<String>) = apply {
        // Keys are lowercased so lookups ignore case, and re-registering a key replaces its
        // earlier labels.
        fileNameIndicators[fileName.lowercase()] = labels
    }

    fun addFileExtensionIndicator(fileExtension: String, labels: List<String>) = apply {
        fileExtensionIndicators[fileExtension.lowercase()] = labels
    }

    fun addFileContentIndicator(fileName: String, labelProvider: FileContentLabelProvider) = apply {
        fileContentIndicators[fileName.lowercase()] = labelProvider
    }

    /**
     * Concatenates name, extension, then content labels in that order without removing duplicates,
     * so a file matching both a name rule and an extension rule gets both lists.
     */
    fun getLabelsForFile(file: ProjectFile): List<String> =
        (fileNameIndicators[file.name.lowercase()] ?: Labels()) +
                (file.extension?.let { fileExtensionIndicators[it.lowercase()] } ?: Labels()) +
                try {
                    // A throwing provider yields the Labels() fallback instead of failing the
                    // whole lookup.
                    fileContentIndicators[file.name.lowercase()]?.getLabelsForFile(file) ?: Labels()
                } catch (_: Throwable) {
                    Labels()
                }

    companion object {
        fun init(init: ProjectLabelsIndicators.() -> Unit) = ProjectLabelsIndicators().apply(init)
    }
}
