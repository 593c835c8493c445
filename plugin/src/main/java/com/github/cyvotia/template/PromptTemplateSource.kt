package com.github.cyvotia.template

import com.intellij.openapi.project.Project

/** Represents the source from which a prompt template was loaded. */
internal sealed class PromptTemplateSource {
    object Application : PromptTemplateSource()

    /**
     * As a data class, sources for the same project compare equal within a Set.
     */
    data class ProjectSpecific(val project: Project) : PromptTemplateSource()
}
