/*
 * Checks LyricsRomanizer.romanize script by script without dictionary packs. It covers rule-based
 * Hangul, Cyrillic, Devanagari, Gurmukhi, Arabic and Thai, plus kana to romaji. Some tests set
 * tables directly in the romanizer's internal state. Each call enables only the named languages
 * and, unless told otherwise, treats the line as the whole song.
 */
package meow.nyx.glyphmind

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LyricsRomanizerTest {
    /**
     * JUnit makes a new instance per test, so a table set in one test doesn't reach the others.
     */
    private val romanizer = LyricsRomanizer()

    private fun romanize(line: String, vararg languages: String, fullText: String = line) =
        runBlocking { romanizer.romanize(fullText, line, languages.toSet(), cyrillicByLine = true) }

    @Test
    fun hangulIsRomanizedSyllableBySyllable() {
        // 안 is 0xC548, index 6472: initial 6472 / 588 = 11 (empty), vowel 4 / 28 = 0 (a), final 4
        // % 28 = 4 (n), giving "an".
        assertEquals("annyeonghaseyo", romanize("안녕하세요", "Korean"))
        // Characters outside the syllable block are kept as they are.
        assertEquals("saranghae, 2", romanize("사랑해, 2", "Korean"))
    }

    @Test
    fun cyrillicGoesLetterByLetterKeepingCapitals() {
        // A capital letter keeps its case in the reading.
        assertEquals("Privet mir", romanize("Привет мир", "Russian"))
        assertEquals("shchastya", romanize("щастя", "Ukrainian"))
    }

    @Test
    fun abugidasReadTheInherentVowel() {
        // न and म take an inherent a before the next consonant; the virama in स्त removes it, and
        // the space ends दिल without one.
        assertEquals("namaste duniya", romanize("नमस्ते दुनिया", "Hindi"))
        assertEquals("dil pyar hindi", romanize("दिल प्यार हिंदी", "Hindi"))
        // The addak ੱ doubles the following k, giving pakka.
        assertEquals("panjab pakka", romanize("ਪੰਜਾਬ ਪੱਕਾ", "Punjabi"))
    }

    @Test
    fun arabicAndThaiLinesGoToTheirRomanizers() {
        assertEquals("uhibbuk ya habibi", romanize("أحبك يا حبيبي", "Arabic"))
        assertEquals("khon thai", romanize("คนไทย", "Thai"))
        assertEquals("as-sa't 10:30 wa 3.14 wa www.example.com wa 1,000, marhaban, kayf",
            romanize("الساعة 10:30 و 3.14 و www.example.com و 1,000, مرحبا ,كيف", "Arabic"))
    }

    @Test
    fun kanaBecomeRomajiWithoutADictionary() {
        // ー repeats the vowel before it, っ doubles the next consonant (t before ch), and a small
        // yo after an i-row kana replaces its i.
        assertEquals("raamen kitto matcha kyou jo", romanize("ラーメン きっと まっちゃ きょう ジョ", "Japanese"))
        // A sokuon before a space doubles nothing, and without a dictionary 猫 is kept.
        assertEquals("a 猫", romanize("あっ 猫", "Japanese"))
        assertEquals("paatii fantajii jerashii", romanize("パーティー ファンタジー ジェラシー", "Japanese"))
        // ヴァ reads va; a small i after a bare u reads wi.
        assertEquals("vaiorin wintaa", romanize("ヴァイオリン ウィンター", "Japanese"))
    }

    @Test
    fun dictionaryTokensAreReadAndJoinedBySpaces() {
        romanizer.japanese.value = JapaneseDictionary(japaneseDictionaryBytes(mapOf("猫" to "ネコ", "が" to "ガ", "好き" to "スキ")))
        assertEquals("neko ga suki", romanize("猫が好き", "Japanese"))
    }

    @Test
    fun hanReadsAsChineseUnlessTheSongHoldsKana() {
        romanizer.mandarin.value = MandarinTable(mandarinTableBytes(mapOf('爱' to "ai", '你' to "ni")))
        // The song holds no kana, so Han reads as Chinese.
        assertEquals("ai ni", romanize("爱你", "Japanese", "Chinese"))
        // Read as Japanese, which has no dictionary here, the line stays as it is.
        assertNull(romanize("爱你", "Japanese", "Chinese", fullText = "爱你\nあい"))
        // With Japanese disabled, the kana in the song don't matter.
        assertEquals("ai ni", romanize("爱你", "Chinese", fullText = "爱你\nあい"))
    }

    @Test
    fun disabledOrLatinLinesGiveNull() {
        assertNull(romanize("사랑해", "Japanese", "Russian"))
        assertNull(romanize("I love you", "Korean", "Russian", "Hindi"))
    }
}
