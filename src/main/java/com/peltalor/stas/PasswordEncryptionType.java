/*
 * Turns a password into the form sent for login according to the chosen scheme: unchanged, a keyed
 * letter substitution, a SHA-256 hex digest, or a salted SHA-256 digest in upper case. Each
 * constant carries a lookup name and a MessageDigest algorithm name. getPasswordEncryptionType
 * maps a lookup name back to a constant and falls back to PATS_SPECIAL.
 */
package com.peltalor.stas;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public enum PasswordEncryptionType {
    
    PATS_SPECIAL("PATS", ""),

    SHA256("SHA-256", "SHA-256"),
    
    SSHA256("SSHA-256", "SHA-256"),
    
    NO_ENCRYPTION("PPT", "PPT");
    
    private static final PasswordEncryptionType DEFAULT = PATS_SPECIAL;
    private static final String MAGIC_SALT = "AB2F44A6EB1A1935C3D8350B141C0C2FB74DE70E49DEBC527FBA6AD8F1818289";
    
    /**
     * Lookup name matched by getPasswordEncryptionType, distinct from the constant's own name().
     */
    private String name;
    private String algorithmName;
    
    PasswordEncryptionType() {
        // Not initialized enums have no name.
        this.algorithmName = null;
    }
    
    PasswordEncryptionType(String name, String algorithmName) {
        this.name = name;
        this.algorithmName = algorithmName;
    }
    
    public String getName() {
        return name;
    }
    
    public String getAlgorithmName() {
        return algorithmName;
    }
    
    /**
     * Null or empty input returns null for every scheme.
     */
    public String encryptPassword(String password) throws NoSuchAlgorithmException {
        if (password == null || password.length() == 0) {
            return null;
        }
        switch (this) {
        case NO_ENCRYPTION:
            return password;
        case PATS_SPECIAL:
            return patsSpecialEncrypt(password);
        case SSHA256:
            password = password + MAGIC_SALT;
            try {
                // Java's UTF-16 output starts with a two-byte byte-order mark and is big-endian.
                // Dropping three bytes and extending by one zero byte turns a character below
                // U+0100, such as 'a' (FE FF 00 61), into 61 00, the little-endian layout.
                byte[] input = password.getBytes("UTF-16");
                input = Arrays.copyOfRange(input, 3, input.length + 1);
                // Only this salted branch upper-cases the hex; plain SHA-256 stays lower case.
                return encrypt(input, getAlgorithmName()).toUpperCase();
            } catch (UnsupportedEncodingException e) {
                // Falls back to hashing the platform-encoded bytes below
            }
        default:
            return encrypt(password.getBytes(), getAlgorithmName());
        }
    }
    
    /*
     * Legacy Peltalor password obfuscation, keyed by a fixed string.
     */
    private static String patsSpecialEncrypt(String password) {
        final String encryptionKey = "Peltalor Encryption System";
        final int keyLength = encryptionKey.length();
        
        int i = password.indexOf(' '); // password is truncated at the first space
        // With no space, indexOf gives -1 and the whole password is used; "ab cd" yields a
        // two-letter result.
        int length = (i > password.length() || i < 0) ? password.length() : i;

        char[] encryptedPass = new char[length];
        int j, k = 0;
        
        for (i = 0; i < length; i++) {
            if (k == keyLength) {
                k = 0;
            }
            char c = password.charAt(i);
            // k advances once per character and wraps to 0. Each character is XORed with keyLength
            // / 3 consecutive key characters, each plus one, starting at offset k and wrapping
            // past the end of the key.
            for (j = 0; j < keyLength / 3; j++) {
                int p = j + k;
                
                if (p >= keyLength) {
                    p -= keyLength;
                }
                
                c ^= (encryptionKey.charAt(p) + 1);
            }
            
            // char is unsigned, so this only catches a result of exactly zero, which is replaced
            // by the key character at k.
            if (c <= 0) {
                c = encryptionKey.charAt(k);
            }
            
            // Folds the value into 0..51 and maps 0..25 to 'A'..'Z' (65 + c) and 26..51 to
            // 'a'..'z' (71 + c). The output is letters only and as long as the truncated input.
            c %= 52;
            c += (c < 26) ? 65 : 71;
            encryptedPass[i] = c;
            k++;
        }
        
        return new String(encryptedPass);
    }
    
    /*
     * Hashes the input and returns the digest as zero-padded lower-case hex.
     */
    private static String encrypt(byte[] input, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(input);
        byte[] digest = md.digest();
        int hexEncodedPasswordLenght;
        
        // Signum 1 reads the digest as a positive number, so toString(16) drops leading zero
        // nibbles. A 32-byte SHA-256 digest whose first byte is 0x0A prints 63 digits and gets one
        // zero prepended to reach 64.
        BigInteger passwordVal = new BigInteger(1, digest);
        
        String cipherText = passwordVal.toString(16);
        
        hexEncodedPasswordLenght = digest.length * 2;
        if (cipherText.length() < hexEncodedPasswordLenght) {
            int leadingZeros = hexEncodedPasswordLenght - cipherText.length();
            for (int i = 0; i < leadingZeros; i++) {
                cipherText = "0" + cipherText;
            }
        }
        
        return cipherText;
    }
    
    /**
     * Matches the lookup name, for example SSHA-256, not the constant name; null or an unknown
     * name returns PATS_SPECIAL.
     */
    public static PasswordEncryptionType getPasswordEncryptionType(String encryptionName) {
        for (PasswordEncryptionType next : values()) {
            if (next.getName().equals(encryptionName)) {
                return next;
            }
        }
        
        return DEFAULT;
    }
    
    public static PasswordEncryptionType getDefault() {
        return DEFAULT;
    }
    
}
