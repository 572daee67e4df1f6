package com.dorsatec.web;

import com.github.cage.Cage;
import com.github.cage.YCage;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class CaptchaProvider {

    /**
     * Tokens and their secrets expire an hour after creation.
     */
    private Cache<String, String> tokens = CacheBuilder.newBuilder().expireAfterWrite(3600, TimeUnit.SECONDS).build();
    private Cage cage;

    public CaptchaProvider() {
        cage = new YCage();
    }

    public byte[] getImageByToken(String token) throws Exception {
        // The first image request for a token fixes its secret; later requests redraw the same
        // text.
        String secret = tokens.get(token, () -> (String) cage.getTokenGenerator().next());
        return cage.draw(secret);
    }

    public boolean checkInput(String token, String input) {
        if (token == null) return false;
        String secret = tokens.getIfPresent(token);
        // Case-insensitive match; any answer invalidates the token, so each secret is guessed once
        // (the next image for the token draws a new one).
        tokens.invalidate(token);
        if (secret != null && secret.equalsIgnoreCase(input)) {
            return true;
        }
        return false;
    }
}
