/*
 * Connects a Cocos game's JavaScript layer with Android through static helpers on one companion
 * object, exposed to Java through @JvmStatic. Results go back to script by building a JavaScript
 * call string in nativeCall and evaluating it on the game thread. Every helper that touches the
 * system reads the shared activity, so init has to run before them. Asynchronous work, such as the
 * storage permission request and the image media scan, reports through named success or fail
 * callbacks rather than return values. jsonToBundle turns JSON text into a nested Bundle and drops
 * values and arrays it cannot type.
 */
package com.veltevan.mtsg

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log

import com.cocos.lib.CocosActivity
import com.cocos.lib.CocosHelper
import com.cocos.lib.CocosJavascriptJavaBridge
import com.veltevan.mtsg.notification.NotificationChannels
import com.veltevan.mtsg.notification.NotificationLaunchStore
import com.veltevan.mtsg.notification.NotificationScheduler
import com.veltevan.sdk.Google

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

open class BaseElftown {
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var activity: CocosActivity

        /**
         * Must run before any helper that reads activity. Until then those helpers throw
         * UninitializedPropertyAccessException, which is why canNotifyNotificationBridge checks
         * isInitialized.
         */
        fun init(activity: CocosActivity) {
            this.activity = activity
        }

        /**
         * Set by GlobalActivity while it is resumed; false when no activity runs, as when an alarm
         * or a push started the process.
         */
        var resumed = false

        fun isAppInForeground(): Boolean = resumed

        /**
         * nativeCall needs the activity that init sets.
         */
        fun canNotifyNotificationBridge(): Boolean = this::activity.isInitialized
        
        fun log(info: String) {
            Log.i("Larp", info)
        }
        
        /**
         * Sends the text to the script side's _nativeLog handler instead of logcat.
         */
        fun nativeLog(info: String) {
            nativeCall("_nativeLog", info)
        }

        fun nativeCall(func: String, vararg params: String) {
            // The window.G guards make the call do nothing when the script namespace is not loaded
            // yet, and the catch keeps a script error from escaping evalString.
            val jsStr = StringBuilder("try {window.G && window.G.Native && G.Native.native.$func(")
            var isFirst = true
            for (param in params) {
                if (isFirst) {
                    isFirst = false
                } else {
                    jsStr.append(",")
                }
                // Escape the value so it stays inside the JS string literal
                val escaped = param.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
                // In the replacement string, \\ yields a literal backslash, so each " becomes \".
                // For example, say "hi" becomes say \"hi\".
                val str = Regex("\"").replace(escaped, "\\\\\"")
                jsStr.append("\"$str\"")
            }
            // nativeCall("_nativeLog", "x") produces: try {window.G && window.G.Native &&
            // G.Native.native._nativeLog("x");} catch (e) {console.error('NativeCallError
            // _nativeLog', e);}
            jsStr.append(");} catch (e) {console.error('NativeCallError $func', e);}")
            val str = jsStr.toString()
            // evalString runs on the game thread, so callers on the UI thread or a callback thread
            // can use nativeCall directly.
            CocosHelper.runOnGameThread {
                CocosJavascriptJavaBridge.evalString(str)
            }
        }

        @JvmStatic
        fun GetUUID(): String {
            // getPreferences is tied to this activity, so the id lasts only as long as that
            // activity's preference file. The first call stores a random UUID, and later calls
            // return the stored one.
            val preferences = activity.getPreferences(Context.MODE_PRIVATE)
            preferences.getString("uuid", null) ?. let {
                return it
            }
            val uuid = UUID.randomUUID().toString()
            val edit = preferences.edit()
            edit.putString("uuid", uuid)
            // apply writes asynchronously, but the in-memory preferences already hold the value,
            // so an immediate second call returns the same id.
            edit.apply()
            return uuid
        }

        @JvmStatic
        fun GetVersionCode(): Int {
            val packageManager = activity.packageManager
            // A failed lookup of the app's own package yields 0 instead of an exception.
            return try {
                val packageInfo = packageManager.getPackageInfo(activity.packageName, 0)
                packageInfo.versionCode
            } catch (exception: PackageManager.NameNotFoundException) {
                exception.printStackTrace()
                0
            }
        }

        @JvmStatic
        fun GetVersionName(): String {
            return "3.13"
        }

        @JvmStatic
        fun CopyString(content: String?) {
            val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("uid", content)
            clipboardManager.setPrimaryClip(clipData)
        }

        @JvmStatic
        fun IsPackageInstalled(packageName: String?): Boolean {
            return try {
                val packageManager = activity.packageManager
                val packageInfo = packageManager.getPackageInfo(packageName!!, 0)
                packageInfo != null
            } catch (exception: PackageManager.NameNotFoundException) {
                exception.printStackTrace()
                false
            }
        }

        @JvmStatic
        fun OpenUriScheme(uri: String) {
            val schemes = uri.split(",")
            for (scheme in schemes) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme))
                    activity.startActivity(intent)
                    break // 成功打开后退出循环
                } catch (_: Exception) {
                    // 如果 scheme 打开失败，继续尝试下一个
                }
            }
        }

        @JvmStatic
        fun GoToAppSetting(action: String?) {
            val intent = Intent()
            intent.setAction(action)
            // The package: data URI points the given action at this app.
            intent.setData(Uri.parse("package:${activity.packageName}"))
            activity.startActivity(intent)
        }

        /**
         * The same code marks the request here and is matched in onRequestPermissionsResult.
         */
        private const val requestWriteExternalStoragePermissionCode = 13131

        @JvmStatic
        fun RequestWriteExternalStoragePermission() {
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    // The runtime write permission is only requested up to API 29;
                    // above that the request is reported as successful.
                    if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The outcome is reported later, and only if the activity's permission
                        // callback forwards to onRequestPermissionsResult. Returning here prevents
                        // the success callback below from firing early.
                        activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestWriteExternalStoragePermissionCode)
                        return
                    }
                }
            } catch (exception: Exception) {
                nativeLog("failed to request write_external_storage permission, $exception")
                nativeCall("_onRequestWriteExternalStoragePermissionFail")
                return
            }
            // Reached when the permission is already granted or the API level is above Q.
            nativeCall("_onRequestWriteExternalStoragePermissionSuccess")
        }

        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // Results for other request codes are ignored so they produce no callback.
            if (requestCode == requestWriteExternalStoragePermissionCode) {
                // Success needs WRITE_EXTERNAL_STORAGE granted at the same index. An empty result,
                // as when the request is interrupted, falls through to the fail callback.
                permissions.forEachIndexed { index, permission ->
                    if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE &&
                        grantResults.size > index && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        nativeCall("_onRequestWriteExternalStoragePermissionSuccess")
                        return
                    }
                }
                nativeCall("_onRequestWriteExternalStoragePermissionFail")
            }
        }

        @JvmStatic
        fun SaveImageFromBase64Url(url: String, pathStr: String, filenameStr: String) {
            try {
                // An empty path means the public Downloads directory.
                val folder = if (pathStr != "") File(pathStr) else Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)!!
                val filename = filenameStr.let {
                    // An empty name becomes the current epoch milliseconds followed by .png.
                    if (it == "") System.currentTimeMillis().toString() + ".png"
                    else it
                }
                val file = File(folder, filename)

                if (!folder.exists() && !folder.mkdirs()) {
                    throw IOException("Cannot create directory.")
                }
                if (!file.exists() && !file.createNewFile()) {
                    throw IOException("Cannot create file.")
                }
                // Keeps the part after the first comma. For "data:image/png;base64,AAAA" that is
                // "AAAA". With no comma, indexOf gives -1, so the whole string is decoded.
                val base64Data = url.substring(url.indexOf(",") + 1)
                val decodedBase64Array: ByteArray = Base64.decode(base64Data, Base64.DEFAULT)
                // FileOutputStream truncates, so an existing file of the same name is overwritten.
                FileOutputStream(file).use { stream ->
                    stream.write(decodedBase64Array)
                    stream.flush()
                }
                // Success is reported only once the media scan finishes; an IOException or data
                // that is not Base64 reaches the fail callback.
                MediaScannerConnection.scanFile(activity, arrayOf(file.toString()), null) { _, _ ->
                    nativeCall("_onSaveImageFromBase64UrlSuccess")
                }
            } catch (exception: IOException) {
                nativeCall("_onSaveImageFromBase64UrlFail", exception.toString())
            } catch (exception: IllegalArgumentException) {
                nativeCall("_onSaveImageFromBase64UrlFail", exception.toString())
            }
        }

        @JvmStatic
        fun ScheduleNotification(payloadJson: String): Boolean = NotificationScheduler.schedule(activity, payloadJson)

        @JvmStatic
        fun CancelNotification(notificationKey: String) = NotificationScheduler.cancel(activity, notificationKey)

        @JvmStatic
        fun CancelAllNotifications() = NotificationScheduler.cancelAll(activity)

        @JvmStatic
        fun SetNotificationChannelNames(gameplayName: String, eventsName: String) =
            NotificationChannels.configure(activity, gameplayName, eventsName)

        @JvmStatic
        fun ConsumeNotificationLaunch(): String = NotificationLaunchStore.consume(activity)

        /** The token that GlobalFirebaseMessagingService.onNewToken keeps; empty before one came. */
        @JvmStatic
        fun GetPushToken(): String =
            activity.getSharedPreferences("notification_push", Context.MODE_PRIVATE).getString("fcm_token", "") ?: ""

        private fun parseJsonObjectToBundle(obj: JSONObject, bundle: Bundle) {
            // The when has no else, so values of other types, such as Long or JSONObject.NULL, are
            // left out of the bundle.
            obj.keys().forEach { key ->
                when (val value = obj.get(key)) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Boolean -> bundle.putBoolean(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is JSONObject -> {
                        val nestedBundle = Bundle()
                        parseJsonObjectToBundle(value, nestedBundle)
                        bundle.putBundle(key, nestedBundle)
                    }
                    is JSONArray -> {
                        val tempList = mutableListOf<Any>()
                        parseJsonArrayToArrayList(value, tempList)
                        // 检查是否所有元素都是特定类型，混合类型的数组被忽略
                        if (tempList.isNotEmpty() && tempList.any { it !is String }) {
                            when {
                                // Integers are stored as an ArrayList, while the other types are
                                // stored as primitive arrays, so readers need the matching Bundle
                                // getter.
                                tempList.all { it is Int } -> bundle.putIntegerArrayList(key, ArrayList(tempList.map { it as Int }))
                                tempList.all { it is Boolean } -> bundle.putBooleanArray(key, tempList.map { it as Boolean }.toBooleanArray())
                                tempList.all { it is Double } -> bundle.putDoubleArray(key, tempList.map { it as Double }.toDoubleArray())
                                tempList.all { it is Float } -> bundle.putFloatArray(key, tempList.map { it as Float }.toFloatArray())
                            }
                        } else {
                            // 处理字符串数组或空数组
                            val stringList = tempList.map { it as String } as ArrayList
                            bundle.putStringArrayList(key, stringList)
                        }
                    }
                }
            }
        }

        /**
         * Nested objects become Bundles and nested arrays become lists, so the caller can test
         * element types. Unmatched values are skipped, which shortens the list.
         */
        private fun parseJsonArrayToArrayList(array: JSONArray, list: MutableList<Any>) {
            for (i in 0 until array.length()) {
                when (val value = array.get(i)) {
                    is String -> list.add(value)
                    is Int -> list.add(value)
                    is Boolean -> list.add(value)
                    is Double -> list.add(value)
                    is Float -> list.add(value)
                    is JSONObject -> {
                        val nestedBundle = Bundle()
                        parseJsonObjectToBundle(value, nestedBundle)
                        list.add(nestedBundle)
                    }
                    is JSONArray -> {
                        val nestedList = mutableListOf<Any>()
                        parseJsonArrayToArrayList(value, nestedList)
                        list.add(nestedList)
                    }
                }
            }
        }
        /**
         * Never throws. Invalid JSON gives an empty Bundle, and a failure during conversion keeps
         * the keys added before it. In both cases the exception goes to Google.analytics when that
         * is non-null.
         */
        fun jsonToBundle(jsonString: String): Bundle {
            val bundle = Bundle()
            try {
                val jsonObject = JSONObject(jsonString)
                parseJsonObjectToBundle(jsonObject, bundle)
            } catch (exception: Exception) {
                Google.analytics?.onException(exception)
            }

            return bundle
        }
    }
}
