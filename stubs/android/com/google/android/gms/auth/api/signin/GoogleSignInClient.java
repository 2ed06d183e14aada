// Stand-in for the Google sign-in client: the sign-in intent goes to no Google screen (the result
// is answered by GoogleSignIn from the account handed in beforehand); sign-out forgets the last
// signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(mContext.getPackageName());
    }

    public Task<Void> signOut() {
        GoogleSignIn.sLastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
