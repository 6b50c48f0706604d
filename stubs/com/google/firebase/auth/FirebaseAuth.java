// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication; a sign-in service
// is not rebuilt): accounts kept on this machine, in the JSON file that the system property
// orange.firebase.auth.file names (with none, in memory). An e-mail link or a Google ID token
// that names the account signs in, creating the account on first use. The link that
// sendSignInLinkToEmail would mail is written to the log and to the file that
// orange.firebase.auth.link.file names.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAuth {
    public static final String FILE_PROPERTY = "orange.firebase.auth.file";
    public static final String LINK_FILE_PROPERTY = "orange.firebase.auth.link.file";
    /** delete() asks for a sign-in newer than this. */
    static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseAuth instance;

    private final File file;
    private Accounts accounts = new Accounts();

    /** The file's content: accounts by uid, who is signed in, and the codes of the links sent. */
    private static class Accounts {
        Map<String, FirebaseUser> users = new LinkedHashMap<>();
        String currentUser;
        Map<String, String> signInCodes = new LinkedHashMap<>();
    }

    private FirebaseAuth(String fileName) {
        file = fileName == null ? null : new File(fileName);
        if (file != null && file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                accounts = GSON.fromJson(reader, Accounts.class);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        // Accounts come from this local file or start empty in memory, unlike Firebase, which
        // keeps them on its servers; FirebaseUser.uid is transient and not written, so each
        // account gets its uid back from its key in users.
        for (Map.Entry<String, FirebaseUser> entry : accounts.users.entrySet()) {
            entry.getValue().uid = entry.getKey();
        }
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth(System.getProperty(FILE_PROPERTY));
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return accounts.currentUser == null ? null : accounts.users.get(accounts.currentUser);
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /** Makes a one-time sign-in link to settings' URL for email; it is logged and written to the link file. */
    public synchronized Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (settings.getUrl() == null) {
            return Tasks.forException(new IllegalArgumentException("ActionCodeSettings needs a URL"));
        }
        // The code stays valid until it is used, with no expiry, unlike Firebase's sign-in links,
        // which expire.
        String code = newId(24);
        accounts.signInCodes.put(code, email);
        String link = Uri.parse(settings.getUrl()).buildUpon()
                .appendQueryParameter("mode", "signIn")
                .appendQueryParameter("oobCode", code)
                .build().toString();
        Log.i("FirebaseAuth", "Sign-in link for " + email + ": " + link);
        String linkFile = System.getProperty(LINK_FILE_PROPERTY);
        try {
            save();
            if (linkFile != null) write(new File(linkFile), link + "\n");
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public boolean isSignInWithEmailLink(String link) {
        Uri uri = Uri.parse(link);
        return uri.isHierarchical() && "signIn".equals(uri.getQueryParameter("mode")) && uri.getQueryParameter("oobCode") != null;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Map<?, ?> claims = new LinkedHashMap<>();
        if (credential.emailLink != null) {
            String code = isSignInWithEmailLink(credential.emailLink) ? Uri.parse(credential.emailLink).getQueryParameter("oobCode") : null;
            String sentTo = code == null ? null : accounts.signInCodes.get(code);
            if (sentTo == null) {
                return fail("ERROR_INVALID_ACTION_CODE", "The action code is invalid. This can happen if the code is malformed, expired, or has already been used.");
            }
            if (!sentTo.equalsIgnoreCase(credential.email)) {
                return fail("ERROR_INVALID_EMAIL", "The email provided does not match the sign-in email address.");
            }
            accounts.signInCodes.remove(code);
            claims = Collections.singletonMap("email", sentTo);
        } else if (credential.idToken != null) {
            claims = idTokenClaims(credential.idToken);
        }
        if (!(claims.get("email") instanceof String)) {
            return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        }
        String email = (String) claims.get("email");
        FirebaseUser user = null;
        for (FirebaseUser account : accounts.users.values()) {
            if (email.equalsIgnoreCase(account.getEmail())) user = account;
        }
        if (user == null) {
            user = new FirebaseUser();
            user.uid = newId(28);
            user.email = email;
            accounts.users.put(user.uid, user);
        }
        if (user.displayName == null && claims.get("name") instanceof String) user.displayName = (String) claims.get("name");
        if (user.photoUrl == null && claims.get("picture") instanceof String) user.photoUrl = (String) claims.get("picture");
        user.signedInAt = System.currentTimeMillis();
        accounts.currentUser = user.uid;
        try {
            save();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized void signOut() {
        accounts.currentUser = null;
        try {
            save();
        } catch (IOException e) {
            Log.w("FirebaseAuth", "Cannot save " + file, e);
        }
    }

    synchronized Task<Void> update(FirebaseUser user, UserProfileChangeRequest request) {
        if (request.getDisplayName() != null) user.displayName = request.getDisplayName();
        if (request.getPhotoUri() != null) user.photoUrl = request.getPhotoUri().toString();
        return saved();
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (System.currentTimeMillis() - user.signedInAt > RECENT_LOGIN_MILLIS) {
            return Tasks.forException(new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request."));
        }
        accounts.users.remove(user.uid);
        if (user.uid.equals(accounts.currentUser)) accounts.currentUser = null;
        return saved();
    }

    private Task<Void> saved() {
        try {
            save();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private void save() throws IOException {
        if (file != null) write(file, GSON.toJson(accounts));
    }

    private static void write(File target, String text) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    /** The claims of a JWT (email, name, picture), or {email: token} when the token is an e-mail address. */
    private static Map<?, ?> idTokenClaims(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                Map<?, ?> claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Map.class);
                if (claims != null) return claims;
            } catch (RuntimeException e) {
                Log.w("FirebaseAuth", "Unreadable ID token", e);
            }
        }
        // A token that is not a readable JWT signs in only when it holds an @, and then as that
        // text itself, whereas Firebase rejects such a token as malformed.
        return Collections.singletonMap("email", idToken.contains("@") ? idToken : null);
    }

    private static <T> Task<T> fail(String errorCode, String message) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(errorCode, message));
    }

    private static String newId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return id.toString();
    }
}
