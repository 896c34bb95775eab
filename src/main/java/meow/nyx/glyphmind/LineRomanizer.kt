/*
 * Picks one romanization path for a single lyric line from the enabled languages and the scripts
 * in it, and returns the result only when it is non-blank and differs from the line. The Japanese
 * decision comes first and uses a reading preference computed over the whole text.
 */
package meow.nyx.glyphmind

import kotlinx.coroutines.CoroutineScope

internal class LineRomanizer(
  private val romanizer: LyricsRomanizer,
  private val cyrillicByLine: Boolean,
  private val line: String,
  private val fullText: String,
  private val enabledLanguages: Set<String>,
) {
  suspend operator fun CoroutineScope.invoke(): String? {
    // Only the Cyrillic branch reads this, so when cyrillicByLine is false a line without Cyrillic
    // can still be transliterated if the full text has some.
    val detectionText = if (cyrillicByLine) line else fullText
    val hasCjk = containsJapaneseKanji(line)
    val isJapanese = romanizer.usesJapaneseReading(
      line,
      enabledLanguages,
      romanizer.prefersJapaneseHanReading(fullText, enabledLanguages),
    )
    // Being exclusive with isJapanese, Han characters go to Mandarin only when the Japanese
    // reading is not chosen.
    val isChinese = !isJapanese && "Chinese" in enabledLanguages && hasCjk

    val transliterated = romanizeOrNull(detectionText, isJapanese, isChinese)
    // An unchanged transliteration gives null, the same as having no matching script.
    return transliterated?.takeIf { it.isNotBlank() && it != line }
  }

  // Script detection by Unicode block: Hangul syllables, Arabic, Devanagari, Gurmukhi, Thai, Cyrillic.
  private fun romanizeOrNull(detectionText: String, isJapanese: Boolean, isChinese: Boolean): String? = when {
    isJapanese -> romanizer.romanizeJapanese(line)
    isChinese -> romanizer.romanizeMandarin(line)
    "Korean" in enabledLanguages && line.any { it >= '\uac00' && it < '\ud7a4' } -> romanizer.romanizeHangul(line)
    "Arabic" in enabledLanguages && line.any { it >= '\u0600' && it < '\u0700' } -> romanizeArabic(line)
    "Hindi" in enabledLanguages && line.any { it >= '\u0900' && it < '\u0980' } -> romanizer.transliterate(line, romanizer.devanagari)
    "Punjabi" in enabledLanguages && line.any { it >= '\u0a00' && it < '\u0a80' } -> romanizer.transliterate(line, romanizer.gurmukhi)
    "Thai" in enabledLanguages && line.any { it >= '\u0e00' && it < '\u0e80' } -> romanizeThai(line)
    // Cyrillic is checked last, so a line that also contains Hangul or Thai takes the earlier
    // branch.
    enabledLanguages.any { it in romanizer.cyrillicLanguages } && detectionText.any { it >= '\u0400' && it < '\u0500' } ->
      romanizer.transliterate(line, romanizer.cyrillic)
    else -> null
  }
}
