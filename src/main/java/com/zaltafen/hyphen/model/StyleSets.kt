/*
 * Groups the six heading levels so code can test whether a style is a heading.
 */
package com.zaltafen.hyphen.model

object StyleSets {
    val allHeadings: Set<MarkupStyle> = setOf(
        MarkupStyle.H1, MarkupStyle.H2, MarkupStyle.H3, MarkupStyle.H4, MarkupStyle.H5, MarkupStyle.H6,
    )
}
