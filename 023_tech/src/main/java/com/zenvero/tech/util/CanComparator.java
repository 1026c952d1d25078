/*
 * Sorts string maps by a time value, taken from key 3014 if present and otherwise from key TIME,
 * and compared as strings.
 */
package com.zenvero.tech.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TreeMap;

public class CanComparator implements Comparator<TreeMap<String, String>>, Serializable {

    @Override
    public int compare(TreeMap<String, String> m1, TreeMap<String, String> m2) {
        // An entry under 3014 wins even when TIME also exists.
        String time1 = m1.getOrDefault(Constants.K3014, m1.get(Constants.TIME));
        String time2 = m2.getOrDefault(Constants.K3014, m2.get(Constants.TIME));
        return time1.compareTo(time2);
    }

}
