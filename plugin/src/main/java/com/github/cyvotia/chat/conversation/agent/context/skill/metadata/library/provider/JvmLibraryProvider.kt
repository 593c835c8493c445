/*
 * Finds well-known JVM libraries in an IntelliJ project by walking module dependency entries and
 * matching each library's presentable name against a fixed list of coordinate fragments. The
 * project-wide lookup and the single-module lookup both send names through the same filter and
 * collect the matches into a new ProjectLibraries. Each match goes to JvmLibraryParser for details
 * and falls back to the matched fragment alone.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getModuleManager
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getModules
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary
import com.intellij.openapi.roots.ModuleRootManager

object JvmLibraryProvider : LibraryProvider {

    /**
     * Entries are matched as substrings, so group-only entries such as org.mockito cover every
     * artifact in that group, while group:artifact entries pin a single artifact.
     */
    private val jvmLibraries = setOf(
        // Framework
        "org.springframework.boot",
        "jakarta.jakartaee-api",
        "javax:javaee-api",
        "org.apache.struts:struts2-core",
        "org.hibernate:hibernate-core",
        "org.apache.wicket:wicket-core",
        "javax.faces:jsf-api",
        "org.grails:grails-core",
        // Common utility libraries
        "com.google.guava",
        "org.apache.commons:commons-lang3",
        "org.apache.commons:commons-io",
        "joda-time:joda-time",
        "com.google.code.gson:gson",
        "org.apache.commons:commons-math3",
        "org.apache.commons:commons-collections4",
        "org.apache.commons:commons-net",
        "org.apache.poi:poi",
        "com.fasterxml.jackson.core:jackson-databind",
        // Testing libraries
        "org.junit.jupiter:junit-jupiter",
        "junit:junit",
        "org.testng:testng",
        "org.spockframework:spock-core",
        "io.cucumber:cucumber-java",
        "org.jboss.arquillian.junit:arquillian-junit-container",
        "org.mockito",
        "org.assertj",
        "org.hamcrest",
        "org.powermock",
        "org.jmock",
        "org.easymock",
        "org.jmockit:jmockit",
        "com.github.tomakehurst:wiremock",
        "org.dbunit:dbunit",
        "com.icegreen:greenmail",
        "net.sourceforge.htmlunit:htmlunit",
        "org.seleniumhq.selenium:selenium-java",
        "io.rest-assured:rest-assured",
        "io.gatling.highcharts:gatling-charts-highcharts",
        "org.apache.jmeter:ApacheJMeter",
    )

    override fun getProjectLibraries(project: Project): ProjectLibraries {
        // A null module list leaves the result empty; otherwise each module's libraries are
        // scanned in turn.
        return ProjectLibraries().also { libraries ->
            project.getModules()?.forEach { module ->
                ModuleRootManager.getInstance(module).forEachLibrary { library ->
                    parseLibrary(library)?.let { libraries.add(it) }
                }
            }
        }
    }

    override fun getModuleLibraries(file: ProjectFile): ProjectLibraries {
        // A file whose module manager is null gets an empty result.
        return ProjectLibraries().also { libraries ->
            file.getModuleManager()?.forEachLibrary { library ->
                parseLibrary(library)?.let { libraries.add(it) }
            }
        }
    }

    private fun parseLibrary(library: String): ProjectLibrary? {
        // The first fragment in listed order that the name contains wins. For a name containing
        // org.mockito:mockito-core, org.mockito is chosen, and a null from the parser gives
        // ProjectLibrary("org.mockito"). Names matching no fragment yield null and are dropped.
        return jvmLibraries.find { library.contains(it) }?.let { group ->
            JvmLibraryParser.parseLibrary(library) ?: ProjectLibrary(group)
        }
    }

    private fun ModuleRootManager.forEachLibrary(processor: (String) -> Unit) {
        // The JDK and the module's own sources are left out. recursively also walks the modules
        // this one depends on, so their libraries are included.
        val enumerator = orderEntries()
            .withoutSdk()
            .withoutModuleSourceEntries()
            .recursively()

        enumerator.forEachLibrary { library ->
            processor(library.presentableName)
            // Returning true keeps the enumeration going over every library.
            true
        }
    }

}
