// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.stdlib;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

/** Random keys. */
public class AUuid {
    private static final SecureRandom RND = new SecureRandom();

    /** A new random key: SHA-1 hex of 32 secure random bytes. */
    public static String secure() throws Exception {
        byte[] b = new byte[32];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
    }
}
