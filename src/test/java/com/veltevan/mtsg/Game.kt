/*
 * What the tests share: the game started as the program starts it, the main looper run as the
 * game thread would run it, and the scripts that reach the game (the Cocos stand-in logs each one
 * under "CocosJS").
 */
package com.veltevan.mtsg

import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

internal fun startGame(intent: Intent? = null): ActivityController<GlobalActivity> =
    Robolectric.buildActivity(GlobalActivity::class.java, intent).setup().also { idle() }

internal fun idle() = ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

internal fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** The argument lists of each call of G.Native.native.func that reached the game, in order. */
internal fun calls(func: String): List<String> = logs("CocosJS")
    .filter { it.contains("G.Native.native.$func(") }
    .map { it.substringAfter("G.Native.native.$func(").substringBefore(");} catch") }
