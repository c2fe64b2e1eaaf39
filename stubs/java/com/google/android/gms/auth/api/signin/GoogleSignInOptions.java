// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInOptions): what a sign-in asks for
// (scopes, id token and server auth code client ids, email). The sign-in intent carries these as extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_SCOPES = "gsi_scopes";
    private static final String EXTRA_ID_TOKEN_CLIENT = "gsi_id_token_client_id";
    private static final String EXTRA_SERVER_CLIENT = "gsi_server_client_id";
    private static final String EXTRA_EMAIL = "gsi_email";

    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new LinkedHashSet<>(Arrays.asList(new Scope("openid"), new Scope("profile"))), null, null, false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(new LinkedHashSet<>(Arrays.asList(new Scope("https://www.googleapis.com/auth/games_lite"))), null, null, false);

    final Set<Scope> scopes;
    final String idTokenClientId;
    final String serverClientId;
    final boolean email;

    private GoogleSignInOptions(Set<Scope> scopes, String idTokenClientId, String serverClientId, boolean email) {
        this.scopes = scopes;
        this.idTokenClientId = idTokenClientId;
        this.serverClientId = serverClientId;
        this.email = email;
    }

    /**
     * Play Services' real sign-in intent opens its own sign-in activity; this one only names the
     * action below and carries the options as extras.
     */
    Intent toIntent() {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope s : scopes) uris.add(s.getScopeUri());
        return new Intent(ACTION_SIGN_IN)
                .putStringArrayListExtra(EXTRA_SCOPES, uris)
                .putExtra(EXTRA_ID_TOKEN_CLIENT, idTokenClientId)
                .putExtra(EXTRA_SERVER_CLIENT, serverClientId)
                .putExtra(EXTRA_EMAIL, email);
    }

    // Null when the intent is not a sign-in intent (or an answer echoing one).
    static GoogleSignInOptions fromIntent(Intent intent) {
        if (intent == null || !ACTION_SIGN_IN.equals(intent.getAction())) return null;
        Set<Scope> scopes = new LinkedHashSet<>();
        ArrayList<String> uris = intent.getStringArrayListExtra(EXTRA_SCOPES);
        if (uris != null) for (String u : uris) scopes.add(new Scope(u));
        return new GoogleSignInOptions(scopes, intent.getStringExtra(EXTRA_ID_TOKEN_CLIENT),
                intent.getStringExtra(EXTRA_SERVER_CLIENT), intent.getBooleanExtra(EXTRA_EMAIL, false));
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions{scopes=" + scopes + ", idTokenClientId=" + idTokenClientId
                + ", serverClientId=" + serverClientId + ", email=" + email + "}";
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private String idTokenClientId;
        private String serverClientId;
        private boolean email;

        public Builder(GoogleSignInOptions base) {
            scopes = new LinkedHashSet<>(base.scopes);
            idTokenClientId = base.idTokenClientId;
            serverClientId = base.serverClientId;
            email = base.email;
        }

        /**
         * Unlike Google Sign-In, which rejects a second, different server client id here or in
         * requestServerAuthCode, this stub keeps both ids as given, without checks.
         */
        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes), idTokenClientId, serverClientId, email);
        }
    }
}
