// Stand-in for the IntelliJ Platform's @State: a plain host implementation, not the real platform.
package com.intellij.openapi.components

/**
 * Here presentableName accepts any class, while the platform's annotation requires a
 * State.NameGetter subclass.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(
    val name: String,
    val storages: Array<Storage> = [],
    val reloadable: Boolean = true,
    val defaultStateAsResource: Boolean = false,
    val additionalExportDirectory: String = "",
    val presentableName: kotlin.reflect.KClass<*> = Any::class,
    val externalStorageOnly: Boolean = false,
    val reportStatistic: Boolean = true,
    val allowLoadInTests: Boolean = false,
    val category: SettingsCategory = SettingsCategory.OTHER,
    val exportable: Boolean = false,
    val getStateRequiresEdt: Boolean = false,
    val perClient: Boolean = false,
    val useLoadedStateAsExisting: Boolean = true,
)
