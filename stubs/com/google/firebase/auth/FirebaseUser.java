// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): an account that
// FirebaseAuth keeps on this machine.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    transient String uid;
    String email;
    String displayName;
    String photoUrl;
    String phoneNumber;
    /** When it last signed in, in epoch milliseconds. */
    long signedInAt;

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProviderId() {
        return "firebase";
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.getInstance().update(this, request);
    }

    /** Fails with FirebaseAuthRecentLoginRequiredException when the last sign-in is older than five minutes. */
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }
}
