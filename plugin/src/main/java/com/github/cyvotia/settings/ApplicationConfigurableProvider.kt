/*
 * Hands the settings system a new ApplicationConfigurable each time createConfigurable is called.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider

class ApplicationConfigurableProvider : ConfigurableProvider() {
    override fun createConfigurable(): Configurable = ApplicationConfigurable()
}
