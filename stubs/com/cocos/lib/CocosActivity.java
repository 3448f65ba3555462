/*
 * Stand-in for the Cocos engine's activity (the game's host, not rebuilt here). Its content view is
 * a plain FrameLayout that stands for the game surface; no engine or GL thread starts.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
