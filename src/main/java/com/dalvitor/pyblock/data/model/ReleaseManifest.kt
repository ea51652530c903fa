package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The general releases list (one entry per platform build), the fallback to [AndroidVersion]. */
@Serializable
data class ReleaseManifest(
    val ok: Boolean = false,
    val releases: List<Release> = emptyList(),
) {
    /** One published build. */
    @Serializable
    data class Release(
        val platform: String = "",
        @SerialName("package") val packageName: String = "",
        @SerialName("version_code") val versionCode: Int = 0,
        @SerialName("version_name") val versionName: String = "",
        @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 0,
        val url: String = "",
        @SerialName("url_fallback") val urlFallback: String = "",
        val sha256: String = "",
        @SerialName("signing_cert_sha256") val signingCertSha256: String = "",
        val changelog: String = "",
    )

    /** The newest Android build of [packageName] as an [AndroidVersion]; not available when none. */
    fun toAndroidVersion(packageName: String): AndroidVersion {
        val r = releases.filter { it.platform == "android" && it.packageName == packageName }
            .maxByOrNull { it.versionCode } ?: return AndroidVersion(ok = ok, available = false)
        return AndroidVersion(
            ok = ok,
            available = true,
            latestVersionCode = r.versionCode,
            latestVersionName = r.versionName,
            minSupportedVersionCode = r.minSupportedVersionCode,
            apkUrl = r.url,
            apkUrlFallback = r.urlFallback,
            sha256 = r.sha256,
            signingCertSha256 = r.signingCertSha256,
            changelog = r.changelog,
        )
    }
}
