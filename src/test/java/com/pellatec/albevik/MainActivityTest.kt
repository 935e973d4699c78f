/*
 * Robolectric tests that start MainActivity with French-Canadian then German as the locales and
 * check its WebView: the start URL, keeping the page on recreation, back navigation, which links
 * leave the app, cookie and SDK setup after a page load, and the file calls of the "Android"
 * JavaScript bridge. JUnit makes a new test instance for each test, so every test gets its own
 * controller, set up by the @Before method. The getters reach the WebView as the content view's
 * first child and the bridge through the interface registered on the WebView's shadow. Bridge
 * paths resolve under filesDir/data/<user number>, and the user is 0 until userUpdated is called.
 */
package com.pellatec.albevik

import albevik.pellatec.com.albevik.WebBridge
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.LocaleList
import android.view.ViewGroup
import android.webkit.RoboCookieManager
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built once per test instance, while the getters below read it again on each access, so after
     * recreate they reach the new activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * Expects the WebView to be the first child of the content view; the cast fails otherwise.
     */
    private val webView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge get() = shadowOf(webView).getJavascriptInterface("Android") as WebBridge
    private val client get() = webView.webViewClient
    private val page = "https://app.vendor.example/page"
    /**
     * Follows the bridge's storage layout, so user 1's "a.txt" is filesDir/data/1/a.txt.
     */
    private fun file(path: String) = File(activity.filesDir, "data/$path")

    @Before
    fun launchWithTwoLocales() {
        val resources = RuntimeEnvironment.getApplication().resources
        val config = Configuration(resources.configuration)
        // Set on the application resources before setup so the activity reads both locales; start
        // expects them comma-joined in the locale query.
        config.setLocales(LocaleList.forLanguageTags("fr-CA,de-DE"))
        resources.updateConfiguration(config, resources.displayMetrics)
        controller.setup()
    }

    @Test
    fun start() {
        assertNotNull(activity.supportActionBar)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(client is albevik.pellatec.com.albevik.WebViewClient)
        val url = "https://app.vendor.example/app-android?locale=fr-CA,de-DE"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun recreationKeepsThePage() {
        webView.loadUrl(page)
        controller.recreate()
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backWalksTheHistoryThenCloses() {
        // With two history entries, the first back press goes back once and the activity stays
        // open; the second back press finishes the activity.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).pushEntryToHistory(page)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyLinksOffTheAppHostGoOut() {
        // The app's own host stays in the WebView (false); another host is handed to an
        // ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, page))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/y"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://other.example/y"), intent.data)
        // Makes Robolectric refuse intents that no activity resolves; the unopenable scheme must
        // still be reported as handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothing-opens:this"))
    }

    @Test
    fun pageFinishedAcceptsCookiesAndInitialisesTheSdk() {
        val accepted = mutableListOf<WebView>()
        val cookies = object : RoboCookieManager() {
            override fun setAcceptThirdPartyCookies(view: WebView, accept: Boolean) {
                if (accept) accepted += view
            }
        }
        // Swaps in the cookie manager the shadow hands out, so the override records each WebView
        // given accept=true.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", cookies)
        client.onPageFinished(webView, page)
        assertEquals(listOf(webView), accepted)
        // The SDK starts through a javascript: URL that passes the bridge object named Android.
        assertEquals("javascript:window.HESDK.init(Android)", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun userUpdatedMovesFileCallsToThatUsersFolder() {
        bridge.putFile("a.txt", "zero")
        // After the switch to user 1, the file written for user 0 is no longer found.
        bridge.userUpdated(1)
        assertNull(bridge.getFile("a.txt"))
        bridge.putFile("a.txt", "one")
        assertEquals("one", file("1/a.txt").readText())
    }

    @Test
    fun listFilesNamesAFoldersEntriesAndNothingForAFile() {
        bridge.putFile("d/a.txt", "a")
        bridge.putFile("d/e/b.txt", "b")
        assertEquals(setOf("a.txt", "e"), bridge.listFiles("d").toSet())
        // A file path gives an empty array, not null.
        assertEquals(0, bridge.listFiles("d/a.txt").size)
    }

    @Test
    fun getFileReadsAFileAndNotAFolder() {
        bridge.putFile("d/a.txt", "text")
        assertEquals("text", bridge.getFile("d/a.txt"))
        assertNull(bridge.getFile("d"))
    }

    @Test
    fun putFileMakesParentFolders() {
        assertTrue(bridge.putFile("d/e/f.txt", "text"))
        assertEquals("text", file("0/d/e/f.txt").readText())
    }

    @Test
    fun deleteFileDeletesAndIsTrueWhenNothingWasThere() {
        bridge.putFile("a.txt", "text")
        assertTrue(bridge.deleteFile("a.txt"))
        assertFalse(file("0/a.txt").exists())
        // Deleting a missing file still returns true.
        assertTrue(bridge.deleteFile("a.txt"))
    }

    @Test
    fun pathsOutsideTheUserFolderAreRefused() {
        file("1").mkdirs()
        file("1/x.txt").writeText("one")
        // "../1" would leave user 0's folder for user 1's; each call refuses it with an empty
        // list, null or false.
        assertEquals(0, bridge.listFiles("../1").size)
        assertNull(bridge.getFile("../1/x.txt"))
        assertFalse(bridge.putFile("../1/x.txt", "zero"))
        assertFalse(bridge.deleteFile("../1/x.txt"))
    }

    @Test
    fun openAppViewsTheRouteInThatApp() {
        bridge.openApp("com.example.other", "other://route/1")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("other://route/1"), intent.data)
        // The package pins the intent to that app instead of any viewer.
        assertEquals("com.example.other", intent.`package`)
    }
}
