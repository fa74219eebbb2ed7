// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer;

import com.lorbezo.platform.transfer.models.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/** AES/CBC/PKCS5Padding with a random 16-byte IV written before the cipher text. Streams are not closed. */
public final class FileCrypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private FileCrypto() {}

    public static void encrypt(InputStream plain, OutputStream out, EncryptionKey key) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        run(Cipher.ENCRYPT_MODE, iv, plain, out, key);
    }

    public static void decrypt(InputStream enc, OutputStream out, EncryptionKey key) throws IOException {
        byte[] iv = enc.readNBytes(IV_LENGTH);
        if (iv.length != IV_LENGTH) {
            throw new IOException("Encrypted data is too short");
        }
        run(Cipher.DECRYPT_MODE, iv, enc, out, key);
    }

    private static void run(int mode, byte[] iv, InputStream in, OutputStream out, EncryptionKey key) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key.getSecretKey(), new IvParameterSpec(iv));
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                byte[] chunk = cipher.update(buffer, 0, n);
                if (chunk != null) {
                    out.write(chunk);
                }
            }
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException("Encryption failed: " + e.getMessage(), e);
        }
    }
}
