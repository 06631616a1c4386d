/*
 * Keeps the language choice in plain private preferences, and two JSON records, "session" and
 * "pending", encrypted with AES-GCM under a key that stays in the Android keystore. Every write
 * uses a fresh IV and binds the record name as additional data, so a stored value only decrypts
 * under the name it was written with. A single static lock serialises every encrypted read, write
 * and clear. This covers separate instances too, since each component creates its own store.
 */
package com.veldeno.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionStore {
  /**
   * Keystore alias; under a different alias existing records fail to decrypt and read treats them
   * as unreadable.
   */
  private static final String KEY = "plus_driver_secure_storage_v2";
  private static final Object LOCK = new Object();
  private final SharedPreferences preferences;
  private final boolean defaultArabic;
  SessionStore(Context context) {
    preferences = context.getSharedPreferences("plus_driver_native", Context.MODE_PRIVATE);
    // Only the first system locale decides the default, and only until a choice is stored.
    defaultArabic = context.getResources().getConfiguration().getLocales().get(0)
      .getLanguage().equals("ar");
  }
  boolean isArabic() { return preferences.getBoolean("arabic", defaultArabic); }
  void setArabic(boolean value) { preferences.edit().putBoolean("arabic", value).apply(); }
  JSONObject session() { return read("session"); }
  JSONObject pending() { return read("pending"); }
  void session(JSONObject value) throws Exception { write("session", value); }
  void pending(JSONObject value) throws Exception { write("pending", value); }
  /**
   * commit is synchronous, so a read after this call already sees the removal.
   */
  void clearPending() { synchronized (LOCK) { preferences.edit().remove("pending").commit(); } }
  void clearSession() { synchronized (LOCK) { preferences.edit().remove("session").commit(); } }

  /**
   * Returns the existing key or creates a 256-bit GCM key without padding; load(null) must run
   * before the keystore can be queried.
   */
  private SecretKey loadKey() throws Exception {
    final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey key = (SecretKey) store.getKey(KEY, null);
    if (key != null) return key;
    final KeyGenerator generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
      KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
    return generator.generateKey();
  }

  private void write(String name, JSONObject value) throws Exception {
    synchronized (LOCK) {
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, loadKey());
      cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
      // The cipher picks the IV on init, and its length is stored so read does not assume a fixed
      // size.
      final byte[] iv = cipher.getIV();
      final byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
      // Layout: IV length byte, IV, then ciphertext with tag.
      final byte[] payload = new byte[1 + iv.length + encrypted.length];
      // Example: a 12-byte IV and 40 bytes of JSON give 56 encrypted bytes (40 plus a 16-byte
      // tag), so the payload is 69 bytes.
      payload[0] = (byte) iv.length;
      System.arraycopy(iv, 0, payload, 1, iv.length);
      System.arraycopy(encrypted, 0, payload, 1 + iv.length, encrypted.length);
      // A failed commit throws, so callers never believe an unsaved value was stored.
      if (!preferences.edit().putString(name, Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) {
        throw new IllegalStateException("The encrypted update could not be saved.");
      }
    }
  }

  private JSONObject read(String name) {
    synchronized (LOCK) {
      final String encoded = preferences.getString(name, null);
      if (encoded == null) return null;
      try {
        final byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        // Masked so the length byte reads as 0 to 255.
        final int ivLength = payload[0] & 0xFF;
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Expects a 128-bit tag, and the name as additional data must match the one used in write
        // or doFinal fails.
        cipher.init(Cipher.DECRYPT_MODE, loadKey(),
          new GCMParameterSpec(128, Arrays.copyOfRange(payload, 1, 1 + ivLength)));
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(cipher.doFinal(
          payload, 1 + ivLength, payload.length - 1 - ivLength), StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        // An unreadable session is discarded.
        if (name.equals("session")) preferences.edit().remove(name).apply();
        return null;
      }
    }
  }
}
