/*
 * Checks that a table of single-character readings alone romanizes a line and keeps punctuation.
 */
package meow.nyx.glyphmind

import kotlin.test.Test
import kotlin.test.assertEquals

class MandarinTableTest {
    @Test
    fun aTableOfCharacterReadingsAloneRomanizes() {
        val table = MandarinTable(mandarinTableBytes(mapOf('我' to "wo", '爱' to "ai", '你' to "ni")))
        assertEquals("wo ai ni，ni", table.romanize("我爱你，你"))
    }
}
