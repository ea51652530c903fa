package com.dalvitor.pyblock.data.update

object UpdateGatePolicy {
    enum class Phase { IDLE, CHECKING, UP_TO_DATE, FAILED, OFFER }
    enum class Mode { NONE, FULL, BANNER }

    /**
     * Decides how the update prompt is shown. An explicit open request always
     * shows the full card; a forced update shows the full card until the risk is
     * accepted and a banner afterwards unless dismissed.
     */
    fun mode(
        phase: Phase,
        hasVersion: Boolean,
        forced: Boolean,
        openRequest: Boolean,
        versionDismissed: Boolean,
        riskAccepted: Boolean,
        bannerDismissed: Boolean,
    ): Mode = when {
        // IDLE shows nothing, even on an explicit open request.
        phase == Phase.IDLE -> Mode.NONE
        openRequest -> Mode.FULL
        // Checked after openRequest, so an explicit request still shows the full card here.
        phase == Phase.CHECKING || phase == Phase.UP_TO_DATE -> Mode.NONE
        // A failed check shows only a banner, and only when a version is known.
        phase == Phase.FAILED -> if (hasVersion && !bannerDismissed) Mode.BANNER else Mode.NONE
        forced -> when {
            !riskAccepted -> Mode.FULL
            // versionDismissed is ignored for forced updates; only the banner can be dismissed.
            bannerDismissed -> Mode.NONE
            else -> Mode.BANNER
        }
        versionDismissed -> Mode.NONE
        else -> Mode.FULL
    }

    /** The ways out of the update card, depending on whether the update is forced. */
    fun escapes(forced: Boolean): Set<String> =
        if (forced) setOf("backup", "continue") else setOf("backup", "later")
}
