/*
 * Classifies URLs. isInternal accepts only https URLs on a fixed host set, and
 * shouldOpenExternally accepts a fixed scheme list. The Uri overloads delegate through toString.
 */
package com.syroro.app

import android.net.Uri
import java.net.URI

object NavigationPolicy {
    const val START_URL = "https://site.example/"

    private val internalHosts = setOf(
        "site.example",
        "www.site.example",
        "vpn.site.example"
    )

    fun isInternal(uri: Uri) = isInternal(uri.toString())

    fun isInternal(url: String): Boolean {
        val parsed = runCatching { URI(url) }.getOrNull() ?: return false
        return parsed.scheme.equals("https", ignoreCase = true) && parsed.host?.lowercase() in internalHosts
    }

    fun shouldOpenExternally(uri: Uri) = shouldOpenExternally(uri.toString())

    // Unparseable URLs and URLs without a scheme count as external.
    fun shouldOpenExternally(url: String): Boolean {
        val scheme = runCatching { URI(url).scheme?.lowercase() }.getOrNull() ?: return true
        // Internal https URLs return true here too; "ftp" returns false.
        return scheme in setOf("http", "https", "mailto", "tel", "sms", "geo")
    }
}
