/*
 * A titled list of Percent values; the constructor starts items empty rather than null.
 */
package com.ixtazo.mn.model;

import java.util.ArrayList;
import java.util.List;

public class PercentSet {
    public List<Percent> items;
    public String title;

    public PercentSet() {
        items = new ArrayList<>();
    }
}
