/*
 * Static helpers for password-based AES encryption and decryption of strings, and for MD5 or SHA-1
 * hex digests of files, strings and byte arrays. encryptWithPassword draws an 8-byte salt and
 * derives a 256-bit key with PBKDF2 (HMAC-SHA1, 1000 rounds). It then encrypts with AES/CBC under
 * a fresh random IV and joins salt, IV and ciphertext as Base64 separated by ']';
 * decryptWithPassword splits that string and reverses each step. The byte-array variants
 * Base64-encode the data before encryption and decode it after, while ssoDecrypt hands decryption
 * to a JavaScript page. Crypto failures surface as RuntimeException, while digest failures are
 * logged and give null.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {
   /**
    * Shared by randomBytes and randomSalt, so every salt and IV made here comes from this one
    * generator.
    */
   public static final SecureRandom random = new SecureRandom();

   /**
    * Streams the file through the named digest in 8 KB chunks and returns lowercase hex. It
    * returns null if the algorithm is unknown, the file can't be opened or a read fails; once
    * opened, the stream is closed on every path.
    */
   public static String hashFile(File file, String algorithm) {
      MessageDigest digest;
      try {
         digest = MessageDigest.getInstance(algorithm);
      } catch (NoSuchAlgorithmException e) {
         Log.e("crypto", "Exception while getting digest", e);
         return null;
      }

      FileInputStream stream;
      try {
         stream = new FileInputStream(file);
      } catch (FileNotFoundException e) {
         Log.e("crypto", "Exception while getting FileInputStream", e);
         return null;
      }

      byte[] buffer = new byte[8192];

      String hex;
      // The labeled block lets the success path jump past the trailing return null, so only a
      // complete read reaches the return of hex.
      finished: {
         try {
            while(true) {
               int read = stream.read(buffer);
               if (read == -1) {
                  byte[] hash = digest.digest();
                  StringBuilder builder = new StringBuilder();
                  int length = hash.length;

                  for(int i = 0; i < length; ++i) {
                     // Adding 256 forces three hex digits, and dropping the first keeps two with a
                     // leading zero: byte 0x0A gives 10+256=266, "10a", then "0a".
                     builder.append(Integer.toString((hash[i] & 255) + 256, 16).substring(1));
                  }

                  hex = builder.toString();
                  break finished;
               }

               digest.update(buffer, 0, read);
            }
         } catch (IOException e) {
            Log.e("crypto", "Unable to process file for MD5", e);
         } finally {
            try {
               stream.close();
            } catch (IOException e) {
               Log.e("crypto", "Exception on closing MD5 input stream", e);
            }
         }

         return null;
      }

      return hex;
   }

   public static String md5File(File file) {
      return hashFile(file, "MD5");
   }

   public static String sha1File(File file) {
      return hashFile(file, "SHA-1");
   }

   public static String decryptWithPassword(String encrypted, String password) {
      return decryptPayload(encrypted, password);
   }

   public static String aesDecrypt(byte[] cipherText, SecretKey key, byte[] iv) {
      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         // Mode 2 is Cipher.DECRYPT_MODE; any GeneralSecurityException from init or doFinal, such
         // as a padding failure, is rethrown unchecked.
         cipher.init(2, key, new IvParameterSpec(iv));
         byte[] plain = cipher.doFinal(cipherText);
         return new String(plain, StandardCharsets.UTF_8);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   public static byte[] decryptToBytes(byte[] encrypted, String password) throws UnsupportedEncodingException {
      // Reverse of encryptToBytes: the bytes are read as UTF-8 text, decrypted, and the resulting
      // text is Base64-decoded back to the original bytes.
      return base64Decode(decryptWithPassword(new String(encrypted, "utf-8"), password));
   }

   public static String ssoDecrypt(String encrypted, String password, Context context) {
      // The page reference is wrapped in <curl> tags for ScanValidator, and the value from
      // evaluateAndWait is returned as is.
      String page = "<curl>" + CustomWebView.getBaseDirUrlForWww() + "sso-crypto.html</curl>";
      return (new ScanValidator(page, context, null)).evaluateAndWait("decrypt('" + escapeJs(encrypted) + "', '" + escapeJs(password) + "');");
   }

   // Escapes a value for use inside a single-quoted JavaScript string literal.
   static String escapeJs(String value) {
      if (value == null) {
         return null;
      }
      // Backslashes are doubled first so that the backslashes added for quotes and line breaks are
      // not doubled again: a'b\c becomes a\'b\\c.
      return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
   }

   // Expects "salt]iv]ciphertext", each part Base64 encoded.
   public static String decryptPayload(String encrypted, String password) {
      // split drops trailing empty strings, so input such as "s]i]" yields two parts and is
      // rejected, as is the two-part iv]ciphertext form aesEncrypt makes for a null salt.
      String[] parts = encrypted.split("]");
      if (parts.length != 3) {
         throw new IllegalArgumentException("Invalid encypted text format");
      } else {
         byte[] salt = base64Decode(parts[0]);
         byte[] iv = base64Decode(parts[1]);
         return aesDecrypt(base64Decode(parts[2]), deriveKey(salt, password), iv);
      }
   }

   public static SecretKey deriveKey(byte[] salt, String password) {
      try {
         System.currentTimeMillis();
         // A 256-bit length gives a 32-byte key used as AES-256; the same salt and password always
         // reproduce the same key, which is how decryptPayload rebuilds it from the stored salt.
         PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
         byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
         SecretKeySpec key = new SecretKeySpec(encoded, "AES");
         System.currentTimeMillis();
         return key;
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   public static String encryptWithPassword(String plain, String password) {
      byte[] salt = randomSalt();
      return aesEncrypt(plain, deriveKey(salt, password), salt);
   }

   public static String aesEncrypt(String plain, SecretKey key, byte[] salt) {
      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         // The IV is one cipher block long, 16 bytes for AES, and is drawn anew on each call.
         byte[] iv = randomBytes(cipher.getBlockSize());
         cipher.init(1, key, new IvParameterSpec(iv));
         byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
         String result;
         if (salt != null) {
            // This salt]iv]ciphertext form is the one decryptPayload parses.
            result = String.format("%s%s%s%s%s", base64Encode(salt), "]", base64Encode(iv), "]", base64Encode(encrypted));
         } else {
            result = String.format("%s%s%s", base64Encode(iv), "]", base64Encode(encrypted));
         }

         return result;
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   public static byte[] encryptToBytes(byte[] data, String password) throws UnsupportedEncodingException {
      // The data is Base64-encoded to text first because encryptWithPassword takes a String; the
      // UTF-8 bytes of the result are returned.
      return encryptWithPassword(base64Encode(data), password).getBytes("utf-8");
   }

   public static byte[] base64Decode(String text) {
      // Flag 2 is Base64.NO_WRAP, so no line breaks are produced or expected; base64Encode uses
      // the same flag.
      return Base64.decode(text, 2);
   }

   public static byte[] randomBytes(int length) {
      byte[] bytes = new byte[length];
      random.nextBytes(bytes);
      return bytes;
   }

   public static byte[] randomSalt() {
      byte[] salt = new byte[8];
      random.nextBytes(salt);
      return salt;
   }

   public static String md5Hex(String text) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         digest.update(text.getBytes());
         return toHex(digest.digest());
      } catch (NoSuchAlgorithmException e) {
         Log.e("crypto", "MD5 Failed!", e);
         // Without MD5 it falls back to hex of the raw text bytes, so the result is then not a
         // fixed-length digest.
         return toHex(text.getBytes());
      }
   }

   public static String md5BytesHex(byte[] data) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         digest.update(data);
         return toHex(digest.digest());
      } catch (NoSuchAlgorithmException e) {
         Log.e("crypto", "MD5 Failed!", e);
         return null;
      }
   }

   public static String base64Encode(byte[] data) {
      return Base64.encodeToString(data, 2);
   }

   public static String toHex(byte[] data) {
      StringBuilder builder = new StringBuilder();
      int length = data.length;

      for(int i = 0; i < length; ++i) {
         // Uppercase two-digit hex per byte, unlike the lowercase output of hashFile: byte -1
         // gives "FF".
         builder.append(String.format("%02X", data[i]));
      }

      return builder.toString();
   }
}
