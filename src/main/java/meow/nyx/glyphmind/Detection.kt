/*
 * Holds a detected language paired with its confidence score.
 */
package meow.nyx.glyphmind

data class Detection(val language: String, val confidence: Float)
