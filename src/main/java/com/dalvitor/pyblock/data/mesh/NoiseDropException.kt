/*
 * Subclasses NoiseException, so catching NoiseException catches this too.
 */
package com.dalvitor.pyblock.data.mesh

class NoiseDropException(msg: String) : NoiseException(msg)
