/*
 * Checks the BaseElftown bridge under Robolectric: the scripts it sends the game, device facts,
 * the clipboard, started activities, image files and JSON-to-Bundle conversion. Most tests call
 * startGame first so the bridge has its activity, then call one method and read its effects from
 * log tags, the shadow application's started intents or files in a temporary folder. Scripts that
 * reach the game are read back with logs and calls after idle has run the main looper.
 */
package com.veltevan.mtsg

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import main.com.cocos.game.CocosMsg
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BaseElftownTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun nativeCallEscapesQuotesBackslashesAndNewlines() {
        // Each argument must come out double-quoted with quotes, backslashes, \n and \r escaped,
        // inside a call guarded by window.G checks and a try/catch that names the function.
        BaseElftown.nativeCall("_f", "a\"b", "c\\d", "e\nf\rg")
        BaseElftown.nativeLog("hi")
        idle()
        assertEquals(
            listOf(
                "try {window.G && window.G.Native && G.Native.native._f(\"a\\\"b\",\"c\\\\d\",\"e\\nf\\rg\");} catch (e) {console.error('NativeCallError _f', e);}",
                "try {window.G && window.G.Native && G.Native.native._nativeLog(\"hi\");} catch (e) {console.error('NativeCallError _nativeLog', e);}",
            ),
            logs("CocosJS")
        )
    }

    @Test
    fun callCocosRunsTheScriptAsGiven() {
        // CallCocos adds no wrapper and no escaping.
        CocosMsg.CallCocos("cc.game.emit('x')")
        idle()
        assertEquals(listOf("cc.game.emit('x')"), logs("CocosJS"))
    }

    @Test
    fun uuidIsStableAcrossCalls() {
        startGame()
        val uuid = BaseElftown.GetUUID()
        // Lowercase hex in 8-4-4-4-12 form, and the same string again on the second call.
        assertTrue(uuid.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        assertEquals(uuid, BaseElftown.GetUUID())
    }

    @Test
    fun versionComesFromTheManifest() {
        startGame()
        assertEquals(313, BaseElftown.GetVersionCode())
        assertEquals("3.13", BaseElftown.GetVersionName())
    }

    @Test
    fun copyStringFillsTheClipboard() {
        val activity = startGame().get()
        BaseElftown.CopyString("player-42")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("player-42", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun isPackageInstalledKnowsThisAppOnly() {
        startGame()
        // Robolectric registers the app's own package, so it reports installed, while a name never
        // registered reports false.
        assertTrue(BaseElftown.IsPackageInstalled("com.dtwb.avacity"))
        assertFalse(BaseElftown.IsPackageInstalled("com.example.absent"))
    }

    @Test
    fun openUriSchemeMovesOnPastAUriThatOpensNothing() {
        val activity = startGame().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException; only the second URI is given a ResolveInfo.
        app.checkActivities(true)
        val second = Intent(Intent.ACTION_VIEW, Uri.parse("elves://town"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(second, ResolveInfo())
        // The comma-separated URIs are tried in order: the first fails, the second opens and the
        // third must never start, as the null next activity below shows.
        BaseElftown.OpenUriScheme("nothing://here,elves://town,https://example.com")
        assertEquals(Uri.parse("elves://town"), app.nextStartedActivity.data)
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun goToAppSettingOpensThisAppsPage() {
        startGame()
        // The action passed in is used as given, with this app's package: URI as its data.
        BaseElftown.GoToAppSetting(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.dtwb.avacity"), intent.data)
    }

    @Test
    fun writePermissionNeedsNoRequestAboveAndroid10() {
        startGame()
        BaseElftown.RequestWriteExternalStoragePermission()
        idle()
        // calls yields an empty string for a callback sent with no arguments, so this expects one
        // argument-free success and no permission request.
        assertEquals(listOf(""), calls("_onRequestWriteExternalStoragePermissionSuccess"))
    }

    @Test
    fun saveImageDropsTheDataPrefixAndNamesTheFileByTime() {
        startGame()
        val before = System.currentTimeMillis()
        // The data-URL prefix is removed before decoding, the missing shots folder is made, and an
        // empty name gives the current milliseconds plus .png, which must be no earlier than
        // before; the file is also passed to the media scanner.
        BaseElftown.SaveImageFromBase64Url("data:image/png;base64,AAEC/w==", folder.root.path + "/shots", "")
        val file = File(folder.root, "shots").listFiles()!!.single()
        assertTrue(file.name.removeSuffix(".png").toLong() >= before)
        assertArrayEquals(byteArrayOf(0, 1, 2, -1), file.readBytes())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.toString()))

        BaseElftown.SaveImageFromBase64Url("AAEC", folder.root.path, "named.png")
        assertArrayEquals(byteArrayOf(0, 1, 2), File(folder.root, "named.png").readBytes())
    }

    @Test
    fun saveImageFailsWhenTheFolderCannotBeMadeOrTheDataIsNotBase64() {
        startGame()
        val blocker = folder.newFile("blocker")
        // blocker is a plain file, so no folder can be made under it; the next call's text is not
        // Base64.
        BaseElftown.SaveImageFromBase64Url("AAEC", blocker.path + "/sub", "x.png")
        BaseElftown.SaveImageFromBase64Url("not base64!", folder.root.path, "x.png")
        idle()
        // Each failure sends the exception's toString as one quoted argument, in call order.
        assertEquals(
            listOf("\"java.io.IOException: Cannot create directory.\"", "\"java.lang.IllegalArgumentException: bad base-64\""),
            calls("_onSaveImageFromBase64UrlFail"))
    }

    @Test
    fun jsonToBundleKeepsTypesNestingAndUniformArrays() {
        // Null values are dropped, objects become nested Bundles and arrays become typed lists or
        // arrays only when every element has one type, so mixed is dropped while empty becomes an
        // empty string list.
        val bundle = BaseElftown.jsonToBundle(
            """{"s":"x","i":3,"b":true,"d":1.5,"n":null,"o":{"k":"v"},"sa":["a","b"],"ia":[1,2],"ba":[true],"da":[0.5],"mixed":[1,"a"],"empty":[]}"""
        )
        assertEquals("x", bundle.getString("s"))
        assertEquals(3, bundle.getInt("i"))
        assertTrue(bundle.getBoolean("b"))
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertFalse(bundle.containsKey("n"))
        assertEquals("v", bundle.getBundle("o")!!.getString("k"))
        // Strings and ints come back as ArrayLists, booleans and doubles as primitive arrays, so
        // each needs its matching getter.
        assertEquals(arrayListOf("a", "b"), bundle.getStringArrayList("sa"))
        assertEquals(arrayListOf(1, 2), bundle.getIntegerArrayList("ia"))
        assertArrayEquals(booleanArrayOf(true), bundle.getBooleanArray("ba"))
        assertArrayEquals(doubleArrayOf(0.5), bundle.getDoubleArray("da"), 0.0)
        assertFalse(bundle.containsKey("mixed"))
        assertEquals(arrayListOf<String>(), bundle.getStringArrayList("empty"))
    }

    @Test
    fun jsonToBundleReportsMalformedJsonAndKeepsAnEmptyBundle() {
        // The game is started first because Analytics takes its Firebase instance from the
        // activity on first use.
        startGame()
        // Bad JSON gives an empty Bundle instead of an exception, and Analytics.onException logs
        // it once under the Analytics tag.
        assertTrue(BaseElftown.jsonToBundle("{oops").isEmpty)
        assertEquals(listOf("exception"), logs("Analytics"))
    }
}
