/*
 * Checks romanizeWordsLine with an empty song and line. It returns the whole-line romanization
 * paired with a copy of the words whose text is romanized and whose times and flags are kept, and
 * null when there are no words.
 */
package meow.nyx.glyphmind

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RomanizeWordsLineTest {
    private val romanizer = LyricsRomanizer()

    /**
     * Every word spans its index to index + 1 and shares one trailing-space flag.
     */
    private fun words(vararg texts: String, trailingSpace: Boolean = true) =
        texts.mapIndexed { index, text -> WordTimestamp(text, index.toDouble(), index + 1.0, trailingSpace) }

    private fun romanizeWords(words: List<WordTimestamp>, vararg languages: String) =
        runBlocking { romanizer.romanizeWordsLine(words, true, "", languages.toSet(), "") }

    @Test
    fun wordsKeepTheirTimesAndFlags() {
        // The second word's extra flags must come through unchanged.
        val words = listOf(WordTimestamp("Привет", 1.5, 2.0), WordTimestamp("мир", 2.0, 3.5, false, true, true))
        val expected = listOf(WordTimestamp("Privet", 1.5, 2.0), WordTimestamp("mir", 2.0, 3.5, false, true, true))
        assertEquals("Privet mir" to expected, romanizeWords(words, "Russian"))
    }

    @Test
    fun anUnmatchedWordTakesTheLineReadingBetweenItsNeighbours() {
        // One word's own reading isn't found in the line reading, so it takes the line tokens
        // between its neighbour and the line's end.
        val result = romanizeWords(words("مدرسة", "جميلة"), "Arabic")
        assertEquals("madarst jamila", result?.first)
        assertEquals(listOf("madarst", "jamila"), result?.second?.map { it.text })
    }

    @Test
    fun aPhraseReadingIsSplitOverItsWords() {
        // 行 alone reads xing, but the phrase 银行 reads yin hang, and the phrase reading is split so
        // each word gets its part.
        romanizer.mandarin.value = MandarinTable(mandarinTableBytes(mapOf('银' to "yin", '行' to "xing"), mapOf("银行" to "yin hang")))
        val result = romanizeWords(words("银", "行", trailingSpace = false), "Chinese")
        assertEquals(listOf("yin", "hang"), result?.second?.map { it.text })
    }

    @Test
    fun aSplitSokuonDoublesTheNextConsonant() {
        // The first word ends in っ, so kit takes the t of the next word's to.
        val result = romanizeWords(listOf(WordTimestamp("きっ", 0.0, 1.0, false), WordTimestamp("と", 1.0, 2.0)), "Japanese")
        assertEquals("kitto", result?.first)
        assertEquals(listOf("kit", "to"), result?.second?.map { it.text })
        // Before ch the sokuon doubles as t.
        assertEquals(listOf("mat", "cha"), romanizeWords(words("まっ", "ちゃ", trailingSpace = false), "Japanese")?.second?.map { it.text })
    }

    @Test
    fun noWordsGiveNull() {
        assertNull(romanizeWords(emptyList(), "Russian"))
    }
}
