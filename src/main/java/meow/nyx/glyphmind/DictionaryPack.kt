/*
 * Describes one downloadable pack; the constructor rejects malformed values.
 */
package meow.nyx.glyphmind

data class DictionaryPack(
    val id: String,
    val url: String,
    val size: Long,
    val sha256: String,
) {
    init {
        require(id.matches(Regex("[a-z0-9-]+")))
        // 64L shl 20 caps size at 64 MiB.
        require(size in 1..(64L shl 20))
        require(sha256.matches(Regex("[0-9a-f]{64}")))
    }
}
