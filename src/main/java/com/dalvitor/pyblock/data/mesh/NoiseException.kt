/*
 * Open base exception for cipher failures such as replay or authentication errors.
 */
package com.dalvitor.pyblock.data.mesh

open class NoiseException(msg: String) : Exception(msg)
