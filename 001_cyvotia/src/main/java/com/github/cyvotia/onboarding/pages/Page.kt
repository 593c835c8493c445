/*
 * Builds the shared layout for onboarding pages: a vertically stacked panel holding an HTML title
 * pane, an HTML content pane, an empty call-to-action panel and a right-aligned row of previous
 * and next buttons. Subclasses fill the public title, content and callToActionSection after this
 * constructor has run, so their content lands in that fixed stacking order. The optional
 * PageProgress values supply each button's label and click listener. Enter pressed anywhere in the
 * focused window is routed to a click of the next button.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.style.Style
import java.awt.FlowLayout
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

/**
 * The init block calls overridable Swing methods such as add and the border setter before any
 * subclass fields are set.
 */
@Suppress("LeakingThis")
/**
 * A page in the onboarding flow.
 * This is a panel that contains the title, content and call to action sections.
 * The title and content are rendered in a JEditorPane with HTML.
 * The call to action section is a JPanel with VerticalLayout.
 *
 * @param next The next page in the flow.
 * @param previous The previous page in the flow.
 */
open class Page(
    next: PageProgress? = null,
    previous: PageProgress? = null
) : JPanel(VerticalLayout()) {

    /**
     * The title of the page.
     * This is a JEditorPane with HTML.
     */
    val title = JEditorPane()

    /**
     * The content of the page.
     * This is a JEditorPane with HTML.
     */
    val content = JEditorPane()

    /**
     * The call to action section.
     * This is a JPanel with VerticalLayout.
     * It contains links, buttons, or other interactive elements.
     */
    val callToActionSection = JPanel(VerticalLayout())

    private val nextButton = JButton()
    private val previousButton = JButton()
    /**
     * Right-aligned row with no horizontal gap between the buttons and 17 pixels of vertical gap.
     */
    private val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 17))

    init {
        border = Style.Borders.onboardingPageBorder

        content.apply {
            isOpaque = false
            isEditable = false
            contentType = "text/html"
            editorKit = JEditorPane.createEditorKitForContentType("text/html")
            // Makes the HTML renderer use the label font set on the next line instead of the kit's
            // default styling.
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
            font = UIManager.getFont("Label.font")
            caret = object : DefaultCaret() {}
        }

        title.apply {
            isOpaque = false
            isEditable = false
            contentType = "text/html"
            editorKit = JEditorPane.createEditorKitForContentType("text/html")
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
            font = UIManager.getFont("Label.font")
            border = Style.Borders.onboardingTitle
            caret = object : DefaultCaret() {}
        }

        // A missing PageProgress hides the button rather than leaving it out, so the row always
        // holds both buttons in previous-then-next order.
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

        buttons.add(previousButton)
        buttons.add(nextButton)

        previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "clickNext")
        previousButton.actionMap.put(
            "clickPrev",
            object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent?) {
                    previousButton.doClick()
                }
            },
        )

        // WHEN_IN_FOCUSED_WINDOW lets Enter fire while focus is anywhere in the window; the key
        // resolves to clickNext, whose doClick runs the next PageProgress listener as a real click
        // would.
        nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "clickNext")
        nextButton.actionMap.put(
            "clickNext",
            object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent?) {
                    nextButton.doClick()
                }
            },
        )

        add(title)
        add(content)
        add(callToActionSection)
        add(buttons)
    }
}
