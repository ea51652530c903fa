package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.AccountStatus
import com.dalvitor.pyblock.data.model.Entitlements
import com.dalvitor.pyblock.data.model.LnurlAuth
import com.dalvitor.pyblock.data.model.Product
import com.dalvitor.pyblock.data.model.PurchaseStatusResp
import com.dalvitor.pyblock.data.store.DeviceStore
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The membership ("Pro") backend: the device's confirmed tier, its linked-device group, premium
 * lessons, perk calls, moderation reports, and the purchase (LNURL login, plans, Lightning
 * invoice). Every call is signed with the device's credentials ([DeviceStore], [HmacSigner]); a
 * 403 is retried once with refreshed credentials.
 */
object ProRepo {

    /** Answer to [linkStart]: the code to type on the other device and its life in seconds. */
    @Serializable
    data class LinkStart(
        val ok: Boolean = false,
        val code: String? = null,
        @SerialName("expires_in") val expiresIn: Int = 0,
        val error: String? = null,
    )

    /** Answer to [linkClaim]: how many devices now share the plan. */
    @Serializable
    data class LinkClaim(val ok: Boolean = false, val devices: Int = 0, val error: String? = null)

    /** A plain yes/no answer. */
    @Serializable
    data class Result(val ok: Boolean = false, val error: String? = null)

    /** A Lightning invoice for a plan. */
    @Serializable
    data class Invoice(
        val ok: Boolean = false,
        val id: String = "",
        val invoice: String = "",
        val amount: Int? = null,
        val error: String? = null,
    )

    @Serializable
    private data class Products(val ok: Boolean = false, val products: List<Product> = emptyList())

    @Serializable
    private data class Lesson(val ok: Boolean = false, val body: String? = null)

    @Serializable
    private data class Login(val ok: Boolean = false, @SerialName("logged_in") val loggedIn: Boolean = false)

    private val json get() = ApiClient.json

    /** The confirmed tier, or null when unreachable. */
    suspend fun entitlements(): Entitlements? =
        signedJson("GET", "/api/app/entitlements.php", null)?.let { decode(Entitlements.serializer(), it) }

    /** This device's account group, or null when unreachable. */
    suspend fun accountStatus(): AccountStatus? =
        signedJson("GET", "/api/app/account_status.php", null)?.let { decode(AccountStatus.serializer(), it) }

    /** Asks for a link code another device can claim. */
    suspend fun linkStart(): LinkStart? =
        signedJson("POST", "/api/app/link_start.php", "{}".toByteArray())?.let { decode(LinkStart.serializer(), it) }

    /** Joins the group whose link [code] was shown on another device. */
    suspend fun linkClaim(code: String): LinkClaim? {
        val body = buildJsonObject { put("code", code) }.toString().toByteArray()
        return signedJson("POST", "/api/app/link_claim.php", body)?.let { decode(LinkClaim.serializer(), it) }
    }

    /** Takes device [id] out of the group; null [id] takes this device out. */
    suspend fun unlinkDevice(id: Int?): Result? {
        val body = buildJsonObject { put("device_id", id?.let { JsonPrimitive(it) } ?: JsonNull) }.toString().toByteArray()
        return signedJson("POST", "/api/app/unlink_device.php", body)?.let { decode(Result.serializer(), it) }
    }

    /** A premium lesson's body, or null when refused or unreachable. */
    suspend fun lesson(id: Int): String? =
        signedJson("GET", "/api/app/lesson.php?id=$id", null)?.let { decode(Lesson.serializer(), it) }
            ?.takeIf { it.ok }?.body?.takeIf { it.isNotBlank() }

    /** A signed call to the perk API: (status, body); status -1 when unreachable. */
    suspend fun perkCall(method: String, path: String, body: ByteArray?): Pair<Int, String?> = signed(method, path, body)

    /** Reports [target] (and [messageId]) as [kind]; the HTTP status, -1 when unreachable. */
    suspend fun moderationReport(kind: String, target: String, messageId: String?): Int {
        val body = buildJsonObject {
            put("kind", kind); put("target", target); put("message_id", messageId?.let { JsonPrimitive(it) } ?: JsonNull)
        }.toString().toByteArray()
        return signed("POST", "/api/app/moderation_report.php", body).first
    }

    /** The plans on sale, or null when the list can't be had. */
    suspend fun products(): List<Product>? =
        signedJson("GET", "/api/app/products.php", null)?.let { decode(Products.serializer(), it) }
            ?.takeIf { it.ok }?.products

    /** Starts an LNURL-auth login: the lnurl a wallet signs, and its k1. */
    suspend fun loginLnurl(): LnurlAuth? =
        signedJson("POST", "/api/app/login_lnurl.php", "{}".toByteArray())?.let { decode(LnurlAuth.serializer(), it) }

    /** Whether the wallet signed the login [k1]. */
    suspend fun loginDone(k1: String): Boolean =
        signedJson("GET", "/api/app/login_status.php?k1=" + URLEncoder.encode(k1, "UTF-8"), null)
            ?.let { decode(Login.serializer(), it) }?.let { it.ok && it.loggedIn } ?: false

    /** A Lightning invoice for plan [productId]. */
    suspend fun invoice(productId: String): Invoice? {
        val body = buildJsonObject { put("product_id", productId) }.toString().toByteArray()
        return signedJson("POST", "/api/app/purchase.php", body)?.let { decode(Invoice.serializer(), it) }
    }

    /** The payment state of invoice [id] ("pending", "paid", "expired"). */
    suspend fun purchaseStatus(id: String): PurchaseStatusResp? =
        signedJson("GET", "/api/app/purchase_status.php?id=" + URLEncoder.encode(id, "UTF-8"), null)
            ?.let { decode(PurchaseStatusResp.serializer(), it) }

    private val JSON = "application/json".toMediaType()

    private fun <T> decode(s: kotlinx.serialization.KSerializer<T>, body: String): T? =
        runCatching { json.decodeFromString(s, body) }.getOrNull()

    /** The body of a signed call's answer (an error answer says why in it), or null when unreachable. */
    private suspend fun signedJson(method: String, path: String, body: ByteArray?): String? {
        val (code, text) = signed(method, path, body)
        return if (code > 0) text else null
    }

    /** A signed call: (status, body), (-1, null) when unreachable or the device has no credentials. */
    internal suspend fun signed(method: String, path: String, body: ByteArray?): Pair<Int, String?> =
        withContext(Dispatchers.IO) {
            var creds = DeviceStore.credentials() ?: return@withContext -1 to null
            var r = send(method, path, body, creds)
            if (r.first == 403) {
                creds = DeviceStore.credentials(force = true) ?: return@withContext r
                r = send(method, path, body, creds)
            }
            r
        }

    private fun send(method: String, path: String, body: ByteArray?, creds: Pair<Int, String>): Pair<Int, String?> =
        SignedHttp.send {
            val b = Request.Builder().url(ApiClient.url(path))
            if (method == "GET") b.get() else b.method(method, (body ?: ByteArray(0)).toRequestBody(JSON))
            HmacSigner.attach(b, method, path, body, creds).build()
        }
}
