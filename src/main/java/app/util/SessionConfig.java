/*
 * A singleton of per-run session data: an id fixed for the process, a map of stream level lists
 * and a map of string values. Both maps are plain HashMaps with no locking, and getLevelMap
 * returns the live map, so callers change it in place.
 */
package app.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionConfig {

    private static final SessionConfig instance = new SessionConfig();
    /**
     * Created when the class loads and never replaced.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    /** Filled by the player: "levels" holds one level per stream of the playing channel. */
    private final Map<String, List<String>> levelMap = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();

    public static SessionConfig getInstance() {
        return instance;
    }

    /** One id per app run. */
    public static String getSessionId() {
        return sessionId;
    }

    public Map<String, List<String>> getLevelMap() {
        return levelMap;
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }
}
