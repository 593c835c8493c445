/*
 * Collects labels for the current project by walking its files through the injected file system
 * and asking a shared indicator set which labels each file matches. `resolveSkill` merges every
 * file's labels into one set and returns it as a response, or `null` when nothing matched. The
 * indicator set is configured once in the companion and reused by every instance.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

class ProjectLabelsSkill(
    private val fs: ProjectFileSystem = ProjectFileSystem()
) : ConversationSkill {
    override val id: String = ID

    override fun resolveSkill(): ProjectLabelsResponse? {
        // A set collapses labels that several files produce into one entry. Kotlin's
        // `mutableSetOf` keeps them in the order they were first seen.
        val labels = mutableSetOf<String>()
        fs.walkProjectFiles {
            labels += indicators.getLabelsForFile(it)
        }
        // If no file matched any indicator, the method returns `null` rather than a response with
        // an empty list.
        if (labels.isEmpty()) {
            return null
        }
        return ProjectLabelsResponse(labels.toList())
    }

    companion object {
        const val ID: String = "project-labels"

        /**
         * Built once, when the companion is initialised, and shared by all instances;
         * `resolveSkill` only reads from it.
         */
        internal val indicators = ProjectLabelsIndicators.init {
            addPythonExtIndicator()
            addCExtIndicator()
            addCppExtIndicator()
            addCSharpExtIndicator()
            addJavaExtIndicator()
            addJavaScriptExtIndicator()
            addTypeScriptExtIndicator()
            addPhpExtIndicator()
            addSqlExtIndicator()
            addGoExtIndicator()
            addRustExtIndicator()
            addRubyExtIndicator()
            addKotlinExtIndicator()
            addScalaExtIndicator()

            addPackageJsonIndicator()
            addTsConfigJsonIndicator()
            addPomXmlIndicator()
            addBuildGradleIndicator()
            addRequirementsTxtIndicator()
            addPipFileIndicator()
            addCargoTomlIndicator()
            addGoModIndicator()
            addPubspecYamlIndicator()
            addBuildSbtIndicator()
            addBuildBootIndicator()
            addProjectCljIndicator()
            addMixExsIndicator()
            addComposerJsonIndicator()
            addGemfileIndicator()
            addBuildXmlIndicator()
            addBuildGradleKtsIndicator()
            addYarnLockIndicator()

            addApplicationPropertiesIndicator()
            addApplicationYmlIndicator()
        }
    }
}
