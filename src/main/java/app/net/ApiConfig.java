/*
 * Lazily builds one config that reads the server's base address from resources and forms each
 * endpoint by appending a path to it.
 */
package app.net;

import com.android.hd.clock.qy.R;

import app.AppContext;

public class ApiConfig {

    private static ApiConfig instance;

    /** The server's base address, ending in "/". */
    public String host = AppContext.context.getString(R.string.api_host);

    public static synchronized ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    public String getTrialUrl() {
        return host + "trial";
    }

    public String getChannelUrl() {
        return host + "channels";
    }
}
