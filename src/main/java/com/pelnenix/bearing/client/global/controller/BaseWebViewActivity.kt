package com.pelnenix.bearing.client.global.controller

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.UserAccessTokenBridge
import com.pelnenix.bearing.client.model.UserExtensions
import com.pelnenix.bearing.widget.BaseToolbarActivity

/**
 * A screen showing web pages in a [webView] under the toolbar (titled by the "title" extra), with
 * the toolbar's spinner while a page loads. Pages of the web API get the user's access token (a
 * cookie and the JavaScript object UserAccessTokenBridge). Subclasses start it in [onStartup] and
 * may take over links with [shouldInterceptUrl].
 */
open class BaseWebViewActivity : BaseToolbarActivity() {

    lateinit var webView: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        intent.getStringExtra("title")?.let { title = it }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // addJavascriptInterface takes effect on the next page load, so it is set before
            // onStartup loads anything.
            addJavascriptInterface(UserAccessTokenBridge(), "UserAccessTokenBridge")
            webViewClient = object : WebViewClient() {
                // Returning true keeps the WebView from loading the URL.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    shouldInterceptUrl(request.url.toString())

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    // Loads that do not pass shouldOverrideUrlLoading, such as loadUrl, are
                    // stopped here instead, and no spinner is shown for them.
                    if (shouldInterceptUrl(url)) view.stopLoading() else startProgress()
                }

                override fun onPageFinished(view: WebView, url: String) = finishProgress()
            }
        }
        findViewById<FrameLayout>(R.id.container).addView(webView)
        // The cookie is set before onStartup so the first page request carries it.
        UserExtensions.addAccessTokenToCookies(Event.getSelectedEventOid(), HostProviderManager.baseUrl())
        // The extras may be null.
        onStartup(intent.extras)
    }

    /** Starts the screen with its intent's extras. */
    open fun onStartup(bundle: Bundle?) {}

    /** Whether [url] is handled by the screen instead of being loaded. */
    open fun shouldInterceptUrl(url: String): Boolean = false

    fun startProgress() = showProgressBarIndeterminateOnActionBar()

    fun finishProgress() = hideProgressBarIndeterminateOnActionBar()
}
