/*
 * Stand-in for the Singular attribution SDK's configuration.
 */
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }
}
