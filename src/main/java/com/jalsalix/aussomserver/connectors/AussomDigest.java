package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Aussom binding for Digest.
 *
 * Incremental hashing: create with a named algorithm, feed bytes
 * (buffer + optional file) via update, call digest() to get the hash.
 * Calling digest() resets the internal state and the same instance
 * may be reused for a fresh hash without construction of a new object.
 *
 * MessageDigest is not thread-safe; do not share a single instance
 * across threads.
 */
public class AussomDigest {
    /**
     * Null until newDigest succeeds; update, updateFile, digest and reset all require it to be
     * set.
     */
    private MessageDigest md = null;
    private String algorithm = "";

    public AussomDigest() {}

    public AussomType newDigest(Environment env, ArrayList<AussomType> params) throws aussomException {
        String requested = ((AussomString) params.get(0)).getValueString();
        // Aliases are mapped before lookup, so 'sha256' and 'SHA-256' both reach the JDK as
        // 'SHA-256'.
        String canon = resolveAlgorithm(requested);

        try {
            // Both fields are assigned only after getInstance succeeds, so a failed call leaves
            // any earlier digest and its name unchanged.
            this.md = MessageDigest.getInstance(canon);
            this.algorithm = canon;
        } catch (NoSuchAlgorithmException e) {
            throw new aussomException("Digest(): Unknown algorithm '" + requested + "'.");
        }

        return env.getClassInstance();
    }

    public AussomType update(Environment env, ArrayList<AussomType> params) throws aussomException {
        byte[] data = AussomCodec.extractBytes(params.get(0), "Digest.update");
        this.md.update(data);
        return env.getClassInstance();
    }

    public AussomType updateFile(Environment env, ArrayList<AussomType> params)
            throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
        String fileName = ((AussomString) params.get(0)).getValueString();
        String fileFullPath = AussomCodec.resolveAppDataPath(env, fileName);
        try (InputStream in = new FileInputStream(fileFullPath)) {
            // Reads in 8 KiB chunks so the file is never held in memory whole, and hashes only the
            // n bytes each read returned.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                this.md.update(buf, 0, n);
            }
        } catch (IOException e) {
            // Bytes hashed before a read failure stay in the digest state; call reset to discard
            // them.
            throw new aussomException("Digest.updateFile(): Failed to read file '"
                    + fileName + "': " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType digest(Environment env, ArrayList<AussomType> params) throws aussomException {
        // The JDK resets the state after producing the hash, so the next update starts a fresh
        // hash.
        byte[] out = this.md.digest();
        return AussomCodec.bytesToBuffer(env, out);
    }

    public AussomType reset(Environment env, ArrayList<AussomType> params) {
        this.md.reset();
        return env.getClassInstance();
    }

    public AussomType getAlgorithm(Environment env, ArrayList<AussomType> params) {
        return new AussomString(this.algorithm);
    }

    /**
     * Canonicalize user-facing algorithm names to Java's preferred spellings.
     * Accepts common aliases (SHA256 -> SHA-256) so callers can use either form.
     */
    static String resolveAlgorithm(String requested) {
        // Null passes through unchanged.
        if (requested == null) return null;
        String upper = requested.toUpperCase();
        switch (upper) {
            case "MD5": return "MD5";
            case "SHA-1": case "SHA1": return "SHA-1";
            case "SHA-224": case "SHA224": return "SHA-224";
            case "SHA-256": case "SHA256": return "SHA-256";
            case "SHA-384": case "SHA384": return "SHA-384";
            case "SHA-512": case "SHA512": return "SHA-512";
            // Unknown names pass through upper-cased, e.g. 'sha3-256' becomes 'SHA3-256', and the
            // JDK decides whether it exists.
            default: return upper;
        }
    }
}
