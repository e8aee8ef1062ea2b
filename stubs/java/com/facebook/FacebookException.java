/*
 * Stand-in for the Facebook SDK's exception (the real SDK is a sign-in service and is not used).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
