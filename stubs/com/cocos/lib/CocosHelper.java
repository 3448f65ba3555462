/*
 * Stand-in for the Cocos engine's helper. The stand-in has no GL thread, so work meant for the game
 * thread is posted to the main looper.
 */
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
