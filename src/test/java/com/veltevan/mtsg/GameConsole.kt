/*
 * The start: plays the Cocos host's part and no more. It starts GlobalActivity under Robolectric,
 * then reads the file named by -Dcalls, one call a line: `Class.Method` and its arguments as a JSON
 * array, such as `Elftown.CustomEvent ["level_up", "{\"level\":3}"]`. Each call goes to that static
 * method of com.veltevan.mtsg by reflection, as the game's bridge calls it; its result is printed
 * and the main looper runs what the call posted; an activity the call started (a store page, the
 * settings) is printed too. The log goes to stdout, so every script that reaches the game shows
 * under CocosJS. Blank lines and lines starting with # are skipped.
 */
package com.veltevan.mtsg

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GameConsole {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Robolectric.buildActivity(GlobalActivity::class.java).setup()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val name = line.substringBefore(' ')
            val args = JSONArray(line.substringAfter(' ', "[]"))
            val method = Class.forName("com.veltevan.mtsg." + name.substringBefore('.')).methods
                .first { it.name == name.substringAfter('.') && it.parameterCount == args.length() }
            println(">> $line")
            val result = method.invoke(null, *Array(args.length()) { args.getString(it) })
            println("<< " + if (method.returnType == Void.TYPE) "(no result)" else result)
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { println("<< started ${it.action} ${it.data ?: it.component}") }
        }
    }
}
