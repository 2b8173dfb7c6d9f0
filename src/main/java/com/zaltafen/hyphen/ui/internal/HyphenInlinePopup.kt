/*
 * Shows content in a Compose popup that is centred horizontally on its anchor and kept inside an
 * 8px window margin. It sits 4px below the anchor, or flips above when it would run past the
 * bottom margin, and is then clamped vertically. Back press and clicks outside both call
 * onDismiss.
 */
package com.zaltafen.hyphen.ui.internal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * Popup helper for element editor/picker surfaces. It anchors below the
 * source element when there is space and flips above when needed.
 */
@Composable
internal fun HyphenInlinePopup(
    onDismiss: () -> Unit = {},
    focusable: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Remembered without keys because the provider reads none of the composable's parameters.
    val positionProvider = remember {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                val margin = 8
                val gap = 4

                // The floor at margin keeps maxX at or above margin, so coerceIn below never gets
                // an empty range (which throws) when the popup is wider than the window minus both
                // margins.
                val maxX = (windowSize.width - popupContentSize.width - margin)
                    .coerceAtLeast(margin)
                // Example: anchor left 100, width 50 and popup width 200 give 100 + (-150 / 2) =
                // 25, which is already inside [8, maxX].
                val anchoredX = (anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2)
                    .coerceIn(margin, maxX)

                var anchoredY = anchorBounds.bottom + gap
                // Example: window height 800, popup height 300 and anchor bottom 600 give 604 +
                // 300 > 792, so it flips to anchor top 560 - 300 - 4 = 256.
                if (anchoredY + popupContentSize.height > windowSize.height - margin) {
                    anchoredY = anchorBounds.top - popupContentSize.height - gap
                }

                val maxY = (windowSize.height - popupContentSize.height - margin)
                    .coerceAtLeast(margin)
                // This clamp also catches a flip that lands above the top margin and pins it to 8,
                // which can overlap the anchor.
                anchoredY = anchoredY.coerceIn(margin, maxY)

                return IntOffset(anchoredX, anchoredY)
            }
        }
    }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = focusable,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        content()
    }
}
