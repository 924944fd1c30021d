/*
 * A singleton holding one mutable switch, which the tests set back to true before each run.
 */
package app.util;

public class PluginConfig {

    private static final PluginConfig instance = new PluginConfig();

    public static PluginConfig getInstance() {
        return instance;
    }

    /** Whether the VIP-stream and member-channel trials run. */
    public boolean supportRenmeLix = true;
}
