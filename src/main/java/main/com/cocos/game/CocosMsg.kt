/*
 * Queues a JavaScript string to run on the Cocos game thread.
 */
package main.com.cocos.game

import com.cocos.lib.CocosHelper
import com.cocos.lib.CocosJavascriptJavaBridge

object CocosMsg {

    fun  CallCocos(script:String){
        CocosHelper.runOnGameThread {
            // The whole argument runs as script source.
            CocosJavascriptJavaBridge.evalString(script);
        }
    }
}
