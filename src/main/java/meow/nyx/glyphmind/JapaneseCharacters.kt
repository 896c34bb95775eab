/*
 * Scans text one code point at a time and returns true at the first CJK ideograph.
 */
package meow.nyx.glyphmind

/** Reports whether the text contains a code point from one of the CJK ideograph blocks. */
internal fun containsJapaneseKanji(text: String): Boolean {
    var index = 0
    while (index < text.length) {
        val first = text[index++]
        val point =
            if (first.isHighSurrogate() && index < text.length && text[index].isLowSurrogate()) {
                Character.toCodePoint(first, text[index++])
            } else first.code
        if (point in 0x3400..0x9FFF || point in 0xF900..0xFAFF ||
            point in 0x20000..0x2A6DF || point in 0x2A700..0x2B73F ||
            point in 0x2B740..0x2B81F || point in 0x2B820..0x2CEAF ||
            point in 0x2CEB0..0x2EBEF || point in 0x2EBF0..0x2EE5F ||
            point in 0x2F800..0x2FA1F || point in 0x30000..0x3134F ||
            point in 0x31350..0x323AF) return true
    }
    return false
}
