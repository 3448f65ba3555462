/*
 * Stand-in for the Cocos engine template's activity: the game's own activity extends it.
 */
package com.cocos.game;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
}
