/*
 * Holds the key/value settings of a schema connection and converts them to and from their stored
 * form. The constructor takes the encrypted block and any stored password out of the read
 * properties. If a password is stored it tries to unlock at once; otherwise the block stays in
 * encryptedContent until setDecryptPassword succeeds, and the decrypted keys are then merged into
 * the live properties. createOutputProperties does the reverse on a copy: it moves every content
 * key into one AES-GCM value, using a key derived from the password with PBKDF2 and a fresh random
 * salt.
 */
package com.im.ijc.core.wizards.schema;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Properties of a schema connection (the content of an {@code .ijs} file). The connection details
 * (the {@code database.*} keys except {@code database.local}) can be encrypted with a password the
 * user chooses: then the file holds them only as one encrypted value, and they are readable once
 * the password is given. The password itself is stored in the file only when the user asks for it.
 */
public final class ConnectionProperties {

    private static final String DATABASE_PREFIX = "database."; // NOI18N
    private static final String DATABASE_LOCAL = "database.local"; // NOI18N
    private static final String DATABASE_URL = "database.url"; // NOI18N
    /** The encrypted connection details. */
    private static final String ENCRYPTED_CONTENT = "encrypted.content"; // NOI18N
    /** The content password, present only when it is to be remembered. */
    private static final String ENCRYPTED_PASSWORD = "encrypted.password"; // NOI18N

    /**
     * Layout of the stored value: 16 salt bytes, then 12 IV bytes, then the GCM ciphertext and its
     * tag. decrypt reads the value back at the same offsets, so changing these lengths makes
     * existing values unreadable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * Part of the key derivation; a different count derives a different key from the same password
     * and salt.
     */
    private static final int KEY_ITERATIONS = 65536;

    private final Properties properties = new Properties();
    /** Encrypted content read from the file and not decrypted yet, or null. */
    private String encryptedContent;
    /**
     * Content password, or null when the details are written in plain form. It is assigned only
     * after any locked block has been decrypted, so it is never non-null while encryptedContent
     * is.
     */
    private String password;
    /**
     * The password is written to the output only when this flag is true and a password is set.
     */
    private boolean savePassword;

    public ConnectionProperties() {
    }

    /**
     * @param props properties as read from the file
     */
    public ConnectionProperties(Properties props) {
        // The two encryption keys are removed right after the copy, so they never appear among the
        // live properties; each write adds them again.
        properties.putAll(props);
        encryptedContent = (String) properties.remove(ENCRYPTED_CONTENT);
        String storedPassword = (String) properties.remove(ENCRYPTED_PASSWORD);
        if (storedPassword != null) {
            // The flag is set even when the stored password turns out wrong, so a password the
            // user gives later is stored again.
            savePassword = true;
            try {
                setDecryptPassword(storedPassword);
            } catch (IOException ex) {
                // A stored password that does not fit leaves the content to be unlocked by the user.
                password = null;
            }
        }
    }

    /**
     * Keys whose values are obscured in the file on their own (passwords).
     */
    public static String[] keysToEncrypt() {
        return new String[] {"database.password", "ijc.password", ENCRYPTED_PASSWORD}; // NOI18N
    }

    /**
     * @return the live properties; encrypted connection details are among them only once decrypted
     */
    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void remove(String key) {
        properties.remove(key);
    }

    public String getPassword() {
        return password;
    }

    /**
     * Sets the content password: it decrypts the connection details read from the file, and
     * encrypts them when the properties are written.
     *
     * @throws IOException if the password does not decrypt the content
     */
    public void setDecryptPassword(String password) throws IOException {
        // Only a still-locked block is decrypted. If decrypt throws, encryptedContent is not
        // cleared and the password is not kept, so the block stays locked. With nothing locked,
        // the call only sets the password for the next write, and a null password makes that write
        // plain.
        if (encryptedContent != null) {
            decrypt(password);
            encryptedContent = null;
        }
        this.password = password;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    /**
     * @return true if the connection details are (or will be written) encrypted with a password
     */
    public boolean isEncrypted() {
        return encryptedContent != null || password != null;
    }

    /**
     * @return true if the connection details cannot be read until the password is given
     */
    public boolean needsPassword() {
        return encryptedContent != null;
    }

    /**
     * @return the properties to write to the file. Details computed for a local database (its URL)
     *         are left out, and with a content password the connection details are encrypted.
     */
    public Properties createOutputProperties() {
        Properties out = new Properties();
        out.putAll(properties);
        // Boolean.parseBoolean treats a missing key, or any value other than "true" in any letter
        // case, as false, so the URL is kept in those cases.
        if (Boolean.parseBoolean(properties.getProperty(DATABASE_LOCAL))) {
            out.remove(DATABASE_URL);
        }
        // A still-locked block is copied back unchanged. The live properties then hold no
        // decrypted details, so nothing else is encrypted.
        if (encryptedContent != null) {
            // Still locked: written back as it was read.
            out.setProperty(ENCRYPTED_CONTENT, encryptedContent);
        } else if (password != null) {
            Properties content = new Properties();
            // Each database.* key except database.local moves from out into content. For example
            // database.username and database.password go into the encrypted value, while
            // database.local stays readable in the file.
            for (String key : new ArrayList<>(out.stringPropertyNames())) {
                if (isContentKey(key)) {
                    content.setProperty(key, out.getProperty(key));
                    out.remove(key);
                }
            }
            // A new salt and IV are drawn on every call, so the stored value differs between
            // writes even when the content is the same.
            out.setProperty(ENCRYPTED_CONTENT, encrypt(content, password));
        }
        // While the block is still locked, password is null, so a locked file never gets the
        // password written back even with savePassword on.
        if (password != null && savePassword) {
            out.setProperty(ENCRYPTED_PASSWORD, password);
        }
        return out;
    }

    private static boolean isContentKey(String key) {
        return key.startsWith(DATABASE_PREFIX) && !DATABASE_LOCAL.equals(key);
    }

    private static String encrypt(Properties content, String password) {
        try {
            StringWriter w = new StringWriter();
            content.store(w, null);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // NOI18N
            cipher.init(Cipher.ENCRYPT_MODE, createKey(password, salt), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(w.toString().getBytes(StandardCharsets.UTF_8));
            // For content of n UTF-8 bytes the packed array holds 16 + 12 + n + 16 bytes, the last
            // 16 being the 128-bit GCM tag, before Base64 encoding.
            ByteBuffer buf = ByteBuffer.allocate(salt.length + iv.length + encrypted.length);
            buf.put(salt).put(iv).put(encrypted);
            return Base64.getEncoder().encodeToString(buf.array());
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void decrypt(String password) throws IOException {
        try {
            // Malformed Base64 raises IllegalArgumentException and a value shorter than 28 bytes
            // raises BufferUnderflowException. Both are turned into the IOException below.
            ByteBuffer buf = ByteBuffer.wrap(Base64.getDecoder().decode(encryptedContent));
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            buf.get(salt).get(iv);
            byte[] encrypted = new byte[buf.remaining()];
            buf.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // NOI18N
            // With a wrong password the derived key differs, GCM tag verification fails in
            // doFinal, and the resulting GeneralSecurityException becomes the IOException.
            cipher.init(Cipher.DECRYPT_MODE, createKey(password, salt), new GCMParameterSpec(128, iv));
            String text = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            Properties content = new Properties();
            content.load(new StringReader(text));
            // putAll overwrites, so a decrypted value replaces any value set under the same key
            // before unlocking.
            properties.putAll(content);
        } catch (GeneralSecurityException | IllegalArgumentException | java.nio.BufferUnderflowException ex) {
            throw new IOException("The password does not decrypt the connection settings", ex); // NOI18N
        }
    }

    private static SecretKeySpec createKey(String password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"); // NOI18N
        // PBKDF2 with HMAC-SHA256 and 65536 iterations yields 256 bits, so the cipher is AES-256.
        // The same password and salt always give the same key, which is why the salt is stored
        // with the data.
        byte[] key = f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES"); // NOI18N
    }
}
