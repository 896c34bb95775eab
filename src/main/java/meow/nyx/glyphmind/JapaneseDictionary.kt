/*
 * Loads a binary word dictionary and splits Japanese text into tokens, each pairing a surface
 * string with its reading. The constructor reads, in order, a reading table, a square
 * connection-cost matrix, the unknown-word categories, a category map for each UTF-16 code unit,
 * and a sorted word list. Here tokenize cuts the text after each 。 or 、 and passes every piece to
 * tokenizePart. That method builds a lattice in which ends[i] holds the nodes ending at offset i,
 * keeps the cheapest predecessor of each node, and then walks back from the end.
 */
package meow.nyx.glyphmind

import kotlin.math.min

internal class JapaneseDictionary(data: ByteArray) {
    private val surfaces: MutableList<String>
    private val entries: Array<List<Entry>>
    private val categories: Array<Category>
    /**
     * Category ids for each UTF-16 code unit; the position of an id in its array is used to match
     * characters when grouping.
     */
    private val characterCategories: Array<IntArray>
    /**
     * A costSize-by-costSize matrix stored row by row and indexed as previous right id times
     * costSize plus next left id.
     */
    private val costs: ShortArray
    private val costSize: Int
    private val maxLength: Int

    init {
        val input = BinaryInput(data)
        // File signature
        require(input.readInt() == 1196052529)
        val readingCount = input.readInt()
        val readings = Array(readingCount) { input.readUTF() }
        costSize = input.readUnsignedShort()
        costs = ShortArray(costSize * costSize) { input.readShort() }
        val categoryCount = input.readUnsignedByte()
        categories = Array(categoryCount) {
            Category(
                invoke = input.readUnsignedByte() != 0,
                group = input.readUnsignedByte() != 0,
                entries = List(input.readUnsignedShort()) { input.readEntry(readings) },
            )
        }
        characterCategories = Array(0x10000) { intArrayOf() }
        var code = 0
        // Run-length encoded: each run gives a count of consecutive code units that share one id
        // array, and the check below requires the runs to cover exactly 0x10000 units.
        repeat(input.readInt()) {
            val count = input.readInt()
            val ids = IntArray(input.readUnsignedByte()) { input.readUnsignedByte() }
            repeat(count) { characterCategories[code++] = ids }
        }
        require(code == characterCategories.size)
        val wordCount = input.readInt()
        surfaces = ArrayList<String>(wordCount).apply { repeat(wordCount) { add("") } }
        entries = Array(wordCount) { emptyList() }
        var previous = ""
        // Surfaces are prefix-compressed against the previous one and must be strictly sorted
        repeat(wordCount) { index ->
            val surface = previous.take(input.readUnsignedShort()) + input.readUTF()
            // Strict order is required because lookup uses binarySearch on surfaces.
            require(index == 0 || previous < surface)
            surfaces[index] = surface
            entries[index] = List(input.readUnsignedShort()) { input.readEntry(readings) }
            previous = surface
        }
        // This bounds the substring lengths tried per start; with zero words, maxOf throws.
        maxLength = surfaces.maxOf { it.length }
        input.requireEnd()
    }

    fun tokenize(text: String): List<Token> {
        val tokens = ArrayList<Token>()
        var partStart = 0
        for (index in text.indices) {
            val character = text[index]
            // The punctuation stays in the earlier piece, so "あ。い" becomes "あ。" and "い", and no
            // connection cost links the pieces.
            if (character == '。' || character == '、') {
                tokens += tokenizePart(text.substring(partStart, index + 1))
                partStart = index + 1
            }
        }
        if (partStart < text.length) {
            tokens += tokenizePart(text.substring(partStart))
        }
        return tokens
    }

    private fun tokenizePart(text: String): List<Token> {
        val ends = Array(text.length + 1) { ArrayList<Node>() }
        ends[0].add(Node(0, 0, Entry(0, 0, 0, ""), 0, null))
        var invokedUnknownEnd = -1
        for (start in text.indices) {
            // If no node ends here, no path reaches this offset.
            if (ends[start].isEmpty()) continue
            var matchedDictionary = false
            var length = 1
            val limit = min(maxLength, text.length - start)
            while (length <= limit) {
                val surface = text.substring(start, start + length)
                val index = surfaces.binarySearch(surface)
                if (index >= 0) {
                    matchedDictionary = true
                    entries[index].forEach { entry ->
                        ends[start + length].add(ends[start].createNode(this, start, start + length, entry))
                    }
                } else {
                    val insertion = -index - 1
                    // If no surface starts with this prefix, no longer substring can match, so the
                    // scan stops.
                    if (insertion == surfaces.size || !surfaces[insertion].startsWith(surface)) {
                        break
                    }
                }
                length++
            }

            // No unknown-word nodes are added while an earlier unknown node still spans this
            // position.
            if (invokedUnknownEnd > start) continue
            characterCategories[text[start].code].forEachIndexed { ordinal, categoryId ->
                val category = categories[categoryId]
                // Categories without invoke only add candidates when no dictionary word starts
                // here.
                if (!category.invoke && matchedDictionary) return@forEachIndexed
                var end = start + 1
                if (category.group) {
                    // The group extends while each next character has the same category id at the
                    // same position in its id array.
                    while (end < text.length && characterCategories[text[end].code].getOrNull(ordinal) == categoryId) {
                        end++
                    }
                }
                category.entries.forEach { entry ->
                    ends[end].add(ends[start].createNode(this, start, end, entry))
                }
                invokedUnknownEnd = end
            }
        }
        // An end node with ids 0 picks the cheapest path; if nothing ends at text.length, previous
        // is null and the result is empty.
        var node: Node? = ends.last().createNode(this, text.length, text.length, Entry(0, 0, 0, "")).previous
        val tokens = ArrayList<Token>()
        // The start node is the only node with no previous, so it is never emitted.
        while (node != null && node.previous != null) {
            tokens += Token(text.substring(node.start, node.end), node.entry.reading)
            node = node.previous
        }
        tokens.reverse()
        return tokens
    }

    private fun BinaryInput.readEntry(readings: Array<String>): Entry = Entry(
        left = readUnsignedShort(),
        right = readUnsignedShort(),
        cost = readShort().toInt(),
        reading = readings[readInt()],
    )

    private fun List<Node>.createNode(
        dictionary: JapaneseDictionary,
        start: Int,
        end: Int,
        entry: Entry,
    ): Node {
        var bestPrevious: Node? = null
        var bestCost = Long.MAX_VALUE
        // Strict < keeps the earliest-added predecessor on ties; with an empty list the node keeps
        // a null previous and a total of Long.MAX_VALUE.
        forEach { previous ->
            val totalCost = previous.total +
                dictionary.costs[previous.entry.right * dictionary.costSize + entry.left] +
                entry.cost
            if (totalCost < bestCost) {
                bestCost = totalCost
                bestPrevious = previous
            }
        }
        return Node(start, end, entry, bestCost, bestPrevious)
    }

    private data class Entry(val left: Int, val right: Int, val cost: Int, val reading: String)

    private class Node(val start: Int, val end: Int, val entry: Entry, val total: Long, val previous: Node?)

    private data class Category(val invoke: Boolean, val group: Boolean, val entries: List<Entry>)

    data class Token(val surface: String, val reading: String)
}
