/*
 * A modifier element that builds a HyphenPointerNode around the click callback and, on
 * recomposition, passes the new callback to the existing node instead of recreating it.
 */
package com.zaltafen.hyphen.ui.internal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * As a data class, key and onClick decide equality, which tells Compose whether to call update.
 */
private data class HyphenPointerElement(
    val key: Any?,
    val onClick: (Boolean, Boolean, Offset) -> Boolean,
) : ModifierNodeElement<HyphenPointerNode>() {
    override fun create(): HyphenPointerNode = HyphenPointerNode(onClick)

    override fun update(node: HyphenPointerNode) {
        node.setOnClick(onClick)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "hyphenPointerInput"
        properties["key"] = key
    }
}
