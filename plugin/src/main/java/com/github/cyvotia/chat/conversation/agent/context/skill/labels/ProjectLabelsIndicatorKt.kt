/*
 * Builds the catalogue of project label rules: each extension registers a marker file name with
 * either a fixed label list or, for package.json, a function that reads the file. The fixed-name
 * indicators pass a Labels list straight to addIndicator and return its result, so calls can be
 * strung together. The package.json rule parses the file with Gson into a string-keyed map, then
 * probes the top-level dependencies and engines objects to append framework and runtime labels
 * after the base JavaScript ones. When parsing fails, only the base labels are produced.
 */
@file:JvmName("ProjectLabelsIndicatorKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Copies the varargs into a read-only list, keeping argument order and any duplicates; calling it
 * with no arguments yields an empty list.
 */
fun Labels(vararg labels: String): List<String> {
    return listOf(*labels)
}

/**
 * Adds an indicator for TypeScript project configuration.
 */
fun ProjectLabelsIndicators.addTsConfigJsonIndicator(): ProjectLabelsIndicators {
    // Each fixed indicator maps one exact file name to a constant label list, whatever the file's
    // contents.
    return addIndicator("tsconfig.json", Labels("typescript"))
}

/**
 * Adds an indicator for Maven-based Java projects.
 */
fun ProjectLabelsIndicators.addPomXmlIndicator(): ProjectLabelsIndicators {
    return addIndicator("pom.xml", Labels("java", "maven"))
}

/**
 * Adds an indicator for Gradle-based Java projects.
 */
fun ProjectLabelsIndicators.addBuildGradleIndicator(): ProjectLabelsIndicators {
    return addIndicator("build.gradle", Labels("java", "gradle"))
}

/**
 * Adds an indicator for Python projects using requirements.txt.
 */
fun ProjectLabelsIndicators.addRequirementsTxtIndicator(): ProjectLabelsIndicators {
    return addIndicator("requirements.txt", Labels("python", "pip"))
}

/**
 * Adds an indicator for Python projects using Pipenv.
 */
fun ProjectLabelsIndicators.addPipFileIndicator(): ProjectLabelsIndicators {
    return addIndicator("Pipfile", Labels("python", "pip"))
}

/**
 * Adds an indicator for Rust projects.
 */
fun ProjectLabelsIndicators.addCargoTomlIndicator(): ProjectLabelsIndicators {
    return addIndicator("Cargo.toml", Labels("rust", "cargo"))
}

/**
 * Adds an indicator for Go projects.
 */
fun ProjectLabelsIndicators.addGoModIndicator(): ProjectLabelsIndicators {
    // The second label here is the file name itself rather than a tool name.
    return addIndicator("go.mod", Labels("go", "go.mod"))
}

/**
 * Adds an indicator for Dart/Flutter projects.
 */
fun ProjectLabelsIndicators.addPubspecYamlIndicator(): ProjectLabelsIndicators {
    return addIndicator("pubspec.yaml", Labels("dart", "pub"))
}

/**
 * Adds an indicator for Scala projects using SBT.
 */
fun ProjectLabelsIndicators.addBuildSbtIndicator(): ProjectLabelsIndicators {
    return addIndicator("build.sbt", Labels("scala", "sbt"))
}

/**
 * Adds an indicator for Boot (Clojure) projects.
 */
fun ProjectLabelsIndicators.addBuildBootIndicator(): ProjectLabelsIndicators {
    return addIndicator("build.boot", Labels("clojure", "boot"))
}

/**
 * Adds an indicator for Clojure projects using Leiningen.
 */
fun ProjectLabelsIndicators.addProjectCljIndicator(): ProjectLabelsIndicators {
    return addIndicator("project.clj", Labels("clojure", "lein"))
}

/**
 * Adds an indicator for Elixir projects.
 */
fun ProjectLabelsIndicators.addMixExsIndicator(): ProjectLabelsIndicators {
    return addIndicator("mix.exs", Labels("elixir", "mix"))
}

/**
 * Adds an indicator for PHP projects.
 */
fun ProjectLabelsIndicators.addComposerJsonIndicator(): ProjectLabelsIndicators {
    return addIndicator("composer.json", Labels("php", "composer"))
}

/**
 * Adds an indicator for Ruby projects.
 */
fun ProjectLabelsIndicators.addGemfileIndicator(): ProjectLabelsIndicators {
    return addIndicator("Gemfile", Labels("ruby", "bundler"))
}

/**
 * Adds an indicator for Ant-based Java projects.
 */
fun ProjectLabelsIndicators.addBuildXmlIndicator(): ProjectLabelsIndicators {
    return addIndicator("build.xml", Labels("java", "ant"))
}

/**
 * Adds an indicator for Kotlin projects using Gradle DSL.
 */
fun ProjectLabelsIndicators.addBuildGradleKtsIndicator(): ProjectLabelsIndicators {
    // The Kotlin script build file also yields java, so it carries three labels where build.gradle
    // has two.
    return addIndicator("build.gradle.kts", Labels("java", "kotlin", "gradle"))
}

/**
 * Adds an indicator for Yarn lock file.
 */
fun ProjectLabelsIndicators.addYarnLockIndicator(): ProjectLabelsIndicators {
    return addIndicator("yarn.lock", Labels("yarn"))
}

/**
 * Parses this project file as a JSON object with a typed map for structured access.
 *
 * @return Map of key-value pairs from the JSON file, or null if parsing fails
 */
internal fun ProjectFile.toPackageJson(): Map<String, Any?>? = try {
    // The anonymous TypeToken subclass keeps the generic Map type available at runtime so Gson
    // builds a string-keyed map; any exception from reading or parsing is swallowed and reported
    // as null.
    Gson().fromJson<Map<String, Any?>>(
        read(), object : TypeToken<Map<String, Any?>>() {}.type
    )
} catch (_: Exception) {
    null
}

/**
 * Checks if the JSON object contains a nested dependency at the top-level "dependencies" key.
 *
 * @param name Name of the dependency package
 */
internal fun Map<String, Any?>.hasDependency(name: String): Boolean =
    (this["dependencies"] as Map<*, *>?)?.containsKey(name) ?: false

/**
 * Checks if the JSON object contains a nested engine at the top-level "engines" key.
 *
 * @param name Name of the engine
 */
internal fun Map<String, Any?>.hasEngine(name: String): Boolean =
    (this["engines"] as Map<*, *>?)?.containsKey(name) ?: false

/**
 * Append [label] to [labels] if [dependency] is found in this package.json.
 */
private fun Map<String, Any?>.addLabelIfDependencyFound(
    labels: MutableList<String>,
    label: String,
    dependency: String,
) {
    // The presence of a key under dependencies is enough, its version value is not examined, and a
    // missing dependencies object counts as absent.
    if (hasDependency(dependency)) labels.add(label)
}

/**
 * Append [label] to [labels] if [engine] is found in this package.json.
 */
private fun Map<String, Any?>.addLabelIfEngineFound(
    labels: MutableList<String>,
    label: String,
    engine: String,
) {
    // Same presence check against the engines object; the version range stored there is ignored.
    if (hasEngine(engine)) labels.add(label)
}

fun ProjectLabelsIndicators.addPackageJsonIndicator(): ProjectLabelsIndicators {
    // Labels always start as javascript, npm; for example, a file with dependencies {react} and
    // engines {node} produces javascript, npm, react, node.
    return addIndicator("package.json") { file ->
        val labels = mutableListOf("javascript", "npm")
        file.toPackageJson()?.run {
            addLabelIfDependencyFound(labels, "angular", "@angular/core")
            addLabelIfDependencyFound(labels, "react", "react")
            addLabelIfDependencyFound(labels, "vue", "vue")
            addLabelIfEngineFound(labels, "node", "node")
            // Checks run in this fixed order, so appended labels always follow angular, react,
            // vue, node, vscode extension.
            addLabelIfEngineFound(labels, "vscode extension", "vscode")
        }
        // Returned even when parsing failed, so an unreadable package.json still contributes the
        // two base labels.
        labels
    }
}

fun ProjectLabelsIndicators.addIndicator(fileName: String, labels: List<String>): ProjectLabelsIndicators =
    addFileNameIndicator(fileName, labels)

fun ProjectLabelsIndicators.addIndicator(fileName: String, labelProvider: FileContentLabelProvider): ProjectLabelsIndicators =
    addFileContentIndicator(fileName, labelProvider)

fun ProjectLabelsIndicators.addPythonExtIndicator() = addFileExtensionIndicator("py", Labels("python"))

fun ProjectLabelsIndicators.addCExtIndicator() = addFileExtensionIndicator("c", Labels("c"))

fun ProjectLabelsIndicators.addCppExtIndicator() = addFileExtensionIndicator("cpp", Labels("c++"))

fun ProjectLabelsIndicators.addCSharpExtIndicator() = addFileExtensionIndicator("cs", Labels("c#"))

fun ProjectLabelsIndicators.addJavaExtIndicator() = addFileExtensionIndicator("java", Labels("java"))

fun ProjectLabelsIndicators.addJavaScriptExtIndicator() = addFileExtensionIndicator("js", Labels("javascript"))

fun ProjectLabelsIndicators.addTypeScriptExtIndicator() = addFileExtensionIndicator("ts", Labels("typescript"))

fun ProjectLabelsIndicators.addPhpExtIndicator() = addFileExtensionIndicator("php", Labels("php"))

fun ProjectLabelsIndicators.addSqlExtIndicator() = addFileExtensionIndicator("sql", Labels("sql"))

fun ProjectLabelsIndicators.addGoExtIndicator() = addFileExtensionIndicator("go", Labels("go"))

fun ProjectLabelsIndicators.addRustExtIndicator() = addFileExtensionIndicator("rs", Labels("rust"))

fun ProjectLabelsIndicators.addRubyExtIndicator() = addFileExtensionIndicator("rb", Labels("ruby"))

fun ProjectLabelsIndicators.addKotlinExtIndicator() = addFileExtensionIndicator("kt", Labels("kotlin"))

fun ProjectLabelsIndicators.addScalaExtIndicator() = addFileExtensionIndicator("scala", Labels("scala"))

fun ProjectLabelsIndicators.addApplicationPropertiesIndicator() = addIndicator("application.properties", Labels("spring"))

fun ProjectLabelsIndicators.addApplicationYmlIndicator() = addIndicator("application.yml", Labels("spring"))
