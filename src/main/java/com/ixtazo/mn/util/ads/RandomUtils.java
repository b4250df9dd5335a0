/*
 * Draws from [min, max) and returns 0 when max ≤ min; isHit draws 0–99, so luck 100 always hits.
 */
package com.ixtazo.mn.util.ads;

import java.util.Random;

public class RandomUtils {

    public static int randomInt(int min, int max) {
        if (max > min) {
            return new Random().nextInt(max - min) + min;
        }
        return 0;
    }

    public static boolean isHit(int luck) {
        return randomInt(0, 100) <= luck;
    }
}
