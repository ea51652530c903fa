/*
 * Checks that a model-written note is in the language the user selected. lang() maps a code to a
 * supported key, falling back when the code is unknown. opener() picks the opening phrase for a
 * feature. ok() normalizes the text and strips any opener, then counts characters by script.
 * Script-based languages are judged by those counts; Latin-script languages are scored by
 * common-word hits plus weighted marker letters, and the selected language must strictly beat
 * every other.
 */
package com.dalvitor.pyblock.data.assistant

import java.text.Normalizer

/** Output-language contract for model-written notes. */
object NoteLanguage {
    /**
     * The first phrase of each pair is used for SCAM_CHECK and the second for every other feature.
     * These keys also define which codes lang() accepts.
     */
    val OPENERS: Map<String, Pair<String, String>> = linkedMapOf(
        "" to ("The message " to "The payment "),
        "" to ("El mensaje " to "El pago "),
        "" to ("Il messaggio " to "Il pagamento "),
        "" to ("" to ""),
        "" to ("A mensagem " to "O pagamento "),
        "" to ("Le message " to "Le paiement "),
        "" to ("Die Nachricht " to "Die Zahlung "),
    )

    /**
     * Each string is split on single spaces into a set. Words are lowercase because ok()
     * lowercases the text before matching.
     */
    val WORDS: Map<String, Set<String>> = linkedMapOf(
        "" to "the this that these those is are was were be been it its to of and or for with your you not no " +
            "has have from on in at by as which can will would may an they their there here about into than only one " +
            "message payment address change fee asks seems suspicious scam support account money words recovery funds " +
            "user wallet link should safe when because also just all",
        "" to "el la los las lo un una unos unas es son está están que de del y para con por tu tus su sus este " +
            "esta estos estas no se al como pero más sin muy hay ser puede pide parece mensaje pago dirección cambio " +
            "comisión hace usuario cuenta enlace dinero envía palabras recuperación billetera fondos sospechoso " +
            "estafa soporte solicita debe según también cuando ya usuarios",
        "" to "o os as um uma uns umas é são está estão que de do da dos das e ou para com por pelo pela seu sua " +
            "seus suas este esta esse essa não se ao como mas mais sem muito há ser pode pede parece mensagem " +
            "pagamento endereço troco taxa você tudo bem isso também já faz passar suporte conta dinheiro palavras " +
            "recuperação carteira fundos suspeito golpe usuário envia segura seguro avaliada apenas só também ele ela",
        "" to "le la les un une des du de et ou pour avec par ton ta tes votre vos son sa ses ce cette ces ne pas " +
            "est sont qui que il elle on au aux dans sur plus sans très être peut demande semble message paiement " +
            "adresse frais fait compte argent mots récupération fonds arnaque utilisateur envoyer lien non vers doit " +
            "sûr quand parce seulement aussi tout comme",
        "" to "il lo la i gli le un una uno di del della dei delle e per con da tuo tua suo sua questo questa non " +
            "si è sono che al alla nel nella come ma più senza molto essere può chiede sembra messaggio pagamento " +
            "indirizzo resto commissione fa conto soldi parole recupero fondi sospetto truffa supporto utente " +
            "portafoglio richiede dati informazioni informazione alcun alcuna saluto sicuro perché anche tutto viene " +
            "vengono stato",
        "" to "der die das den dem des ein eine einen einem ist sind war und oder für mit von zu im in auf an dein " +
            "deine ihr ihre sie du nicht kein keine sich diese dieser dieses es wird werden als auch nur aus bei um " +
            "nachricht zahlung adresse wechselgeld gebühr fordert scheint konto geld wörter wiederherstellung betrug " +
            "guthaben nutzer muss sicher wenn weil zurück geht nach über",
    ).mapValues { (_, words) -> words.split(' ').toSet() }

    /**
     * Each occurrence in the text of a language's marker code point adds 1.5 to that language's
     * score. The count runs over all code points, not only over words.
     */
    val LETTERS: Map<String, String> = linkedMapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

    /** Resolve a language code to one supported note language. */
    fun lang(code: String): String = code.takeIf { it in OPENERS } ?: ""

    fun opener(feature: AssistantFeature, code: String): String {
        val openers = OPENERS.getValue(lang(code))
        // Every feature other than SCAM_CHECK gets the second phrase of the pair.
        return if (feature == AssistantFeature.SCAM_CHECK) openers.first else openers.second
    }

    /** Fail closed when the selected-language contract is not satisfied. */
    fun ok(text: String, code: String): Boolean {
        val lang = lang(code)
        // NFKC folds compatibility forms into their plain forms before lowercasing, so they
        // compare equal to the word lists.
        var body = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
        // Both openers are tried in order. This removes the opener's own words so they cannot
        // inflate the score. The openers are lowercased here but not NFKC-normalized.
        OPENERS.getValue(lang).toList().forEach { opener ->
            val normalizedOpener = opener.lowercase()
            if (body.startsWith(normalizedOpener)) {
                body = body.substring(normalizedOpener.length)
            }
        }
        val codes = body.codePoints().toArray()
        val hanCount = codes.count { script(it) == 1 }
        val kanaHangulCount = codes.count { script(it) == 2 }

        // Splits the text into words made of letters outside the Han and Kana/Hangul buckets.
        // Digits, punctuation and other scripts end a word, so "fee, 2 btc" gives ["fee", "btc"].
        val latinWords = buildList {
            val word = StringBuilder()
            var i = 0
            while (i < codes.size) {
                val code = codes[i]
                if (Character.isLetter(code) && script(code) == 0) {
                    word.appendCodePoint(code)
                } else if (word.isNotEmpty()) {
                    add(word.toString())
                    word.setLength(0)
                }
                i++
            }
            if (word.isNotEmpty()) add(word.toString())
        }

        // For this language, the text needs at least two Han characters, no Kana or Hangul, and no
        // more Latin words than Han characters. Three Han with two Latin words passes; three Han
        // with four Latin words fails.
        if (lang == "") {
            return hanCount >= 2 && kanaHangulCount == 0 && latinWords.size <= hanCount
        }
        // For every other language, any Han, Kana or Hangul character fails the check.
        if (hanCount > 0 || kanaHangulCount > 0) return false

        // Suppose the selected language has four word hits and one marker letter, scoring 5.5. It
        // passes if every other score is below 5.5; a tie fails, and a score of 0 always fails.
        val score = HashMap<String, Double>()
        WORDS.forEach { (language, words) ->
            score[language] = latinWords.count(words::contains).toDouble()
        }
        LETTERS.forEach { (language, markers) ->
            val markerSet = markers.codePoints().toArray().toSet()
            score[language] = (score[language] ?: 0.0) + 1.5 * codes.count(markerSet::contains)
        }
        val selected = score[lang] ?: 0.0
        return selected > 0.0 && score.all { it.key == lang || selected > it.value }
    }

    /** Unicode block buckets for cheap, dependency-free language checks. */
    private fun script(c: Int): Int {
        return when {
            c in 0x4E00..0x9FFF || c in 0x3400..0x4DBF -> 1  // Han
            c in 0x3040..0x30FF || c in 0xAC00..0xD7AF -> 2  // Kana + Hangul
            else -> 0
        }
    }
}
