/*
 * Drives the full editor in a Compose desktop test window: shortcuts and their undo, Enter on list
 * and plain lines, the styled text the field lays out, and where the inline popup opens. Tests
 * find the field by its set-text action and check the shared HyphenTextState rather than pixels,
 * except for the popup bounds.
 */
package com.zaltafen.hyphen.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import com.zaltafen.hyphen.model.MarkupStyle
import com.zaltafen.hyphen.model.MarkupStyleRange
import com.zaltafen.hyphen.state.HyphenTextState
import com.zaltafen.hyphen.ui.internal.HyphenInlinePopup
import java.awt.Canvas
import java.awt.event.KeyEvent as AwtKeyEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class HyphenEditorTest {
    /**
     * Sets the content, then clicks the field so it has focus and receives key input.
     */
    private fun ComposeUiTest.editor(state: HyphenTextState) = onNode(hasSetTextAction()).also {
        setContent { HyphenEditor(state) }
        it.performClick()
    }

    /**
     * Presses the keys as one chord: all down in order, then up in reverse, so modifiers stay held
     * while the last key goes down.
     */
    private fun ComposeUiTest.press(keys: List<Key>) = onNode(hasSetTextAction()).performKeyInput {
        keys.forEach { keyDown(it) }
        keys.reversed().forEach { keyUp(it) }
    }

    @Test
    fun shortcutsToggleStylesClearAndUndo() = runComposeUiTest {
        val state = HyphenTextState()
        editor(state).performTextInput("hello")
        onNode(hasSetTextAction()).performTextInputSelection(TextRange(0, 2))
        val ctrl = Key.CtrlLeft
        val shift = Key.ShiftLeft
        // The selection 0..2 stays, so each chord must flip its style: the three Strikethrough
        // chords turn it on, off and on, and each heading level replaces the one before on the
        // line.
        for ((style, keys) in listOf(
            MarkupStyle.Bold to listOf(ctrl, Key.B), MarkupStyle.Italic to listOf(ctrl, Key.I),
            MarkupStyle.Underline to listOf(ctrl, Key.U), MarkupStyle.Strikethrough to listOf(ctrl, shift, Key.S),
            MarkupStyle.Strikethrough to listOf(ctrl, shift, Key.X), MarkupStyle.Strikethrough to listOf(ctrl, Key.AltLeft, Key.X),
            MarkupStyle.Highlight to listOf(ctrl, shift, Key.H), MarkupStyle.H1 to listOf(ctrl, Key.One),
            MarkupStyle.H2 to listOf(ctrl, Key.Two), MarkupStyle.H3 to listOf(ctrl, Key.Three),
            MarkupStyle.H4 to listOf(ctrl, Key.Four), MarkupStyle.H5 to listOf(ctrl, Key.Five),
            MarkupStyle.H6 to listOf(ctrl, Key.Six),
        )) {
            val had = state.spans.any { it.style == style }
            press(keys)
            assertNotEquals(had, state.spans.any { it.style == style }, "$keys")
        }
        // The desktop follows Ctrl+6 with a typed '6', which stays out of the text.
        val typed = AwtKeyEvent(Canvas(), AwtKeyEvent.KEY_TYPED, 0, AwtKeyEvent.CTRL_DOWN_MASK, AwtKeyEvent.VK_UNDEFINED, '6')
        // A key event of Unknown type carrying a typed '6' follows the handled Ctrl+6 key-down, so
        // the editor consumes it.
        onNode(hasSetTextAction()).performKeyPress(KeyEvent(Key.Six, KeyEventType.Unknown, '6'.code, isCtrlPressed = true, nativeEvent = typed))
        assertEquals("hello", state.text)
        val styled = state.spans
        assertEquals(MarkupStyleRange(MarkupStyle.H6, 0, 5), styled.last())
        // Ctrl+Space clears styles, Ctrl+Z undoes the clear, and Ctrl+Y and Ctrl+Shift+Z both redo
        // it; each step is checked against the spans captured above.
        for ((keys, spans) in listOf(
            listOf(ctrl, Key.Spacebar) to emptyList(), listOf(ctrl, Key.Z) to styled, listOf(ctrl, Key.Y) to emptyList(),
            listOf(ctrl, Key.Z) to styled, listOf(ctrl, shift, Key.Z) to emptyList(),
        )) {
            press(keys)
            assertEquals(spans, state.spans, "$keys")
        }
    }

    @Test
    fun enterContinuesListsAndIsPlainElsewhere() = runComposeUiTest {
        val state = HyphenTextState("- a\nb")
        // The caret at 3 ends "- a", so Enter continues the bullet and pushes "b" down a line.
        editor(state).performTextInputSelection(TextRange(3))
        press(listOf(Key.Enter))
        assertEquals("- a\n- \nb", state.text)
        // Offset 8 is the end of the plain "b" line, where Enter adds only a newline.
        onNode(hasSetTextAction()).performTextInputSelection(TextRange(8))
        press(listOf(Key.Enter))
        assertEquals("- a\n- \nb\n", state.text)
    }

    @Test
    fun drawnTextCarriesConfigStyles() = runComposeUiTest {
        val state = HyphenTextState("Title bold", listOf(MarkupStyleRange(MarkupStyle.H1, 0, 5), MarkupStyleRange(MarkupStyle.Bold, 6, 10)))
        val config = HyphenStyleConfig()
        val layouts = mutableListOf<TextLayoutResult>()
        // Asks the field's semantics for its text layout, to read the styled text that was
        // actually laid out.
        editor(state).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val text = layouts.single().layoutInput.text
        // The laid-out text begins with a zero-width space, so every span sits one further on than
        // in the raw text: H1 0..5 is drawn at 1..6 and Bold 6..10 at 7..11.
        assertEquals("\u200BTitle bold", text.text)
        assertTrue(AnnotatedString.Range(config.h1Style, 1, 6) in text.spanStyles, "${text.spanStyles}")
        assertTrue(AnnotatedString.Range(config.boldStyle, 7, 11) in text.spanStyles)
    }

    @Test
    fun inlinePopupOpensBelowItsAnchorOrAboveWhenNoRoom() = runComposeUiTest {
        setContent {
            Box(Modifier.fillMaxSize()) {
                // One anchor sits at the window's top and one at its bottom, each holding a 100 dp
                // popup larger than its 40 dp anchor.
                for ((tag, alignment) in listOf("top" to Alignment.TopStart, "bottom" to Alignment.BottomStart)) {
                    Box(Modifier.align(alignment).size(40.dp).testTag(tag)) {
                        HyphenInlinePopup { Box(Modifier.size(100.dp).testTag("$tag popup")) }
                    }
                }
            }
        }
        // The popup keeps a 4 px gap to its anchor; the test's density is 1.
        assertEquals(onNodeWithTag("top").getBoundsInRoot().bottom + 4.dp, onNodeWithTag("top popup").getBoundsInRoot().top)
        // The bottom anchor has no room below it, so its popup opens above and ends 4 px over the
        // anchor's top.
        assertEquals(onNodeWithTag("bottom").getBoundsInRoot().top - 4.dp, onNodeWithTag("bottom popup").getBoundsInRoot().bottom)
    }
}
