package org.pelrador

public interface FeeRateInterface {
    /**
     * The rate in sat/vB, rounded up.
     */
    fun `toSatPerVbCeil`(): ULong

    companion object
}
