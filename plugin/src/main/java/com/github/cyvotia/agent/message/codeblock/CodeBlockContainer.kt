package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.message.codeblock.banner.BannerDetail
import com.github.cyvotia.chat.message.codeblock.banner.BannerType
import com.github.cyvotia.chat.message.codeblock.banner.CodeBlockBannerComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * A code block of an agent message with the banners (e.g. found vulnerabilities) above it.
 */
class CodeBlockContainer(
    project: Project,
    content: String,
    language: String?,
    parentDisposable: Disposable,
    index: Int = 0,
) : JPanel(BorderLayout()) {
    val codeBlockPanel = CodeBlockPanel(project, content, language, parentDisposable, index)

    private val currentAnnotations = mutableListOf<ChatAnnotation>()

    private val bannerComponent = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }

    /** The [index]th code block of a markdown pane; it lives as long as the project. */
    constructor(project: Project, content: String, language: String?, index: Int) :
        this(project, content, language, project, index)

    /** Shows [code] in place of the current code (a streamed block grows in place). */
    fun updateCode(code: String) {
        val editorTextField = codeBlockPanel.codeBlock.editorTextField
        if (editorTextField.text != code) editorTextField.text = code
    }

    init {
        isOpaque = false
        add(bannerComponent, BorderLayout.NORTH)
        add(codeBlockPanel, BorderLayout.CENTER)
        border = BorderFactory.createEmptyBorder(8, 0, 8, 0)
    }

    /**
     * Adds one warning banner for the code vulnerabilities among [annotations] not shown yet.
     */
    fun setCodeBlockBanners(annotations: List<ChatAnnotation>) {
        val shownTypes = currentAnnotations.mapNotNull { it.details?.type }
        val vulnerabilities = annotations.filter {
            it.type == "code_vulnerability" && it.details != null && it.details.type !in shownTypes
        }
        if (vulnerabilities.isEmpty()) return
        currentAnnotations.addAll(vulnerabilities)
        val text = if (vulnerabilities.size == 1) {
            CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.singular.text", vulnerabilities.size)
        } else {
            CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.plural.text", vulnerabilities.size)
        }
        val details = vulnerabilities.map { BannerDetail(it.details!!.type, it.details.description) }
        bannerComponent.add(CodeBlockBannerComponent(BannerType.WARNING, text, details))
        revalidate()
        repaint()
    }
}
