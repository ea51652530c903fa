package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The CAROUSEL ring: the supplier [rotations] (the first one is mined now), its members and how
 * many of them are valid.
 */
@Serializable
data class CarouselRing(
    val rotations: List<Rotation> = emptyList(),
    val miners: List<CarouselMiner> = emptyList(),
    @SerialName("valid_members") val validMembers: Int = 0,
    @SerialName("total_members") val totalMembers: Int = 0,
) {
    /** One slot of the rotation: the supplier whose template is mined. */
    @Serializable
    data class Rotation(val supplier: String = "")
}
