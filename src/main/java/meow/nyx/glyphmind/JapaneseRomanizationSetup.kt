package meow.nyx.glyphmind

internal class JapaneseRomanizationSetup(
  private val romanizer: LyricsRomanizer,
) {
  suspend operator fun invoke(): Boolean {
    // Returns false, leaving japanese untouched, when either step yields null.
    val packs = romanizer.dictionaries ?: return false
    val packageFile = packs.install(Dictionaries.japanese) ?: return false
    romanizer.japanese.value = JapaneseDictionary(packageFile)
    return true
  }
}
