/*
 * Builds in-memory files for the tests: a JapaneseDictionary, a MandarinTable, and a
 * DictionaryPack pinned to given bytes by size and SHA-256 hex. The writers use DataOutputStream,
 * so numbers are big-endian and strings are modified UTF-8 with a two-byte length.
 */
package meow.nyx.glyphmind

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.HexFormat

/** A JapaneseDictionary file with one zero-cost entry per surface and no unknown-word categories. */
internal fun japaneseDictionaryBytes(readings: Map<String, String>): ByteArray = binary {
    // Sorted once, so the index each entry writes below points into the readings written in this
    // same order.
    val surfaces = readings.keys.sorted()
    writeInt(1196052529)
    writeInt(surfaces.size)
    surfaces.forEach { writeUTF(readings.getValue(it)) }
    writeShort(1)
    writeShort(0)
    writeByte(0)
    // One run of every code unit, with no categories.
    writeInt(1)
    writeInt(0x10000)
    writeByte(0)
    writeInt(surfaces.size)
    surfaces.forEachIndexed { index, surface ->
        writeShort(0)
        writeUTF(surface)
        writeShort(1)
        writeShort(0)
        writeShort(0)
        writeShort(0)
        // The index of this surface's reading in the list written above.
        writeInt(index)
    }
}

/** A MandarinTable file: one section per character, and every phrase syllable written out. */
internal fun mandarinTableBytes(characters: Map<Char, String>, phrases: Map<String, String> = emptyMap()): ByteArray {
    // One shared syllable list; phrase syllables are written one by one, so each needs its own
    // index.
    val syllables = (characters.values + phrases.values.flatMap { it.split(' ') }).distinct()
    val letters = phrases.keys.flatMap { it.toList() }.distinct()
    // Enough bits for the count itself: 3 syllables need 2 bits, 4 need 3.
    val syllableBits = 32 - Integer.numberOfLeadingZeros(syllables.size)
    val letterBits = 32 - Integer.numberOfLeadingZeros(letters.size)
    val bits = StringBuilder()
    // Writes value as width binary digits, most significant first, into one bit string shared by
    // characters and phrases.
    fun put(value: Int, width: Int) = bits.append(Integer.toBinaryString(value).padStart(width, '0'))
    characters.forEach { (character, syllable) ->
        put(character.code, 16)
        put(1, 16)
        put(syllables.indexOf(syllable), syllableBits)
    }
    phrases.forEach { (key, reading) ->
        put(0, 4)
        put(key.length, 4)
        key.forEach { put(letters.indexOf(it), letterBits) }
        // Each phrase syllable is preceded by a single 1 bit.
        reading.split(' ').forEach { put(1, 1); put(syllables.indexOf(it), syllableBits) }
    }
    // Zero-pads the bit string to whole bytes before it is cut into bytes.
    while (bits.length % 8 != 0) bits.append('0')
    return binary {
        writeInt(1297111345)
        writeShort(syllables.size)
        syllables.forEach { writeUTF(it) }
        writeShort(letters.size)
        letters.forEach { writeChar(it.code) }
        writeByte(syllableBits)
        writeByte(letterBits)
        writeShort(characters.size)
        writeInt(phrases.size)
        // Each 8-digit chunk is parsed in base 2 and written as one byte.
        bits.chunked(8).forEach { writeByte(it.toInt(2)) }
    }
}

/** A pack pinned to [bytes], as the official packs are pinned to theirs. */
internal fun packFor(bytes: ByteArray, id: String = "test-pack") = DictionaryPack(
    id = id,
    url = "https://packs.invalid/$id.bin",
    size = bytes.size.toLong(),
    sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
)

/**
 * Closing the DataOutputStream flushes it before the bytes are taken.
 */
private fun binary(write: DataOutputStream.() -> Unit): ByteArray =
    ByteArrayOutputStream().also { DataOutputStream(it).use(write) }.toByteArray()
