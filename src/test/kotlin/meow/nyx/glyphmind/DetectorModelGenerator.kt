package meow.nyx.glyphmind

import com.optimaize.langdetect.profiles.LanguageProfileReader
import java.io.DataOutputStream
import java.io.File
import kotlin.math.ln
import kotlin.math.roundToInt

private const val WIDTH = 65535
private val latin = "ca cs da de en es fi fr hr hu id it nl no pl pt ro sk sv tl tr vi".split(' ')

/**
 * Builds detector.bin from the n-gram profiles that ship with the optimaize language detector:
 * each language's weights are its log n-gram share minus the mean over its script group.
 * Run it as the README says; the first argument is the output file.
 */
fun main(args: Array<String>) {
    val columns = sortedMapOf<String, Pair<String, DoubleArray>>()
    for (profile in LanguageProfileReader().readAllBuiltIn()) {
        // Kana text is answered before the model, and zh-CN stands for Han.
        val label = when (val locale = profile.locale.toString()) { "zh-CN" -> "zh"; "ja", "zh-TW" -> continue; else -> locale }
        val letters = profile.iterateGrams(1).filter { it.key.single().isLetter() }
        val scripts = letters.groupingBy { LanguageDetector.script(it.key.single()) }.fold(0L) { sum, it -> sum + it.value }
        val (group, count) = scripts.maxBy { it.value }
        if (group == "unknown" || count * 2 <= scripts.values.sum() || group == "Latn" && label !in latin) continue
        val column = DoubleArray(WIDTH)
        for (length in profile.gramLengths) {
            val total = profile.getNumGramOccurrences(length).toDouble()
            for ((gram, n) in profile.iterateGrams(length)) {
                // FNV-1a over the lowercased n-gram, as LanguageDetector.features hashes it.
                var hash = 0x811c9dc5.toInt()
                for (ch in gram.lowercase()) hash = (hash xor ch.code) * 0x01000193
                column[(hash.toUInt() % WIDTH.toUInt()).toInt()] += n / total
            }
        }
        val floor = 0.1 * column.filter { it > 0 }.min()
        columns[label] = group to DoubleArray(WIDTH) { ln(if (column[it] > 0) column[it] else floor) }
    }
    DataOutputStream(File(args[0]).outputStream().buffered()).use { out ->
        out.writeInt(0x474c4431)
        out.writeShort(columns.size)
        out.writeShort(WIDTH)
        columns.forEach { (label, column) -> out.writeUTF(label); out.writeUTF(column.first) }
        for ((group, logs) in columns.values) {
            val members = columns.values.filter { it.first == group }.map { it.second }
            for (index in 0 until WIDTH) {
                val weight = 4 * (logs[index] - members.sumOf { it[index] } / members.size)
                out.writeByte(if (members.size == 1) 0 else weight.roundToInt().coerceIn(-128, 127))
            }
        }
    }
    println("${columns.size} languages: ${columns.map { "${it.key}/${it.value.first}" }}")
}
