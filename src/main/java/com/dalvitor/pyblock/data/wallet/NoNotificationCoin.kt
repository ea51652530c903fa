/*
 * Declares an IllegalStateException subclass that takes only a message string.
 */
package com.dalvitor.pyblock.data.wallet

class NoNotificationCoin(msg: String) : IllegalStateException(msg)
