/*
 * Names every style the editor knows as a singleton object, so styles compare by identity and work
 * directly as `when` branches and set members. MarkupStyleRange pairs a style with offsets,
 * StyleSets groups the heading levels, and BlockStyleManager groups the block styles.
 */
package com.zaltafen.hyphen.model

/**
 * A Markdown style. Inline styles, headings and mentions live in spans over the raw text; the block
 * styles (lists, checkboxes, quotes) follow each line's prefix.
 */
interface MarkupStyle {
    data object Bold : MarkupStyle
    data object Italic : MarkupStyle
    data object Underline : MarkupStyle
    data object Strikethrough : MarkupStyle
    data object Highlight : MarkupStyle
    data object InlineCode : MarkupStyle
    data object BulletList : MarkupStyle
    data object OrderedList : MarkupStyle
    data object Blockquote : MarkupStyle
    data object CheckboxUnchecked : MarkupStyle
    data object CheckboxChecked : MarkupStyle
    data object Mention : MarkupStyle
    data object H1 : MarkupStyle
    data object H2 : MarkupStyle
    data object H3 : MarkupStyle
    data object H4 : MarkupStyle
    data object H5 : MarkupStyle
    data object H6 : MarkupStyle
}
