/*
 * Lays out an onboarding page as a vertical stack: a title pane, an HTML content pane, a
 * call-to-action panel and a right-aligned row of previous and next buttons. Subclasses put HTML
 * strings into title and content and fill callToActionSection once this constructor has run. Each
 * navigation button is shown only when its PageProgress is given, and then takes its label and
 * listener from it. Enter is bound so that it clicks the next button.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.style.Style
import java.awt.FlowLayout
import java.awt.Rectangle
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.UIManager
import javax.swing.text.DefaultCaret
import org.jdesktop.swingx.VerticalLayout

open class Page(next: PageProgress? = null, previous: PageProgress? = null) :
    JPanel(VerticalLayout()) {

    val title: JEditorPane = JEditorPane()
    val content: JEditorPane = JEditorPane()
    val callToActionSection: JPanel = JPanel(VerticalLayout())
    private val nextButton: JButton = JButton()
    private val previousButton: JButton = JButton()
    private val buttons: JPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 17))

    init {
        border = Style.Borders.onboardingPageBorder

        content.apply {
            isOpaque = false
            isEditable = false
            contentType = "text/html"
            editorKit = JEditorPane.createEditorKitForContentType("text/html")
            // This makes the HTML pane render with the font assigned below instead of the default
            // font from its stylesheet.
            putClientProperty("JEditorPane.honorDisplayProperties", true)
            font = UIManager.getFont("Label.font")
            // Keep the pane from scrolling to the caret position
            caret = object : DefaultCaret() {
                override fun adjustVisibility(r: Rectangle?) {
                }
            }
        }

        title.apply {
            isOpaque = false
            isEditable = false
            contentType = "text/html"
            editorKit = JEditorPane.createEditorKitForContentType("text/html")
            putClientProperty("JEditorPane.honorDisplayProperties", true)
            font = UIManager.getFont("Label.font")
            border = Style.Borders.onboardingTitle
            caret = object : DefaultCaret() {
                override fun adjustVisibility(r: Rectangle?) {
                }
            }
        }

        // FlowLayout skips invisible components, so when there is no previous step the next button
        // alone sits at the right edge.
        if (next != null) {
            nextButton.text = next.name
            nextButton.addActionListener(next.action)
            nextButton.isVisible = true
        } else {
            nextButton.isVisible = false
        }
        if (previous != null) {
            previousButton.text = previous.name
            previousButton.addActionListener(previous.action)
            previousButton.isVisible = true
        } else {
            previousButton.isVisible = false
        }

        // Previous is added first so that it appears to the left of next in the right-aligned row.
        buttons.add(previousButton)
        buttons.add(nextButton)

        previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ENTER"), "clickNext")
        previousButton.actionMap.put("clickPrev", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                previousButton.doClick()
            }
        })
        // With WHEN_IN_FOCUSED_WINDOW, Enter clicks next from anywhere in the focused window, not
        // only when the button itself has focus.
        nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ENTER"), "clickNext")
        nextButton.actionMap.put("clickNext", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                nextButton.doClick()
            }
        })

        // The order in which children are added sets their top-to-bottom order under
        // VerticalLayout.
        add(title)
        add(content)
        add(callToActionSection)
        add(buttons)
    }
}
