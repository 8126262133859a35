/* Stand-in for the Helpshift support SDK: options of a support screen. */
package com.helpshift.support;

public class ApiConfig {

    public static class Builder {
        public ApiConfig build() {
            return new ApiConfig();
        }
    }
}
