/*
 * Stand-in for the platform's ResManager: a localized text is the text it was given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
