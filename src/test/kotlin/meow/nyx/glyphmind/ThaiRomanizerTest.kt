/*
 * Checks romanizeThai on three syllable rules: a silent yo yak after sara ai, onset clusters that
 * stop at word ends, and a tone mark on the consonant after a leading vowel.
 */
package meow.nyx.glyphmind

import kotlin.test.Test
import kotlin.test.assertEquals

class ThaiRomanizerTest {
    @Test
    fun aTrailingYoYakAfterSaraAiIsSilent() {
        // ย after ไ adds nothing, giving thai.
        assertEquals("thai", romanizeThai("ไทย"))
        assertEquals("khon thai", romanizeThai("คนไทย"))
        assertEquals("chai mai le klai", romanizeThai("ใจ ไม่ เลย ไกล"))
    }

    @Test
    fun anOnsetClusterEndsAtTheEndOfAWord() {
        assertEquals("khrai rak", romanizeThai("ใคร รัก"))
        assertEquals("khrai?", romanizeThai("ใคร?"))
        assertEquals("klai kan", romanizeThai("ไกล กัน"))
        assertEquals("klai, klai", romanizeThai("ไกล, ไกล"))
        // Without a space, ใคร and รัก still come out as two words.
        assertEquals("khrai rak", romanizeThai("ใครรัก"))
        assertEquals("pla", romanizeThai("ปลา"))
        assertEquals("krom kong", romanizeThai("กรม กอง"))
        assertEquals("pai yang", romanizeThai("ไปยัง"))
    }

    @Test
    fun aMarkOnTheConsonantAfterALeadingVowelLetsTheVowelAndFinalThrough() {
        // In เป็น the mark after เ still lets the vowel and the final n through, giving pen.
        assertEquals("kao len pen dek to plao", romanizeThai("เก่า เล่น เป็น เด็ก โต๊ะ เปล่า"))
        assertEquals("thiao plian", romanizeThai("เที่ยว เปลี่ยน"))
        // A consonant carrying its own vowel sign or mark opens the next syllable.
        assertEquals("mae rak tae chan mae nam we la", romanizeThai("แม่รัก แต่ฉัน แม่น้ำ เวลา"))
    }
}
