/*
 * Romanizes one timed lyric line by choosing one script for the whole line from the enabled
 * languages and the text. It then romanizes each word with that choice and aligns the word results
 * against the romanized joined line. It returns the joined result with copies of the words whose
 * text is replaced, or null when there are no words or the line fails.
 */
package meow.nyx.glyphmind

suspend fun LyricsRomanizer.romanizeWordsLine(
    words: List<WordTimestamp>,
    cyrillicByLine: Boolean,
    fullText: String,
    enabledLanguages: Set<String>,
    line: String
): Pair<String, List<WordTimestamp>>? {
    if (words.isEmpty()) {
        return null
    }
    val wordLine = words.joinToString("") { word ->
        word.text + if (word.hasTrailingSpace) " " else ""
    }.trim().ifBlank { line }
    // Cyrillic detection scans the whole lyric unless cyrillicByLine is set.
    val detectionText = if (cyrillicByLine) wordLine else fullText
    // A failed line romanization makes the whole call return null, even if single words could be
    // romanized.
    val lineRomanized = romanize(fullText, wordLine, enabledLanguages, cyrillicByLine) ?: return null
    val hasCjk = containsJapaneseKanji(wordLine)
    val isJapanese = usesJapaneseReading(wordLine, enabledLanguages, prefersJapaneseHanReading(fullText, enabledLanguages))
    // Mandarin is chosen only when the Japanese reading was not, so Han characters get one reading
    // per line.
    val isMandarin = !isJapanese && enabledLanguages.contains("Chinese") && hasCjk
    val isKorean = enabledLanguages.contains("Korean") &&
        wordLine.any { it.code in 0xAC00..0xD7A3 }
    val isArabic = enabledLanguages.contains("Arabic") &&
        wordLine.any { it.code in 0x0600..0x06FF }
    val isHindi = enabledLanguages.contains("Hindi") &&
        wordLine.any { it.code in 0x0900..0x097F }
    val isPunjabi = enabledLanguages.contains("Punjabi") &&
        wordLine.any { it.code in 0x0A00..0x0A7F }
    val isThai = enabledLanguages.contains("Thai") &&
        wordLine.any { it.code in 0x0E00..0x0E7F }
    val isCyrillic = enabledLanguages.any { it in cyrillicLanguages } &&
        detectionText.any { it.code in 0x0400..0x04FF }

    val rawWordRomanizations = words.map {
        romanizeWord(
            isJapanese,
            isMandarin,
            isKorean,
            isArabic,
            isHindi,
            isPunjabi,
            isThai,
            isCyrillic,
            it.text
        )
    }

    // Sokuon splitting only applies to Japanese readings.
    val wordRomanizations = if (isJapanese) doubleSplitSokuon(words, rawWordRomanizations) else rawWordRomanizations
    // A word with no guide or a blank guide keeps its own romanization.
    val guides = alignRomanizationAnchors(lineRomanized, wordRomanizations, words)
    val romanizedWords = words.mapIndexed { index, word ->
        val guide = guides.getOrNull(index)?.takeIf { it.isNotBlank() } ?: wordRomanizations[index]
        word.copy(text = guide)
    }
    val lineFromWords = romanizedWords.joinToString("") { word ->
        word.text + if (word.hasTrailingSpace) " " else ""
    }.trim()

    return (lineFromWords.ifBlank { lineRomanized }) to romanizedWords
}

private fun LyricsRomanizer.romanizeWord(
    isJapanese: Boolean,
    isMandarin: Boolean,
    isKorean: Boolean,
    isArabic: Boolean,
    isHindi: Boolean,
    isPunjabi: Boolean,
    isThai: Boolean,
    isCyrillic: Boolean,
    text: String
): String {
    // The first true flag in this order wins when several are set.
    val value = when {
        isJapanese -> romanizeJapanese(text)
        isMandarin -> romanizeMandarin(text)
        isKorean -> romanizeHangul(text)
        isArabic -> romanizeArabic(text)
        isHindi -> transliterate(text, devanagari)
        isPunjabi -> transliterate(text, gurmukhi)
        isThai -> romanizeThai(text)
        isCyrillic -> transliterate(text, cyrillic)
        else -> text
    }
    // A blank result falls back to the original word text.
    return value.ifBlank { text }
}
