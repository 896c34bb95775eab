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
}
