package com.seltalia.patientreach.Utils;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for creating an AES key and persisting it as Base64 text in a file.
 */
public class InternalCommonHelpers {


    protected static final String ALGO = "AES"; // Default algorithm
    protected static final int KEYSZ = 256; // Length of the key in bits.

    /**
     * Generates a new, random AES key.
     * Initializes the key to use standard bit length and does it with native Java.
     */
    protected static SecretKey generateKey() throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        KeyGenerator keyGen = KeyGenerator.getInstance(ALGO);
        keyGen.init(KEYSZ,random);
        return keyGen.generateKey();
    }

    /**
     * Loads an existing key from the given file (this should have been saved previously
     * by saveKey()).
     */
    protected static SecretKey loadKey(File keyFile ) throws IOException {
        // Stays null when the file is empty or unreadable, so callers must handle a null key.
        SecretKeySpec skeySpec = null;
        StringBuilder bldr = new StringBuilder();
        byte[] keyBytes = null;
        try {

            BufferedReader buff = new BufferedReader(new FileReader(keyFile));
            String line = "";
            // readLine drops line breaks, which Base64.DEFAULT inserts every 76 characters;
            // joining the lines restores one contiguous string.
            while ((line = buff.readLine()) != null) {
                bldr.append(line);
            }

            if (bldr.length() > 0) {
                String key = bldr.toString();

                keyBytes = Base64.decode(key, Base64.DEFAULT);

            }
        } catch (Exception e) {
            // Any read or decode failure is logged and turned into a null return rather than
            // thrown.
            e.printStackTrace();
            Log.d("File error", e.getLocalizedMessage());
            keyBytes = null;
        }
        if(keyBytes != null)
            skeySpec = new SecretKeySpec(keyBytes, "AES");
        return skeySpec;
    }

    /**
     * Saves this key to the given file (for later use).
     */
    protected static void saveKey(SecretKey key, File keyFile) throws IOException {
        // Base64.DEFAULT wraps long output, which is why loadKey joins lines before decoding.
        byte[] encodedKey = Base64.encode(key.getEncoded(), Base64.DEFAULT);
        String keyStr = new String(encodedKey);
        FileWriter writer = new FileWriter(keyFile);
        writer.write(keyStr);
        writer.close();

    }

}
