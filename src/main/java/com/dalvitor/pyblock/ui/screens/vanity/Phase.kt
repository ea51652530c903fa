package com.dalvitor.pyblock.ui.screens.vanity

/** Vanity-address flow phases (AIRGAP gate · entropy ceremony · input · generate · result). */
enum class Phase { AIRGAP, ENTROPY_INTRO, INPUT, ENTROPY_MOTION, ENTROPY_TOUCH, GENERATING, RESULT, DESTROYED, BREACHED }
