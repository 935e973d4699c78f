/*
 * Gives page JavaScript per-user file storage and app launching through WebView bridge methods.
 * The user id set by userUpdated picks the folder filesDir/data/<id>. Every file method resolves
 * its path through resolveInDataDir, which rejects any path that leaves that folder. As a result,
 * userUpdated should run before file calls meant for a given user.
 */
package albevik.pellatec.com.albevik

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import java.io.File

class WebBridge(private val context: Context) {

    /**
     * Starts at 0, so calls made before userUpdated use the folder data/0.
     */
    private var userId: Int = 0

    @JavascriptInterface
    fun userUpdated(userId: Int) {
        this.userId = userId
    }

    @JavascriptInterface
    fun listFiles(path: String): Array<String> {
        val dataFolder = resolveInDataDir(path) ?: return arrayOf()
        return if (dataFolder.isDirectory) dataFolder.list() else arrayOf()
    }

    @JavascriptInterface
    fun getFile(path: String): String? {
        val file = resolveInDataDir(path) ?: return null
        return if (file.isFile) file.readText() else null
    }

    @JavascriptInterface
    fun putFile(path: String, content: String): Boolean {
        val file = resolveInDataDir(path) ?: return false
        val parentFolder = file.parentFile
        if (!parentFolder.isDirectory) parentFolder.mkdirs()
        file.writeText(content)
        return true
    }

    @JavascriptInterface
    fun deleteFile(path: String): Boolean {
        val file = resolveInDataDir(path) ?: return false
        if (file.isFile) file.delete()
        // Returns true even if nothing was deleted or the path is a directory; it returns false
        // only for a path outside the folder.
        return true
    }

    @JavascriptInterface
    fun openApp(appId: String, route: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(route)).setPackage(appId))
    }

    private fun resolveInDataDir(path: String): File? {
        val base = dataDir.canonicalFile
        val file = File(base, path).canonicalFile
        // Canonical paths resolve .. and symlinks, so base /files/data/3 with path ../4/x becomes
        // /files/data/4/x, fails the prefix test and gives null; appending the separator stops
        // /files/data/31 from matching /files/data/3.
        return if (file == base || file.path.startsWith(base.path + File.separator)) file else null
    }

    /**
     * Recomputed on every access, so a later userUpdated moves all following calls to the new
     * folder, which mkdirs creates on first use.
     */
    private val dataDir: File get() {
        val userFolder = File(context.filesDir, "data/$userId")
        if (!userFolder.isDirectory) userFolder.mkdirs()
        return userFolder
    }
}
