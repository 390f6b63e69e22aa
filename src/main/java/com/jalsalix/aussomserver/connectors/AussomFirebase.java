/*
 * Bridges Aussom scripts to the Firebase Admin SDK for token verification, session cookies, custom
 * tokens, user management and email action links. _init builds a FirebaseApp from a
 * service-account JSON string and keeps its FirebaseAuth, which every other public method uses, so
 * _init must run first on each instance. Each public method reads positional script arguments,
 * makes one SDK call and converts the result back with the private helpers. Tokens and user
 * records become AussomMaps, and claim values move between Aussom and Java types through a pair of
 * recursive converters. Every FirebaseAuthException is rethrown as an aussomException prefixed
 * with the method name and the SDK's auth error code.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.ExportedUserRecord;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseToken;
import com.google.firebase.auth.ListUsersPage;
import com.google.firebase.auth.SessionCookieOptions;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserMetadata;
import com.google.firebase.auth.UserRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance owns its own FirebaseApp, so instances built from different service-account keys
 * keep separate credentials within one process.
 */
public class AussomFirebase {
    /**
     * Set only by _init, together with auth; until then both are null and no other method can
     * work.
     */
    private FirebaseApp app;
    private FirebaseAuth auth;

    /**
     * Initializes Firebase from a JSON string containing the Service Account Key.
     */
    public AussomType _init(Environment env, ArrayList<AussomType> params) throws aussomException {
        // The argument is the full key JSON text, not a file path; it is wrapped in an in-memory
        // UTF-8 stream because GoogleCredentials.fromStream reads from a stream, and malformed
        // JSON surfaces as the IOException caught below.
        final String jsonConfig = ((AussomString) params.get(0)).getValue();
        try {
            InputStream serviceAccount = new ByteArrayInputStream(jsonConfig.getBytes(StandardCharsets.UTF_8));
            FirebaseOptions options = FirebaseOptions.builder()
                    .setCredentials(GoogleCredentials.fromStream(serviceAccount))
                    .build();
            
            // The System.nanoTime suffix gives each _init call a distinct app name; the SDK
            // refuses to initialize a second app under a name already in use, which would
            // otherwise stop a second instance or a repeated _init.
            this.app = FirebaseApp.initializeApp(options, "aussom-firebase-" + System.nanoTime());
            this.auth = FirebaseAuth.getInstance(this.app);

            // Returning the class instance hands the initialized object back to the script.
            return env.getClassInstance();
        } catch (IOException e) {
            throw new aussomException("firebase._init(): Failed to initialize Firebase: " + e.getMessage());
        }
    }

    /**
     * Returns a map with details of a verified ID token or throws an exception if not valid.
     */
    public AussomType verifyIdToken(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String idToken = ((AussomString) params.get(0)).getValue();
        // When true, the SDK also checks whether the user's refresh tokens were revoked after this
        // token was issued, which needs an extra backend lookup; false only verifies the token
        // itself.
        final boolean checkRevoked = ((AussomBool) params.get(1)).getValue();

        try {
            // Any verification failure, such as an expired or malformed token, arrives as
            // FirebaseAuthException and is rethrown with its error code, so a returned map always
            // means a verified token.
            FirebaseToken decodedToken = this.auth.verifyIdToken(idToken, checkRevoked);
            return firebaseTokenToMap(decodedToken);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.verifyIdToken(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Creates a new Firebase session cookie.
     */
    public AussomType createSessionCookie(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String idToken = ((AussomString) params.get(0)).getValue();
        // Cookie lifetime in milliseconds, e.g. 3600000 for one hour; the SDK validates that the
        // duration lies in its allowed range.
        final long expiresInMs = ((AussomInt) params.get(1)).getValue();

        try {
            SessionCookieOptions options = SessionCookieOptions.builder()
                    .setExpiresIn(expiresInMs)
                    .build();
            // The ID token is exchanged for a cookie string the caller stores; verifySessionCookie
            // later turns it back into a map.
            String cookie = this.auth.createSessionCookie(idToken, options);
            return new AussomString(cookie);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.createSessionCookie(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Verifies a session cookie.
     */
    public AussomType verifySessionCookie(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String cookie = ((AussomString) params.get(0)).getValue();
        final boolean checkRevoked = ((AussomBool) params.get(1)).getValue();

        try {
            // Uses the same firebaseTokenToMap conversion as verifyIdToken, so callers can handle
            // both results with one map shape.
            FirebaseToken decodedToken = this.auth.verifySessionCookie(cookie, checkRevoked);
            return firebaseTokenToMap(decodedToken);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.verifySessionCookie(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Creates a custom token for a given UID with optional claims map.
     */
    public AussomType createCustomToken(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String uid = ((AussomString) params.get(0)).getValue();
        // The claims argument is always required; pass an empty map for a token without developer
        // claims.
        final AussomMap claimsMap = (AussomMap) params.get(1);

        try {
            String token;
            // An empty map picks the one-argument overload, e.g. createCustomToken("u1", {}) calls
            // createCustomToken("u1"); otherwise the values go through aussomMapToJavaMap so
            // nested maps and lists become plain Java collections the SDK can serialize.
            if (claimsMap.getValue().isEmpty()) {
                token = this.auth.createCustomToken(uid);
            } else {
                Map<String, Object> claims = aussomMapToJavaMap(claimsMap);
                token = this.auth.createCustomToken(uid, claims);
            }
            return new AussomString(token);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.createCustomToken(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Retrieves user by UID.
     */
    public AussomType getUser(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String uid = ((AussomString) params.get(0)).getValue();
        try {
            // A UID with no user makes the SDK throw FirebaseAuthException, so a lookup miss
            // reaches the script as an exception rather than a null result.
            UserRecord user = this.auth.getUser(uid);
            return userRecordToMap(user);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.getUser(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Retrieves user by email.
     */
    public AussomType getUserByEmail(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String email = ((AussomString) params.get(0)).getValue();
        try {
            UserRecord user = this.auth.getUserByEmail(email);
            return userRecordToMap(user);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.getUserByEmail(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Retrieves user by phone number.
     */
    public AussomType getUserByPhone(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String phone = ((AussomString) params.get(0)).getValue();
        try {
            // The number is passed as given, so it must match the stored E.164 form for the lookup
            // to succeed.
            UserRecord user = this.auth.getUserByPhoneNumber(phone);
            return userRecordToMap(user);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.getUserByPhone(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Creates a new user with the provided details in opts map.
     */
    public AussomType createUser(Environment env, ArrayList<AussomType> params) throws aussomException {
        final AussomMap opts = (AussomMap) params.get(0);

        try {
            UserRecord.CreateRequest req = new UserRecord.CreateRequest();
            // Only keys present in opts are set on the request; absent keys keep SDK defaults and
            // unknown keys are ignored. String fields go through getValueString, so a non-string
            // value is sent in its text form, while emailVerified and disabled are cast to
            // AussomBool and any other type fails that cast.
            Map<String, AussomType> vals = opts.getValue();

            if (vals.containsKey("email")) {
                req.setEmail(vals.get("email").getValueString());
            }
            if (vals.containsKey("password")) {
                req.setPassword(vals.get("password").getValueString());
            }
            if (vals.containsKey("displayName")) {
                req.setDisplayName(vals.get("displayName").getValueString());
            }
            if (vals.containsKey("phoneNumber")) {
                req.setPhoneNumber(vals.get("phoneNumber").getValueString());
            }
            if (vals.containsKey("photoUrl")) {
                req.setPhotoUrl(vals.get("photoUrl").getValueString());
            }
            if (vals.containsKey("emailVerified")) {
                req.setEmailVerified(((AussomBool) vals.get("emailVerified")).getValue());
            }
            if (vals.containsKey("disabled")) {
                req.setDisabled(((AussomBool) vals.get("disabled")).getValue());
            }

            // No UID is set on the request, so the returned map carries the UID the backend
            // assigned.
            UserRecord user = this.auth.createUser(req);
            return userRecordToMap(user);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.createUser(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Updates an existing user with the provided details in opts map.
     */
    public AussomType updateUser(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String uid = ((AussomString) params.get(0)).getValue();
        final AussomMap opts = (AussomMap) params.get(1);

        try {
            // The request is bound to the UID and Firebase changes only the fields set on it, so
            // keys missing from opts leave stored values as they are; conversion rules match
            // createUser.
            UserRecord.UpdateRequest req = new UserRecord.UpdateRequest(uid);
            Map<String, AussomType> vals = opts.getValue();

            if (vals.containsKey("email")) {
                req.setEmail(vals.get("email").getValueString());
            }
            if (vals.containsKey("password")) {
                req.setPassword(vals.get("password").getValueString());
            }
            if (vals.containsKey("displayName")) {
                req.setDisplayName(vals.get("displayName").getValueString());
            }
            if (vals.containsKey("phoneNumber")) {
                req.setPhoneNumber(vals.get("phoneNumber").getValueString());
            }
            if (vals.containsKey("photoUrl")) {
                req.setPhotoUrl(vals.get("photoUrl").getValueString());
            }
            if (vals.containsKey("emailVerified")) {
                req.setEmailVerified(((AussomBool) vals.get("emailVerified")).getValue());
            }
            if (vals.containsKey("disabled")) {
                req.setDisabled(((AussomBool) vals.get("disabled")).getValue());
            }

            UserRecord user = this.auth.updateUser(req);
            // The returned map reflects the record after the update.
            return userRecordToMap(user);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.updateUser(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Deletes a user by UID.
     */
    public AussomType deleteUser(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String uid = ((AussomString) params.get(0)).getValue();
        try {
            this.auth.deleteUser(uid);
            // AussomNull signals success; an unknown UID surfaces as an exception instead.
            return new AussomNull();
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.deleteUser(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Sets custom claims for a given UID.
     */
    public AussomType setCustomClaims(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String uid = ((AussomString) params.get(0)).getValue();
        final AussomMap claimsMap = (AussomMap) params.get(1);

        try {
            Map<String, Object> claims = aussomMapToJavaMap(claimsMap);
            // The map replaces the user's existing custom claims rather than merging with them, so
            // an empty map clears them.
            this.auth.setCustomUserClaims(uid, claims);
            return new AussomNull();
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.setCustomClaims(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Revokes all refresh tokens for a given UID.
     */
    public AussomType revokeRefreshTokens(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String uid = ((AussomString) params.get(0)).getValue();
        try {
            // Afterwards, verifyIdToken and verifySessionCookie called with checkRevoked true
            // reject tokens issued before this call.
            this.auth.revokeRefreshTokens(uid);
            return new AussomNull();
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.revokeRefreshTokens(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Returns a list of users starting from a page token.
     */
    public AussomType listUsers(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String pageToken = ((AussomString) params.get(0)).getValue();
        // The script integer is narrowed to int because the SDK method takes an int page size.
        final int maxResults = (int) ((AussomInt) params.get(1)).getValue();

        try {
            ListUsersPage page;
            // An empty token stands for the first page and is sent as null.
            if (pageToken.isEmpty()) {
                page = this.auth.listUsers(null, maxResults);
            } else {
                page = this.auth.listUsers(pageToken, maxResults);
            }

            AussomList usersList = new AussomList();
            // getValues holds only this page's users; ExportedUserRecord is a UserRecord, so the
            // shared converter applies.
            for (ExportedUserRecord user : page.getValues()) {
                usersList.add(userRecordToMap(user));
            }

            AussomMap result = new AussomMap();
            result.put("users", usersList);
            String nextToken = page.getNextPageToken();
            // A missing next token comes back as "", so a caller loops by calling with "", then
            // passing nextPageToken back until it returns "".
            result.put("nextPageToken", nextToken != null ? new AussomString(nextToken) : new AussomString(""));
            return result;
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.listUsers(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Generates a password reset link.
     */
    public AussomType generatePasswordResetLink(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String email = ((AussomString) params.get(0)).getValue();
        try {
            // The SDK only generates the link; delivering it to the user is left to the caller.
            String link = this.auth.generatePasswordResetLink(email);
            return new AussomString(link);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.generatePasswordResetLink(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Generates an email verification link.
     */
    public AussomType generateEmailVerificationLink(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String email = ((AussomString) params.get(0)).getValue();
        try {
            String link = this.auth.generateEmailVerificationLink(email);
            return new AussomString(link);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.generateEmailVerificationLink(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    /**
     * Generates a sign-in with email link.
     */
    public AussomType generateSignInWithEmailLink(Environment env, ArrayList<AussomType> params) throws aussomException {
        final String email = ((AussomString) params.get(0)).getValue();
        final AussomMap settingsMap = (AussomMap) params.get(1);

        try {
            Map<String, AussomType> vals = settingsMap.getValue();
            // Only url and handleCodeInApp are read from the settings map; other keys are ignored,
            // and the built settings must satisfy the SDK's own checks.
            ActionCodeSettings.Builder builder = ActionCodeSettings.builder();
            if (vals.containsKey("url")) {
                builder.setUrl(vals.get("url").getValueString());
            }
            if (vals.containsKey("handleCodeInApp")) {
                builder.setHandleCodeInApp(((AussomBool) vals.get("handleCodeInApp")).getValue());
            }
            
            String link = this.auth.generateSignInWithEmailLink(email, builder.build());
            return new AussomString(link);
        } catch (FirebaseAuthException e) {
            throw new aussomException("firebase.generateSignInWithEmailLink(): " + e.getAuthErrorCode() + ": " + e.getMessage());
        }
    }

    // --- Helpers ---

    /**
     * Converts a FirebaseToken to a AussomMap.
     */
    private AussomMap firebaseTokenToMap(FirebaseToken token) {
        // Optional fields that are null become AussomNull, so every key is present in the returned
        // map whatever the token holds.
        AussomMap map = new AussomMap();
        map.put("uid", new AussomString(token.getUid()));
        map.put("email", token.getEmail() != null ? new AussomString(token.getEmail()) : new AussomNull());
        map.put("name", token.getName() != null ? new AussomString(token.getName()) : new AussomNull());
        map.put("emailVerified", new AussomBool(token.isEmailVerified()));
        map.put("issuer", token.getIssuer() != null ? new AussomString(token.getIssuer()) : new AussomNull());
        map.put("picture", token.getPicture() != null ? new AussomString(token.getPicture()) : new AussomNull());

        AussomMap claims = new AussomMap();
        // getClaims returns the whole decoded payload, so standard claims appear here alongside
        // custom ones, each converted by objectToAussomType.
        if (token.getClaims() != null) {
            for (Map.Entry<String, Object> entry : token.getClaims().entrySet()) {
                claims.put(entry.getKey(), objectToAussomType(entry.getValue()));
            }
        }
        map.put("claims", claims);

        return map;
    }

    /**
     * Converts a UserRecord to a AussomMap.
     */
    private AussomMap userRecordToMap(UserRecord user) {
        AussomMap map = new AussomMap();
        map.put("uid", new AussomString(user.getUid()));
        map.put("email", user.getEmail() != null ? new AussomString(user.getEmail()) : new AussomNull());
        map.put("displayName", user.getDisplayName() != null ? new AussomString(user.getDisplayName()) : new AussomNull());
        map.put("phoneNumber", user.getPhoneNumber() != null ? new AussomString(user.getPhoneNumber()) : new AussomNull());
        map.put("photoUrl", user.getPhotoUrl() != null ? new AussomString(user.getPhotoUrl()) : new AussomNull());
        map.put("emailVerified", new AussomBool(user.isEmailVerified()));
        map.put("disabled", new AussomBool(user.isDisabled()));

        // Each provider entry keeps providerId and uid as strings and maps a null email or
        // displayName to AussomNull; with no provider data the list stays empty.
        AussomList providers = new AussomList();
        if (user.getProviderData() != null) {
            for (UserInfo info : user.getProviderData()) {
                AussomMap prov = new AussomMap();
                prov.put("providerId", new AussomString(info.getProviderId()));
                prov.put("uid", new AussomString(info.getUid()));
                prov.put("email", info.getEmail() != null ? new AussomString(info.getEmail()) : new AussomNull());
                prov.put("displayName", info.getDisplayName() != null ? new AussomString(info.getDisplayName()) : new AussomNull());
                providers.add(prov);
            }
        }
        map.put("providers", providers);

        // A user without custom claims gets an empty map here, not a null value.
        AussomMap claims = new AussomMap();
        if (user.getCustomClaims() != null) {
            for (Map.Entry<String, Object> entry : user.getCustomClaims().entrySet()) {
                claims.put(entry.getKey(), objectToAussomType(entry.getValue()));
            }
        }
        map.put("customClaims", claims);
        
        UserMetadata meta = user.getUserMetadata();
        // Both timestamps are copied as milliseconds since the epoch.
        map.put("creationTime", new AussomInt(meta.getCreationTimestamp()));
        map.put("lastSignInTime", new AussomInt(meta.getLastSignInTimestamp()));

        return map;
    }

    /**
     * Converts a generic Java object to an AussomType.
     */
    private AussomType objectToAussomType(Object obj) {
        // Checks run in order: null becomes AussomNull, Integer is widened into AussomInt, Map
        // keys are turned into strings with toString, Map and List contents are converted
        // recursively, and any other type, such as a Float 1.5f, reaches the last branch and
        // becomes the string "1.5".
        if (obj == null) {
            return new AussomNull();
        } else if (obj instanceof String) {
            return new AussomString((String) obj);
        } else if (obj instanceof Long) {
            return new AussomInt((Long) obj);
        } else if (obj instanceof Integer) {
            return new AussomInt(((Integer) obj).longValue());
        } else if (obj instanceof Double) {
            return new AussomDouble((Double) obj);
        } else if (obj instanceof Boolean) {
            return new AussomBool((Boolean) obj);
        } else if (obj instanceof Map) {
            AussomMap m = new AussomMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                m.put(e.getKey().toString(), objectToAussomType(e.getValue()));
            }
            return m;
        } else if (obj instanceof List) {
            AussomList l = new AussomList();
            for (Object item : (List<?>) obj) {
                l.add(objectToAussomType(item));
            }
            return l;
        } else {
            return new AussomString(obj.toString());
        }
    }

    /**
     * Converts a AussomMap to a Java Map<String, Object>.
     */
    private Map<String, Object> aussomMapToJavaMap(AussomMap aussomMap) {
        Map<String, Object> result = new HashMap<>();
        // Each value goes through aussomTypeToJavaObject, which calls back here for nested maps,
        // so nesting of any depth is copied into new Java maps.
        for (Map.Entry<String, AussomType> entry : aussomMap.getValue().entrySet()) {
            result.put(entry.getKey(), aussomTypeToJavaObject(entry.getValue()));
        }
        return result;
    }

    /**
     * Converts a generic AussomType to a Java Object.
     */
    private Object aussomTypeToJavaObject(AussomType val) {
        // Inverse of objectToAussomType for the same types: AussomNull becomes a Java null entry,
        // lists are rebuilt item by item, and any unlisted Aussom type falls back to its
        // getValueString text.
        if (val instanceof AussomNull) {
            return null;
        } else if (val instanceof AussomString) {
            return ((AussomString) val).getValue();
        } else if (val instanceof AussomInt) {
            return ((AussomInt) val).getValue();
        } else if (val instanceof AussomDouble) {
            return ((AussomDouble) val).getValue();
        } else if (val instanceof AussomBool) {
            return ((AussomBool) val).getValue();
        } else if (val instanceof AussomMap) {
            return aussomMapToJavaMap((AussomMap) val);
        } else if (val instanceof AussomList) {
            List<Object> list = new ArrayList<>();
            for (AussomType item : ((AussomList) val).getValue()) {
                list.add(aussomTypeToJavaObject(item));
            }
            return list;
        } else {
            return val.getValueString();
        }
    }
}
