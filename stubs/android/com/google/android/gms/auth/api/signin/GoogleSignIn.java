// Stand-in for Google sign-in: no Google service is reached. The account "chosen" in the sign-in
// screen is the one handed in beforehand with setSignedInAccount (as a test does); with none, the
// sign-in result fails with ApiException status 12501 (cancelled by the user).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sChosenAccount;
    static GoogleSignInAccount sLastSignedInAccount;

    private GoogleSignIn() {
    }

    /** The account the sign-in screen answers with; null makes the sign-in cancelled. */
    public static void setSignedInAccount(GoogleSignInAccount account) {
        sChosenAccount = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (sChosenAccount == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        sLastSignedInAccount = sChosenAccount;
        return Tasks.forResult(sChosenAccount);
    }
}
