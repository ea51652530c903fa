package com.dalvitor.pyblock.ui

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.SoundPool
import com.dalvitor.pyblock.R

/**
 * The app's short sound effects (the sfx_ raw resources), played from one [SoundPool] bound at start
 * ([init]), so callers need no context. Silent while [enabled] is off or before [init].
 */
object Sfx {

    private const val PREFS = "pyblock_feedback"
    private const val KEY = "sound"
    private const val VOLUME = 0.6f

    @Volatile private var pool: SoundPool? = null
    /** Raw resource id → the pool's sound id. */
    @Volatile private var sounds: Map<Int, Int> = emptyMap()
    @Volatile private var prefs: SharedPreferences? = null

    /** The Settings "sound" switch; persisted once [init] ran. */
    @Volatile var enabled: Boolean = true
        set(value) {
            field = value
            prefs?.edit()?.putBoolean(KEY, value)?.apply()
        }

    /** Loads the sounds into a new pool (once) and the stored switch. */
    fun init(ctx: Context) {
        val app = ctx.applicationContext
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also {
            enabled = it.getBoolean(KEY, true)
        }
        if (pool != null) return
        val p = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        sounds = listOf(
            R.raw.sfx_blip, R.raw.sfx_boot, R.raw.sfx_coin, R.raw.sfx_error,
            R.raw.sfx_powerup, R.raw.sfx_select, R.raw.sfx_stageclear,
        ).associateWith { p.load(app, it, 1) }
        pool = p
    }

    fun select() = play(R.raw.sfx_select)
    fun blip() = play(R.raw.sfx_blip)
    fun boot() = play(R.raw.sfx_boot)
    fun error() = play(R.raw.sfx_error)
    fun powerUp() = play(R.raw.sfx_powerup)
    fun stageClear() = play(R.raw.sfx_stageclear)
    /** A payment went out. */
    fun success() = play(R.raw.sfx_coin)
    /** A payment came in. */
    fun received() = play(R.raw.sfx_coin)

    private fun play(res: Int) {
        if (!enabled) return
        val p = pool ?: return
        // A sound still loading plays nothing; these cues are not worth queueing.
        sounds[res]?.let { p.play(it, VOLUME, VOLUME, 1, 0, 1f) }
    }
}
