// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** A 256-bit AES key, carried as base64 in the file records. */
public class EncryptionKey {
    private final byte[] mKey;

    public EncryptionKey() {
        mKey = new byte[32];
        new SecureRandom().nextBytes(mKey);
    }

    public EncryptionKey(String b64) { mKey = Base64.getDecoder().decode(b64); }

    public String b64Encoded() { return Base64.getEncoder().encodeToString(mKey); }

    public SecretKey getSecretKey() { return new SecretKeySpec(mKey, "AES"); }
}
