package com.drateria.sdk.model.help;

public class StringHelper {

    public static boolean isNullOrWhiteSpace(String strToCheck) {
        // Only null, "" and the literal "null" count. Blank text such as " " does not.
        return strToCheck == null || strToCheck.equals("") || strToCheck.equals("null");
    }

    /**
     * Compares 2 release names (e.g. "1.3.7" to "1.4")
     *
     * @param first the first release to compare
     * @param second the second release to compare
     *
     * @return 1 if the first differing part of first is lower, -1 if it is higher; if all compared
     *         parts are equal, 1 if first has more parts, -1 if it has fewer and 0 otherwise
     */
    public static int compareVersionNames(String first, String second) {

        // Integer.valueOf throws NumberFormatException for non-numeric parts such as "3-beta".
        String[] firstVer = first.split("\\.");
        String[] secondVer = second.split("\\.");

        int i = 0;
        for (i = 0; i < Math.min(firstVer.length, secondVer.length); ++i) {
            int f = Integer.valueOf(firstVer[i]);
            int s = Integer.valueOf(secondVer[i]);
            if (f < s) {
                return 1;
            } else if (f > s) {
                return -1;
            }
        }
        // Example: "1.3.7" vs "1.4" returns 1 because 3 < 4. "1.3" vs "1.3.1" returns -1 because
        // first has fewer parts. i is 0 only when a name splits into no parts.
        if (i == 0 || firstVer.length == secondVer.length) {
            return 0;
        }
        return firstVer.length > secondVer.length ? 1 : -1;
    }
}
