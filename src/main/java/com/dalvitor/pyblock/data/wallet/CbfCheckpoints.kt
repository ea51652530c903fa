package com.dalvitor.pyblock.data.wallet

/**
 * Bundled block checkpoints (height and hash) used to anchor compact-block-filter sync.
 */
internal object CbfCheckpoints {
    /**
     * forBirthday can return a checkpoint above the birthday: with only 955,000 shipped, birthdays
     * of 960,000 and 900,000 both get 955,000, and beforeScanFloor(900,000) is true.
     */
    data class Checkpoint(val height: Int, val hash: String)

    /** The shipped checkpoints. */
    val ALL: List<Checkpoint> = listOf(
        Checkpoint(
            height = 955_000,
            hash = "0000000000000000000055222909c19ed96cd371013861337214a3c39a63d828",
        ),
    )

    /** The lowest shipped checkpoint height. */
    val EARLIEST: Int get() = ALL.minOf { it.height }

    /** The highest checkpoint at or below [birthday], falling back to the lowest checkpoint
     *  when the birthday is below all of them. Throws if [list] is empty. */
    fun forBirthday(birthday: Int, list: List<Checkpoint> = ALL): Checkpoint =
        list.filter { it.height <= birthday }.maxByOrNull { it.height }
            ?: list.minByOrNull { it.height }
            ?: throw NoSuchElementException() // empty list

    /** True when a positive [height] lies below the lowest checkpoint in [list]. */
    fun beforeScanFloor(height: Int, list: List<Checkpoint> = ALL): Boolean =
        height >= 1 && height < list.minOf { it.height }
}
