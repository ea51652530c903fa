package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The release manifest of the Android app: the latest version, the oldest one still supported,
 * where to download the APK, its SHA-256 and signing certificate, and the changelog.
 */
@Serializable
data class AndroidVersion(
    val ok: Boolean = false,
    val available: Boolean = false,
    @SerialName("latest_version_code") val latestVersionCode: Int = 0,
    @SerialName("latest_version_name") val latestVersionName: String = "",
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 0,
    @SerialName("apk_url") val apkUrl: String = "",
    @SerialName("apk_url_fallback") val apkUrlFallback: String = "",
    val sha256: String = "",
    @SerialName("signing_cert_sha256") val signingCertSha256: String = "",
    val changelog: String = "",
)
