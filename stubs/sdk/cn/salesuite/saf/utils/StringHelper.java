// Stand-in for the SAF framework's StringHelper (no registry serves SAF). Own code written from the
// app's callers: blank means null, empty or only whitespace.
package cn.salesuite.saf.utils;

public class StringHelper {

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
