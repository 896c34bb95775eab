/*
 * Checks LanguageDetector on three things: per-line detection by script and model, letter-weighted
 * shares over a song, and finding a passage in a language other than the locale's.
 */
package meow.nyx.glyphmind

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LanguageDetectorTest {
    private val english = "The quick brown fox jumps over the lazy dog"
    private val french = "Je t'aime plus que tout au monde"

    @Test
    fun detectsLanguageByScriptAndModel() {
        assertEquals("en", LanguageDetector.detect(english).language)
        assertEquals("fr", LanguageDetector.detect(french).language)
        assertEquals("ru", LanguageDetector.detect("Катюша выходила на берег крутой").language)
        // Han-only text here comes out as Japanese at 0.99.
        assertEquals(Detection("ja", 0.99f), LanguageDetector.detect("私は猫です"))
        assertEquals("ko", LanguageDetector.detect("사랑해").language)
        // One letter is too little to decide, so the result is unknown with zero confidence.
        assertEquals(Detection("unknown", 0f), LanguageDetector.detect("a"))
    }

    @Test
    fun languageShareCountsLettersPerDetectedLanguage() {
        val share = LanguageDetector.languageShare(listOf(english, french, "사랑해", "..."))
        // The punctuation-only line has no letters and adds no key.
        assertEquals(setOf("en", "fr", "ko"), share.keys)
        assertEquals(1f, share.values.sum(), 1e-5f)
        // English has 35 of the 63 letters: 35 + 25 French + 3 Hangul.
        assertEquals(35f / 63, share.getValue("en"), 1e-5f)
    }

    @Test
    fun foreignPassageIsFoundInAMixedLineOnly() {
        // Locale tags are accepted with either a hyphen or an underscore.
        assertTrue(LanguageDetector.hasForeignPassage("I love you, je t'aime plus que tout au monde", "en-US"))
        assertFalse(LanguageDetector.hasForeignPassage("I love you more than anything in the world", "en_GB"))
    }
}
