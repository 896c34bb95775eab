/*
 * Declares the two downloadable dictionary packs, each pinned to an exact byte size and lowercase
 * SHA-256 hex digest that DictionaryPacks checks every fetched or cached copy against.
 */
package meow.nyx.glyphmind

object Dictionaries {
    val japanese = DictionaryPack(
        id = "japanese-v1",
        url = "https://github.com/example-dev/glyphmind/releases/download/dict-v1/japanese.gjp",
        size = 14_488_108L,
        sha256 = "cc2436efdc09470f779e62eb370c92c28e6e3be9ab58bc1684329fb496bae4d8",
    )

    val mandarin = DictionaryPack(
        id = "mandarin-v1",
        url = "https://github.com/example-dev/glyphmind/releases/download/dict-v1/mandarin.bin",
        size = 264_352L,
        sha256 = "ed3f75c21aadf72819f226ab47d17ccc35166c1acc2e2d0ae1d0801ea77f4fa0",
    )
}
