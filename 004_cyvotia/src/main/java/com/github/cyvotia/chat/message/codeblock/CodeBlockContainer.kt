/*
 * Wraps one CodeBlockPanel in a transparent, padded panel and can put a warning banner above it
 * for code vulnerability annotations. setCodeBlockBanners keeps only vulnerability annotations
 * whose detail type has not been recorded in currentAnnotations, records them, and passes them to
 * addBanner. addBanner swaps in the new banner at the top. The three border methods replace the
 * outer padding with a Style border chosen by the block's position.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.codeblock.banner.BannerDetail
import com.github.cyvotia.chat.message.codeblock.banner.BannerType
import com.github.cyvotia.chat.message.codeblock.banner.CodeBlockBannerComponent
import com.github.cyvotia.platform.utils.getProject
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project

import java.awt.BorderLayout

import javax.swing.BorderFactory
import javax.swing.JPanel

class CodeBlockContainer(
    markdownPartial: Markdown.MarkdownPartial,
    currentProject: Project = getProject(),
    codeBlockIndex: Int,
    chatMessage: ChatMessage,
    conversationService: ConversationService?
) : JPanel(BorderLayout()) {

    val codeBlockPanel: CodeBlockPanel =
        CodeBlockPanel(markdownPartial, currentProject, codeBlockIndex, chatMessage, conversationService)
    /**
     * Grows across calls and is never cleared, so a detail type that has been bannered once is
     * skipped on every later call.
     */
    private val currentAnnotations = mutableListOf<ChatAnnotation>()

    init {
        isOpaque = false

        add(codeBlockPanel, BorderLayout.CENTER)
        border = BorderFactory.createEmptyBorder(16, 6, 16, 6)
    }

    private fun addBanner(bannerType: BannerType, text: String, details: List<BannerDetail>) {
        val layout = layout as BorderLayout

        // A BorderLayout region shows one component, but the old banner would stay a child, so it
        // is removed first and only one banner remains.
        layout.getLayoutComponent(BorderLayout.NORTH)?.let { remove(it) }

        add(CodeBlockBannerComponent(bannerType, text, details), BorderLayout.NORTH)
        codeBlockPanel.codeBlock.border = Style.Borders.codeBlockOuterBorderNoTop

        // Children change after layout, so the panel must lay out and paint again to show the
        // banner.
        revalidate()
        repaint()
    }

    fun noTopBorder() {
        border = Style.Borders.codeBlockOuterBorderFirst
    }

    fun noBottomBorder() {
        border = Style.Borders.codeBlockOuterBorderLast
    }

    fun noVerticalBorders() {
        border = Style.Borders.codeBlockOuterBorderNoVerticals
    }

    fun setCodeBlockBanners(annotations: List<ChatAnnotation>) {
        // Only vulnerabilities whose type has not been shown in a banner yet
        val vulnerabilities =
            annotations.filter {
                // The check is against earlier calls only, so two new annotations with the same
                // detail type in one list are both kept.
                it.type == "code_vulnerability"
                        && it.details != null
                        && !currentAnnotations.filter { annotation -> annotation.details != null }
                    .map { annotation -> annotation.details?.type }
                    .contains(it.details.type)
            }

        // With nothing new, any banner already shown stays as it is.
        if (vulnerabilities.isEmpty()) {
            return
        }

        currentAnnotations.addAll(vulnerabilities)

        // The banner lists only this call's new annotations. For example, a first call with type A
        // shows one entry; a second call with A and B replaces it with a banner for B alone.
        addBanner(
            BannerType.WARNING,
            vulnerabilitiesPlurality(vulnerabilities),
            vulnerabilityDetails(vulnerabilities)
        )
    }

    private fun vulnerabilitiesPlurality(annotations: List<ChatAnnotation>): String {
        // The count is also passed to the message, so the plural text can include it; a size of 0
        // cannot reach here.
        return if (annotations.size == 1) {
            CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.singular.text", annotations.size)
        } else {
            CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.plural.text", annotations.size)
        }
    }

    private fun vulnerabilityDetails(annotations: List<ChatAnnotation>): List<BannerDetail> {
        return annotations
            .filter { it.details != null }
            .map {
                BannerDetail(
                    type = it.details!!.type,
                    description = it.details.description
                )
            }
    }
}
