/*
 * Stand-in for Google's User Messaging Platform (consent service, not served): an error of a
 * consent request or form.
 */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
