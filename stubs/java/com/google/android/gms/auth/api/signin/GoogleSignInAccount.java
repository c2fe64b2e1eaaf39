// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInAccount): a signed-in account,
// made from the options of the sign-in that produced it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleSignInAccount {
    // The one Google user of this device.
    static final String USER_ID = "100000000000000000001";
    private static final AtomicInteger serial = new AtomicInteger();

    private final String id;
    private final String email;
    private final String idToken;
    private final String serverAuthCode;
    private final Set<Scope> grantedScopes;

    private GoogleSignInAccount(String id, String email, String idToken, String serverAuthCode, Set<Scope> grantedScopes) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = grantedScopes;
    }

    // An id token only for requestIdToken and an auth code only for requestServerAuthCode, each naming the client
    // id it was asked for and new on every sign-in.
    static GoogleSignInAccount from(GoogleSignInOptions options) {
        int n = serial.incrementAndGet();
        String idToken = options.idTokenClientId == null ? null : "gid." + options.idTokenClientId + "." + USER_ID + "." + n;
        String authCode = options.serverClientId == null ? null : "4/" + options.serverClientId + "." + USER_ID + "." + n;
        String email = options.email ? "user" + USER_ID + "@example.com" : null;
        return new GoogleSignInAccount(USER_ID, email, idToken, authCode, options.scopes);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + ", email=" + email + ", idToken=" + idToken
                + ", serverAuthCode=" + serverAuthCode + ", scopes=" + grantedScopes + "}";
    }
}
