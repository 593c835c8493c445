// Stand-in for the IntelliJ Platform's @Service: a plain host implementation, not the real platform.
package com.intellij.openapi.components

/** Marks a light service; created lazily by the application's or project's service container (either, when no level is given). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}
