/*
 * Unit checks of the WebView screen on Robolectric's WebView shadow. A new activity is built and
 * set up for each test, and its WebViewClient, WebChromeClient and download listener are taken
 * from the shadow and called directly with hand-made requests, errors and responses, so no page
 * ever loads. Started intents, toasts, permission requests and DownloadManager requests are read
 * back from Robolectric's records.
 */
package com.syroro.app

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.syroro.app.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveSiteActivityTest {
    private val activity = Robolectric.buildActivity(LiveSiteActivity::class.java).setup().get()
    /**
     * Binds the layout through its root view, swipeRefresh, which the activity has already
     * inflated, to get typed access to the panel, title and retry button.
     */
    private val views = ActivityMainBinding.bind(activity.findViewById<View>(R.id.swipeRefresh)!!)
    private val webView = views.webView
    private val web = shadowOf(webView)

    /**
     * Holds only what the clients read; mainFrame separates a page load from a subresource such as
     * an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun loadsTheStartUrl() {
        // Robolectric fetches nothing, so lastLoadedUrl only records what loadUrl was given.
        assertEquals(NavigationPolicy.START_URL, web.lastLoadedUrl)
    }

    @Test
    fun internalLinksStayAndOthersOpenInAnotherApp() {
        val client = web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.example/feed")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@site.example")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:help@site.example", started.dataString)
        // A scheme that is neither internal nor external is not loaded at all.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent, so the external link must fall back to the no_application toast.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(webView, request("https://other.example/"))
        assertEquals(activity.getString(R.string.no_application), lastToast())
    }

    @Test
    fun eachMainFrameErrorShowsItsPanelAndRetryReloads() {
        val client = web.webViewClient
        val panel = views.errorPanel
        // Records each cancel; proceed throws, so any attempt to continue past the certificate
        // error fails the test.
        val cancelled = mutableListOf<Boolean>()
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled += true }
            override fun proceed() = throw AssertionError("proceeded past an SSL error")
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed image is a subresource error and must leave the panel hidden.
        client.onReceivedError(webView, request("https://site.example/pic.png", mainFrame = false), error)
        assertEquals(View.GONE, panel.visibility)

        val start = NavigationPolicy.START_URL
        // Each pair is the expected title and the callback that causes it: a main-frame network
        // error, an untrusted certificate and an HTTP 502.
        listOf(
            R.string.network_error_title to { client.onReceivedError(webView, request(start), error) },
            R.string.secure_error_title to { client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, start)) },
            R.string.server_error_title to {
                client.onReceivedHttpError(webView, request(start), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null))
            },
        ).forEachIndexed { index, (title, fail) ->
            fail()
            assertEquals(View.VISIBLE, panel.visibility)
            assertEquals(activity.getString(title), views.errorTitle.text.toString())
            views.retryButton.performClick()
            assertEquals(View.GONE, panel.visibility)
            // The reload count accumulates over the loop, so after the n-th retry it equals index
            // plus one, for example 3 after the server error.
            assertEquals(index + 1, web.reloadInvocations)
        }
        // Only the SSL case calls cancel, and exactly once.
        assertEquals(listOf(true), cancelled)
    }

    @Test
    fun aDownloadIsEnqueuedAndConfirmed() {
        // The arguments are URL, user agent, content disposition, MIME type and content length, in
        // DownloadListener's order.
        web.downloadListener.onDownloadStart("https://site.example/files/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 10)
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals(activity.getString(R.string.download_started), lastToast())
    }

    @Test
    fun refusedCameraStillOpensTheChooserAndCancelAnswersNone() {
        var answered = false
        // Starts non-null so that assertNull later proves the callback delivered null.
        var chosen: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The lambda serves as the ValueCallback; for image types the activity is expected to ask
        // for CAMERA before showing any chooser.
        web.webChromeClient.onShowFileChooser(webView, { answered = true; chosen = it }, params)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Answers the request as refused by calling the activity's own result handler.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.camera_permission_required), lastToast())

        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // No initial intents in the chooser means no camera option was offered after the refusal.
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        // A cancelled pick without data must reach the callback as null.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_CANCELED, null)
        assertTrue(answered)
        assertNull(chosen)
    }
}
