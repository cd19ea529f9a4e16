package com.xd.vpn;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of server configs between the app's API and the app: Base64 of a 16-byte IV
 * followed by AES/CBC/PKCS5 cipher text, keyed by SHA-256 of the app's package name.
 */
public class EasyAES {

    public static String decryptString(String encrypted, Context context) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            byte[] key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An undecryptable config gives an empty profile text, which loading then refuses.
            return "";
        }
    }
}
