package com.velnovex.data.utils;

import java.util.Comparator;

/**
 * Orders toString() values so that runs of digits compare by numeric value, e.g. "x2" before
 * "x10". Other characters compare by char code after uppercasing.
 */
public final class AlphanumericSortComparator<T> implements Comparator<T> {

    /**
     * The alphabetical ordering
     */
    public static final Comparator<String> CASE_INSENSITIVE_NUMERICAL_ORDER =
            new AlphanumericSortComparator<>(true);
    /**
     * if the ordering is case insensitive
     */
    private final boolean caseInsensitive;

    /**
     * Private, so the shared case-insensitive instance is the only one.
     */
    private AlphanumericSortComparator(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * This method compares the right substrings after removing the equal parts from left and right.
     * The following example will help understand the algorithm:
     * X = "x2a10y" and
     * Y = "x2b2y"
     * <p/>
     * Compare the initial parts of the strings which match, i.e
     * "x" and "x".
     * <p/>
     * Now compare the left over parts of the string, i.e:
     * X.Right = "2a10y" and
     * Y.Right = "2b2y"
     * <p/>
     * "2a10y" is compared with "2b2y".
     * <p/>
     * We skip all initial non-digit characters. Now we compare the numerical parts:
     * "2a10y"
     * ---^   <
     * "2b2y"
     * ---^   >
     * <p/>
     * The numbers differ, compare first in favour of longer strings, so "10" > "2".
     * That is:
     * All initial non-digit parts of the string must match.
     * The resulting first number in each string are compared.
     * If they are equal, then the initial parts which equal are removed and continue with the
     * first step again.
     */
    int compareRight(final String a, final String b) {
        // -1, since the index is pre-incremented to 0 in the loop
        int ai = -1;
        int bi = -1;
        int bias = 0;
        do {
            // Precondition: a.charAt(ai) and b.charAt(bi) are digit chars
            final char ca = charAt(a, ++ai);
            final char cb = charAt(b, ++bi);
            // Both digit runs ended at the same length, so the leftmost differing digit recorded
            // in bias decides.
            if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                return bias;
            }
            // a's run ended first, so its number has fewer digits and is smaller: "2" vs "10"
            // gives -1 even though '2' > '1'.
            if (!Character.isDigit(ca)) {
                return -1;
            }
            if (!Character.isDigit(cb)) {
                return +1;
            }
            // both are digits
            if (ca < cb) {
                // Only the leftmost differing digit sets bias; later digits count only when the
                // run lengths tie.
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0) {
                    bias = +1;
                }
            } else if (ca == 0 && cb == 0) {
                return bias;
            }
        } while (true);
    }

    @Override
    public int compare(T ao, T bo) {
        String a = ao.toString();
        String b = bo.toString();
        int ia = 0;
        int ib = 0;
        int nza = 0;
        int nzb = 0;
        char ca;
        char cb;

        while (true) {

            // only count the number of adjacent 0 for numerical sorting:
            nza = 0;
            ca = charAt(a, ia);
            // Skips leading zeros, counting them in nza. It stops on the last zero before a
            // non-digit, so "0" and "a0" still keep one digit to compare.
            while (ca == '0') {
                if (ca == '0') {
                    ++nza;
                } else {
                    //useless to compute nza value
                    nza = 0;
                }
                if (Character.isDigit(charAt(a, ia + 1))) {
                    ca = charAt(a, ++ia);
                } else {
                    //last 0 should be significant
                    break;
                }
            }

            nzb = 0;
            cb = charAt(b, ib);
            while (cb == '0') {
                if (cb == '0') {
                    ++nzb;
                } else {
                    //useless to compute nzb value
                    nzb = 0;
                }
                if (Character.isDigit(charAt(b, ib + 1))) {
                    cb = charAt(b, ++ib);
                } else {
                    //last 0 should be significant
                    break;
                }
            }


            // Process the digit sequences:
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // only compare right side:

                final int bias = compareRight(a.substring(ia), b.substring(ib));
                // Nonzero means the numbers differ. Zero means the same value, and the runs are
                // then walked char by char.
                if (bias != 0) {
                    return bias;
                }
            }

            // Both strings ended. Strings that differ only in leading zeros, such as "a01" and
            // "a1", return 0 here.
            if (ca == 0 && cb == 0) {
                // The strings compare the same. Perhaps the caller
                // will want to call strcmp to break the tie.
                return nza - nzb;
            }

            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            ++ia;
            ++ib;
        }
    }

    private char charAt(String s, int i) {
        // Past the end this yields 0, which both methods treat as end of string.
        return i >= s.length() ? 0 : (caseInsensitive ? Character.toUpperCase(s.charAt(i)) : s.charAt(i));
    }
}
