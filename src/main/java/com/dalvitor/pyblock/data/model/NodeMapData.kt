package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** The peers of the node map, each with its location; the node itself is marked "home". */
@Serializable
data class NodeMapData(
    val points: List<Point> = emptyList(),
) {
    @Serializable
    data class Point(val node: String = "", val geo: Geo = Geo())

    @Serializable
    data class Geo(val lat: Double = 0.0, val lon: Double = 0.0)
}
