/*
 * Stand-in for the Cocos engine's JavaScript bridge (the game's JS engine, not rebuilt here). Each
 * script that would be evaluated in the game is logged with tag "CocosJS", so a run shows what the
 * game receives.
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i("CocosJS", value);
    }
}
