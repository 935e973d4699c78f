/*
 * Keeps navigation to the app's own host inside the WebView and sends other URLs to the system as
 * view intents. After each page load it enables cookies and calls the page's HESDK.init with the
 * bridge registered as "Android". onPageStarted and onPageFinished store the view and loading
 * flag, and reinitialise reads the stored view.
 */
package albevik.pellatec.com.albevik

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import com.pellatec.albevik.MainActivity

class WebViewClient(private val context: Context) : android.webkit.WebViewClient() {
    private var pageLoading = false
    private var view: WebView? = null

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val parsedUrl = Uri.parse(url)
        // Only the host is compared, so any scheme or path on that host stays in the view; a URL
        // without a host, such as mailto:, has a null host and goes to the intent branch.
        return if (parsedUrl.host == MainActivity.domain) {
            // Handle it like a normal click
            false
        } else {
            val intent = Intent(Intent.ACTION_VIEW, parsedUrl)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app handles this URL: the link does nothing
            }
            // Keep the web view unchanged
            true
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        pageLoading = true
        this.view = view
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        pageLoading = false
        this.view = view
        reinitialise()
    }

    private fun reinitialise() {
        val view = this.view ?: return
        when {
            // Per-WebView third-party cookie control exists only from Lollipop, so older versions
            // just accept cookies globally.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ->
                CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
            else ->
                CookieManager.getInstance().setAcceptCookie(true)
        }
        // Runs after every finished load, including in-app navigation, because each new page
        // starts without the init call; it relies on the interface name "Android" set in
        // MainActivity.
        view.loadUrl("javascript:window.HESDK.init(Android)")
    }
}
