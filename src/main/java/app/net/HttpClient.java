/*
 * Sends asynchronous GET requests through one shared OkHttpClient, whose dispatcher the tests poll
 * to wait until calls finish.
 */
package app.net;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClient {

    public static final OkHttpClient client = new OkHttpClient();

    public interface Callback extends okhttp3.Callback {
    }

    public static void enqueue(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
