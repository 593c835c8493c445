/*
 * Builds the Copilot settings home page as a Swing panel with a description, a section separator
 * and one link per settings category, each opening another settings page by its id through
 * SettingsNavigationUtil. The panel is built on the first createComponent call and cached in a
 * field, which the link lambdas read when clicked. The project-only links are chosen from
 * CopilotSettingsHelper.isProjectOpen, read once while the panel is built. The page holds no
 * editable values, so isModified, apply and reset report and change nothing.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.options.Configurable
import javax.swing.JComponent

/**
 * Copilot settings home page component.
 *
 * Displays a description of Copilot and navigation links to the specialized sub-pages.
 * Some of the links are shown only when a project is open.
 */
class ApplicationConfigurable : Configurable {

    /**
     * Null until createComponent first runs, then holds the one panel. Clicks happen only after
     * the panel is shown, so by then the link lambdas read this field as the built panel rather
     * than null.
     */
    private var component: JComponent? = null

    override fun getDisplayName(): String =
        CopilotBundle.get("applicationConfigurable.displayName")

    override fun createComponent(): JComponent {
        // Later calls reuse the cached panel. Its set of links stays as first built, even if a
        // project is opened or closed afterwards.
        if (component == null) {
            component = createMainComponent()
        }
        return component!!
    }

    private fun createMainComponent(): JComponent {
        // Read a single time, so one value decides every conditional row below.
        val isProjectOpen = CopilotSettingsHelper.isProjectOpen

        return com.github.cyvotia.ui.component.Panel.panelBuilder {
            // Top description
            row {
                description(Text.DESCRIPTION) {
                    gaps { medium { bottom() } }
                }
            }

            // Section header
            row {
                titledSeparator(Text.CATEGORIES_SECTION) {
                    gaps {
                        medium { top() }
                        small { bottom() }
                    }
                }
            }

            row {
                link(CopilotBundleEx.GeneralConfigurable.displayName, {
                    // The id string must match a registered configurable id for navigation to find
                    // the page. The cached panel is passed as the starting point.
                    SettingsNavigationUtil.openSettingsPage(component, "com.github.cyvotia.settings.general.GeneralConfigurable")
                }) {
                    gaps {
                        small { top() }
                    }
                }
            }

            // When no project is open, only the General and Network links are shown.
            if (isProjectOpen) {
                row {
                    link(CopilotBundleEx.ChatConfigurable.displayName, {
                        SettingsNavigationUtil.openSettingsPage(component, "com.github.cyvotia.settings.chat.ChatConfigurable")
                    }) {
                        gaps {
                            small { top() }
                        }
                    }
                }
                row {
                    link(CopilotBundleEx.CompletionsConfigurable.displayName, {
                        SettingsNavigationUtil.openSettingsPage(component, "com.github.cyvotia.settings.completions.CompletionsConfigurable")
                    }) {
                        gaps {
                            small { top() }
                        }
                    }
                }
                row {
                    link(CopilotBundleEx.CopilotInstructionsConfigurable.displayName, {
                        // The id points to the customization package, not to a name matching the
                        // CopilotInstructions label above.
                        SettingsNavigationUtil.openSettingsPage(component, "com.github.cyvotia.settings.customization.CustomizationConfigurable")
                    }) {
                        gaps {
                            small { top() }
                        }
                    }
                }
                row {
                    link(CopilotBundleEx.KeymapConfigurable.displayName, {
                        SettingsNavigationUtil.openSettingsPage(component, "com.github.cyvotia.settings.keymap.KeymapConfigurable")
                    }) {
                        gaps {
                            small { top() }
                        }
                    }
                }
                row {
                    link(CopilotBundleEx.McpConfigurable.displayName, {
                        SettingsNavigationUtil.openSettingsPage(component, "com.github.cyvotia.settings.mcp.McpConfigurable")
                    }) {
                        gaps {
                            small { top() }
                        }
                    }
                }
            }

            row {
                link(CopilotBundleEx.NetworkConfigurable.displayName, {
                    SettingsNavigationUtil.openSettingsPage(component, "com.github.cyvotia.settings.network.NetworkConfigurable")
                }) {
                    gaps {
                        small { top() }
                    }
                }
            }
        }
    }

    /**
     * Always false, so the settings dialog never sees unsaved changes on this page.
     */
    override fun isModified(): Boolean = false

    override fun apply() {
        // Nothing to apply - this page only holds navigation links
    }

    override fun reset() {
        // Nothing to reset - this page only holds navigation links
    }

    /**
     * Text constants.
     */
    object Text {
        const val DESCRIPTION = "Configure GitHub Copilot settings. Choose a category below to customize your experience."

        // Section headers
        const val CATEGORIES_SECTION = "Settings Categories"
    }
}
