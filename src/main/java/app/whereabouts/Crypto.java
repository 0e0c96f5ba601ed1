package app.whereabouts;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Код-фраза → PBKDF2 → box (идентификатор для сервера) + ключ шифра;
 * AES-GCM для запечатывания значений.
 */
final class Crypto {
    // Crockford-лайк: без 0/O, 1/I/L
    static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
    // PBKDF2 iteration count
    static final int ROUNDS = 200000;
    // fixed salt; changing it changes every derived box and key
    private static final byte[] SALT = "whereabouts.v1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {}

    /** random 12-character code in groups of four, e.g. XXXX-XXXX-XXXX */
    static String newCode() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            if (i > 0 && i % 4 == 0) s.append('-');
            s.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return s.toString();
    }

    /** typed code in canonical XXXX-XXXX-XXXX form; null if it is not a valid code */
    static String normalize(String typed) {
        if (typed == null) return null;
        StringBuilder s = new StringBuilder();
        for (char c : typed.toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isWhitespace(c) || c == '-' || c == '–' || c == '.') continue;
            if (ALPHABET.indexOf(c) < 0) return null;      // wrong symbol
            s.append(c);
        }
        if (s.length() != 12) return null;                        // wrong length
        return s.substring(0, 4) + "-" + s.substring(4, 8) + "-" + s.substring(8);
    }

    /** values derived from a code */
    static final class Keys {
        final String box;     // hex 16B — серверный box
        final byte[] key;     // 32B AES — локальный ключ value
        Keys(String box, byte[] key) { this.box = box; this.key = key; }
    }

    /** deterministic: PBKDF2(code without dashes, SALT, ROUNDS) */
    static Keys derive(String code) throws GeneralSecurityException {
        char[] chars = code.replace("-", "").toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, SALT, ROUNDS, 16 * 8 + 32 * 8);
        byte[] all = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
        return new Keys(hex(Arrays.copyOfRange(all, 0, 16)), Arrays.copyOfRange(all, 16, 16 + 32));
    }

    /** Base64url без паддинга — URL-safe */
    static String newToken() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    /** AES-GCM: base64 of [12-byte nonce | ciphertext+tag], with aad as the additional data */
    static String seal(byte[] key, String aad, String plaintext) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] ct = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(nonce, nonce.length + ct.length);
        System.arraycopy(ct, 0, out, nonce.length, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** inverse of seal; null if the data cannot be decoded or authenticated */
    static String open(byte[] key, String aad, String base64) {
        try {
            byte[] in = Base64.getDecoder().decode(base64);
            if (in.length < 12 + 16) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, in, 0, 12));
            c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
