package com.dalvitor.pyblock.data.chat

/**
 * Heuristic language identification for message translation: the decisive script rules plus a
 * stopword vote across the supported Latin-script and Cyrillic languages.
 *
 * Deliberately conservative: on ambiguous text (nothing scored, or the top two tie) it returns null.
 */
internal object LangGuess {

    /** Returns a language code for [text], or null when no guess is confident. */
    fun detect(text: String): String? {
        // Whitespace-only input has nothing to classify.
        val s = text.trim()
        if (s.isEmpty()) return null
        // Every script share below is measured against this count of letters, so digits, spaces
        // and punctuation never dilute a ratio.
        val letterCount = s.count { it.isLetter() }
        // Text with no letters at all, such as digits or emoji, yields no guess.
        if (letterCount == 0) return null

        // Number of letters in [s] that belong to the given script.
        fun script(sc: Character.UnicodeScript) =
            s.count { it.isLetter() && Character.UnicodeScript.of(it.code) == sc }

        val han = script(Character.UnicodeScript.HAN)
        // Kana is an unambiguous Japanese signal even when Chinese ideographs dominate.
        val kana = script(Character.UnicodeScript.HIRAGANA) + script(Character.UnicodeScript.KATAKANA)
        // Kana plus ideographs must make up at least 30% of letters. With 10 letters, 2 kana and 1
        // Han give 30 >= 30, so the result is "ja". This check must stay ahead of the Chinese one,
        // or kana text heavy in Han would become "zh".
        if (kana > 0 && (kana + han) * 10 >= letterCount * 3) {
            return "ja"
        }
        // Same 30% threshold. A text of 3 Han and 7 Latin letters counts as Chinese.
        if (han * 10 >= letterCount * 3) return "zh" // mostly ideographs, no kana → Chinese

        val lower = s.lowercase()
        // Apostrophes stay inside tokens so entries like "c'est", "i'm" and "c'è" match whole.
        val tokens = lower.split(Regex("[^\\p{L}']+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null

        // Cyrillic reaches 30% of all letters, so mixed Latin/Cyrillic text can still land here.
        // Latin scoring is then skipped entirely.
        if (script(Character.UnicodeScript.CYRILLIC) * 10 >= letterCount * 3) return cyrillic(lower, tokens)

        // Latin-script vote. Score each language by hits of its high-frequency function words, plus a
        // small bonus for characters that effectively pin down one language.
        val score = words.mapValues { (_, w) -> tokens.count { it in w }.toDouble() }.toMutableMap()

        // Characters that near-exclusively identify one language carry more weight than a common word.
        for ((lang, rule) in letters) if (lower.any { it in rule.first }) {
            // getValue throws on a missing key, so every language in `letters` (and "de", "fr",
            // "pt", "it" below) must also be a key of `words`.
            score[lang] = score.getValue(lang) + rule.second
        }
        // German umlauts add a point for German.
        if (lower.any { it in "äöü" }) score["de"] = score.getValue("de") + 1.0
        // ç is shared by French and Portuguese — split it evenly between them.
        if (lower.contains('ç')) { score["fr"] = score.getValue("fr") + 0.5; score["pt"] = score.getValue("pt") + 0.5 }
        // A word ending in a grave-accented vowel ("à"/"è"/"ì"/"ò"/"ù") is an Italian tell.
        if (Regex("\\b\\p{L}+[àèìòù]\\b").containsMatchIn(lower)) score["it"] = score.getValue("it") + 1.0

        // Shared words score for several languages at once. "de" alone gives es, fr, pt, nl and tr
        // one point each, which is a tie and returns null.
        return winner(score)
    }

    // High-frequency, language-distinctive words.
    private val words: Map<String, Set<String>> = mapOf(
        "en" to setOf("the", "and", "is", "are", "you", "to", "of", "in", "it", "that", "for", "with", "this", "was", "have", "not", "what", "how", "my", "we", "they", "be", "do", "does", "i", "i'm", "it's", "can", "will", "just", "but", "on", "at", "from", "your", "there", "here", "thanks", "hello", "hi", "yes", "would", "should", "about", "if"),
        "es" to setOf("el", "los", "las", "de", "que", "y", "es", "en", "un", "por", "para", "lo", "se", "como", "pero", "más", "está", "qué", "hola", "gracias", "muy", "también", "yo", "tu", "tú", "mi", "del", "al", "esto", "eso", "hay", "son", "estoy", "tengo", "sí", "porque", "cuando", "donde", "ya", "todo", "bien", "ahora", "nada"),
        "it" to setOf("il", "di", "che", "e", "è", "per", "non", "sono", "come", "ma", "più", "questo", "ciao", "grazie", "anche", "ho", "hai", "gli", "del", "della", "nel", "alla", "io", "tu", "mi", "si", "anche", "molto", "perché", "quando", "dove", "già", "tutto", "bene", "adesso", "niente", "sì", "c'è", "questa", "sei"),
        "pl" to setOf("nie", "się", "że", "jest", "jak", "co", "na", "do", "to", "ale", "tak", "czy", "jestem", "mam", "ja", "ty", "jesteś", "mnie", "mi", "cię", "tego", "ten", "ta", "być", "był", "była", "dla", "przez", "już", "tylko", "bardzo", "dzięki", "dziękuję", "cześć", "dzień", "dobry", "proszę", "gdzie", "kiedy", "dlaczego", "bo", "też", "może", "wszystko", "nic", "teraz", "w", "z", "i", "o", "od", "po", "mój", "moja", "twój", "coś", "jeszcze", "tutaj", "tam", "witam", "hej", "więc", "który", "która", "będzie", "są", "mamy", "chcę", "wiem", "masz"),
        "de" to setOf("der", "die", "das", "und", "ist", "nicht", "ich", "du", "er", "sie", "wir", "ihr", "es", "ein", "eine", "zu", "mit", "auf", "für", "von", "den", "dem", "im", "auch", "aber", "wie", "was", "wo", "wann", "warum", "ja", "nein", "danke", "bitte", "hallo", "gut", "sehr", "noch", "nur", "schon", "jetzt", "hier", "mein", "dein", "bin", "bist", "sind", "habe", "hast", "kann", "wird", "heute", "oder", "wenn", "dass"),
        "fr" to setOf("le", "la", "les", "de", "des", "du", "et", "est", "un", "une", "je", "tu", "il", "elle", "nous", "vous", "ils", "pas", "ne", "que", "qui", "pour", "dans", "sur", "avec", "mais", "ou", "où", "bonjour", "merci", "oui", "non", "très", "bien", "ce", "cette", "c'est", "j'ai", "suis", "sont", "au", "aux", "mon", "ton", "aussi", "tout", "comment", "quand", "pourquoi", "salut", "monde"),
        "pt" to setOf("o", "a", "os", "as", "de", "do", "da", "dos", "das", "e", "é", "um", "uma", "que", "não", "em", "no", "na", "para", "por", "com", "se", "eu", "você", "ele", "ela", "nós", "mas", "mais", "muito", "obrigado", "obrigada", "olá", "oi", "sim", "bem", "está", "estou", "tenho", "isso", "isto", "também", "quando", "onde", "como", "porque", "já", "tudo", "agora", "nada", "meu", "minha", "são"),
        "nl" to setOf("de", "het", "een", "en", "is", "van", "ik", "je", "jij", "niet", "dat", "die", "op", "te", "met", "voor", "zijn", "er", "maar", "om", "ook", "als", "wat", "hoe", "waar", "wanneer", "waarom", "ja", "nee", "dank", "bedankt", "hallo", "goed", "heel", "nog", "al", "nu", "hier", "mijn", "ben", "bent", "heb", "hebt", "kan", "wordt", "vandaag", "morgen", "of", "dit", "wij", "jullie", "zij"),
        "tr" to setOf("bir", "ve", "bu", "da", "de", "ne", "için", "ile", "ben", "sen", "biz", "siz", "onlar", "var", "yok", "çok", "ama", "gibi", "daha", "evet", "hayır", "teşekkürler", "teşekkür", "merhaba", "nasıl", "nasılsın", "iyi", "şimdi", "burada", "benim", "senin", "değil", "mi", "mı", "mu", "mü", "ki", "her", "şey", "neden", "nerede"),
        "cs" to setOf("a", "je", "se", "na", "v", "to", "že", "jsem", "jsi", "jak", "co", "do", "ale", "tak", "ano", "ne", "není", "jsou", "pro", "s", "z", "o", "k", "by", "mi", "ti", "mě", "tě", "děkuji", "díky", "ahoj", "dobrý", "den", "prosím", "kde", "kdy", "proč", "protože", "také", "taky", "může", "všechno", "nic", "teď", "já", "ty", "on", "ona", "my", "vy", "oni", "tady", "ještě", "už", "jen", "velmi", "moc"),
    )

    // Diacritics and ß that near-exclusively identify a language, each with the score it adds.
    private val letters: List<Pair<String, Pair<String, Double>>> = listOf(
        "pl" to ("ąćęłńśźż" to 3.0),      // Polish-unique
        "cs" to ("ěřůťďňščž" to 3.0),     // Czech-unique
        "tr" to ("ığş" to 3.0),           // Turkish-distinctive ı/ğ/ş
        "pt" to ("ãõ" to 3.0),            // Portuguese ã/õ
        "es" to ("ñ¿¡" to 2.0),           // Spanish ñ and inverted punctuation
        "de" to ("ß" to 2.0),             // German sharp s
        "fr" to ("œëïÿîû" to 2.0),        // French-characteristic; excludes ç
    )

    // Cyrillic disambiguation (Russian/Ukrainian). і ї є ґ are Ukrainian-only; ы э ъ ё are Russian-only.
    private val cyrillicWords: Map<String, Set<String>> = mapOf(
        "ru" to setOf("и", "в", "не", "что", "на", "я", "с", "он", "как", "это", "по", "но", "мы", "вы", "да", "нет", "привет", "спасибо", "так", "все", "всё", "был", "есть", "у", "меня", "тебя", "ты", "она", "они", "где", "когда"),
        "uk" to setOf("і", "й", "в", "не", "що", "на", "я", "з", "він", "як", "це", "але", "ми", "ви", "так", "ні", "привіт", "дякую", "є", "мене", "тебе", "у", "ти", "вона", "вони", "де", "коли"),
    )

    /**
     * Script-exclusive letters decide outright only when one side's letters appear. If both or
     * neither appear, the word vote decides.
     */
    private fun cyrillic(lower: String, tokens: List<String>): String? {
        val ukOnly = lower.any { it in "іїєґ" }
        val ruOnly = lower.any { it in "ыэъё" }
        if (ukOnly && !ruOnly) return "uk"
        if (ruOnly && !ukOnly) return "ru"
        val score = cyrillicWords.mapValues { (_, w) -> tokens.count { it in w }.toDouble() }
        return winner(score)
    }

    /** Best language by score, or null when the top score is below 1 or the top two tie (ambiguous). */
    private fun winner(score: Map<String, Double>): String? {
        // The map always holds every language, so the list is never empty.
        val sorted = score.entries.sortedByDescending { it.value }
        val top = sorted[0]
        // A lone fractional bonus is not enough. Text whose only signal is ç scores fr 0.5 and pt
        // 0.5 and returns null.
        if (top.value < 1.0) return null
        // Exact equality is reliable here because every score is a sum of whole numbers and
        // halves.
        if (sorted.size > 1 && top.value == sorted[1].value) return null
        return top.key
    }
}
