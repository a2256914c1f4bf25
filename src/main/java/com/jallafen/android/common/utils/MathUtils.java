package com.jallafen.android.common.utils;

public class MathUtils {

    /**
     * The 1-based middle position of n items: 5 gives 3.
     */
    public static int getMiddleOfNumber(int n) {
        return (n + 1) / 2;
    }

    /**
     * Modulo that is never negative: getMod(-1, 5) gives 4.
     */
    public static int getMod(int a, int b) {
        return ((a % b) + b) % b;
    }
}
