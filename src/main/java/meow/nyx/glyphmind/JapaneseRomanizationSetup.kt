package meow.nyx.glyphmind

internal class JapaneseRomanizationSetup(
  private val romanizer: LyricsRomanizer,
) {
  suspend operator fun invoke(): Boolean {
    // Returns false, leaving japanese untouched, when there are no dictionary packs.
    val packs = romanizer.dictionaries ?: return false
    romanizer.japanese.value = JapaneseDictionary(packs.install(Dictionaries.japanese))
    return true
  }
}
