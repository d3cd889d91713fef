package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's multi-language resources: there is one language, so the text is given back.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
