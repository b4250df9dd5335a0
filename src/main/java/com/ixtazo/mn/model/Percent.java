/*
 * Stores a base, a percentage and the rounded share computed from them.
 */
package com.ixtazo.mn.model;

public class Percent {
    public Integer base;
    public Integer percent;
    public Integer result;

    public Percent(Integer b, Integer p) {
        base = b;
        percent = p;
        // Rounds half up: base 250 at 15 percent gives 37.5, so result is 38. It is set once and
        // not recomputed later.
        result = Math.round(b * p / 100f);
    }
}
