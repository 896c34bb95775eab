package meow.nyx.glyphmind

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Romanizes lyrics line by line. Japanese and Mandarin readings come from dictionary packs that
 * [setUpJapanese] and [setUpMandarin] install through [dictionaries]; every other script is
 * romanized by rule.
 */
class LyricsRomanizer(val dictionaries: DictionaryPacks? = null) {
    internal val japanese = MutableStateFlow<JapaneseDictionary?>(null)
    internal val mandarin = MutableStateFlow<MandarinTable?>(null)

    internal val cyrillicLanguages = setOf("Russian", "Ukrainian", "Belarusian", "Bulgarian", "Serbian", "Macedonian")

    /**
     * Romanizes [line] in the first enabled language whose script it holds, or returns null when no
     * enabled language applies or nothing would change. [fullText] is the whole song: kana anywhere
     * in it make Han read as Japanese, and unless [cyrillicByLine] it decides the Cyrillic check.
     */
    suspend fun romanize(fullText: String, line: String, enabledLanguages: Set<String>, cyrillicByLine: Boolean): String? =
        coroutineScope { with(LineRomanizer(this@LyricsRomanizer, cyrillicByLine, line, fullText, enabledLanguages)) { invoke() } }

    /**
     * Downloads the Japanese pack through the caller's fetch (or reads the installed copy) and loads
     * it. Returns false without [dictionaries]; throws when the pack fails its size or SHA-256 check.
     */
    suspend fun setUpJapanese(): Boolean = JapaneseRomanizationSetup(this)()

    /**
     * Downloads the Mandarin pack through the caller's fetch (or reads the installed copy) and loads
     * it. Returns false without [dictionaries]; throws when the pack fails its size or SHA-256 check.
     */
    suspend fun setUpMandarin(): Boolean {
        val packs = dictionaries ?: return false
        mandarin.value = MandarinTable(packs.install(Dictionaries.mandarin))
        return true
    }

    internal fun prefersJapaneseHanReading(fullText: String, enabledLanguages: Set<String>): Boolean =
        "Japanese" in enabledLanguages && ("Chinese" !in enabledLanguages || fullText.any(::isKana))

    internal fun usesJapaneseReading(line: String, enabledLanguages: Set<String>, prefersJapaneseHan: Boolean): Boolean =
        "Japanese" in enabledLanguages && (line.any(::isKana) || prefersJapaneseHan && containsJapaneseKanji(line))

    /** Reads each dictionary token in romaji; without a dictionary only the kana are converted. */
    internal fun romanizeJapanese(text: String): String {
        val dictionary = japanese.value ?: return kanaToRomaji(text)
        return dictionary.tokenize(text)
            .map { kanaToRomaji(it.reading.ifEmpty { it.surface }) }
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

    internal fun romanizeMandarin(text: String): String = mandarin.value?.romanize(text) ?: text

    /** Revised Romanization, syllable by syllable; a final takes its representative sound. */
    internal fun romanizeHangul(text: String): String = buildString {
        for (ch in text) {
            val index = ch.code - 0xAC00
            if (index !in 0 until 11172) {
                append(ch)
                continue
            }
            append(hangulInitials[index / 588]).append(hangulVowels[index % 588 / 28]).append(hangulFinals[index % 28])
        }
    }

    /**
     * Writes [text] through [table]; characters outside it are kept. Consonants carry an inherent
     * a that a vowel sign replaces, a virama removes and the end of a word drops.
     */
    internal fun transliterate(text: String, table: ScriptTable): String {
        val out = StringBuilder()
        var inherent = false
        var doubleNext = false
        for (ch in text) {
            val consonant = table.consonants[ch]
            val sign = table.vowelSigns[ch]
            val letter = table.letters[ch.lowercaseChar()]
            when {
                consonant != null -> {
                    if (inherent) out.append('a')
                    if (doubleNext) out.append(consonant[0])
                    out.append(consonant)
                    inherent = true
                    doubleNext = false
                }
                sign != null -> {
                    out.append(sign)
                    inherent = false
                }
                // Nukta, hard and soft signs: nothing to write, and the syllable goes on.
                letter == "" -> Unit
                else -> {
                    // Only a letter of the script keeps the word going; anything else ends it.
                    if (inherent && (letter != null || ch == ADDAK)) out.append('a')
                    inherent = false
                    when {
                        ch == ADDAK -> doubleNext = true
                        letter == null -> out.append(ch)
                        ch.isUpperCase() -> out.append(letter.replaceFirstChar(Char::uppercaseChar))
                        else -> out.append(letter)
                    }
                }
            }
        }
        return out.toString()
    }

    /**
     * A word that ends in a sokuon takes the doubled consonant of the next word's romanization, so
     * words きっ|と read kit|to and まっ|ちゃ read mat|cha.
     */
    internal fun doubleSplitSokuon(words: List<WordTimestamp>, romanizations: List<String>): List<String> =
        romanizations.mapIndexed { index, romanization ->
            val consonant = sokuonConsonant(romanizations.getOrNull(index + 1).orEmpty())
            if (consonant == null || !words[index].text.endsWith('っ') && !words[index].text.endsWith('ッ')) romanization
            else romanization + consonant
        }

    /**
     * One anchor per word from the whole-line romanization, which knows context a lone word can't.
     * A word whose own tokens stand in the line at or after the cursor takes them there; a single
     * unmatched word between matched neighbours (or the line's ends) takes the tokens between them;
     * every other word gets null.
     */
    internal fun alignRomanizationAnchors(
        lineRomanized: String,
        wordRomanizations: List<String>,
        words: List<WordTimestamp>,
    ): List<String?> {
        val tokens = lineRomanized.split(whitespace).filter { it.isNotEmpty() }
        val spans = arrayOfNulls<IntRange>(words.size)
        var cursor = 0
        for (index in words.indices) {
            val own = wordRomanizations[index].split(whitespace).filter { it.isNotEmpty() }
            if (own.isEmpty()) continue
            val start = (cursor..tokens.size - own.size).firstOrNull { start ->
                own.indices.all { tokens[start + it].equals(own[it], ignoreCase = true) }
            } ?: continue
            spans[index] = start until start + own.size
            cursor = start + own.size
        }
        return words.indices.map { index ->
            val span = spans[index]
            val before = if (index == 0) -1 else spans[index - 1]?.last
            val after = if (index == words.lastIndex) tokens.size else spans[index + 1]?.first
            when {
                span != null -> tokens.slice(span).joinToString(" ")
                before == null || after == null || before + 1 >= after -> null
                else -> tokens.subList(before + 1, after).joinToString(" ")
            }
        }
    }

    internal val devanagari = ScriptTable(
        letters = pairs("अ a आ a इ i ई i उ u ऊ u ऋ ri ए e ऐ ai ओ o औ au ऑ o ं n ँ n ः h । . ॥ . ॐ om") +
            digits('०') + ('़' to ""),
        consonants = pairs(
            "क k ख kh ग g घ gh ङ n च ch छ chh ज j झ jh ञ n ट t ठ th ड d ढ dh ण n त t थ th द d ध dh न n " +
                "प p फ ph ब b भ bh म m य y र r ल l ळ l व v श sh ष sh स s ह h",
        ),
        vowelSigns = pairs("ा a ि i ी i ु u ू u ृ ri े e ै ai ो o ौ au ॉ o") + ('्' to ""),
    )

    internal val gurmukhi = ScriptTable(
        letters = pairs("ਅ a ਆ a ਇ i ਈ i ਉ u ਊ u ਏ e ਐ ai ਓ o ਔ au ੰ n ਂ n ਁ n ਃ h") + digits('੦') + ('਼' to ""),
        consonants = pairs(
            "ਸ s ਹ h ਕ k ਖ kh ਗ g ਘ gh ਙ n ਚ ch ਛ chh ਜ j ਝ jh ਞ n ਟ t ਠ th ਡ d ਢ dh ਣ n ਤ t ਥ th ਦ d " +
                "ਧ dh ਨ n ਪ p ਫ ph ਬ b ਭ bh ਮ m ਯ y ਰ r ਲ l ਵ v ੜ r",
        ),
        vowelSigns = pairs("ਾ a ਿ i ੀ i ੁ u ੂ u ੇ e ੈ ai ੋ o ੌ au") + ('੍' to ""),
    )

    internal val cyrillic = ScriptTable(
        letters = pairs(
            "а a б b в v г g д d е e ё yo ж zh з z и i й y к k л l м m н n о o п p р r с s т t у u ф f " +
                "х kh ц ts ч ch ш sh щ shch ы y э e ю yu я ya є ye і i ї yi ґ g ў w ђ dj ј j љ lj њ nj " +
                "ћ c џ dz ѓ gj ќ kj ѕ dz",
        ) + ('ъ' to "") + ('ь' to ""),
    )
}

/**
 * A script's readings: [letters] stand alone, [consonants] carry an inherent a, and [vowelSigns]
 * replace that a (an empty sign, the virama, removes it).
 */
internal class ScriptTable(
    val letters: Map<Char, String>,
    val consonants: Map<Char, String> = emptyMap(),
    val vowelSigns: Map<Char, String> = emptyMap(),
)

/** Gurmukhi addak: the next consonant is doubled. */
private const val ADDAK = '\u0A71'

private fun pairs(spec: String): Map<Char, String> =
    spec.split(' ').chunked(2).associate { (letter, reading) -> letter.single() to reading }

private fun digits(zero: Char): Map<Char, String> = (0..9).associate { zero + it to it.toString() }

private fun isKana(ch: Char) = ch in '\u3040'..'\u30ff'

private val hangulInitials = "g kk n d tt r m b pp s ss - j jj ch k t p h".split(' ').map { it.trim('-') }
private val hangulVowels = "a ae ya yae eo e yeo ye o wa wae oe yo u wo we wi yu eu ui i".split(' ')
private val hangulFinals = "- k k k n n n t l k m l l l p l m p p t t ng t t k t p t".split(' ').map { it.trim('-') }

/** Hiragana from ぁ to ゖ; katakana are read through the hiragana 0x60 below them. */
private val kanaReadings = ("a a i i u u e e o o ka ga ki gi ku gu ke ge ko go sa za shi ji su zu se ze so zo " +
    "ta da chi ji - tsu zu te de to do na ni nu ne no ha ba pa hi bi pi fu bu pu he be pe ho bo po " +
    "ma mi mu me mo ya ya yu yu yo yo ra ri ru re ro wa wa i e o n vu ka ke").split(' ')

/** The consonant a sokuon doubles before [reading], "t" before "ch"; none before a vowel. */
private fun sokuonConsonant(reading: String): Char? =
    reading.firstOrNull()?.takeIf { it in 'a'..'z' && it !in "aeiou" }?.let { if (reading.startsWith("ch")) 't' else it }

/** Hepburn romaji for the kana in [text]; everything else is kept where it stands. */
private fun kanaToRomaji(text: String): String {
    val out = StringBuilder()
    var sokuon = false
    var previous: String? = null
    for (ch in text) {
        val kana = if (ch in '\u30a1'..'\u30f6') ch - 0x60 else ch
        val reading = if (kana in '\u3041'..'\u3096') kanaReadings[kana - '\u3041'] else null
        val doubled = sokuon
        sokuon = false
        when {
            kana == 'っ' -> sokuon = true
            // The long-vowel mark repeats the vowel before it.
            kana == 'ー' -> out.lastOrNull()?.takeIf { it in "aeiou" }?.let { out.append(it) }
            reading == null -> out.append(ch)
            // Yoon: a small ya, yu or yo after an i-row syllable replaces its i (kya, sha, cho, ja).
            kana in "ゃゅょ" && out.length >= 2 && out.last() == 'i' && out[out.length - 2] !in "aeiou" -> {
                out.setLength(out.length - 1)
                out.append(if (out.endsWith("sh") || out.endsWith("ch") || out.endsWith("j")) reading.drop(1) else reading)
            }
            // A small a, i, u, e or o replaces the vowel of a kana with a consonant (ti, fa, je, va);
            // after a bare u it is read with w (wi, we, wo).
            kana in "ぁぃぅぇぉ" && previous != null && (previous.length > 1 || previous == "u") -> {
                out.setLength(out.length - 1)
                if (previous == "u") out.append('w')
                out.append(reading)
            }
            else -> {
                if (doubled) sokuonConsonant(reading)?.let { out.append(it) }
                out.append(reading)
            }
        }
        previous = reading
    }
    return out.toString()
}

private val whitespace = Regex("\\s+")
