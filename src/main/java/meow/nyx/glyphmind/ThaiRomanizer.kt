package meow.nyx.glyphmind

/**
 * Thai -> Roman (RTGS-like) transliterator. Reads consonants by position (initial or final),
 * leading vowels (เ แ โ ใ ไ), simple ร/ล/ว onset clusters and vowel signs. Tone marks and
 * consonants silenced by thanthakhat are dropped. Thai digits become ASCII digits.
 */

private const val SARA_A = 0xE30.toChar()     // short a
private const val MAI_HAN_AKAT = 0xE31.toChar() // a, or ua before ว
private const val SARA_AA = 0xE32.toChar()    // long aa
private const val SARA_AM = 0xE33.toChar()    // am
private const val SARA_I = 0xE34.toChar()
private const val SARA_II = 0xE35.toChar()
private const val SARA_UE = 0xE36.toChar()
private const val SARA_UEE = 0xE37.toChar()
private const val SARA_U = 0xE38.toChar()
private const val SARA_UU = 0xE39.toChar()
private const val SARA_E = 0xE40.toChar()
private const val SARA_AE = 0xE41.toChar()
private const val SARA_O = 0xE42.toChar()
private const val SARA_AI_MAIMUAN = 0xE43.toChar()
private const val SARA_AI_MAIMALAI = 0xE44.toChar()
private const val MAITAIKHU = 0xE47.toChar()
private const val O_ANG = 0xE2D.toChar()      // อ
private const val WO_WAEN = 0xE27.toChar()    // ว
private const val YO_YAK = 0xE22.toChar()     // ย
private const val NIKHAHIT = 0xE4D.toChar()
private const val HO_NAM = 0xE2B.toChar()     // ห
private const val THANTHAKHAT = 0xE4C.toChar()

// Initial-position romanization for each consonant.
private val initialConsonant = mapOf(
    'ก' to "k", 'ข' to "kh", 'ฃ' to "kh", 'ค' to "kh", 'ฅ' to "kh", 'ฆ' to "kh",
    'ง' to "ng", 'จ' to "ch", 'ฉ' to "ch", 'ช' to "ch", 'ซ' to "s", 'ฌ' to "ch",
    'ญ' to "y", 'ฎ' to "d", 'ฏ' to "t", 'ฐ' to "th", 'ฑ' to "th", 'ฒ' to "th",
    'ณ' to "n", 'ด' to "d", 'ต' to "t", 'ถ' to "th", 'ท' to "th", 'ธ' to "th",
    'น' to "n", 'บ' to "b", 'ป' to "p", 'ผ' to "ph", 'ฝ' to "f", 'พ' to "ph",
    'ฟ' to "f", 'ภ' to "ph", 'ม' to "m", 'ย' to "y", 'ร' to "r", 'ฤ' to "rue",
    'ล' to "l", 'ฦ' to "lue", 'ว' to "w", 'ศ' to "s", 'ษ' to "s", 'ส' to "s",
    'ห' to "h", 'ฬ' to "l", 'อ' to "", 'ฮ' to "h"
)

// Final-position reading.
private val finalConsonant = mapOf(
    'ก' to "k", 'ข' to "k", 'ฃ' to "k", 'ค' to "k", 'ฅ' to "k", 'ฆ' to "k",
    'ง' to "ng", 'จ' to "t", 'ฉ' to "t", 'ช' to "t", 'ซ' to "t", 'ฌ' to "t",
    'ญ' to "n", 'ฎ' to "t", 'ฏ' to "t", 'ฐ' to "t", 'ฑ' to "t", 'ฒ' to "t",
    'ณ' to "n", 'ด' to "t", 'ต' to "t", 'ถ' to "t", 'ท' to "t", 'ธ' to "t",
    'น' to "n", 'บ' to "p", 'ป' to "p", 'ผ' to "p", 'ฝ' to "p", 'พ' to "p",
    'ฟ' to "p", 'ภ' to "p", 'ม' to "m", 'ย' to "i", 'ร' to "n", 'ล' to "n",
    'ว' to "o", 'ฬ' to "n", 'ศ' to "t", 'ษ' to "t", 'ส' to "t"
)

private val leadingVowels = setOf(SARA_E, SARA_AE, SARA_O, SARA_AI_MAIMUAN, SARA_AI_MAIMALAI)
private val toneMarks = setOf('่', '้', '๊', '๋') // 0E48..0E4B
private val otherSkip = setOf('\u0E4E', '\u0E4F')
private val skipChars = toneMarks + otherSkip
private val topBottomVowels = setOf(SARA_I, SARA_II, SARA_UE, SARA_UEE, SARA_U, SARA_UU,
    MAI_HAN_AKAT, NIKHAHIT)
// second consonant of an onset cluster
private val clusterSecond = mapOf('ร' to "r", 'ล' to "l", 'ว' to "w")
// consonants that can start an onset cluster
private val clusterLeaders = setOf('ก', 'ข', 'ค', 'ต', 'บ', 'ป', 'ผ', 'พ', 'ฟ', 'ด')
// low consonants that a leading ห can head
private val lowSonorantsAfterHo = setOf('ง', 'ญ', 'น', 'ม', 'ย', 'ร', 'ล', 'ว')

fun romanizeThai(text: String): String {
    val n = text.length
    val out = StringBuilder(n * 2)
    var i = 0

    fun isThai(c: Char) = c.code in 0x0E00..0x0E7F
    // Writes a separator only after earlier output and never twice in a row, so syllables get
    // exactly one space between them.
    fun addSpace() { if (out.isNotEmpty() && out.last() != ' ') out.append(' ') }

    while (i < n) {
        val ch = text[i]
        if (!isThai(ch)) { out.append(ch); i++; continue }

        // Thai numerals (๐-๙) -> digits
        if (ch.code in 0x0E50..0x0E59) { out.append((ch.code - 0x0E50 + '0'.code).toChar()); i++; continue }
        // abbreviation and repetition marks pass through
        if (ch == 'ฯ') { addSpace(); out.append('ฯ'); i++; continue }
        if (ch == 'ๆ') { addSpace(); out.append('ๆ'); i++; continue }

        // Only consonants and leading vowels start a syllable; any other Thai sign met here falls
        // through to the skip at the end of the loop.
        if ((ch in initialConsonant) || (ch in leadingVowels)) {
            addSpace()
            // leading vowel gets read first
            var leadingCh: Char? = null
            if (ch in leadingVowels) { leadingCh = ch; i++ }
            // A leading vowel with no consonant after it is written alone, and i is not advanced
            // again, so the next loop pass reads text[i] itself.
            if (i >= n || text[i] !in initialConsonant) { if (leadingCh != null) out.append(leadingVowelFallback(leadingCh)) ; continue }

            // onset consonant
            var onsetCh = text[i]
            var onset = initialConsonant[onsetCh]!!
            i++
            // ห นำ: ห + low sonorant (ง ญ น ม ย ร ล ว) heads the syllable; the low sonorant
            // is the onset and its vowel follows.
            if (onsetCh == HO_NAM && i < n && text[i] in lowSonorantsAfterHo) {
                // ห is dropped and the sonorant becomes the onset, so หม reads "m" and its vowel
                // follows.
                onsetCh = text[i]; onset = initialConsonant[onsetCh]!!; i++
            } else if (leadingCh == null && onsetCh == O_ANG && i < n && text[i] == YO_YAK) {
                // silent อ before ย: ย is the onset
                onsetCh = text[i]; onset = initialConsonant[onsetCh]!!; i++
            }
            // thanthakhat on consonant -> dead consonant, skip
            if (i < n && text[i] == THANTHAKHAT) { i++; continue }
            // ร/ล/ว after a cluster leader joins the onset when the character after it
            // fits a cluster (vowel sign, tone mark, final consonant, leading vowel, or the end of
            // the word: the end of the text or non-Thai text such as a space or punctuation).
            if (onsetCh in clusterLeaders && i < n && text[i] in clusterSecond) {
                val next2 = if (i + 1 < n) text[i + 1] else null
                // Nearly every consonant is in finalConsonant, so a leader plus ร/ล/ว becomes a
                // cluster before most consonants too: กรม gives onset "kr", then ม is the coda and
                // the inherent vowel makes "krom".
                val looksLikeCluster = next2 == null || !isThai(next2) || next2 in topBottomVowels ||
                    next2 == SARA_A /*อะ*/ || next2 == SARA_AA /*อา*/ || next2 == SARA_AM /*อำ*/ ||
                    next2 in skipChars || next2 == THANTHAKHAT || (next2 in finalConsonant) ||
                    next2 in leadingVowels
                if (looksLikeCluster) {
                    onset += clusterSecond.getValue(text[i])
                    i++
                    if (i < n && text[i] == THANTHAKHAT) { i++; continue }
                }
            }

            // vowel scan
            var vowel = StringBuilder()
            var coda = ""
            var handled = false

            if (leadingCh != null) {
                // A tone mark or maitaikhu on the consonant comes before its vowel sign or final,
                // so เก่า reads "kao" and เป็น "pen".
                while (i < n && (text[i] in skipChars || text[i] == MAITAIKHU)) i++
                // leading vowel + following vowel signs / trailing syllable
                when {
                    // Only เ + า becomes "ao"; after แ or โ the า is left unconsumed for the main
                    // loop to skip.
                    i < n && text[i] == SARA_AA -> { // เ-า → ao
                        if (leadingCh == SARA_E) { vowel.append("ao"); i++ } else vowel.append(leadingVowelFallback(leadingCh))
                    }
                    i < n && text[i] == SARA_A -> { // เ-ะ / แ-ะ / โ-ะ → short
                        vowel.append(leadingVowelFallback(leadingCh)); i++
                    }
                    i < n && text[i] == SARA_UEE -> { // เ-ือ → uea
                        vowel.append("uea"); i++
                        // skip tone marks and a following silent อ
                        var j = i; while (j < n && text[j] in skipChars) j++
                        if (j < n && text[j] == O_ANG) {
                            i = j + 1
                        }
                    }
                    // the tone mark of เที่ยว stands between ี and ย
                    i < n && text[i] == SARA_II && text.drop(i + 1).trimStart { it in skipChars }.firstOrNull() == YO_YAK -> { // เ-ีย → ia
                        i = text.indexOf(YO_YAK, i) + 1; vowel.append("ia")
                    }
                    i < n && text[i] == O_ANG -> { // เ-อ (alone) → oe
                        i++; vowel.append("oe")
                        if (i < n && text[i] == SARA_A) { i++ } // เ-อะ
                        // ย merges into "oei" only when it is not followed by a consonant that
                        // could start the next syllable.
                        if (i < n && text[i] == YO_YAK && (i + 1 >= n || text[i + 1] !in initialConsonant)) {
                            // เ-อย → oei
                            vowel = StringBuilder("oei"); i++
                        }
                    }
                    i < n && text[i] == SARA_I -> { // เ-ิ → oe
                        i++; vowel.append("oe")
                    }
                    else -> vowel.append(leadingVowelFallback(leadingCh))
                }
                // trailing ย is silent when it ends the word, precedes non-Thai text
                // or carries only a tone mark; ไทย reads "thai"
                if (i < n && text[i] == YO_YAK) {
                    val nx = i + 1
                    // This ย is consumed with no output when it ends the text, precedes
                    // non-Thai text or is followed by a tone mark.
                    if (nx >= n || !isThai(text[nx]) || text[nx] in skipChars) i++
                }
                // final consonant scan — never for ไ/ใ, whose vowel is already full ("ai"), nor for a
                // consonant carrying its own vowel sign or mark, which opens the next syllable
                // (แม่รัก, เวลา)
                val opensNext = i + 1 < n && (text[i + 1] in topBottomVowels || text[i + 1] in skipChars ||
                    text[i + 1] == SARA_A || text[i + 1] == SARA_AA || text[i + 1] == SARA_AM || text[i + 1] == MAITAIKHU)
                if (leadingCh != SARA_AI_MAIMUAN && leadingCh != SARA_AI_MAIMALAI && i < n && text[i] in finalConsonant && !opensNext) {
                    val nxt = text[i]
                    val nx = i + 1
                    // A final consonant silenced by thanthakhat is skipped together with the
                    // mark, and coda stays empty.
                    if (nx < n && text[nx] == THANTHAKHAT) {
                        i += 2 // silenced by thanthakhat
                    } else {
                        coda = finalConsonant[nxt]!!
                        i++
                        while (i < n && text[i] in skipChars) i++
                        if (i < n && text[i] == THANTHAKHAT) i++
                    }
                }
            } else {
                // no leading vowel — standalone syllable at i
                // vowel signs first
                while (i < n) {
                    val nxt = text[i]
                    when {
                        // Vowel signs below use continue so tone marks and signs after them are
                        // still consumed; า, ะ and ำ break because they close the vowel.
                        nxt in skipChars -> { i++; continue } // tone marks and other signs
                        nxt == SARA_A -> { vowel.append("a"); i++; handled = true; break }
                        nxt == MAI_HAN_AKAT -> {
                            // ั ; followed by ว → "ua", else "a"
                            if (i + 1 < n && text[i + 1] == WO_WAEN &&
                                (i + 2 >= n || text[i + 2] !in initialConsonant || text[i + 2] in finalConsonant)) {
                                vowel.append("ua"); i += 2; handled = true; continue
                            }
                            vowel.append("a"); i++; handled = true; continue
                        }
                        nxt == SARA_I || nxt == SARA_II -> { vowel.append("i"); i++; handled = true; continue }
                        nxt == SARA_UE || nxt == SARA_UEE -> { vowel.append("ue"); i++; handled = true; continue }
                        nxt == SARA_U || nxt == SARA_UU -> { vowel.append("u"); i++; handled = true; continue }
                        // Nikhahit and maitaikhu are consumed with no output.
                        nxt == NIKHAHIT -> { i++; continue }
                        nxt == SARA_AM -> { vowel.append("am"); i++; handled = true; break }
                        nxt == SARA_AA -> {
                            vowel.append("a"); i++; handled = true
                            // า + ว → ao
                            if (i < n && text[i] == WO_WAEN && (i + 1 >= n || text[i + 1] !in initialConsonant)) {
                                vowel.append("o"); i++
                            }
                            break
                        }
                        nxt == MAITAIKHU -> { i++; continue }
                        nxt == WO_WAEN && !handled -> { // -วย → uai
                            // The -วย reading needs ย to be last or followed by a possible final
                            // consonant, e.g. ด้วย gives "duai" after the tone mark is skipped.
                            if (i + 1 < n && text[i + 1] == YO_YAK && (i + 2 >= n || text[i + 2] !in initialConsonant || text[i + 2] in finalConsonant)) {
                                vowel.append("uai"); i += 2; handled = true
                            }
                            // plain ว falls to the final scan
                            break
                        }
                        nxt in leadingVowels -> break // next syllable
                        nxt == O_ANG && !handled -> {
                            // bare อ reads as "o" when it closes the syllable
                            val peek = i + 1
                            // อ is a vowel only before a final consonant, a tone mark,
                            // thanthakhat, non-Thai text or the end: ของ gives "kho" here, and the
                            // coda scan then adds "ng".
                            val vowelAfter = peek >= n || text[peek] in finalConsonant || text[peek] in skipChars ||
                                text[peek] == THANTHAKHAT ||
                                !isThai(text[peek])
                            if (vowelAfter) { vowel.append("o"); handled = true; i++ }
                            break
                        }
                        else -> break
                    }
                }
            }

            // final consonant of a syllable without a leading vowel
            if (leadingCh == null) {
                if (i < n && text[i] in finalConsonant) {
                    val nxt = text[i]
                    // a following vowel sign or cluster means this consonant starts the next syllable
                    val afterCh = if (i + 1 < n) text[i + 1] else null
                    // A consonant followed by a vowel sign, or a leader followed by ร/ล/ว, is left
                    // unread so the next loop pass takes it as the next onset rather than this
                    // coda.
                    val startsNextSyllable = afterCh != null && (
                        afterCh == MAI_HAN_AKAT || afterCh in topBottomVowels ||
                        afterCh == SARA_A || afterCh == SARA_AA || afterCh == SARA_AM ||
                        (nxt in clusterLeaders && afterCh in clusterSecond)
                    )
                    if (!startsNextSyllable) {
                        if (afterCh == THANTHAKHAT) { // dead consonant → ignore
                            i += 2
                        } else {
                            coda = finalConsonant[nxt]!!
                            i++
                            // ignore tone marks after coda
                            while (i < n && text[i] in skipChars) i++
                            if (i < n && text[i] == THANTHAKHAT) i++
                        }
                    }
                }
                // The inherent vowel is "o" for a closed syllable and "a" for an open one, e.g. คน
                // gives "khon" and a lone ก gives "ka".
                if (!handled) vowel.append(if (coda.isNotEmpty()) "o" else "a")
            }

            // assemble
            out.append(onset).append(vowel).append(coda)
            continue
        }

        // other Thai signs are skipped
        i++
    }

    // Any whitespace run, including line breaks from non-Thai input, becomes one space; empty
    // input returns "".
    return out.toString().replace(Regex("\\s+"), " ").trim()
}

/**
 * Characters other than the five leading vowels give an empty string.
 */
private fun leadingVowelFallback(ch: Char): String = when (ch) {
    SARA_E -> "e"          // เ
    SARA_AE -> "ae"        // แ
    SARA_O -> "o"          // โ
    SARA_AI_MAIMUAN -> "ai" // ใ
    SARA_AI_MAIMALAI -> "ai" // ไ
    else -> ""
}
