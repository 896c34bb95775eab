/*
 * Checks DictionaryPacks against a pack pinned to a known byte array. Installation fetches once
 * and keeps the pack under the folder. Fetched or stored bytes that fail the size or SHA-256 pin
 * are rejected or replaced, and a failing move leaves the folder empty. The romanizer's setups
 * return false without packs and throw when the test bytes can't match the real pack pins.
 */
package meow.nyx.glyphmind

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

class DictionaryPacksTest {
    /**
     * JUnit gives each test a fresh empty folder, which the empty-folder assertions rely on.
     */
    @TempDir
    lateinit var folder: File

    private val bytes = "a dictionary of our own".encodeToByteArray()
    private val pack = packFor(bytes)
    /**
     * Shared by every DictionaryPacks that packs() makes within one test, so it counts fetches
     * across instances.
     */
    private var fetches = 0

    private fun packs(fetched: ByteArray = bytes) = DictionaryPacks(folder.path, { fetches++; fetched })

    @Test
    fun installFetchesOnceAndKeepsThePack() = runBlocking {
        assertContentEquals(bytes, packs().install(pack))
        assertContentEquals(bytes, File(folder, "test-pack/pack.bin").readBytes())
        // A new instance over the same folder reads the installed copy instead of fetching.
        val again = packs()
        assertContentEquals(bytes, again.install(pack))
        assertContentEquals(bytes, again.install(pack))
        assertEquals(1, fetches)
    }

    @Test
    fun fetchedBytesOfTheWrongSizeOrHashAreRejected() = runBlocking {
        // One extra byte fails the size check; a changed first byte keeps the size but fails the
        // hash.
        for (wrong in listOf(bytes + 1, bytes.copyOf().also { it[0]++ })) {
            val error = assertFailsWith<IllegalArgumentException> { packs(wrong).install(pack) }
            assertEquals("Dictionary size or SHA-256 mismatch: test-pack", error.message)
            // Rejected bytes leave nothing in the folder, not even a staging file.
            assertEquals(emptyList(), folder.list()!!.toList())
        }
    }

    @Test
    fun aPackChangedOnDiskIsNotReadAndIsReplaced() = runBlocking {
        packs().install(pack)
        // Same size, different bytes, so only the hash catches the change.
        File(folder, "test-pack/pack.bin").writeBytes(bytes.reversedArray())
        assertNull(packs().readInstalled(pack))
        assertContentEquals(bytes, packs().install(pack))
        assertContentEquals(bytes, File(folder, "test-pack/pack.bin").readBytes())
        // The changed copy was not accepted, so install fetched a second time.
        assertEquals(2, fetches)
    }

    @Test
    fun aFailingMoveLeavesNoStaging() = runBlocking {
        // The third argument moves the staged file into place; here it throws, and the IOException
        // reaches the caller.
        val packs = DictionaryPacks(folder.path, { bytes }, { _, _ -> throw IOException("disk full") })
        assertFailsWith<IOException> { packs.install(pack) }
        assertEquals(emptyList(), folder.list()!!.toList())
    }

    @Test
    fun setUpNeedsDictionariesAndRejectsPacksThatFailTheirPins() = runBlocking {
        assertFalse(LyricsRomanizer().setUpJapanese())
        assertFalse(LyricsRomanizer().setUpMandarin())
        val romanizer = LyricsRomanizer(packs())
        // The fetch returns the test bytes, which fail the japanese-v1 pin.
        assertEquals("Dictionary size or SHA-256 mismatch: japanese-v1",
            assertFailsWith<IllegalArgumentException> { romanizer.setUpJapanese() }.message)
        assertEquals("Dictionary size or SHA-256 mismatch: mandarin-v1",
            assertFailsWith<IllegalArgumentException> { romanizer.setUpMandarin() }.message)
        // A rejected pack leaves no dictionary loaded.
        assertNull(romanizer.japanese.value)
        assertNull(romanizer.mandarin.value)
    }
}
