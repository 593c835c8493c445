/*
 * Catalogues the build tools a project may use, each with an id, a display name, the build files
 * that reveal it and the languages its presence suggests. Callers resolve a tool from an id or a
 * build file name through the companion lookups, which scan the entries in declaration order, and
 * then ask that tool for the parser of a given file name. Every name comparison first runs both
 * sides through normalize().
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
 * The constructor arguments are plain parameters, copied into the public vals declared after the
 * entries; impliedLanguages defaults to an empty list.
 */
enum class BuildTool(
    id: String,
    displayName: String,
    buildFiles: List<BuildFile>,
    impliedLanguages: List<Language> = listOf()
) {
    MAVEN(
        id = "maven",
        displayName = "Maven",
        buildFiles = buildFiles(
            PomXml,
        ),
        impliedLanguages = impliedLanguages(
            Language.JAVA,
            Language.KOTLIN,
        ),
    ),
    GRADLE(
        id = "gradle",
        displayName = "Gradle",
        buildFiles = buildFiles(
            BuildGradle,
            BuildGradleKts,
        ),
        impliedLanguages = impliedLanguages(
            Language.JAVA,
            Language.KOTLIN,
        ),
    ),
    PIP(
        id = "pip",
        displayName = "Pip",
        buildFiles = buildFiles(
            RequirementsTxt,
            PipFile,
        ),
        impliedLanguages = impliedLanguages(
            Language.PYTHON,
        )
    ),
    GO_MOD(
        id = "go.mod",
        displayName = "Go Modules",
        buildFiles = buildFiles(
            GoMod,
        ),
        impliedLanguages = impliedLanguages(
            Language.GO,
        )
    ),
    BUNDLER(
        id = "bundler",
        displayName = "Bundler",
        buildFiles = buildFiles(
            Gemfile,
        ),
        impliedLanguages = impliedLanguages(
            Language.RUBY,
        )
    ),
    NPM(
        id = "npm",
        displayName = "npm",
        buildFiles = buildFiles(
            PackageJson,
        ),
        impliedLanguages = impliedLanguages(
            Language.JAVASCRIPT,
            Language.TYPESCRIPT,
        )
    ),
    COMPOSER(
        id = "composer",
        displayName = "Composer",
        buildFiles = buildFiles(
            Composer,
        ),
        impliedLanguages = impliedLanguages(
            Language.PHP,
        )
    ),
    /**
     * MAKE passes no impliedLanguages, so its list stays empty and finding a Makefile suggests no
     * language.
     */
    MAKE(
        id = "make",
        displayName = "Make",
        buildFiles = buildFiles(
            Makefile,
        ),
    ),
    ;

    val id: String = id

    val displayName: String = displayName

    val buildFiles: List<BuildFile> = buildFiles

    val impliedLanguages: List<Language> = impliedLanguages

    /**
     * Scans this tool's build files and returns true at the first whose normalized filename equals
     * the normalized argument. For example, GRADLE.hasBuildFile("build.gradle") is true through
     * BuildGradle, while MAVEN.hasBuildFile("build.gradle") is false.
     */
    fun hasBuildFile(filename: String): Boolean {
        val normalizedFilename = filename.normalize()
        buildFiles.forEach { buildFile ->
            if (buildFile.filename.normalize() == normalizedFilename) {
                return true
            }
        }
        return false
    }

    /**
     * Uses the same scan as hasBuildFile but returns the matching build file's parser. It gives
     * null when this tool owns no file of that name, so callers either pick the tool with
     * forBuildFile first or handle null.
     */
    fun getParser(filename: String): BuildFileParser? {
        val normalizedFilename = filename.normalize()
        buildFiles.forEach { buildFile ->
            if (buildFile.filename.normalize() == normalizedFilename) {
                return buildFile.parser
            }
        }
        return null
    }

    companion object {
        /**
         * The parameter is shadowed by its normalized value. find returns the first entry, in
         * declaration order, whose normalized id matches, or null when none does.
         */
        fun forId(id: String): BuildTool? {
            val id = id.normalize()
            return BuildTool.values().find { it.id.normalize() == id }
        }

        /**
         * Returns the first tool, in declaration order, that owns a file of this name, or null;
         * hasBuildFile normalizes the already normalized name once more. Each build file object
         * appears under only one entry, so the order would only matter if a file were added to two
         * tools.
         */
        fun forBuildFile(filename: String): BuildTool? {
            val filename = filename.normalize()
            return BuildTool.values().find { it.hasBuildFile(filename) }
        }
    }
}
