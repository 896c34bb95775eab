/*
 * Reads lyrics from standard input and prints, for each non-blank line, the detected language and
 * its confidence, the whole-line romanization and the per-word romanization, then each language's
 * share of the song. The arguments choose the enabled languages. With `--packs`, the Japanese and
 * Chinese dictionaries are installed before any line is read. Word i gets the timestamp span i to
 * i + 1.
 */
package example

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import meow.nyx.glyphmind.DictionaryPacks
import meow.nyx.glyphmind.LanguageDetector
import meow.nyx.glyphmind.LyricsRomanizer
import meow.nyx.glyphmind.WordTimestamp
import meow.nyx.glyphmind.romanizeWordsLine

/**
 * Romanizes the lyrics on standard input. Arguments: the enabled language names, and optionally
 * `--packs DIR`, a folder holding the dictionary packs under the names their URLs end in.
 */
fun main(args: Array<String>) = runBlocking {
    // The folder is the argument right after `--packs`.
    val packsFolder = args.indexOf("--packs").takeIf { it >= 0 }?.let { args[it + 1] }
    // Every argument except `--packs` and the one after it is a language: `Japanese --packs p
    // Chinese` enables Japanese and Chinese.
    val languages = args.filterIndexed { index, arg -> arg != "--packs" && args.getOrNull(index - 1) != "--packs" }.toSet()
    // Each pack is read from the folder by the last path segment of its URL and installed under a
    // fresh temporary directory.
    val packs = packsFolder?.let { folder ->
        DictionaryPacks(createTempDirectory("glyphmind").toString(), { pack -> File(folder, pack.url.substringAfterLast('/')).readBytes() })
    }
    val romanizer = LyricsRomanizer(packs)
    if (packs != null) {
        // mapOf keeps insertion order, so Japanese is set up before Chinese.
        val setUps = mapOf("Japanese" to romanizer::setUpJapanese, "Chinese" to romanizer::setUpMandarin)
        for ((language, setUp) in setUps) {
            if (language !in languages) continue
            try {
                // setUp returns true here because packs is non-null; a pack failing its size or
                // SHA-256 check throws and is reported below without ending the run.
                println("$language dictionary installed: ${setUp()}")
            } catch (e: Exception) {
                println("$language dictionary rejected: ${e.message}")
            }
        }
    }

    // All input is read first so fullText is the whole song: kana anywhere in it make Han read as
    // Japanese on every line.
    val lines = generateSequence(::readLine).toList()
    val fullText = lines.joinToString("\n")
    // Blank lines stay in fullText but print nothing.
    for (line in lines.filter { it.isNotBlank() }) {
        val detection = LanguageDetector.detect(line)
        val words = line.split(' ').filter { it.isNotEmpty() }
            .mapIndexed { index, word -> WordTimestamp(word, index.toDouble(), index + 1.0) }
        val wordsLine = romanizer.romanizeWordsLine(words, true, fullText, languages, line)
        println(line)
        println("  language: ${detection.language} (%.2f)".format(detection.confidence))
        // Prints null when no enabled language applies or nothing would change.
        println("  line: ${romanizer.romanize(fullText, line, languages, true)}")
        println("  words: ${wordsLine?.second?.joinToString(" | ") { it.text }}")
    }
    // Shares are weighted by letter count and sum to 1.
    println("share: " + LanguageDetector.languageShare(lines).entries.joinToString { "%s %.2f".format(it.key, it.value) })
}
