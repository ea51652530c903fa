package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** One coastline ring of the globe, as parallel longitude and latitude lists (degrees). */
@Serializable
data class LandRing(
    val lon: List<Double> = emptyList(),
    val lat: List<Double> = emptyList(),
)
