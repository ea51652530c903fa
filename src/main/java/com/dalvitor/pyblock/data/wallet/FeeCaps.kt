package com.dalvitor.pyblock.data.wallet

/** Потолки комиссий. */
object FeeCaps {

    /** Потолок абсолютной комиссии в сатах. */
    const val MAX_FEE_SATS = 5_000_000L

    /** Потолок абсолютной комиссии в сатах для notification-транзакции. */
    const val MAX_NOTIFICATION_FEE_SATS = 50_000L

    /** Предельная доля комиссии свипа. */
    const val MAX_SWEEP_FEE_SHARE = 20L
}
