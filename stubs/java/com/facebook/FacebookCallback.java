// Stand-in for Facebook core (com.facebook.FacebookCallback): the outcome of a login or share. Shared.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
