/* Stand-in for TAM's MaskString: a secret held masked, valid for expiryMillis after it was set. */
package com.tivoli.pd.as.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class MaskString {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final long expiryMillis;
    private byte[] mask;
    private byte[] masked;
    private long setAt;

    public MaskString(char[] secret, long expiryMillis) {
        this.expiryMillis = expiryMillis;
        setMaskedString(new String(secret));
    }

    public synchronized void setMaskedString(String secret) {
        masked = secret.getBytes(StandardCharsets.UTF_8);
        mask = new byte[masked.length];
        RANDOM.nextBytes(mask);
        for (int i = 0; i < masked.length; i++) {
            masked[i] ^= mask[i];
        }
        setAt = System.currentTimeMillis();
    }

    public synchronized String getClearString() {
        byte[] clear = new byte[masked.length];
        for (int i = 0; i < clear.length; i++) {
            clear[i] = (byte) (masked[i] ^ mask[i]);
        }
        return new String(clear, StandardCharsets.UTF_8);
    }

    /** False once expiryMillis have passed since the secret was set; never, when expiryMillis <= 0. */
    public synchronized boolean validPassword() {
        return expiryMillis <= 0 || System.currentTimeMillis() - setAt < expiryMillis;
    }
}
