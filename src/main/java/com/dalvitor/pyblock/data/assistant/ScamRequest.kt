/*
 * Bundles a message's text, its author name, a contact flag and ScamShield context into one
 * request.
 */
package com.dalvitor.pyblock.data.assistant

data class ScamRequest(
    val text: String,
    val authorName: String,
    val isContact: Boolean,
    val context: ScamShield.Ctx,
)
