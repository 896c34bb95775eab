package meow.nyx.glyphmind

/**
 * Pure-Kotlin Arabic → Latin romanizer for GlyphMind. Designed for TTS, not
 * academic transliteration.
 *
 * What it does on a voweled (diacritized) word:
 *   - Maps the Arabic letters to their Latin equivalents.
 *   - Maps short vowels (fatha, kasra, damma) and tanween (fathatan, kasratan,
 *     dammatan) to short a/i/u and an/in/un syllables.
 *   - Folds alif variants and the dagger alif into vowel sounds.
 *   - Marks shadda as consonant doubling.
 *
 * On an unvoweled word, a dictionary of high-frequency words maps to
 * natural-sounding Roman. Unknown words go letter-by-letter with a
 * heuristic neutral vowel insertion.
 *
 * Morphological composition:
 *   - Definite article (al-, bi-, fa-, ka-, li-, wa- forms) with sun-letter
 *     assimilation.
 *   - Single-letter prefixes (wa-, fa-, bi-, ka-) stripped and composed.
 *   - Pronoun suffixes (unvoweled case only).
 *   - Fixed word endings (unvoweled case only).
 *   - Tatweel removal, Eastern Arabic numeral mapping, punctuation spacing.
 *   - Word-final tāʼ marbūṭa: "t" before a following Arabic word, "h"
 *     otherwise.
 */

private val sunLetters = setOf<Char>(
    'ت','ث','د','ذ','ر','ز','س','ش','ص','ض','ط','ظ','ل','ن',
)

/**
 * The Roman form of each sun letter when it absorbs the article's ل: الشمس gives "ash-".
 */
private val sunLetterRoman = mapOf(
    'ت' to "t",  'ث' to "th", 'د' to "d",  'ذ' to "dh",
    'ر' to "r",  'ز' to "z",  'س' to "s",  'ش' to "sh",
    'ص' to "s",  'ض' to "d",  'ط' to "t",  'ظ' to "z",
    'ل' to "l",  'ن' to "n",
)

private const val MAX_PREFIX_DEPTH = 64

/**
 * The letters missing here (hamza, alif forms, ع, و, ي, ة, ى) have their own branches in the word
 * romanizers. isConsonant also reads this table, so they never count as consonants for vowel
 * insertion. Any other character falls back to itself.
 */
private val consonantRoman = mapOf(
    'ب' to "b",  'ت' to "t",  'ث' to "th", 'ج' to "j",
    'ح' to "h",  'خ' to "kh", 'د' to "d",  'ذ' to "dh",
    'ر' to "r",  'ز' to "z",  'س' to "s",  'ش' to "sh",
    'ص' to "s",  'ض' to "d",  'ط' to "t",  'ظ' to "z",
    'غ' to "gh", 'ف' to "f",  'ق' to "q",
    'ك' to "k",  'ل' to "l",  'م' to "m",  'ن' to "n",
    'ه' to "h",
    'پ' to "p",  'چ' to "ch", 'ژ' to "zh", 'گ' to "g", 'ڤ' to "v",
)

// Eastern Arabic numerals + extended forms (Persian/Urdu) — map to ASCII.
private val arabicIndicDigits = mapOf(
    '٠' to '0', '١' to '1', '٢' to '2', '٣' to '3', '٤' to '4',
    '٥' to '5', '٦' to '6', '٧' to '7', '٨' to '8', '٩' to '9',
    '۰' to '0', '۱' to '1', '۲' to '2', '۳' to '3', '۴' to '4',
    '۵' to '5', '۶' to '6', '۷' to '7', '۸' to '8', '۹' to '9',
)

/**
 * Pronoun suffixes decomposed for unvoweled text. Only matched when the
 * word is unvoweled and long enough to leave a base of at least two letters.
 */
private val nounPronounSuffixes = listOf(
    Pair("هما", "huma"),
    Pair("كما", "kuma"),
    Pair("كن",  "kunna"),
    Pair("هن",  "hunna"),
    Pair("هم",  "hum"),
    Pair("كم",  "kum"),
    Pair("نا",  "na"),
    Pair("ها",  "ha"),
    Pair("ني",  "ni"),
    Pair("ي",   "i"),
    Pair("ك",    "ak"),
    Pair("ه",   "uh"),
)

/**
 * Checked in list order after the pronoun suffixes; the first ending that fits wins.
 */
private val fixedEndings = listOf(
    Pair("ية", "iyyah"),  // ية → iyyah (nisba adjective)
    Pair("ين", "in"),     // ين → in (masculine plural/dual)
    Pair("ون", "un"),     // ون → un
    Pair("ات", "at"),     // ات → at (feminine plural)
    Pair("تي", "ti"),      // تي → ti
    Pair("ها", "ha"),      // ها → ha
)

/**
 * High-frequency words with natural TTS pronunciation. Later entries
 * override earlier ones with the same key.
 */
private val commonWords: Map<String, String> = buildMap {
    // ─── Tier 1: Core function words ───────────────────────────────
    putAll(mapOf(
        // Pronouns & basics
        "يا" to "ya",      "أنا" to "ana",      "انا" to "ana",      "أنت" to "anta",
        "انت" to "anta",  "إنت" to "inta",      "انتي" to "inti",   "إنتي" to "inti",
        "هو" to "huwa",   "هي" to "hiya",
        "نحن" to "nahnu", "إحنا" to "ihna",    "احنا" to "ihna",
        "أنتم" to "antum", "انتم" to "antum",
        "هم" to "hum",    "هن" to "hunna",
        // Demonstratives
        "ده" to "da",     "دي" to "di",       "دول" to "dol",
        "هذا" to "hadha", "هذه" to "hadhihi",
        "ذلك" to "dhalika", "تلك" to "tilka",
        "التي" to "allati", "الذي" to "alladhi", "الذين" to "alladhina",
        // Prepositions
        "في" to "fi",      "من" to "min",      "على" to "ala",
        "عالسريع" to "ala-al-sari", "إلى" to "ila", "الى" to "ila",
        "عن" to "an",      "مع" to "maa",      "بعد" to "baad",
        "قبل" to "qabl",    "حتى" to "hatta",
        // Adverbs / hedges
        "هنا" to "huna",   "هناك" to "hunak",
        // Negation and question words
        "مش" to "mush",   "مو" to "mu",        "شو" to "shu",
        "ايه" to "eh",    "إيه" to "eh",      "ليه" to "leh",
        "وين" to "wen",    "فين" to "fen",    "امتى" to "emta",
        "متى" to "mata",
        "ما" to "ma",      "لا" to "la",       "لأ" to "la",
        // Particles
        "لو" to "law",     "لم" to "lam",      "لن" to "lan",
        "إن" to "in",      "أن" to "an",       "ان" to "an",
        "إذا" to "idha",   "لكن" to "lakin",
        // Conjunctions — حروف العطف
        "و" to "wa",       "أو" to "aw",       "او" to "aw",
        "ثم" to "thumma",  "كل" to "kull",
        // Greeting: السلام عليكم
        "السلام" to "as-salam", "عليكم" to "alaykum",
        // Dialect
        "كمان" to "kaman",  // colloquial "too, also"
        "برضو" to "bardo",  // colloquial "also, too"
        "برضه" to "bardoh", // colloquial "also"
        "عشان" to "ashan",  // colloquial "because"
        "علشان" to "alashan", // colloquial "because"
        "علي" to "alayya",  // colloquial "on me"
        "معايا" to "maaya", // colloquial "with me"
        "معاك" to "maak",   // colloquial "with you"
        "معاكي" to "maaki", // colloquial "with you (f)"
        "معانا" to "maana", // colloquial "with us"
        "فيش" to "fish",   // colloquial "there isn't"
    ))

    // ─── Tier 2: Common adjectives, verbs, concepts ────────────────
    putAll(mapOf(
        // Love & emotion
        "حب" to "hubb",    "حبك" to "hubbak",  "حبي" to "hubbi",
        "حبيبي" to "habibi", "حبيبتي" to "habibati",
        "حبيبة" to "habiba",
        "احبك" to "uhibbuk", "أحبك" to "uhibbuk",  // احبك = "I love you"
        "بحبك" to "bahebbak", // colloquial "I love you"
        "بحبك" to "bahebbik",
        "بحبها" to "bahebbaha",
        "بحبه"  to "bahebbo",
        "بيحبك" to "biyhebbak",
        "وحشتني" to "wahashtini",
        "اشتقتلك" to "ishtaqtilak",
        "اشتقتلك" to "ishtaqtilak",
        "شوقي" to "shawqi",   "شوق" to "shawq",
        "قلبي" to "qalbi",    "قلبك" to "qalbak",
        "قلب" to "qalb",
        "عمري" to "omri",
        "عيوني" to "uyuni",  "عيني" to "ayni",
        "عيون" to "uyun", "عين" to "ayn",
        "روح" to "ruh",    "روحي" to "ruhi",
        "حياتي" to "hayati", "حياة" to "hayat",
        "مدينة" to "madinat",
        "نور عيني" to "nur ayni",
        "نور" to "nur",     "ناري" to "nari",
        "أميرة" to "amira",  "اميرة" to "amira",
        "ملكة" to "malika",
        "غالي" to "ghali",   "غالية" to "ghaliya",
        "بعيد" to "baid",    "بعيدة" to "baida",
        "قريب" to "qarib",   "قريبة" to "qariba",
        "وداع" to "wadaa",
        "فراق" to "firaq",   "لقاء" to "liqaa",
        "خيانة" to "khiyana", "غيرة" to "ghira",
        "حنين" to "hanin",
        // Emotions & feelings
        "حزن" to "huzn",   "حزين" to "hazin",
        "فرح" to "farah",  "فرحان" to "farhan",
        "سعادة" to "saada",  "سعيد" to "saeed",
        "أمل" to "amal",   "امل" to "amal",
        "خوف" to "khawf",  "خايف" to "khayef",
        "غضب" to "ghadab",  "زعلان" to "zaalan",
        "زعل" to "zaal",    "مبسوط" to "mabsut",
        "تعبان" to "taaban",
        "وحيد" to "waheed", "وحدي" to "wahdi",
        "دموع" to "dumu",   "دمعة" to "damaa",
        "ابتسامة" to "ibtisama",

        // Time & places
        "الليل" to "al-layl", "ليل" to "layl",
        "ليلة" to "layla",    "نهار" to "nahar",
        "يوم" to "yawm",     "أيام" to "ayyam",
        "ايام" to "ayyam",   "زمان" to "zaman",
        "دلوقتي" to "dilwa-ti",  // colloquial "right now"
        "دلوقت" to "dilwa-t",
        "بكرة" to "bukra",   "امبارح" to "embareh",
        "صباح" to "sabah",   "مساء" to "massa",
        "الخير" to "al-khayr",
        "شمس" to "shams",    "قمر" to "qamar",
        "نجوم" to "nujum",   "نجمة" to "najma",
        "بحر" to "bahr",     "سماء" to "sama",
        "دنيا" to "dunya",   "عالم" to "aalam",

        // Common verbs (past, present, imperative)
        "كان" to "kan",    "كانت" to "kanat",
        "يكون" to "yakun",
        "بدي" to "biddi",   // colloquial "I want"
        "عايز" to "ayez",   // colloquial "want" (masc)
        "عايزة" to "ayza",  // colloquial "want" (fem)
        "عاوز" to "aawez",  // colloquial "want"
        "أريد" to "urid",    "اريد" to "urid",
        "تعال" to "taaal",   "تعالي" to "taaali",
        "خليك" to "khallik", "خليني" to "khallini",
        "سيبني" to "sibni",  "سيبيني" to "sibini",
        "روح" to "ruh",       "تروح" to "tiruh",
        "تعرف" to "taaraf",   "أعرف" to "aaraf",
        "اعرف" to "aaraf",   "بعرف" to "baaraf",
        "قلت" to "qult",      "قال" to "qal",
        "تقول" to "taqul",    "تعمل" to "ta'mal",
        "بقول" to "ba-ul",   // colloquial "I say"
        // Vision & perception
        "شفت" to "shuft",     // colloquial "I saw"
        "أشوف" to "ashuf",   "اشوف" to "ashuf",
        "بشوفك" to "bashufak", // colloquial "I see you"
        "خايف" to "khayef",   // colloquial "scared"
        "ناسيني" to "nasini", // colloquial "you forgot me"
        "نسيت" to "nasit",    // colloquial "I forgot"
        "افتكرتك" to "iftakartak", // colloquial "I remembered you"
        "فاكرة" to "fakra",   // colloquial "remember" (fem)
        "فاكر" to "faker",    // colloquial "remember" (masc)
        // Go & come
        "جيت" to "gayt",     // colloquial "I came"
        "جاي" to "gay",      // colloquial "coming"
        "جاية" to "gaya",    // colloquial "coming" (fem)
        "رايح" to "rayeh",   // colloquial "going" (masc)
        "رايحة" to "rayha",  // colloquial "going" (fem)

        // Greetings and common expressions
        "مرحبا" to "marhaban", "أهلا" to "ahlan",
        "اهلا" to "ahlan",
        "شكرا" to "shukran",  "كيف" to "kayf",
        "كيفك" to "kifak",   "حالك" to "halak",
        "حال" to "hal",       "الله" to "allah",
        "والله" to "wallah",  "يالله" to "yalla",
        "يلا" to "yalla",    "ماشاء الله" to "masha-allah",
        "إن شاء الله" to "in-sha-allah",
        "شاء" to "sha",       "عبد" to "abd",
        "جميل" to "jamil",   "جميلة" to "jamila",
        "كبير" to "kabir",   "صغير" to "saghir",
        "طريق" to "tariq",   "وطن" to "watan",
        "بلد" to "balad",    "كثيرا" to "kathiran",
        "كتير" to "ktir",   // colloquial "a lot, many"
        "جدا" to "jiddan",
        "أوي" to "awi",     // colloquial "very"
        "اوي" to "awi",     // colloquial "very" (common variant)
        "حلو" to "hilw",     // colloquial "beautiful"
        "حلوة" to "hilwa",   // colloquial "beautiful" (fem)
        "أول" to "awwal",    "اول" to "awwal",
        "آخر" to "akhir",   // "last/other"
        "تاني" to "tani",   // colloquial "another, again"
        "بس" to "bas",      // colloquial "only, but"
        "خلاص" to "khalas",  // colloquial "finished, enough"
        "مكتوب" to "maktub",
        "كاتب" to "katib",
        "قلوب" to "qulub",
        "مشكلة" to "mushkilah",
        "إزيك" to "ezzayyak", // Egyptian greeting: "how are you"
        // Common names
        "محمد" to "Muhammad",
        "أحمد" to "Ahmad",
        "وأحمد" to "wa-Ahmad",  // "and Ahmad"
        "علي" to "Ali",
    ))
}

/**
 * U+064B..U+0652 covers the first eight of these. The range tests elsewhere, plus U+0670, match
 * this set exactly.
 */
private val diacriticSet = setOf(
    '\u064E', // fatha
    '\u064F', // damma
    '\u0650', // kasra
    '\u064B', // fathatan
    '\u064C', // dammatan
    '\u064D', // kasratan
    '\u0652', // sukun
    '\u0651', // shadda
    '\u0670', // dagger alif
)

/**
 * Sukun, shadda and no mark give no vowel. The dagger alif gives long "aa".
 */
private fun vowelSound(mark: Char?): String = when (mark) {
    '\u064E' -> "a"
    '\u064F' -> "u"
    '\u0650' -> "i"
    '\u064B' -> "an"
    '\u064C' -> "un"
    '\u064D' -> "in"
    '\u0670' -> "aa"
    else -> ""
}

private val vowelMarkSet = setOf('\u064E', '\u064F', '\u0650', '\u064B', '\u064C', '\u064D', '\u0670')

/**
 * Words starting with و, ف, ب, ك that should NOT be decomposed as
 * prefix+word. These are common dictionary words whose first letter is
 * accidentally the same as a prefix particle.
 */
private val nonPrefixedExceptions = setOf(
    // و-starting
    "واجب","واجبة","واحد","واحدة","واسع","واسعة","وارد","واردة",
    "وادي","والد","والدة","والي","وادع","واقع","واثق","واضح",
    // ب-starting
    "باسم","بارك","بارد","باردة","بسيط","بسيطة","بعيد","بعيدة",
    "بديع","بديل",
    "باقي","بيت","بحر","بشر","بشرى",
    // ف-starting
    "فارس","فاتح","فاخر","فائق","فريد","فرح","فرحان",
    // ك-starting
    "كامل","كاملة","كبير","كبيرة","كريم","كريمة","كثير","كثيرة",
)

private val multiSpaceRegex = Regex(" {2,}")
private val spaceBeforePunctRegex = Regex("""\s+([,.!?;:])""")
private val punctFollowedByAlnumRegex = Regex("""(?!(?<=[0-9])[,.:][0-9])(?!(?<=[a-zA-Z0-9])\.[a-zA-Z])([,.!?;:])(?=[a-zA-Z0-9])""")
private val tatweelRegex = Regex("[\u0640]")

/**
 * Returns true if [c] lies in one of the Arabic Unicode blocks.
 */
private fun isArabicChar(c: Char): Boolean =
    (c in '\u0600'..'\u06FF') ||  // Arabic + Persian/Urdu
    (c in '\u0750'..'\u077F') ||  // Arabic Supplement
    (c in '\u08A0'..'\u08FF')     // Arabic Extended-A

fun romanizeArabic(text: String): String {
    // Blank input comes back as given, untrimmed.
    if (text.isBlank()) return text

    // Strip tatweel, decode Eastern Arabic numerals.
    val normalized = tatweelRegex.replace(text, "")
        .map { ch -> arabicIndicDigits[ch] ?: ch }
        .joinToString("")

    // Eastern digits lie in the Arabic block. Mapping them to ASCII above makes them non-Arabic,
    // so they form their own tokens and pass through untouched.
    val tokens = mutableListOf<String>()
    // null until the first character sets the kind of the first run.
    var currentIsArabic: Boolean? = null
    val sb = StringBuilder()
    // Splits the text into maximal runs of Arabic and non-Arabic characters. Spaces are
    // non-Arabic, so each Arabic word is its own token. Marks and Arabic punctuation such as ، and
    // ؟ fall inside U+0600..U+06FF and stay in the word's token.
    for (ch in normalized) {
        val isAr = isArabicChar(ch)
        when {
            currentIsArabic == null -> {
                currentIsArabic = isAr
                sb.append(ch)
            }
            isAr == currentIsArabic -> sb.append(ch)
            else -> {
                tokens.add(sb.toString())
                sb.clear()
                currentIsArabic = isAr
                sb.append(ch)
            }
        }
    }
    // Flushes the final run, which the loop never adds.
    if (sb.isNotEmpty()) tokens.add(sb.toString())

    val result = StringBuilder()
    for ((i, token) in tokens.withIndex()) {
        if (token.any { isArabicChar(it) }) {
            // Any later Arabic token counts, not only the adjacent one, so ة reads "t" in every
            // Arabic word except the last in the text, even across Latin text or punctuation.
            // Dictionary hits ignore this flag.
            val hasNextWord = (i + 1 until tokens.size)
                .any { tokens[it].any { c -> isArabicChar(c) } }
            result.append(romanizeArabicWord(token, hasNextWord))
        } else {
            result.append(token)
        }
    }

    // Order matters: runs of spaces collapse, spaces before punctuation go, then one space is
    // added after it, so "a ,b" becomes "a,b" and then "a, b". Only ASCII punctuation and ASCII
    // letters or digits are touched.
    var out = result.toString()
    // Collapse 2+ consecutive spaces to a single space.
    out = out.replace(multiSpaceRegex, " ")
    // Remove spaces immediately before punctuation: " ," → ","
    out = out.replace(spaceBeforePunctRegex, "$1")
    // Insert space after punctuation that is directly followed by alphanumeric, except between
    // digits (3.14, 10:30, 1,000) and for a dot inside a name (www.example.com).
    out = out.replace(punctFollowedByAlnumRegex, "$1 ")
    // Trim removes outer whitespace of the whole text, non-Arabic parts included.
    return out.trim()
}

/**
 * The first step that returns decides the reading. Steps run in order: dictionary, article,
 * single-letter prefix, pronoun suffix, fixed ending, then letter by letter. depth counts prefix
 * recursions.
 */
private fun romanizeArabicWord(word: String, hasNextWord: Boolean, depth: Int = 0): String {
    if (word.isBlank()) return word

    // ── Step 1: Strip tatweel ──
    val cleanWord = word.replace("\u0640", "")

    // Each article or prefix step recurses on a strictly shorter remainder. This cap bounds the
    // stack on long chains of prefix letters; past it, the rest is romanized with no prefix or
    // suffix handling.
    if (depth >= MAX_PREFIX_DEPTH) {
        return romanizeArabicWordBase(cleanWord, hasNextWord)
    }

    // ── Step 2: Diacritic-stripped check ──
    val unvoweled = cleanWord.filter { c ->
        !(c in '\u064B'..'\u0652' || c == '\u0670')
    }
    when {
        // الله is special — treat as "allah" (common usage)
        unvoweled == "\u0627\u0644\u0644\u0647" -> return "allah"
        // Exact dictionary match (unvoweled word only)
        commonWords[unvoweled] != null && cleanWord == unvoweled -> return commonWords[unvoweled]!!
    }

    // ── Step 3: Article + preposition prefix ──
    val artResult = checkArticleAndPrepositions(cleanWord)
    // The remainder goes back through the whole pipeline, so it can carry its own prefix or
    // suffix, and it keeps hasNextWord for a final ة. Example: الشمس gives "ash-", then the
    // dictionary hit "shams", for "ash-shams".
    if (artResult != null) {
        val (prefixRom, remainder) = artResult
        val romanizedRemainder = if (remainder.isNotEmpty()) {
            romanizeArabicWord(remainder, hasNextWord, depth + 1)
        } else ""
        return prefixRom + romanizedRemainder
    }

    // ── Step 4: Single-letter prefix composition ──
    val prefResult = checkSinglePrepositionPrefix(cleanWord, hasNextWord, depth)
    if (prefResult != null) return prefResult

    // ── Step 5: Pronoun suffixes (unvoweled case only) ──
    val pronounResult = checkPronounSuffix(unvoweled, cleanWord)
    if (pronounResult != null) return pronounResult

    // ── Step 6: Fixed endings (unvoweled) ──
    if (unvoweled == cleanWord) {
        // Reached only for unmarked words that no pronoun suffix claimed. Because ي and ها are
        // pronoun suffixes, words of four letters or more ending in تي or ها are taken by step 5
        // first.
        val endingResult = checkFixedEnding(unvoweled)
        if (endingResult != null) return endingResult
    }

    // ── Step 7: Fall through to base romanizer ──
    return romanizeArabicWordBase(cleanWord, hasNextWord)
}

/**
 * Check for definite articles (ال, وال, بال, فال, كال, لل) and emit the
 * correct Roman form with sun-letter assimilation. Returns
 * (roman, remaining_word) or null.
 */
private fun checkArticleAndPrepositions(cleanWord: String): Pair<String, String>? {
    val prefixes = listOf(
        Pair("بال", "bi"),    // بال
        Pair("فال", "fa"),    // فال
        Pair("كال", "ka"),    // كال
        Pair("لل",   "li"),   // لل
        Pair("وال", "wa"),    // وال
        Pair("ال",    ""),    // ال
    )
    for ((pref, prepRom) in prefixes) {
        // At least one character must follow the prefix.
        if (cleanWord.startsWith(pref) && cleanWord.length > pref.length) {
            var remainder = cleanWord.substring(pref.length)
            // Marks before the first letter are dropped. U+0621..U+064A covers the basic letters
            // only, so a remainder holding only extended letters such as پ does not match, and the
            // next prefix is tried.
            val firstLetterIdx = remainder.indexOfFirst { it in '\u0621'..'\u064A' }
            if (firstLetterIdx == -1) continue
            val firstChar = remainder[firstLetterIdx]
            remainder = remainder.substring(firstLetterIdx)

            val artRom = if (firstChar in sunLetters) {
                val sunRom = sunLetterRoman[firstChar] ?: "l"
                // Drop the shadda of the assimilated letter, keep its other marks.
                var diacEnd = 1
                while (diacEnd < remainder.length && remainder[diacEnd] in diacriticSet) diacEnd++
                val diacStr = remainder.substring(1, diacEnd)
                val diacFiltered = diacStr.filter { it != '\u0651' }
                remainder = remainder[0] + diacFiltered + remainder.substring(diacEnd)
                when {
                    // A sun letter with a preposition: بالشمس gives "bish-". After bare ال the
                    // result is "a" plus the letter, e.g. "ash-".
                    prepRom.isNotEmpty() -> "$prepRom${sunRom}-"
                    else -> "a$sunRom-"
                }
            } else {
                when {
                    // A moon letter: لل gives "lil-", the other prepositions give "bil-", "fal-",
                    // "kal-" and "wal-", and bare ال gives "al-".
                    prepRom.isNotEmpty() -> if (pref == "\u0644\u0644") "lil-" else "${prepRom}l-"
                    else -> "al-"
                }
            }
            return Pair(artRom, remainder)
        }
    }
    return null
}

/**
 * Detect a single-letter prefix (و، ف، ب، ك) and compose with the stripped
 * remainder. Only applies if the word has more than 3 letters and does not
 * start with an entry of the exceptions set (to avoid false positives on
 * real words).
 */
private fun checkSinglePrepositionPrefix(
    cleanWord: String,
    hasNextWord: Boolean,
    depth: Int,
): String? {
    val unvoweledSingle = cleanWord.filter { c ->
        !(c in '\u064B'..'\u0652' || c == '\u0670')
    }

    // Words of three letters or fewer are never split, whatever their first letter.
    if (unvoweledSingle.length <= 3) return null
    // This is a prefix match, so inflected forms of an exception, such as كبيرين, also stay whole.
    if (nonPrefixedExceptions.any { unvoweledSingle.startsWith(it) }) return null

    val prefRom = when (cleanWord[0]) {
        '\u0628' -> "bi-"   // ب
        '\u0641' -> "fa-"   // ف
        '\u0643' -> "ka-"   // ك
        '\u0648' -> "wa-"   // و
        else -> return null
    }
    // Marks on the prefix letter itself, such as the fatha of وَ, are skipped so the remainder
    // starts at its next letter.
    val remainder = cleanWord.substring(1).dropWhile { c -> c in diacriticSet }
    // Prefer a dictionary hit on the bare remainder; otherwise romanize it
    // recursively.
    val unvow = remainder.filter { c ->
        !(c in '\u064B'..'\u0652' || c == '\u0670')
    }
    // This lookup ignores the remainder's marks, unlike the exact match in romanizeArabicWord. A
    // hit joins without a hyphen: وقلبي gives "wa" + "qalbi" = "waqalbi". A miss keeps "wa-".
    val direct = commonWords[unvow]
    if (direct != null) {
        return prefRom.dropLast(1) + direct  // drop trailing '-'
    }
    return prefRom + romanizeArabicWord(remainder, hasNextWord, depth + 1)
}

/**
 * Detect pronoun suffixes in unvoweled text.
 * Returns the full roman form (stem + suffix) or null.
 */
private fun checkPronounSuffix(unvoweled: String, cleanWord: String): String? {
    // Any mark disables suffix splitting.
    if (unvoweled != cleanWord) return null  // has diacritics: skip
    if (unvoweled.length < 4) return null
    // First match in list order wins, so a two-letter suffix must stay ahead of a one-letter
    // suffix it ends with, as ني before ي.
    for ((suffix, suffixRom) in nounPronounSuffixes) {
        // The base must keep at least two letters. Example: قلبكم matches كم, and the base قلب
        // hits the dictionary, giving "qalb" + "kum" = "qalbkum".
        if (unvoweled.length > suffix.length + 1 && unvoweled.endsWith(suffix)) {
            val base = unvoweled.removeSuffix(suffix)
            // The base skips article and prefix handling and is read as if a word follows, so any
            // ة in it gives "t".
            val baseRoman = commonWords[base]
                ?: if (base.length >= 2) romanizeArabicWordBase(base, true) else null
            if (baseRoman != null) {
                return baseRoman + suffixRom
            }
        }
    }
    return null
}

/**
 * Detect fixed word endings (-iyyah, -in, -un, -at, -ti, -ha).
 */
private fun checkFixedEnding(unvoweled: String): String? {
    for ((ending, endingRom) in fixedEndings) {
        // First match wins, and the base keeps at least two letters. Example: for عربية the base
        // عرب gives "arab", plus "iyyah" = "arabiyyah".
        if (unvoweled.length > ending.length + 1 && unvoweled.endsWith(ending)) {
            val base = unvoweled.removeSuffix(ending)
            val baseRoman = commonWords[base] ?: romanizeArabicWordBase(base, true)
            return baseRoman + endingRom
        }
    }
    return null
}

/**
 * Sukun or shadda alone makes a word voweled. Unmarked input retries the dictionary, since the
 * suffix steps pass bare bases here.
 */
private fun romanizeArabicWordBase(word: String, hasNextWord: Boolean): String {
    val isVoweled = word.any { c ->
        c in '\u064B'..'\u0652' || c == '\u0670'
    }
    return if (isVoweled) {
        romanizeVoweledWord(word, hasNextWord)
    } else {
        commonWords[word] ?: romanizeUnvoweledWord(word, hasNextWord)
    }
}

/**
 * Romanize a word that contains explicit diacritical marks. Walks the
 * string letter by letter, attaching the following marks to the
 * preceding letter. Handles tanween, sukun, shadda and word-final
 * tāʼ marbūṭa.
 */
private fun romanizeVoweledWord(word: String, hasNextWord: Boolean): String {
    val out = StringBuilder()
    var i = 0
    val n = word.length
    // Track the previous letter in the word for context-dependent romanizations.
    var prevLetter: Char? = null
    // The most recent vowel mark seen, for و/ا context.
    var prevVowelMark: Char? = null

    while (i < n) {
        val ch = word[i]

        // Skip stray diacritical marks — attached ones are consumed by the loop below.
        if (ch in diacriticSet) { i++; continue }

        // Gather any diacritical marks attached to this letter.
        var j = i + 1
        var hasShadda = false
        var vowelMark: Char? = null  // fatha, damma, kasra, or tanween

        // All marks after a letter are consumed. If two vowel marks occur, the last wins; sukun
        // just leaves vowelMark null.
        while (j < n && word[j] in diacriticSet) {
            when (word[j]) {
                '\u0651' -> hasShadda = true
                '\u064E', '\u064F', '\u0650',
                '\u064B', '\u064C', '\u064D', '\u0670' -> vowelMark = word[j]
                // sukun: no vowel mark, just a consonant
            }
            j++
        }

        // Look at the next letter for context.
        val nextLetter = word.getOrNull(j)

        val charRom = when (ch) {
            // Hamza variants
            '\u0621', '\u0624', '\u0626' -> "'"                        // ء ؤ ئ
            // Alif variants
            '\u0627', '\u0623', '\u0625', '\u0622', '\u0671' -> {     // ا أ إ آ ٱ
                // Inside a word, alif lengthens a preceding fatha: كِتَاب gives "ki"+"ta"+"a"+"b"
                // = "kitaab". After fathatan it is the silent tanween alif.
                when {
                    ch == '\u0622' -> "aa"        // alif madda: long a
                    // An initial alif carrying its own vowel is silent, and the mark supplies the
                    // vowel: أَحْمَد gives "ahmad".
                    i == 0 -> if (vowelMark != null) "" else {
                        when (ch) {
                            '\u0623' -> "a"
                            '\u0625' -> "i"
                            else -> "a"
                        }
                    }
                    else -> when (prevVowelMark) {
                        '\u064E' -> "a"
                        '\u064B' -> ""
                        else -> "aa"
                    }
                }
            }
            // Tāʼ marbūṭa
            '\u0629' -> if (hasNextWord) "t" else "h"
            // ع (ayn): initial short a or glottal mark.
            '\u0639' -> if (i == 0 && vowelMark != null) "" else when {
                // An initial ع with a mark is silent and the mark gives the vowel. Without a mark
                // it reads "a".
                i == 0 -> "a"
                else -> "'"
            }
            // و (waw): "w" when initial or after an alif; otherwise decided
            // by the previous vowel mark and the following letter.
            '\u0648' -> when {
                // prevVowelMark is the previous letter's vowel. After damma, و is long u: يَقُول
                // gives "yaquul". After fatha it closes the diphthong: يَوْم gives "yawm".
                i == 0 || isArabicVowelOrAlif(prevLetter) -> "w"
                prevVowelMark == '\u064F' -> "u"
                prevVowelMark == '\u064E' -> "w"
                nextLetter != null && !isArabicVowelOrAlif(nextLetter) -> "w"
                else -> "u"
            }
            // ي (yāʼ): "y" when initial or carrying a vowel mark, otherwise long "i".
            '\u064A' -> when {
                // prevLetter stays null while only stray marks have come before.
                i == 0 || prevLetter == null -> "y"
                // A ي with a vowel is a consonant. Otherwise it is long i or closes a diphthong:
                // بَيْت gives "bait".
                vowelMark != null -> "y"
                else -> "i"
            }
            // ى (alif maqṣūra): always long "a"
            '\u0649' -> "a"
            else -> consonantRoman[ch] ?: ch.toString()
        }

        out.append(charRom)

        // Shadda: double the consonant.
        // Only for consonants; alif/vowels just get the vowel mark.
        if (hasShadda && charRom.isNotEmpty() && charRom != "'") {
            // Shadda repeats the whole Roman form, digraphs included ("sh" becomes "shsh"). Silent
            // letters and hamza are not repeated.
            out.append(charRom)
        }

        // The vowel comes after any doubling, e.g. "b"+"b"+"a" for بَّ.
        out.append(vowelSound(vowelMark))

        prevLetter = ch
        // Reset for every letter, so a letter with sukun or no mark leaves no vowel context for
        // the next one.
        prevVowelMark = vowelMark
        i = j
    }
    return out.toString()
}

/**
 * True for the alif forms and for a space; null gives false.
 */
private fun isArabicVowelOrAlif(c: Char?): Boolean {
    return c in setOf('\u0627', '\u0623', '\u0625', '\u0622', '\u0671', ' ')
}

/**
 * Membership in consonantRoman. null and the letters handled in their own branches are not
 * consonants.
 */
private fun isConsonant(c: Char?): Boolean {
    return c != null && consonantRoman.containsKey(c)
}

/**
 * Romanize an unvoweled word letter-by-letter, with the diphthongs aw/ay
 * and heuristic vowel insertion between consonants.
 */
private fun romanizeUnvoweledWord(word: String, hasNextWord: Boolean): String {
    val out = StringBuilder()
    var i = 0
    val n = word.length
    while (i < n) {
        val ch = word[i]
        val next = word.getOrNull(i + 1)

        // Diphthongs: alif + waw = "aw", alif + yaa = "ay"
        if ((ch == '\u0627' || ch == '\u0623') && next == '\u0648' && i + 2 <= n) {
            val afterDiphthong = word.getOrNull(i + 2)
            if (afterDiphthong == null || isConsonant(afterDiphthong) || !isArabicVowelOrAlif(afterDiphthong)) {
                out.append("aw")
                i += 2
                continue
            }
        }
        // ا or أ plus ي reads "ay" only before the word end or a consonant: أين gives "ayn".
        if ((ch == '\u0627' || ch == '\u0623') && next == '\u064A' && i + 2 <= n) {
            val afterDiphthong = word.getOrNull(i + 2)
            if (afterDiphthong == null || isConsonant(afterDiphthong)) {
                out.append("ay")
                i += 2
                continue
            }
        }

        val prevChar = word.getOrNull(i - 1)
        val nextChar = word.getOrNull(i + 1)
        val thirdChar = word.getOrNull(i + 2)

        val charRom = when (ch) {
            // Hamza variants
            '\u0621', '\u0624', '\u0626' -> "'"
            // Alif variants
            '\u0627', '\u0623', '\u0625', '\u0622', '\u0671' -> {
                when {
                    ch == '\u0622' -> "aa"
                    // Without marks, إ gives "i" and every other alif but آ gives "a".
                    ch == '\u0625' -> "i"
                    else -> "a"
                }
            }
            // Tāʼ marbūṭa
            '\u0629' -> if (hasNextWord) "t" else "h"
            // ع — initial: short a; internal: glottal mark
            '\u0639' -> when {
                i == 0 -> "a"
                else -> "'"
            }
            // و — "w" when initial, after an alif or before a consonant; otherwise "u"
            '\u0648' -> when {
                i == 0 || isArabicVowelOrAlif(prevChar) -> "w"
                // Unlike the voweled path, و and ي before a consonant stay "w" and "y" here.
                nextChar != null && !isArabicVowelOrAlif(nextChar) -> "w"
                else -> "u"
            }
            // ي — "y" when initial, after an alif or before a consonant; otherwise "i"
            '\u064A' -> when {
                i == 0 || isArabicVowelOrAlif(prevChar) -> "y"
                nextChar != null && !isArabicVowelOrAlif(nextChar) -> "y"
                else -> "i"
            }
            // ى — always long a, regardless of position
            '\u0649' -> "a"
            else -> consonantRoman[ch] ?: ch.toString()
        }
        out.append(charRom)

        // Vowel insertion for unvoweled text: add "a" after a consonant that
        // is followed by a consonant, when the letter after that is also a
        // consonant or the word ends there.
        val isCurrentConsonant = isConsonant(ch)
        val isNextConsonant = isConsonant(nextChar)
        val isThirdConsonantOrEnd = thirdChar == null || isConsonant(thirdChar)

        // A consonant pair followed by a consonant or the word end gets an "a" after the first:
        // كتب gives "katab". If a non-consonant comes third, nothing is added: in كتاب the ت
        // precedes an alif, giving "ktab".
        if (isCurrentConsonant && isNextConsonant && isThirdConsonantOrEnd) {
            if (i < n - 1) {
                out.append("a")
            }
        }

        i++
    }
    return out.toString()
}
