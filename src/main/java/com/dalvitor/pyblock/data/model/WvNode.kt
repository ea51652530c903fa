/*
 * Carries an optional height and difficulty, serialized with kotlinx.serialization.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * Both defaults make absent fields decode as null.
 */
@Serializable
data class WvNode(
    val height: Int? = null,
    val difficulty: Double? = null,
)
