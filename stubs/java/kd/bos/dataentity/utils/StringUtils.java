package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringUtils {

    public static boolean isNotBlank(String str) {
        return str != null && !str.isBlank();
    }
}
