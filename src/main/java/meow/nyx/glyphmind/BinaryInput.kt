/*
 * Reads big-endian values from a byte array through one advancing cursor, so fields must be read
 * in stored order and the caller ends with requireEnd.
 */
package meow.nyx.glyphmind

internal class BinaryInput(private val bytes: ByteArray) {
    var position = 0
        private set

    fun readUnsignedByte(): Int = bytes[position++].toInt() and 0xff
    fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()
    fun readShort(): Short = readUnsignedShort().toShort()
    fun readInt(): Int = (readUnsignedShort() shl 16) or readUnsignedShort()
    fun readChar(): Char = readUnsignedShort().toChar()
    fun readUTF(): String {
        val length = readUnsignedShort()
        // Rejects a length longer than the remaining bytes; malformed UTF-8 also throws.
        require(length <= bytes.size - position)
        return bytes.decodeToString(position, position + length, throwOnInvalidSequence = true)
            .also { position += length }
    }

    fun requireEnd() = require(position == bytes.size) { "Trailing pack data" }
}
