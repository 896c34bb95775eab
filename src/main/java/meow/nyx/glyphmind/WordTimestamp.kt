/*
 * Immutable data class pairing a text with Double start and end times, plus three flags with
 * defaults.
 */
package meow.nyx.glyphmind

data class WordTimestamp(
    val text: String,
    val startTime: Double,
    val endTime: Double,
    val hasTrailingSpace: Boolean = true,
    val isBackground: Boolean = false,
    val isLineTimed: Boolean = false
)
