/*
 * Plain holder of a count n, a step dx/dy and a delay.
 */
package com.dalvitor.pyblock.data.chat

class SRepeat(val n: Int, val dx: Double, val dy: Double, val delay: Double)
