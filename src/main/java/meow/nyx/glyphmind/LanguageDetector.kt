package meow.nyx.glyphmind

import kotlin.text.CharCategory
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Detects the language of arbitrary text and reports how confident the model is about it.
 *
 * The model scores hashed character 1-5 grams against a per-language weight vector; classification
 * is a single dot product per candidate language.
 *
 *  - Any kana in a line dominated by CJK characters is reported as Japanese directly.
 *  - Otherwise only the languages whose script group matches the dominant script of the text are
 *    scored; a single such language is returned without scoring.
 *
 * The confidence grows with the lead of the best-scoring language over the runner-up, so near-ties
 * come back with a low score and `"unknown"` instead of a silent wrong answer.
 */
object LanguageDetector {
    /**
     * The model is decoded on first use. A malformed blob makes that first call throw.
     */
    private val model by lazy { Model(detectorData) }

    /** Margin-sensitivity: how quickly confidence climbs from near-0 to near-1 as the
     *  winning language's lead over the runner-up grows. */
    private const val CONFIDENCE_SCALE = 0.25

    /**
     * Minimum confidence for [detect] to commit to a language instead of returning `"unknown"`;
     * also the default threshold for [hasForeignPassage].
     */
    const val CONFIDENCE_THRESHOLD = 0.55f

    /** Best guess + confidence in [0f, 1f] for [text]. `"unknown"` when there are fewer than two
     *  letters, no known language uses the dominant script, or the confidence is below
     *  [CONFIDENCE_THRESHOLD]. */
    fun detect(text: String): Detection {
        val counts = text.filter { it.isLetter() }
            .groupingBy { script(it) }
            .eachCount()
        val total = counts.values.sum()
        if (total < 2) return Detection("unknown", 0f)
        val dominant = counts.maxBy { it.value }

        // This runs before the script filter, so kana-plus-kanji text never reaches the Han-only
        // candidates.
        if ((counts["Kana"] ?: 0) > 0 && (counts["Kana"] ?: 0) + (counts["Han"] ?: 0) >= dominant.value) {
            // Kana present and kana plus kanji make up at least the dominant script: Japanese.
            return Detection("ja", 0.99f)
        }

        val cands = model.groups.indices.filter { model.groups[it] == dominant.key }
        if (cands.isEmpty()) return Detection("unknown", 0f)
        if (cands.size == 1) return Detection(model.labels[cands.single()], 0.99f)

        val feats = features(text)
        // Weights are signed bytes summed as Long, and repeated n-grams count once per occurrence.
        // Row `lang` starts at lang * width.
        val ranked = cands.map { lang -> lang to feats.sumOf { model.weights[lang * model.width + it].toLong() } }
            .sortedByDescending { it.second }
        // The lead is normalised per feature so long and short lines compare. For example, a lead
        // of 80 over 100 features gives 80 / 8 / 10 = 1.0, so confidence is 1 - e^-4 ≈ 0.98.
        val margin = (ranked[0].second - ranked[1].second).toDouble() / 8 / sqrt(feats.size.toDouble())
        // A margin of about 0.2 gives 1 - e^-0.8 ≈ 0.55, which is right at CONFIDENCE_THRESHOLD.
        val confidence = (1 - exp(-margin / CONFIDENCE_SCALE)).toFloat()
        val language = if (confidence >= CONFIDENCE_THRESHOLD) model.labels[ranked.first().first] else "unknown"
        return Detection(language, confidence)
    }

    /**
     * Per-line detection over a whole transcript: [detect] on every line.
     */
    fun detectLines(lines: List<String>): List<Detection> = lines.map { detect(it) }

    /**
     * Fraction of [lines]' letters falling in each detected language (0f..1f each), ignoring
     * lines with no letters at all (pure punctuation/whitespace).
     */
    fun languageShare(lines: List<String>): Map<String, Float> {
        val tally = linkedMapOf<String, Long>()
        for (line in lines) {
            val letters = line.count { it.isLetter() }
            if (letters == 0) continue
            val lang = detect(line).language
            tally[lang] = (tally[lang] ?: 0L) + letters
        }
        val total = tally.values.sum()
        if (total == 0L) return emptyMap()
        // Shares include "unknown" and sum to 1.
        return tally.mapValues { (_, n) -> n.toFloat() / total }
    }

    /**
     * True when [text] looks like it carries a passage in some language other than
     * [targetLanguage]: the whole text, any single-script run, or any three consecutive words
     * detected as another language.
     */
    fun hasForeignPassage(text: String, targetLanguage: String): Boolean {
        val target = canonicalLanguage(targetLanguage)
        if (target.isBlank() || target == "unknown") return false
        if (isForeign(target, text)) return true

        val runs = mutableListOf<String>()
        var currentScript: String? = null
        val current = StringBuilder()
        for (char in text) {
            val nextScript = when {
                // Kana is folded into Han so that one Japanese sentence stays a single run.
                char.isLetter() -> script(char).let { if (it == "Kana") "Han" else it }
                else -> currentScript
            }
            // Non-letters keep the current script and stay in the run. Leading non-letters have a
            // null script and never cause a split.
            if (currentScript != null && nextScript != currentScript) {
                runs.add(current.toString())
                current.clear()
            }
            current.append(char)
            currentScript = nextScript
        }
        // The last run is always added and may be empty. isForeign rejects anything under three
        // letters.
        runs += current.toString()
        if (runs.any { isForeign(target, it) }) return true

        // Single-script text: three-word windows with a higher threshold, so a lone loanword
        // doesn't count as a foreign passage.
        val words = text.split(Regex("""\s+|[,;.!?，。！？]""")).filter { word -> word.any(Char::isLetter) }
        // Fewer than three words produce no windows, so the result is false.
        return words.windowed(3).any { window -> isForeign(target, window.joinToString(" "), 0.95f) }
    }

    /**
     * Only the primary subtag is kept, so "pt_BR" and "pt-PT" both become "pt". Legacy codes are
     * mapped to current ones.
     */
    private fun canonicalLanguage(code: String): String = when (val base = code.lowercase().replace('_', '-').substringBefore('-')) {
        "in" -> "id"
        "iw" -> "he"
        "no" -> "nb"
        "tl" -> "fil"
        else -> base
    }

    /** Char 1-5 grams (FNV-1a) hashed into the model weight vector's column space, duplicates kept. */
    private fun features(text: String): IntArray {
        val body = buildString {
            // The leading space makes the first n-grams carry a word-start boundary, and it lets
            // last() be called safely.
            append(' ')
            for (ch in text) {
                if (ch.isLetter() || ch.category == CharCategory.NON_SPACING_MARK
                    || ch.category == CharCategory.COMBINING_SPACING_MARK
                    || ch.category == CharCategory.ENCLOSING_MARK
                ) append(ch.lowercaseChar())
                else if (last() != ' ') append(' ')
            }
            if (last() != ' ') append(' ')
        }
        val out = ArrayList<Int>(body.length * 5)
        for (start in body.indices) {
            // FNV-1a 32-bit. Each step extends the prefix by one char and emits that 1..5-gram, so
            // each start yields up to 5 features.
            var hash = 0x811c9dc5.toInt()
            for (end in start until minOf(start + 5, body.length)) {
                hash = (hash xor body[end].code) * 0x01000193
                // The unsigned modulo keeps the column non-negative even when the hash is
                // negative.
                out += (hash.toUInt() % model.width.toUInt()).toInt()
            }
        }
        return out.toIntArray()
    }

    internal fun script(c: Char): String = when (c) {
        in '\u3040'..'\u30ff' -> "Kana"
        in '\u3400'..'\u9fff', in '\uf900'..'\ufaff' -> "Han"
        in '\uac00'..'\ud7a3', in '\u1100'..'\u11ff' -> "Hang"
        in '\u0400'..'\u052f' -> "Cyrl"
        in '\u0600'..'\u06ff', in '\u0750'..'\u077f', in '\u08a0'..'\u08ff' -> "Arab"
        in '\u0900'..'\u097f' -> "Deva"
        in '\u0980'..'\u09ff' -> "Beng"
        in '\u0a00'..'\u0a7f' -> "Guru"
        in '\u0b80'..'\u0bff' -> "Taml"
        in '\u0c00'..'\u0c7f' -> "Telu"
        in '\u0d00'..'\u0d7f' -> "Mlym"
        in '\u0d80'..'\u0dff' -> "Sinh"
        in '\u0e00'..'\u0e7f' -> "Thai"
        in '\u0370'..'\u03ff' -> "Grek"
        in '\u0590'..'\u05ff' -> "Hebr"
        in '\u0000'..'\u024f', in '\u1e00'..'\u1eff' -> "Latn"
        else -> "unknown"
    }

    private fun isForeign(target: String, passage: String, threshold: Float = 0.55f): Boolean {
        if (passage.count(Char::isLetter) < 3) return false
        val detected = detect(passage)
        return detected.language != "unknown"
            && detected.confidence >= threshold
            && canonicalLanguage(detected.language) != target
    }

    /** Decoded binary model: language labels, their script groups, and [width] weights per language. */
    private class Model(data: ByteArray) {
        val labels: Array<String>
        val groups: Array<String>
        val width: Int
        val weights: ByteArray

        init {
            val input = BinaryInput(data)
            require(input.readInt() == 0x474c4431)
            val languages = input.readUnsignedShort()
            width = input.readUnsignedShort()
            labels = Array(languages) { "" }
            groups = Array(languages) { "" }
            repeat(languages) { index ->
                labels[index] = input.readUTF()
                groups[index] = input.readUTF()
            }
            // Weights are row-major: one row of `width` bytes per language, in label order.
            weights = data.copyOfRange(input.position, data.size)
            require(weights.size == languages * width)
        }
    }
}

/** The detector model shipped beside this class; the README says how it is rebuilt. */
internal val detectorData: ByteArray
    get() = LanguageDetector::class.java.getResourceAsStream("detector.bin")!!.use { it.readBytes() }
