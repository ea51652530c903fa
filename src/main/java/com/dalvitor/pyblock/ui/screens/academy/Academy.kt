/*
 * Holds the Academy's lesson records and one fixed, ordered list of them. Free lessons carry their
 * full text in the body, while premium lessons carry only a title and summary, so their body stays
 * at the empty default.
 */
package com.dalvitor.pyblock.ui.screens.academy

/**
 * One Bitcoin Academy lesson. A free lesson carries its [body]; a [premium] one has an empty body
 * here and is fetched from the server (ProRepo.lesson) once the tier unlocks it.
 */
data class AcademyLesson(
    val id: Int,
    val title: String,
    val summary: String,
    val body: String = "",
    val premium: Boolean = false,
)

/** The Academy's lessons in reading order. */
object Academy {
    /**
     * The list has eight lessons with ids 1 through 8 in list order. The first five are free and
     * pass their text as the fourth positional argument, body. The last three set premium = true
     * by name and give no body, so it stays empty. Adding a fourth string to a premium entry would
     * fill body rather than change premium. Keeping ids unique is left to whoever edits this list.
     */
    val lessons: List<AcademyLesson> = listOf(
        AcademyLesson(
            1, "What Bitcoin is", "Money without a middleman",
            "Bitcoin is money kept in a public ledger that thousands of computers copy and check. " +
                "No bank or company can change it: a payment is valid when it follows the rules every " +
                "node enforces. There will never be more than 21 million bitcoin.",
        ),
        AcademyLesson(
            2, "Keys and addresses", "What you really own",
            "Your wallet holds private keys. An address is made from a key and is where others pay you. " +
                "Whoever holds the key can spend what the address received, so the key, or the seed words " +
                "it comes from, must never be shared. Use a new address for each payment.",
        ),
        AcademyLesson(
            3, "Transactions and fees", "How a payment moves",
            "A transaction spends earlier outputs and creates new ones. Its fee is what goes in minus what " +
                "comes out, and it is paid per virtual byte. Blocks have limited room, so miners pick the " +
                "best-paying transactions first: a higher fee rate confirms sooner.",
        ),
        AcademyLesson(
            4, "Blocks and mining", "Why the chain can't be rewritten",
            "Miners bundle transactions into a block and search for a hash below the network's target. " +
                "The first to find one earns the block subsidy plus the fees. The difficulty adjusts every " +
                "2016 blocks so a block comes about every ten minutes.",
        ),
        AcademyLesson(
            5, "Pools and shares", "Mining together",
            "A single miner may wait years for a block. A pool counts shares, easier hashes that prove " +
                "work, and splits each block's reward by them. Your payout address and worker name go in " +
                "the stratum user field; the password is usually just x.",
        ),
        AcademyLesson(6, "Coin control", "Choosing which coins to spend", premium = true),
        AcademyLesson(7, "PayJoin and privacy", "Breaking the common-input guess", premium = true),
        AcademyLesson(8, "Verifying with your own node", "Don't trust, verify", premium = true),
    )
}
