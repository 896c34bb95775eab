/*
 * Reads fixed-width bit fields most-significant bit first from the byte stream, keeping leftover
 * low bits in cache between reads.
 */
package meow.nyx.glyphmind

internal class PinyinBits(private val input: BinaryInput) {
    private var cache = 0
    private var count = 0
    fun read(bits: Int): Int {
        while (count < bits) {
            cache = (cache shl 8) or input.readUnsignedByte()
            count += 8
        }
        count -= bits
        val value = cache ushr count
        cache = cache and ((1 shl count) - 1)
        return value
    }
}
