package meow.nyx.glyphmind

import kotlin.test.Test
import kotlin.test.assertEquals

class ThaiRomanizerTest {
    @Test
    fun aTrailingYoYakAfterSaraAiIsSilent() {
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
        assertEquals("khrai rak", romanizeThai("ใครรัก"))
        assertEquals("pla", romanizeThai("ปลา"))
        assertEquals("krom kong", romanizeThai("กรม กอง"))
        assertEquals("pai yang", romanizeThai("ไปยัง"))
    }
}
