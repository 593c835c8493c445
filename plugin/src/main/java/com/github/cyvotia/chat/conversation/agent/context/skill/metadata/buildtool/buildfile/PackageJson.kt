/*
 * Registers package.json as a build file and reports which well-known JavaScript packages it
 * depends on. parseLibraries reads the file text and uses DEPENDENCIES_REGEX to cut out the body
 * of each dependencies and devDependencies object. DEPENDENCY_REGEX then splits that body into
 * name and version pairs. Only names in dependencyLookup become ProjectLibrary entries, and every
 * other name is dropped.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary

object PackageJson : BuildFile {
    override val filename = "package.json"
    override val parser = object: BuildFileParser {
        private val DEPENDENCIES = "DEPENDENCIES"
        // The opening quote must sit right before the key, so peerDependencies or
        // optionalDependencies do not match. The body runs to the first '}', which suits the flat
        // objects npm writes.
        private val DEPENDENCIES_REGEX = Regex(""""(?:devDependencies|dependencies)"\s*:\s*\{(?<$DEPENDENCIES>[^}]*)""")
        private val NAME = "NAME"
        private val VERSION = "VERSION"
        // For the body '"react": "^18.2.0"' this gives name react and version ^18.2.0.
        private val DEPENDENCY_REGEX = Regex(""""(?<$NAME>\S+)"\s*:\s*"(?<$VERSION>\S+)"""")

        // Only these packages are reported as project libraries
        private val dependencyLookup = setOf(
            "@types/node",
            "react-native",
            "react",
            "angular",
            "vue",
            "ember",
            "backbone",
            "meteor",
            "polymer",
            "aurelia",
            "knockout",
            "dojo",
            "mithril",
            "marionette",
            "marko",
            "svelte",
            "hyperapp",
            "inferno",
            "preact",
            "riot",
            "moon",
            "stencil",
            "lodash",
            "moment",
            "axios",
            "redux",
            "recoil",
            "jquery",
            "d3",
            "underscore",
            "ramda",
            "immutable",
            "rxjs",
            "three",
            "socket.io",
            "express",
            "next",
            "puppeteer",
            "cheerio",
            "nodemailer",
            "jest",
            "mocha",
            "jasmine",
            "ava",
            "qunit",
            "tape",
            "chai",
            "sinon",
            "enzyme",
            "protractor",
            "supertest",
            "nock",
            "cypress",
            "@testing-library/react"
        )
    
        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            val libraries = ProjectLibraries()

            val fileContents = file.read()
            // Both blocks are scanned, so a package listed under dependencies and under
            // devDependencies reaches add twice.
            getDependenciesBlocks(fileContents).forEach { dependenciesBlock ->
                getDependencies(dependenciesBlock)
                    .forEach { (name, version) ->
                        if (name != null && name in dependencyLookup) {
                            // The version is kept as written with its range prefix, e.g. ^18.2.0
                            // rather than 18.2.0.
                            libraries.add(ProjectLibrary(name, version))
                        }
                    }
            }
            return libraries
        }
    
        // Yields one captured body per matching object, in file order.
        private fun getDependenciesBlocks(fileContents: String): Sequence<String> {
            return DEPENDENCIES_REGEX
                .findAll(fileContents)
                .map { it.groups[DEPENDENCIES]?.value }
                .filterNotNull()
        }
    
        // Each match gives a name and version pair; the caller filters out names that are not in
        // dependencyLookup.
        private fun getDependencies(dependenciesBlock: String): Sequence<Pair<String?, String?>> {
            return DEPENDENCY_REGEX
                .findAll(dependenciesBlock)
                .map { 
                    val name = it.groups[NAME]?.value?.trim()
                    val version = it.groups[VERSION]?.value?.trim()
                    name to version
                }
        }
    }
}
