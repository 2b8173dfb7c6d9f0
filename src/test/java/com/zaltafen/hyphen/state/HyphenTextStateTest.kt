/*
 * Tests HyphenTextState without a window. Edits run processMarkdownInput inside the same
 * textFieldState.edit, as the editor's input transformation does, so span moves, list
 * continuation, toggles and undo can be checked against plain strings and offsets.
 */
package com.zaltafen.hyphen.state

import androidx.compose.foundation.text.input.insert
import androidx.compose.ui.text.TextRange
import com.zaltafen.hyphen.model.MarkupStyle.Blockquote
import com.zaltafen.hyphen.model.MarkupStyle.Bold
import com.zaltafen.hyphen.model.MarkupStyle.BulletList
import com.zaltafen.hyphen.model.MarkupStyle.CheckboxUnchecked
import com.zaltafen.hyphen.model.MarkupStyle.H1
import com.zaltafen.hyphen.model.MarkupStyle.H2
import com.zaltafen.hyphen.model.MarkupStyle.Mention
import com.zaltafen.hyphen.model.MarkupStyleRange
import com.zaltafen.hyphen.ui.internal.HyphenOffsetMapper
import com.zaltafen.hyphen.ui.processMarkdownInput
import kotlin.test.Test
import kotlin.test.assertEquals

class HyphenTextStateTest {
    /**
     * Replaces `removing` characters at `at` with `typed` and runs the input step on that buffer,
     * so its changes hold exactly this edit.
     */
    private fun HyphenTextState.type(at: Int, typed: String, removing: Int = 0) = textFieldState.edit {
        replace(at, at + removing, typed)
        processMarkdownInput(this@type, this)
    }

    /**
     * Moves only the selection; no input step runs, so no undo step is recorded.
     */
    private fun HyphenTextState.select(start: Int, end: Int = start) = textFieldState.edit { selection = TextRange(start, end) }

    @Test
    fun typedNewlineContinuesOrEndsListsAndIsPlainElsewhere() {
        val state = HyphenTextState("- a")
        // Enter after "- a" continues the list with the caret at 6; Enter on the bare "- " line
        // then removes the prefix, and the plain line "x" just gets its newline.
        state.type(3, "\n")
        assertEquals("- a\n- " to TextRange(6), state.text to state.selection)
        state.type(6, "\n")
        assertEquals("- a\n", state.text)
        state.type(4, "x")
        state.type(5, "\n")
        assertEquals("- a\nx\n", state.text)
        // Ordered items count up, a checked box continues unchecked, ">a" continues as "> ", and a
        // star bullet keeps its star.
        for ((line, next) in listOf("7. a" to "8. ", "- [x] a" to "- [ ] ", ">a" to "> ", "* a" to "* ")) {
            HyphenTextState(line).apply { type(line.length, "\n") }.let { assertEquals("$line\n$next", it.text) }
        }
    }

    @Test
    fun inputMovesSpansAndDerivesBlockSpans() {
        val state = HyphenTextState("Title ab", listOf(MarkupStyleRange(H1, 0, 5), MarkupStyleRange(Bold, 6, 8)))
        state.type(0, "My ")
        state.type(11, "c")
        // "My " typed at 0 moves H1's end 5 to 8 and Bold to 9..11; "c" typed at Bold's end 11
        // joins it, giving 9..12.
        assertEquals(listOf(MarkupStyleRange(H1, 0, 8), MarkupStyleRange(Bold, 9, 12)), state.spans)
        state.type(8, "\n- ")
        // H1 would reach 11 but stops at its line's end 8; Bold shifts by 3, and the new "- " line
        // adds BulletList 9..15 after the inline spans.
        assertEquals(
            listOf(MarkupStyleRange(H1, 0, 8), MarkupStyleRange(Bold, 12, 15), MarkupStyleRange(BulletList, 9, 15)),
            state.spans,
        )
        // Deleting 9..15 empties Bold 12..15, which is dropped, and without the "- " prefix no
        // BulletList remains.
        state.type(9, "", removing = 6)
        assertEquals(listOf(MarkupStyleRange(H1, 0, 8)), state.spans)
    }

    @Test
    fun toggleStyleAndClearAllStyles() {
        val state = HyphenTextState("one two\n> q")
        // With a collapsed caret this toggle changes nothing.
        state.toggleStyle(Bold)
        state.select(0, 3)
        state.toggleStyle(Bold)
        state.select(2, 7)
        state.toggleStyle(Bold)
        assertEquals(MarkupStyleRange(Bold, 0, 7), state.spans.last())
        // All of 1..2 is already bold, so the style is removed there and 0..7 splits in two.
        state.select(1, 2)
        state.toggleStyle(Bold)
        assertEquals(listOf(MarkupStyleRange(Bold, 0, 1), MarkupStyleRange(Bold, 2, 7)), state.spans.filter { it.style == Bold })
        state.select(3, 9)
        // Selection 3..9 reaches both lines, so H1 goes on 0..7 and 8..11, and H2 then replaces it
        // on both.
        state.toggleStyle(H1)
        state.toggleStyle(H2)
        assertEquals(listOf(MarkupStyleRange(H2, 0, 7), MarkupStyleRange(H2, 8, 11)), state.spans.filter { it.style == H2 })
        // Both lines have H2, so it is removed; clearAllStyles then leaves only the quote's block
        // span, which covers its prefix too.
        state.toggleStyle(H2)
        state.clearAllStyles()
        assertEquals(listOf(MarkupStyleRange(Blockquote, 8, 11)), state.spans)
    }

    @Test
    fun undoAndRedoRestoreTextSpansAndSelection() {
        val state = HyphenTextState("ab")
        state.select(0, 1)
        state.toggleStyle(Bold)
        state.type(2, "c")
        // Two undos go back past the typed "c" and the Bold toggle to the first snapshot,
        // restoring selection 0..1 as well.
        state.undo()
        state.undo()
        assertEquals(Triple("ab", emptyList(), TextRange(0, 1)), Triple(state.text, state.spans, state.selection))
        // The undo stack is empty here, so this undo does nothing and two redos bring back "abc"
        // with Bold.
        state.undo()
        state.redo()
        state.redo()
        assertEquals("abc" to listOf(MarkupStyleRange(Bold, 0, 1)), state.text to state.spans)
        state.undo()
        // Typing after an undo empties the redo stack, so the following redo does nothing.
        state.type(0, "x")
        state.redo()
        assertEquals("xab", state.text)
    }

    @Test
    fun offsetMapperFollowsHeadingCheckboxQuoteAndMention() {
        val text = "- [ ] task\n> q\n@bob"
        val state = HyphenTextState(text, listOf(MarkupStyleRange(H1, 0, 10), MarkupStyleRange(Mention, 15, 19)))
        assertEquals(CheckboxUnchecked, state.spans.first { it.start == 0 && it.style != H1 }.style)
        // The checkbox line's block span sits beside the H1; the expected visual offsets cover
        // positions in the checkbox, quote and mention lines.
        assertEquals(listOf(1, 2, 5, 9, 14), listOf(0, 4, 8, 12, 17).map { HyphenOffsetMapper.toVisual(it, state) })
    }
}
