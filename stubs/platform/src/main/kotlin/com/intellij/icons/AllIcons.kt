// Stand-in for the IntelliJ Platform's AllIcons: a plain host implementation with small painted placeholder icons, not the real platform's images.
package com.intellij.icons

import com.intellij.icons.PaintedIcon.Shape
import java.awt.Color
import javax.swing.Icon

object AllIcons {
    private val GREY = Color(0x6C707E)
    private val BLUE = Color(0x3574F0)
    private val GREEN = Color(0x208A3C)
    private val RED = Color(0xDB3B4B)
    private val ORANGE = Color(0xE66D17)
    /**
     * Each icon here is painted in code at a fixed pixel size and in one colour, unlike the
     * platform's AllIcons, whose icons are loaded from image files bundled with the IDE and follow
     * its UI scale and colour theme.
     */
    private fun icon(name: String, shape: Shape, color: Color = GREY): Icon = PaintedIcon(name, shape, color)
    private fun mark(name: String, mark: String, color: Color = GREY): Icon = PaintedIcon(name, Shape.SQUARE, color, mark)

    object Actions {
        @JvmField val Back: Icon = icon("Actions.Back", Shape.ARROW_LEFT)
        @JvmField val ChangeView: Icon = mark("Actions.ChangeView", "\u2261")
        @JvmField val Checked: Icon = icon("Actions.Checked", Shape.CHECK)
        @JvmField val Close: Icon = icon("Actions.Close", Shape.CROSS)
        @JvmField val CloseHovered: Icon = icon("Actions.CloseHovered", Shape.CROSS, Color.BLACK)
        @JvmField val Copy: Icon = mark("Actions.Copy", "\u2750")
        @JvmField val Diff: Icon = mark("Actions.Diff", "\u00b1")
        @JvmField val Edit: Icon = mark("Actions.Edit", "\u270e")
        @JvmField val Exit: Icon = mark("Actions.Exit", "\u21e5")
        @JvmField val GC: Icon = mark("Actions.GC", "\u267b")
        @JvmField val NextOccurence: Icon = icon("Actions.NextOccurence", Shape.ARROW_DOWN)
        @JvmField val PreviousOccurence: Icon = icon("Actions.PreviousOccurence", Shape.ARROW_UP)
        @JvmField val Redo: Icon = mark("Actions.Redo", "\u21b7")
        @JvmField val Refresh: Icon = mark("Actions.Refresh", "\u21bb")
        @JvmField val Search: Icon = icon("Actions.Search", Shape.LENS)
        @JvmField val Show: Icon = mark("Actions.Show", "\u25c9")
        @JvmField val Suspend: Icon = icon("Actions.Suspend", Shape.SQUARE, RED)
        @JvmField val Undo: Icon = mark("Actions.Undo", "\u21b6")
        @JvmField val Execute: Icon = mark("Actions.Execute", "\u25b6", GREEN)
        @JvmField val Cancel: Icon = icon("Actions.Cancel", Shape.CROSS, RED)
        @JvmField val More: Icon = mark("Actions.More", "\u22ee")
        @JvmField val Expandall: Icon = icon("Actions.Expandall", Shape.ARROW_DOWN)
        @JvmField val Collapseall: Icon = icon("Actions.Collapseall", Shape.ARROW_UP)
        @JvmField val Find: Icon = icon("Actions.Find", Shape.LENS)
        @JvmField val Help: Icon = mark("Actions.Help", "?")
        @JvmField val Download: Icon = icon("Actions.Download", Shape.ARROW_DOWN)
        @JvmField val Preview: Icon = mark("Actions.Preview", "\u25c9")
    }
    object Chooser {
        @JvmField val Bottom: Icon = icon("Chooser.Bottom", Shape.ARROW_DOWN)
        @JvmField val Top: Icon = icon("Chooser.Top", Shape.ARROW_UP)
    }
    object Debugger {
        @JvmField val Console: Icon = mark("Debugger.Console", ">_")
        @JvmField val Db_invalid_breakpoint: Icon = icon("Debugger.Db_invalid_breakpoint", Shape.CIRCLE, RED)
    }
    object Diff {
        @JvmField val ApplyNotConflictsRight: Icon = icon("Diff.ApplyNotConflictsRight", Shape.ARROW_RIGHT, GREEN)
        @JvmField val ApplyNotConflictsLeft: Icon = icon("Diff.ApplyNotConflictsLeft", Shape.ARROW_LEFT, GREEN)
        @JvmField val Revert: Icon = mark("Diff.Revert", "\u21b6")
    }
    object FileTypes {
        @JvmField val Any_type: Icon = icon("FileTypes.Any_type", Shape.PAGE)
        @JvmField val Image: Icon = icon("FileTypes.Image", Shape.PAGE, BLUE)
        @JvmField val Text: Icon = icon("FileTypes.Text", Shape.PAGE)
        @JvmField val Unknown: Icon = icon("FileTypes.Unknown", Shape.PAGE)
        @JvmField val Json: Icon = mark("FileTypes.Json", "{}")
        @JvmField val Yaml: Icon = mark("FileTypes.Yaml", "Y")
        @JvmField val Xml: Icon = mark("FileTypes.Xml", "<>")
        @JvmField val Java: Icon = mark("FileTypes.Java", "J", ORANGE)
    }
    object General {
        @JvmField val Add: Icon = icon("General.Add", Shape.PLUS)
        @JvmField val Remove: Icon = icon("General.Remove", Shape.MINUS)
        @JvmField val ArrowDown: Icon = icon("General.ArrowDown", Shape.ARROW_DOWN)
        @JvmField val ArrowRight: Icon = icon("General.ArrowRight", Shape.ARROW_RIGHT)
        @JvmField val ArrowUp: Icon = icon("General.ArrowUp", Shape.ARROW_UP)
        @JvmField val ChevronDown: Icon = icon("General.ChevronDown", Shape.ARROW_DOWN)
        @JvmField val ChevronRight: Icon = icon("General.ChevronRight", Shape.ARROW_RIGHT)
        @JvmField val ChevronUp: Icon = icon("General.ChevronUp", Shape.ARROW_UP)
        @JvmField val ChevronLeft: Icon = icon("General.ChevronLeft", Shape.ARROW_LEFT)
        @JvmField val ContextHelp: Icon = mark("General.ContextHelp", "?")
        @JvmField val Error: Icon = mark("General.Error", "!", RED)
        @JvmField val ExpandComponent: Icon = mark("General.ExpandComponent", "\u2922")
        @JvmField val CollapseComponent: Icon = mark("General.CollapseComponent", "\u2921")
        @JvmField val ExternalTools: Icon = icon("General.ExternalTools", Shape.GEAR)
        @JvmField val GreenCheckmark: Icon = icon("General.GreenCheckmark", Shape.CHECK, GREEN)
        @JvmField val Information: Icon = mark("General.Information", "i", BLUE)
        @JvmField val InspectionsOK: Icon = icon("General.InspectionsOK", Shape.CHECK, GREEN)
        @JvmField val Settings: Icon = icon("General.Settings", Shape.GEAR)
        @JvmField val GearPlain: Icon = icon("General.GearPlain", Shape.GEAR)
        @JvmField val ShowWarning: Icon = icon("General.ShowWarning", Shape.TRIANGLE, ORANGE)
        @JvmField val Warning: Icon = icon("General.Warning", Shape.TRIANGLE, ORANGE)
        @JvmField val Web: Icon = mark("General.Web", "\u25ce")
        @JvmField val Note: Icon = mark("General.Note", "i")
        @JvmField val BalloonInformation: Icon = mark("General.BalloonInformation", "i", BLUE)
        @JvmField val BalloonWarning: Icon = icon("General.BalloonWarning", Shape.TRIANGLE, ORANGE)
        @JvmField val BalloonError: Icon = mark("General.BalloonError", "!", RED)
        @JvmField val QuestionDialog: Icon = mark("General.QuestionDialog", "?", BLUE)
        @JvmField val WarningDialog: Icon = icon("General.WarningDialog", Shape.TRIANGLE, ORANGE)
        @JvmField val ErrorDialog: Icon = mark("General.ErrorDialog", "!", RED)
        @JvmField val InformationDialog: Icon = mark("General.InformationDialog", "i", BLUE)
        @JvmField val Filter: Icon = mark("General.Filter", "\u2a52")
        @JvmField val Locate: Icon = mark("General.Locate", "\u2316")
        @JvmField val User: Icon = mark("General.User", "\u263a")
        @JvmField val Delete: Icon = icon("General.Delete", Shape.CROSS)
    }
    object Ide {
        @JvmField val Readonly: Icon = mark("Ide.Readonly", "\u26bf")
        @JvmField val External_link_arrow: Icon = mark("Ide.External_link_arrow", "\u2197")
    }
    object Nodes {
        @JvmField val Folder: Icon = icon("Nodes.Folder", Shape.FOLDER)
        @JvmField val Plugin: Icon = mark("Nodes.Plugin", "P")
        @JvmField val Module: Icon = icon("Nodes.Module", Shape.FOLDER, BLUE)
    }
    object Status {
        @JvmField val Success: Icon = icon("Status.Success", Shape.CHECK, GREEN)
    }
    object Toolwindows {
        @JvmField val Documentation: Icon = icon("Toolwindows.Documentation", Shape.PAGE)
        @JvmField val ToolWindowMessages: Icon = mark("Toolwindows.ToolWindowMessages", "\u2709")
    }
    object Vcs {
        @JvmField val History: Icon = mark("Vcs.History", "\u231a")
        @JvmField val Remove: Icon = icon("Vcs.Remove", Shape.MINUS)
    }
    object Windows {
        @JvmField val CloseSmall: Icon = PaintedIcon("Windows.CloseSmall", Shape.CROSS, GREY, null, 12)
    }
    object Process {
        @JvmField val Step_1: Icon = icon("Process.Step_1", Shape.CIRCLE)
    }
}
