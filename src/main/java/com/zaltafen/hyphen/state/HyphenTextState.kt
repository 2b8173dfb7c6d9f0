/*
 * Holds the text field's state plus a list of style spans, with undo and redo. processInput moves
 * spans along each edit, while toggleStyle and clearAllStyles change spans alone; each first
 * records a snapshot of text, spans and selection, and restore swaps snapshots between the two
 * stacks. Block spans are never kept on their own: they are dropped and derived again from the
 * line prefixes at construction and on every processInput.
 */
package com.zaltafen.hyphen.state

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import com.zaltafen.hyphen.model.MarkupStyle
import com.zaltafen.hyphen.model.MarkupStyleRange
import com.zaltafen.hyphen.model.StyleSets

/**
 * The editor's state: the raw Markdown text with its block prefixes, and the spans that style it.
 * Inline styles and headings live in spans alone; block spans are derived from the line prefixes.
 */
class HyphenTextState(initialText: String = "", initialSpans: List<MarkupStyleRange> = emptyList()) {
    private data class Entry(val text: String, val spans: List<MarkupStyleRange>, val selection: TextRange)

    val textFieldState = TextFieldState(initialText)
    val text: String get() = textFieldState.text.toString()
    val selection: TextRange get() = textFieldState.selection

    /**
     * Compose snapshot state, so readers recompose when it changes; it is only ever replaced with
     * a new list.
     */
    var spans: List<MarkupStyleRange> by mutableStateOf(withBlockSpans(initialText, initialSpans))
        private set

    private val undoStack = ArrayDeque<Entry>()
    private val redoStack = ArrayDeque<Entry>()

    private fun current() = Entry(text, spans, selection)

    /**
     * Runs before every change; a new change empties the redo stack, so redo never replays onto a
     * different text.
     */
    private fun record() {
        undoStack.addLast(current())
        redoStack.clear()
    }

    /**
     * Block spans passed in are discarded and derived from the text; inline spans come first, then
     * block spans in line order.
     */
    private fun withBlockSpans(text: String, spans: List<MarkupStyleRange>) =
        spans.filter { it.style !in BlockStyleManager.blockStyles } + BlockStyleManager.blockSpans(text)

    /** Moves the spans for the buffer's changes to [text], derives the block spans again, and records an undo step. */
    @OptIn(ExperimentalFoundationApi::class)
    fun processInput(buffer: TextFieldBuffer) {
        val changes = buffer.changes
        // Edits that change only the selection leave spans alone and record no undo step.
        if (changes.changeCount == 0) return
        // The snapshot holds the text from before this edit, which is what undo returns to.
        record()
        val newText = buffer.asCharSequence().toString()
        var moved = spans
        // Going from the last change back keeps each earlier change's original range valid, since
        // a later change only moves offsets after it.
        for (i in changes.changeCount - 1 downTo 0) {
            val removed = changes.getOriginalRange(i)
            val inserted = changes.getRange(i).length
            // Offsets before the removed range stay, those inside collapse to its start and those
            // after shift back; insertion then moves everything past the start, plus an end
            // exactly at it, so typing at a span's end joins it and typing at its start does not.
            // Typing "c" at 11 turns Bold 9..11 into 9..12.
            fun move(offset: Int, isEnd: Boolean): Int {
                val kept = if (offset <= removed.min) offset else maxOf(removed.min, offset - removed.length)
                return if (kept > removed.min || (isEnd && kept == removed.min)) kept + inserted else kept
            }
            moved = moved.mapNotNull { span ->
                val start = move(span.start, false)
                val end = move(span.end, true)
                // A span the removal emptied is dropped; one that was already empty is kept.
                span.copy(start = start, end = end).takeIf { end > start || span.end == span.start }
            }
        }
        // A heading never runs past its line.
        moved = moved.map { span ->
            if (span.style !in StyleSets.allHeadings) span
            else span.copy(end = minOf(span.end, BlockStyleManager.lineEnd(newText, span.start)))
        }
        // Example: typing "\n- " at 8 in "My Title abc" pushes H1's end from 8 to 11, the heading
        // clamp cuts it back to 8, and BulletList 9..15 is derived.
        spans = withBlockSpans(newText, moved)
    }

    /**
     * Inline styles: removed where the whole selection has them, else added over it. Headings: the
     * selection's lines get the level, or lose it when they all have it.
     */
    fun toggleStyle(style: MarkupStyle) {
        if (style in StyleSets.allHeadings) {
            val text = textFieldState.text.toString()
            val ranges = mutableListOf<MarkupStyleRange>()
            // Walks every line the selection touches, up to the line holding selection.max: for
            // "one two\n> q" and selection 3..9 this yields 0..7 and 8..11.
            var lineStart = BlockStyleManager.lineStart(text, selection.min)
            while (lineStart <= selection.max) {
                val lineEnd = BlockStyleManager.lineEnd(text, lineStart)
                ranges += MarkupStyleRange(style, lineStart, lineEnd)
                lineStart = lineEnd + 1
            }
            // A heading of any level on these lines is removed, so a new level replaces the old
            // one instead of stacking.
            val others = spans.filterNot { span ->
                span.style in StyleSets.allHeadings && ranges.any { span.start == it.start }
            }
            record()
            // The level is removed only when every line already starts with it; a mix is brought
            // up to the full set.
            val hasIt = ranges.all { line -> spans.any { it.style == style && it.start == line.start } }
            spans = if (hasIt) others else others + ranges
            return
        }
        if (selection.collapsed) return
        val (a, b) = selection.min to selection.max
        val same = spans.filter { it.style == style }.sortedBy { it.start }
        // Walks same-style spans in start order to find how far they cover from a without a gap:
        // Bold 0..3 with selection 2..7 stops at 3, short of 7, so the style is added.
        var covered = a
        same.forEach { if (it.start <= covered && it.end > covered) covered = it.end }
        record()
        spans = if (covered >= b) {
            // Spans crossing a or b are split, keeping the parts outside: removing Bold at 1..2
            // from 0..7 leaves 0..1 and 2..7.
            spans.flatMap { span ->
                if (span.style != style || span.end <= a || span.start >= b) listOf(span)
                else listOfNotNull(span.copy(end = a).takeIf { a > span.start }, span.copy(start = b).takeIf { span.end > b })
            }
        } else {
            // Overlapping or touching spans of the style merge with the selection into one: 0..3
            // and 2..7 become 0..7.
            val joined = same.filter { it.start <= b && it.end >= a }
            spans - joined.toSet() + MarkupStyleRange(style, minOf(a, joined.minOfOrNull { it.start } ?: a), maxOf(b, joined.maxOfOrNull { it.end } ?: b))
        }
    }

    /** Removes every inline and heading span; block prefixes are text and stay. */
    fun clearAllStyles() {
        record()
        spans = spans.filter { it.style in BlockStyleManager.blockStyles }
    }

    fun undo() = restore(undoStack, redoStack)

    fun redo() = restore(redoStack, undoStack)

    private fun restore(from: ArrayDeque<Entry>, to: ArrayDeque<Entry>) {
        // An empty stack does nothing; otherwise the current state goes onto the other stack so
        // the step can be reversed.
        val entry = from.removeLastOrNull() ?: return
        to.addLast(current())
        textFieldState.edit {
            replace(0, length, entry.text)
            selection = entry.selection
        }
        spans = entry.spans
    }
}
