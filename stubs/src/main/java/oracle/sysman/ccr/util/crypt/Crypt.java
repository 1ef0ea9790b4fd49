/*
 * Stand-in for Crypt of Oracle Configuration Manager's collector library (emCCR.jar):
 * the reversible cipher of the passwords kept in the OCM configuration (the proxy password,
 * http.proxyPassword, keyed by ccr.proxypswd.seed). AES-GCM with a key drawn from the seed;
 * the text is base64 of the random IV followed by the sealed bytes.
 */
package oracle.sysman.ccr.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt
{
    private static final int IV_LENGTH = 12;
    private static final SecureRandom sRandom = new SecureRandom();

    public String encrypt(String clear, String seed)
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(clear.getBytes(StandardCharsets.UTF_8));
            byte[] text = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, text, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(text);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("AES-GCM is not available", e);
        }
    }

    /** The clear text, or null when the text was not sealed with this seed. */
    public String decrypt(String text, String seed)
    {
        try
        {
            return open(text, seed);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return null;
        }
    }

    static String open(String text, String seed) throws GeneralSecurityException
    {
        byte[] bytes = Base64.getDecoder().decode(text);
        if (bytes.length <= IV_LENGTH)
        {
            throw new GeneralSecurityException("Not a sealed text");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(bytes, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String seed, byte[] iv) throws GeneralSecurityException
    {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
