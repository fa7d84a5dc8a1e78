/*
 * Two display modes for a notch component: compact or expanded.
 */
package com.soltavex.assistant.ui.components

enum class NotchState {
    COMPACT,
    EXPANDED
}
