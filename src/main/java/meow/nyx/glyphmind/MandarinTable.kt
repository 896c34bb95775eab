/*
 * Decodes a packed binary table of single-character readings and phrase readings, then turns text
 * into space-separated syllables by greedy longest phrase match. The constructor reads a header,
 * the syllable and letter lists and bit widths, then the bit-packed body through PinyinBits.
 * Characters are filled before phrases because phrase values fall back to per-character readings.
 */
package meow.nyx.glyphmind

class MandarinTable(data: ByteArray) {
    val characters = arrayOfNulls<String>(65536)
    val phrases = HashMap<String, String>()
    val maxPhraseLength: Int

    init {
        val input = BinaryInput(data)
        check(input.readInt() == 1297111345)
        val syllableCount = input.readUnsignedShort()
        val syllables = Array(syllableCount) { input.readUTF() }
        val letterCount = input.readUnsignedShort()
        val letters = CharArray(letterCount) { input.readChar() }
        val syllableBits = input.readUnsignedByte()
        val letterBits = input.readUnsignedByte()
        val charSections = input.readUnsignedShort()
        val phraseCount = input.readInt()
        val bits = PinyinBits(input)
        repeat(charSections) {
            val start = bits.read(16)
            val length = bits.read(16)
            repeat(length) { index ->
                characters[start + index] = syllables[bits.read(syllableBits)]
            }
        }
        var previous = ""
        repeat(phraseCount) {
            val keep = bits.read(4)
            val length = bits.read(4)
            // Keys are front-coded: with previous key "ABC", keep 2 and one new letter X, the key
            // becomes "ABX".
            val key = previous.take(keep) + CharArray(length) {
                letters[bits.read(letterBits)]
            }.concatToString()
            val value = key.indices.joinToString(" ") {
                // A set flag bit means an explicit syllable index follows; otherwise the
                // character's own reading, or the character itself, is used.
                if (bits.read(1) == 1) syllables[bits.read(syllableBits)] else characters[key[it].code] ?: key[it].toString()
            }
            phrases[key] = value
            previous = key
        }
        // With no phrases this is 0, so the phrase loop in romanize runs no iterations.
        maxPhraseLength = phrases.keys.maxOfOrNull { it.length } ?: 0
    }
}
fun MandarinTable.romanize(text: String): String {
    val words = mutableListOf<String>()
    var index = 0
    while (index < text.length) {
        val ch = text[index]
        when {
            ch <= ' ' -> {
                index++
                continue
            }
            ch.code in 0x4E00..0x9FA5 -> {
                var phrase: String? = null
                var phraseLength = 0
                // Tries the longest candidate first, down to 2 characters; single characters use
                // the characters table below.
                for (length in minOf(maxPhraseLength, text.length - index) downTo 2) {
                    val candidate = text.substring(index, index + length)
                    if (candidate in phrases) {
                        phrase = phrases[candidate]
                        phraseLength = length
                        break
                    }
                }
                words += phrase ?: characters[ch.code] ?: ch.toString()
                index += phraseLength.takeIf { it > 0 } ?: 1
            }
            else -> {
                var end = index + 1
                // Letters, digits and apostrophes form one token that stops at a character in
                // 0x4E00..0x9FA5; any other character is a one-character segment.
                if (ch.isDigit() || ch.isLowerCase() || ch.isUpperCase() || ch == '\'') {
                    while (end < text.length && text[end].code !in 0x4E00..0x9FA5 &&
                        (text[end].isDigit() || text[end].isLowerCase() || text[end].isUpperCase() || text[end] == '\'')) {
                        end++
                    }
                }
                val segment = text.substring(index, end)
                words += if (segment.any { it.code > 127 }) segment.map { characters[it.code] ?: it.toString() }.joinToString(" ") else segment
                index = end
            }
        }
    }
    val joined = words.joinToString(" ")
    // Collapses repeated spaces and removes spaces on both sides of the listed punctuation, so "ni
    // hao , ma" becomes "ni hao,ma".
    return joined
        .replace(Regex(""" {2,}"""), " ")
        .replace(Regex("""\s+([，。！？,.!?;:])"""), "$1")
        .replace(Regex("""([，。！？,.!?;:])\s+"""), "$1")
}
