package com.dalvitor.pyblock.data.assistant

/** Why the on-device model is unavailable; [wire] is the serialized form. [OTHER] is the catch-all. */
enum class UnavailableReason(val wire: String) {
    /**
     * Changing a wire string changes the serialized form other readers see.
     */
    OS_TOO_OLD("os_too_old"),
    DEVICE_NOT_ELIGIBLE("device_not_eligible"),
    SYSTEM_OFF("system_off"),
    MODEL_NOT_READY("model_not_ready"),
    LANGUAGE("language"),
    OTHER("other"),
}
