package com.zaltafen.hyphen.ui.internal

import com.zaltafen.hyphen.model.MarkupStyle
import com.zaltafen.hyphen.model.MarkupStyleRange
import com.zaltafen.hyphen.model.StyleSets
import com.zaltafen.hyphen.state.HyphenTextState

/**
 * Maps an **original markdown offset** to the corresponding **visual (displayed) offset**.
 *
 * Given a position in the raw text state, it accounts for visual transformations
 * (heading anchor, prefix removal, checkbox replacement, mention delimiters) before that
 * position and returns the equivalent position in the transformed visual buffer.
 */
internal object HyphenOffsetMapper {

    /**
     * Each block adds its own delta on top of originalOffset. The blocks do not depend on each
     * other.
     */
    fun toVisual(originalOffset: Int, state: HyphenTextState): Int {
        var visualDelta = 0

        // ── Heading span anchored at index 0 shifts by one ────────────────
        val hasHeadingAnchored = state.spans.any {
            it.start == 0 && it.style in StyleSets.allHeadings
        }
        // Applied for every offset, including 0.
        if (hasHeadingAnchored) visualDelta += 1

        // ── Checkbox prefixes replaced ────────────────────────────────────
        val checkbox = state.spans
            .filter { it.style is MarkupStyle.CheckboxUnchecked || it.style is MarkupStyle.CheckboxChecked }
            .sortedBy { it.start }
        for (span in checkbox) {
            if (span.start < originalOffset) {
                // Example: offset 4 past a checkbox start gives amt 4 and delta -3. A full 6-char
                // prefix leaves 2 visual chars.
                val amtBeforeCursor = minOf(originalOffset - span.start, 6)
                if (amtBeforeCursor >= 6) {
                    // Full 6-char prefix (`- [ ] ` / `- [x] `) shrinks by 4 chars.
                    visualDelta -= 4
                } else if (amtBeforeCursor >= 3) {
                    // Cursor inside the prefix after the bracket: one char of it stays visible.
                    visualDelta -= (amtBeforeCursor - 1)
                } else {
                    // With amt 1 or 2, the whole amount is removed, so those offsets fold onto the
                    // span start.
                    visualDelta -= amtBeforeCursor
                }
            }
        }

        // ── Blockquote prefixes stripped ──────────────────────────────────
        val blockquote = state.spans.filter { it.style is MarkupStyle.Blockquote }.sortedBy { it.start }
        // Example: with `> ` wholly before the offset, the delta is -1. With the offset right
        // after `>`, the delta is 0.
        for (span in blockquote) {
            if (span.start < originalOffset) {
                val text = state.textFieldState.text.toString()
                // Source: `> ` (2 chars) or `>` (1 char).
                val prefixLen =
                    if (span.start + 1 < text.length && (text[span.start + 1] == ' ' || text[span.start + 1] == '\u00A0')) 2 else 1
                // Visual: always 1 char.
                val amtBeforeCursor = minOf(originalOffset - span.start, prefixLen)
                
                // Delta = visual length - original length = 1 - amtBeforeCursor.
                visualDelta -= (amtBeforeCursor - 1).coerceAtLeast(0)
            }
        }

        // ── Mentions starting with a trigger character shift by one ───────
        val mentions = state.spans.filter { it.style is MarkupStyle.Mention }
        val text = state.textFieldState.text.toString()
        for (span in mentions) {
            // Uses >=, so an offset at the mention start also shifts. Checkbox and blockquote use
            // strict <.
            if (originalOffset >= span.start) {
                // A span start past the end of the text yields null and counts as having no
                // delimiter.
                val startChar = text.getOrNull(span.start)
                val hasDelim = startChar == '@' || startChar == '#' || startChar == '{'
                if (hasDelim) visualDelta += 1
            }
        }

        return originalOffset + visualDelta
    }
}
