/*
 * Hosts a single full-screen WebView with JavaScript, the file bridge and the custom client, and
 * loads the app URL with the device locales as a query parameter. The current page URL is saved
 * across recreation and reused instead of the start URL. Back presses walk the WebView history
 * before leaving the activity.
 */
package com.pellatec.albevik

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import albevik.pellatec.com.albevik.WebBridge
import albevik.pellatec.com.albevik.WebViewClient

class MainActivity : AppCompatActivity() {
    private lateinit var url: String
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With locales en-GB and de, this gives scheme, domain and path followed by
        // ?locale=en-GB,de; after recreation, a saved url takes precedence.
        url = savedInstanceState?.getString("url") ?: "$scheme$domain$path?locale=$localesString"
        webView = WebView(this).also {
            it.settings.javaScriptEnabled = true
            // The name "Android" must match the object that WebViewClient passes to HESDK.init.
            it.addJavascriptInterface(WebBridge(this), "Android")
            it.webViewClient = WebViewClient(this)
            setContentView(it)
            it.loadUrl(url)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // webView.url is null if nothing has loaded yet, so getString returns null and onCreate
        // falls back to the start URL.
        outState.putString("url", webView.url)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Tags are joined with commas in preference order; before Android N, only the primary locale
     * is sent.
     */
    val localesString: String get() = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
            // Use locale list
            resources.configuration.locales.run {
                (0 until size()).joinToString(",") { this[it].toLanguageTag() }
            }
        }
        else -> resources.configuration.locale.toLanguageTag()
    }

    companion object {
        const val scheme = "https://"
        const val domain = "app.vendor.example"
        const val path = "/app-android"

    }
}
