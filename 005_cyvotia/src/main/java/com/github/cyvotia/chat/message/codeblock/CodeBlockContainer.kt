/*
 * Wraps a code block panel in a padded, transparent panel that has a vertical stack of banners
 * above it. addTopComponent and removeTopComponent add and remove banners. They also swap the code
 * block's border so that it joins the banner while any banner is shown. setCodeBlockBanners turns
 * code_vulnerability annotations into one warning banner. It remembers which detail types it has
 * already shown, so later calls add a banner only for new types. The three no* methods replace the
 * outer border, overriding the empty padding set at construction.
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
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project

import java.awt.BorderLayout

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

import org.jdesktop.swingx.VerticalLayout

class CodeBlockContainer(
    markdownPartial: Markdown.MarkdownPartial,
    currentProject: Project = project,
    codeBlockIndex: Int,
    chatMessage: ChatMessage,
    conversationService: ConversationService?,
) : JPanel(BorderLayout()) {
    /**
     * The panel gets this container so it can put its own diff banner into the same banner stack
     * through addTopComponent.
     */
    val codeBlockPanel = CodeBlockPanel(
        this,
        markdownPartial,
        currentProject,
        codeBlockIndex,
        chatMessage,
        conversationService
    )

    /**
     * Annotations already turned into banners, kept only to skip detail types that were shown
     * before.
     */
    private val currentAnnotations = mutableListOf<ChatAnnotation>()

    private val bannerComponent = JPanel(VerticalLayout())

    init {
        isOpaque = false

        add(codeBlockPanel, BorderLayout.CENTER)
        add(bannerComponent, BorderLayout.NORTH)

        border = BorderFactory.createEmptyBorder(16, 6, 16, 6)
    }

    fun addTopComponent(component: JComponent) {
        bannerComponent.add(component)
        // With a banner sitting above it, the code block takes a border that has no top edge.
        codeBlockPanel.codeBlock.border = Style.Borders.codeBlockOuterBorderNoTop
        revalidate()
        repaint()
    }

    fun removeTopComponent(component: JComponent) {
        bannerComponent.remove(component)
        // The full border comes back only when the last banner is gone, because any remaining
        // banner still sits on top.
        if (bannerComponent.components.isEmpty()) {
            codeBlockPanel.codeBlock.border = Style.Borders.codeBlockOuterBorder
        }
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
        // If we have code vulnerability details, we need to show them
        val codeBlockVulnerabilities = annotations.filter {
            // Keeps vulnerability annotations that have details whose type is not yet in
            // currentAnnotations. For example, if type A was shown before and A and B arrive, only
            // B is kept.
            it.type == "code_vulnerability" && it.details != null && !currentAnnotations
                .filter { it.details != null }
                .map { it.details?.type }
                .toList()
                .contains(it.details!!.type)
        }
        // Returning here keeps repeated calls with nothing new from adding empty banners.
        if (codeBlockVulnerabilities.isEmpty()) {
            return
        }
        // We need to show the banner details
        currentAnnotations.addAll(codeBlockVulnerabilities)
        addTopComponent(
            CodeBlockBannerComponent(
                BannerType.WARNING,
                vulnerabilitiesPlurality(codeBlockVulnerabilities),
                vulnerabilityDetails(codeBlockVulnerabilities)
            )
        )
    }

    /**
     * One annotation picks the singular key, and three pick the plural key. The count is passed as
     * the argument in both cases.
     */
    private fun vulnerabilitiesPlurality(annotations: List<ChatAnnotation>): String {
        return if (annotations.size == 1) {
            CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.singular.text", annotations.size)
        } else {
            CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.plural.text", annotations.size)
        }
    }

    private fun vulnerabilityDetails(annotations: List<ChatAnnotation>): List<BannerDetail> {
        // Each annotation's detail becomes one banner entry built from its type and description.
        return annotations
            .filter { it.details != null }
            .map { BannerDetail(it.details!!.type, it.details!!.description) }
    }
}
