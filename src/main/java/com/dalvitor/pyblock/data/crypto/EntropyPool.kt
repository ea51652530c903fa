package com.dalvitor.pyblock.data.crypto

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Extra entropy gathered in the vanity ceremony: motion-sensor readings while the user moves the
 * phone, then touch positions and timings while they draw on the screen. Every sample is hashed
 * into a running SHA-256; [pool] is the digest handed to [VanityGenerator.start], which mixes it
 * with the platform CSPRNG in [VanityCrypto.hardenedRandom32].
 */
class EntropyPool : SensorEventListener {
    /** Motion samples taken so far (Compose state). */
    var motionSamples by mutableIntStateOf(0)
        private set

    /** Touch samples taken so far (Compose state). */
    var touchSamples by mutableIntStateOf(0)
        private set

    /** 0..1 progress of the motion step towards [MOTION_TARGET] samples. */
    val motionProgress: Float get() = (motionSamples / MOTION_TARGET.toFloat()).coerceAtMost(1f)

    /** 0..1 progress of the touch step towards [TOUCH_TARGET] samples. */
    val touchProgress: Float get() = (touchSamples / TOUCH_TARGET.toFloat()).coerceAtMost(1f)

    private val digest = MessageDigest.getInstance("SHA-256")
    private var sensors: SensorManager? = null

    /**
     * Starts sampling the accelerometer and gyroscope (on the main thread). Returns false when the
     * device has neither, so the screen can skip to the touch step.
     */
    fun startMotion(ctx: Context): Boolean {
        stopMotion()
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
        val found = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).mapNotNull { sm.getDefaultSensor(it) }
        found.forEach { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        if (found.isNotEmpty()) sensors = sm
        return found.isNotEmpty()
    }

    /** Stops motion sampling; safe to call when it is not running. */
    fun stopMotion() {
        sensors?.unregisterListener(this)
        sensors = null
    }

    /** Mixes one touch point (screen position and the time it arrived) into the pool. */
    fun addTouch(x: Float, y: Float) {
        mix(ByteBuffer.allocate(16).putFloat(x).putFloat(y).putLong(System.nanoTime()).array())
        touchSamples++
    }

    override fun onSensorChanged(event: SensorEvent) {
        val b = ByteBuffer.allocate(12 + 4 * event.values.size).putInt(event.sensor.type).putLong(event.timestamp)
        event.values.forEach { b.putFloat(it) }
        mix(b.array())
        motionSamples++
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /** The 32-byte digest of every sample so far (the pool keeps collecting). */
    fun pool(): ByteArray = synchronized(digest) { (digest.clone() as MessageDigest).digest() }

    /** Forgets every sample, e.g. when the ceremony restarts. */
    fun reset() {
        stopMotion()
        synchronized(digest) { digest.reset() }
        motionSamples = 0
        touchSamples = 0
    }

    private fun mix(b: ByteArray) = synchronized(digest) { digest.update(b) }

    companion object {
        /** Motion samples the ceremony asks for (about four seconds at the game rate, two sensors). */
        const val MOTION_TARGET = 400
        /** Touch samples the ceremony asks for. */
        const val TOUCH_TARGET = 150
    }
}
