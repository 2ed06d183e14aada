// Stand-in for Facebook's error type. The stand-in login never fails with it (no network).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
