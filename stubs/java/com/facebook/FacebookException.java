// Stand-in for Facebook core (com.facebook.FacebookException): an error reported by the Facebook SDK. Shared.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
