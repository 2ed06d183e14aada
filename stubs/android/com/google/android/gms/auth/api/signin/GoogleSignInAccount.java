// Stand-in for a Google account: the id, name, email and photo a test hands to
// GoogleSignIn.setSignedInAccount.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;
    private final String mDisplayName;
    private final Uri mPhotoUrl;

    public GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
