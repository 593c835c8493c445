/*
 * Lists the recognised build tools. Each has the build file names that reveal it and the languages
 * those files imply. Every lookup compares names after normalize(), which trims and lowercases, so
 * a name that differs only in case or surrounding spaces still matches. forBuildFile scans the
 * entries in declaration order and returns the first whose build files include the name. getParser
 * then returns the parser for that matching file, and impliedLanguages feeds the project-level
 * language guess.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildFileParser
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildGradle
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildGradleKts
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.Composer
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.Gemfile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.GoMod
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.Makefile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.PackageJson
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.PipFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.PomXml
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.RequirementsTxt
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * Enum class that represents the different build tools that can be used in a project.
 * Each build tool has a unique ID, and may be associated with language by default.
 *
 * @property id The unique ID of the build tool.
 */
enum class BuildTool(
    val id: String,
    val displayName: String,
    val buildFiles: List<BuildFile>,
    val impliedLanguages: List<Language> = emptyList()
) {
    /**
     * Declaration order matters: forId and forBuildFile return the first matching entry. A file
     * name listed under two tools would therefore resolve to the earlier one.
     */
    MAVEN(
        id = "maven",
        displayName = "Maven",
        buildFiles = buildFiles(PomXml),
        impliedLanguages = impliedLanguages(Language.JAVA, Language.KOTLIN)
    ),
    GRADLE(
        id = "gradle",
        displayName = "Gradle",
        buildFiles = buildFiles(BuildGradle, BuildGradleKts),
        impliedLanguages = impliedLanguages(Language.JAVA, Language.KOTLIN)
    ),
    PIP(
        id = "pip",
        displayName = "Pip",
        buildFiles = buildFiles(RequirementsTxt, PipFile),
        impliedLanguages = impliedLanguages(Language.PYTHON)
    ),
    GO_MOD(
        id = "go.mod",
        displayName = "Go Modules",
        buildFiles = buildFiles(GoMod),
        impliedLanguages = impliedLanguages(Language.GO)
    ),
    BUNDLER(
        id = "bundler",
        displayName = "Bundler",
        buildFiles = buildFiles(Gemfile),
        impliedLanguages = impliedLanguages(Language.RUBY)
    ),
    NPM(
        id = "npm",
        displayName = "npm",
        buildFiles = buildFiles(PackageJson),
        impliedLanguages = impliedLanguages(Language.JAVASCRIPT, Language.TYPESCRIPT)
    ),
    COMPOSER(
        id = "composer",
        displayName = "Composer",
        buildFiles = buildFiles(Composer),
        impliedLanguages = impliedLanguages(Language.PHP)
    ),
    /**
     * MAKE declares no implied languages, so a Makefile alone adds nothing to impliedLanguages and
     * makes no language guess.
     */
    MAKE(
        id = "make",
        displayName = "Make",
        buildFiles = buildFiles(Makefile)
    );

    /**
     * Both sides are normalized, and the list of normalized names is rebuilt on every call.
     */
    fun hasBuildFile(filename: String): Boolean =
        filename.normalize() in buildFiles.map { it.filename.normalize() }

    /**
     * Returns null when filename is not one of this tool's build files. Otherwise it returns the
     * parser of the first BuildFile whose normalized name matches.
     */
    fun getParser(filename: String): BuildFileParser? =
        buildFiles.find { it.filename.normalize() == filename.normalize() }?.parser

    companion object {
        /**
         * The id is normalized as well, so 'Maven' and ' maven ' both give MAVEN, and an unknown
         * id gives null.
         */
        fun forId(id: String): BuildTool? = entries.find { it.id.normalize() == id.normalize() }
        /**
         * filename is normalized here and again inside hasBuildFile. Trim and lowercase give the
         * same result when applied twice, so the match is unchanged.
         */
        fun forBuildFile(filename: String): BuildTool? =
            entries.find { it.hasBuildFile(filename.normalize()) }
    }
}
