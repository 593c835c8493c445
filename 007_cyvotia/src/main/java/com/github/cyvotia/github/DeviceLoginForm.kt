/*
 * Builds the panel for the device-code login step. It shows a description, the verification
 * address as a link and the user code in a text field with a copy button. The constructor fixes
 * the panel size, then adds a nested layout made of three row helpers, each reading the
 * DeviceCodeResponse passed to the constructor. Each helper wraps its content in its own sub-panel
 * and takes an init lambda that styles the outer cell. All visible text comes from the Text
 * object.
 */
package com.github.cyvotia.github

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.component.preferredSize
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.extendableTextField
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.html
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ide.ClipboardSynchronizer
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.PlatformIcons
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.datatransfer.StringSelection
import javax.swing.JComponent

class DeviceLoginForm(private val response: DeviceCodeResponse) : BorderLayoutPanel() {
    init {
        // Minimum and preferred size get the same values, 470 by 150 before JBUI scaling, so the
        // panel opens at that size and cannot be shrunk below it.
        setStartingSize()
        addToCenter(deviceLoginPanel())
    }

    /**
     * The warning is suppressed because the only call passes neither argument, so the defaults are
     * always used.
     */
    @Suppress("SameParameterValue")
    private fun setStartingSize(
        width: Int = JBUI.scale(470),
        height: Int = JBUI.scale(150)
    ) {
        minimumSize(width, height)
        preferredSize(width, height)
    }

    private fun deviceLoginPanel() =
        panelBuilder {
            row {
                // The three rows sit in one cell, so the small left gap and medium top gap below
                // shift the whole block together.
                cell(
                    panelBuilder {
                        descriptionPanel { gaps { medium { top() } } }
                        websitePanel { gaps { medium { top(2) } } }
                        deviceCodePanel { gaps { medium { top(2) } } }
                    }
                ) {
                    gaps {
                        small { left() }
                        medium { top() }
                    }
                }
            }
        }

    /**
     * The default empty init lets callers omit styling. The lambda runs on the outer cell, not on
     * the html component inside it.
     */
    private fun Panel.descriptionPanel(
        init: Cell<JComponent>.() -> Unit = {}
    ) =
        row {
            cell(
                panelBuilder {
                    row {
                        html(Text.DESCRIPTION) {
                            font(Font.medium)
                            noGaps()
                        }
                    }
                }
            ) { init() }
        }

    private fun Panel.websitePanel(
        init: Cell<JComponent>.() -> Unit = {}
    ) =
        row {
            cell(
                panelBuilder {
                    row {
                        label(Text.WEBSITE_LABEL) {
                            font(Font.medium)
                            noGaps()
                        }
                        // The verification URI is used both as the visible link text and as the
                        // link target.
                        link(response.verificationUri, response.verificationUri) {
                            font(Font.medium)
                            // This row uses a left gap of 15 scaled units, while the device-code
                            // row below uses 37.
                            gaps { large { left(JBUI.scale(15)) } }
                        }
                    }
                }
            ) { init() }
        }

    private fun Panel.deviceCodePanel(
        init: Cell<JComponent>.() -> Unit = {}
    ) =
        row {
            cell(
                panelBuilder {
                    row {
                        label(Text.DEVICE_CODE_LABEL) {
                            font(Font.medium)
                            noGaps()
                        }
                        extendableTextField(response.userCode, 10) {
                            font(Font.medium)
                            gaps { large { left(JBUI.scale(37)) } }
                            applyToComponent {
                                setExtensions(
                                    ExtendableTextComponent.Extension.create(
                                        PlatformIcons.COPY_ICON,
                                        Text.COPY_DEVICE_CODE_TOOLTIP
                                    ) {
                                        // The action copies the field's current text, not
                                        // response.userCode, so any edit in the field is what gets
                                        // copied. StringSelection also implements ClipboardOwner,
                                        // which is why it is passed twice.
                                        val code = StringSelection(text)
                                        ClipboardSynchronizer.getInstance().setContent(code, code)
                                    }
                                )
                            }
                        }
                    }
                }
            ) { init() }
        }

    /**
     * Each string is read from the bundle once, when the object is first used.
     */
    object Text {
        val DESCRIPTION: String = CopilotBundleEx.DeviceAuth.dialogDescription
        val WEBSITE_LABEL: String = CopilotBundleEx.DeviceAuth.websiteLabel
        val DEVICE_CODE_LABEL: String = CopilotBundleEx.DeviceAuth.codeLabel
        val COPY_DEVICE_CODE_TOOLTIP: String = CopilotBundleEx.DeviceAuth.copyTooltip
    }
}
