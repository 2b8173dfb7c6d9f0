/*
 * Finds the Markdown prefix at the start of each line, turns each prefixed line into a block span,
 * and answers Enter on such a line. Both blockSpans and handleSmartEnter go through one regex and
 * styleOf, so the accepted prefixes and the style each maps to stay in step.
 */
package com.zaltafen.hyphen.state

import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.ui.text.TextRange
import com.zaltafen.hyphen.model.MarkupStyle
import com.zaltafen.hyphen.model.MarkupStyleRange

/**
 * Block styles follow the Markdown prefix at the start of a line: `- ` or `* ` bullet, `1. `
 * ordered, `- [ ] ` and `- [x] ` checkbox, `> ` or `>` quote.
 */
object BlockStyleManager {
    /**
     * The checkbox form is tried first so `- [ ] ` is not read as a bare bullet; group 1 captures
     * the number only for ordered items, and a quote needs no space after `>`.
     */
    private val prefix = Regex("""^(?:- \[[ x]] |[-*] |(\d+)\. |> ?)""")

    internal val blockStyles: Set<MarkupStyle> = setOf(
        MarkupStyle.BulletList, MarkupStyle.OrderedList, MarkupStyle.Blockquote,
        MarkupStyle.CheckboxUnchecked, MarkupStyle.CheckboxChecked,
    )

    /**
     * A checked box also starts with `- [`, so it is tested first; a dash or star prefix is the
     * fallback.
     */
    private fun styleOf(match: MatchResult): MarkupStyle = when {
        match.value.startsWith("- [x]") -> MarkupStyle.CheckboxChecked
        match.value.startsWith("- [") -> MarkupStyle.CheckboxUnchecked
        match.value.startsWith(">") -> MarkupStyle.Blockquote
        match.groups[1] != null -> MarkupStyle.OrderedList
        else -> MarkupStyle.BulletList
    }

    /**
     * A position right after a newline counts as the next line's start: in "ab\ncd", indexes 3 and
     * 4 both give 3, and index 0 gives 0.
     */
    internal fun lineStart(text: String, index: Int): Int = text.lastIndexOf('\n', index - 1) + 1

    /**
     * Gives the newline that ends the line, or the text's length on the last line; an index
     * sitting on a newline returns itself.
     */
    internal fun lineEnd(text: String, index: Int): Int = text.indexOf('\n', index).let { if (it < 0) text.length else it }

    /** A block span for each line that starts with a prefix, from the prefix to the line's end. */
    internal fun blockSpans(text: String): List<MarkupStyleRange> {
        var lineStart = 0
        return text.split('\n').mapNotNull { line ->
            val start = lineStart
            // The extra 1 skips the newline that split removed; each span covers its whole line,
            // prefix included.
            lineStart += line.length + 1
            prefix.find(line)?.let { MarkupStyleRange(styleOf(it), start, start + line.length) }
        }
    }

    /**
     * Enter on a line with a block prefix: a line holding nothing but the prefix loses it (the
     * list ends); any other such line gets a newline and the next prefix in place of the
     * selection. Returns false, leaving the buffer as it was, on a line without a prefix.
     */
    fun handleSmartEnter(state: HyphenTextState, buffer: TextFieldBuffer): Boolean {
        val text = buffer.asCharSequence().toString()
        val selection = buffer.selection
        val lineStart = lineStart(text, selection.min)
        val lineEnd = lineEnd(text, selection.min)
        val match = prefix.find(text.substring(lineStart, lineEnd)) ?: return false
        // A line such as "- " holds only its prefix, so the prefix is deleted and the caret left
        // where the line starts.
        if (match.value.length == lineEnd - lineStart) {
            buffer.replace(lineStart, lineEnd, "")
            buffer.selection = TextRange(lineStart)
            return true
        }
        // A checked box continues as unchecked, and a quote always continues as "> " even after a
        // bare ">".
        val next = when (styleOf(match)) {
            MarkupStyle.OrderedList -> "${match.groupValues[1].toLong() + 1}. "
            MarkupStyle.CheckboxChecked, MarkupStyle.CheckboxUnchecked -> "- [ ] "
            MarkupStyle.Blockquote -> "> "
            else -> match.value
        }
        // The newline is written here as well: for "7. a" with the caret at 4 this gives "7. a\n8.
        // " and caret 4 + 1 + 3 = 8.
        buffer.replace(selection.min, selection.max, "\n$next")
        buffer.selection = TextRange(selection.min + 1 + next.length)
        return true
    }
}
