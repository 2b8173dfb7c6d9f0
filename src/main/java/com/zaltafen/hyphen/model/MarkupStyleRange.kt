package com.zaltafen.hyphen.model

/** A style over the raw text's [start, end). */
data class MarkupStyleRange(val style: MarkupStyle, val start: Int, val end: Int)
