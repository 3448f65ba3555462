/*
 * Starts the game activity, then asks Google's User Messaging Platform for the user's consent
 * status before initialising BaseElftown and the Google services. The consent request is
 * asynchronous, so BaseElftown.init and Google.init run without waiting for its result. If a
 * consent form is available and consent is still required, the success callback loads and shows it
 * later.
 */
package com.veltevan.mtsg

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.cocos.game.AppActivity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.veltevan.mtsg.notification.NotificationLaunchStore
import com.veltevan.mtsg.notification.NotificationScheduler
import com.veltevan.sdk.Google

class GlobalActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first so the base activity is set up before this activity is passed
        // to the consent and SDK initialisers.
        super.onCreate(savedInstanceState)

        this.initUMP()

        BaseElftown.init(this)
        NotificationScheduler.reconcile(this)
        Log.d("[MTSDK]", "Initialize Elftown")
        Google.init()
        NotificationLaunchStore.capture(this, intent, true)
        Log.d("XSDK", " ========== GlobalActivity onCreate ")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NotificationLaunchStore.capture(this, intent, false)
    }

    override fun onResume() {
        super.onResume()
        BaseElftown.resumed = true
        Google.onResume()
    }

    override fun onPause() {
        super.onPause()
        BaseElftown.resumed = false
        Google.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        BaseElftown.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initUMP(){
        Log.d("UMP","initUMP")
        // Built with no options set, these debug settings add no test devices and force no
        // geography.
        val debugSettings = ConsentDebugSettings.Builder(this).build()
        val params = ConsentRequestParameters
            .Builder()
            .setConsentDebugSettings(debugSettings)
            .build()

// Initialize a ConsentInformation instance.
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)

// Request an update to the consent information.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                // 更新成功，检查同意表单是否可用
                if (consentInformation.isConsentFormAvailable &&
                    consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    // 加载并展示同意表单
                    loadAndShowConsentForm()
                }
            })
        {
            // 忽略更新失败
        }
    }

    private fun loadAndShowConsentForm() {
        Log.d("UMP", "loadAndShowConsentForm")
        // Loading is asynchronous. On success the form is shown on this activity, and the
        // dismissal callback gets a non-null error only when showing failed.
        UserMessagingPlatform.loadConsentForm(this, { form ->
            // 成功加载同意表单，展示表单
            form.show(this) {
                if (it != null) {
                    // 展示表单出错
                    Log.e("UMP", "展示同意表单失败: $it")
                }
            }
        }) {
            // 处理表单加载失败
            Log.e("UMP", "加载同意表单失败: $it")
        }
    }


}
