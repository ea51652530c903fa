package com.dalvitor.pyblock.data.assistant

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's assistant settings, persisted in shared preferences and exposed
 * as flows. Only the AI Shield rules switch defaults on.
 *
 * Also holds the [consented] and [invited] flags, and the AI Shield
 * dismissed-list: IDs of warnings the user dismissed.
 */
object AssistantPrefs {
    /**
     * Renaming this file or any key below makes existing installs fall back to the defaults.
     */
    private const val PREFS = "pyblock_assistant"
    private const val K_SHIELD = "shield_rules"
    private const val K_SHIELD_AI = "shield_ai"
    private const val K_SEND_AI = "send_ai"
    private const val K_CONSENTED = "consented"
    private const val K_INVITED = "invited"
    private const val K_DISMISSED = "shield_dismissed"
    /**
     * Caps the comma-joined dismissed string so it does not grow without bound.
     */
    private const val MAX_DISMISSED = 500

    // Checked before and inside the lock so prefs are loaded only once.
    @Volatile private var loaded = false

    private val _shieldRules = MutableStateFlow(true) // the one default-on switch.
    val shieldRules: StateFlow<Boolean> = _shieldRules.asStateFlow()
    private val _shieldAi = MutableStateFlow(false)
    val shieldAi: StateFlow<Boolean> = _shieldAi.asStateFlow()
    private val _sendAi = MutableStateFlow(false)
    val sendAi: StateFlow<Boolean> = _sendAi.asStateFlow()
    private val _consented = MutableStateFlow(false)
    val consented: StateFlow<Boolean> = _consented.asStateFlow()
    private val _invited = MutableStateFlow(false)
    val invited: StateFlow<Boolean> = _invited.asStateFlow()
    private val _dismissed = MutableStateFlow<List<String>>(emptyList())
    val dismissed: StateFlow<List<String>> = _dismissed.asStateFlow()

    fun init(ctx: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            // Setters write to these same prefs, so an init that runs after a setter reads the new
            // value back.
            val p = prefs(ctx)
            _shieldRules.value = p.getBoolean(K_SHIELD, true)
            _shieldAi.value = p.getBoolean(K_SHIELD_AI, false)
            _sendAi.value = p.getBoolean(K_SEND_AI, false)
            _invited.value = p.getBoolean(K_INVITED, false)
            _consented.value = p.getBoolean(K_CONSENTED, false)
            // IDs are stored comma-joined, so an ID containing a comma comes back as two. An empty
            // stored string yields an empty list.
            _dismissed.value = p.getString(K_DISMISSED, "").orEmpty().split(',').filter { it.isNotBlank() }
            loaded = true
        }
    }

    fun setShieldRules(ctx: Context, on: Boolean) {
        // The flow updates first; apply() persists in the background, so observers never wait on
        // disk.
        _shieldRules.value = on
        prefs(ctx).edit().putBoolean(K_SHIELD, on).apply()
    }

    fun setShieldAi(ctx: Context, on: Boolean) {
        _shieldAi.value = on
        prefs(ctx).edit().putBoolean(K_SHIELD_AI, on).apply()
        // Off clears the assistant cache; on prewarms the scam check.
        if (!on) LocalAssistant.clearCache() else LocalAssistant.prewarm(AssistantFeature.SCAM_CHECK)
    }

    fun setSendAi(ctx: Context, on: Boolean) {
        _sendAi.value = on
        prefs(ctx).edit().putBoolean(K_SEND_AI, on).apply()
        // Turning the switch off clears nothing, unlike the AI Shield switch.
        if (on) LocalAssistant.prewarm(AssistantFeature.SEND_NOTE)
    }

    /**
     * In this object, consent and invite only ever move to true.
     */
    fun setConsented(ctx: Context) {
        _consented.value = true
        prefs(ctx).edit().putBoolean(K_CONSENTED, true).apply()
    }

    fun setInvited(ctx: Context) {
        _invited.value = true
        prefs(ctx).edit().putBoolean(K_INVITED, true).apply()
    }

    fun dismiss(ctx: Context, messageId: String) {
        // Moves the id to the end and keeps only the newest MAX_DISMISSED ids.
        val next = (_dismissed.value.filter { it != messageId } + messageId).takeLast(MAX_DISMISSED)
        _dismissed.value = next
        prefs(ctx).edit().putString(K_DISMISSED, next.joinToString(",")).apply()
    }

    /**
     * The application context avoids holding an Activity in this long-lived object.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
