// Stand-in for the IntelliJ Platform's @Storage: a plain host implementation, not the real platform.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target()
annotation class Storage(
    val value: String = "",
    val file: String = "",
    val deprecated: Boolean = false,
    val roamingType: RoamingType = RoamingType.DEFAULT,
    val exportable: Boolean = false,
    val usePathMacroManager: Boolean = true,
)
