/*
 * Stand-in for Google's User Messaging Platform (consent service, not served): debug settings,
 * which the stand-in takes and does not use.
 */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public static class Builder {
        public Builder(Context context) {
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
