/*
 * Stand-in for CipherAESUtility of Ops Center (com.sun.hss.domain.internal.util), which can't be
 * had: AES with the stand-in enterprise controller's own key. moo decrypts what the controller
 * stored (the My Oracle Support passwords of its inventory); main prints a password encrypted
 * and base64-encoded, the form the inventory file holds:
 *   stubs/start com.sun.hss.domain.internal.util.CipherAESUtility PASSWORD
 */
package com.sun.hss.domain.internal.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherAESUtility
{
    private static final byte[] KEY = "xvm-ec-standin-k".getBytes(StandardCharsets.US_ASCII);

    private static Cipher cipher(int mode) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }

    public static byte[] moo(byte[] encrypted) throws GeneralSecurityException
    {
        return cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
    }

    public static void main(String[] args) throws GeneralSecurityException
    {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(args[0].getBytes(StandardCharsets.UTF_8));
        System.out.println(Base64.getEncoder().encodeToString(encrypted));
    }
}
