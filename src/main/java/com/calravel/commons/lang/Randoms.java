package com.calravel.commons.lang;

import java.util.Random;

public final class Randoms {
    private static final Random RND = new Random();

    private Randoms() {
    }

    public interface RndSeq<T> {
        T next();
    }

    /** Each next() gives a new string of the given length, made of characters of the alphabet. */
    public static RndSeq<String> onAlphabet(final String alphabet, final int length) {
        return () -> {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = alphabet.charAt(RND.nextInt(alphabet.length()));
            }
            return new String(chars);
        };
    }
}
