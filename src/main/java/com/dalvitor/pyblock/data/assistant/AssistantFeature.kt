package com.dalvitor.pyblock.data.assistant

/** The two assistant features. */
enum class AssistantFeature { SCAM_CHECK, SEND_NOTE }
