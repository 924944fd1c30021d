/*
 * Base for Robolectric tests of the running app. Before each test it resets every static the app
 * keeps, starts a MockWebServer that answers the channel, trial and image paths, points ApiConfig
 * at it and reruns the application's onCreate. Tests then call send, which hands an intent to
 * ThirdLaunchActivity and passes any activity it starts to one LiveActivity controller, and pass,
 * which moves the main looper clock a second at a time while waiting for network calls.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import api.live.Channel.ChannelList;
import api.live.Channel.PGroup;
import api.live.Channel.PinDao;
import api.market.TryWatchOuterClass.PindaoTryWatch;
import api.market.TryWatchOuterClass.SourceTryWatch;
import api.market.TryWatchOuterClass.TryWatch;

import com.qy.kktv.miaokan.ui.act.LiveActivity;
import com.qy.kktv.miaokan.ui.act.ThirdLaunchActivity;

import app.base.common.util.ChannelConfig;
import app.net.ApiConfig;
import app.net.HttpClient;
import app.player.PlayerState;
import app.renmelix.RenmeLixManager;
import app.user.UserManager;
import app.util.PluginConfig;
import app.util.SessionConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app against a MockWebServer that serves the channel list below, the trial data and
 * the sale image, and sends intents to it as other apps do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Flattened, the list is NEWS, MOVIES, MEMBER, SPORTS at positions 0 to 3, so channel number 3
     * is MEMBER, first in G2; only MOVIES has two levels and only MEMBER has the member flag.
     */
    static final PinDao NEWS = channel("101", "News", false, "1");
    static final PinDao MOVIES = channel("102", "Movies", false, "1", "2");
    static final PinDao MEMBER = channel("201", "Member Cinema", true, "1");
    static final PinDao SPORTS = channel("202", "Sports", false, "1");
    static final PGroup G1 = PGroup.newBuilder().setGId("g1").addChannels(NEWS).addChannels(MOVIES).build();
    static final PGroup G2 = PGroup.newBuilder().setGId("g2").addChannels(MEMBER).addChannels(SPORTS).build();

    final MockWebServer server = new MockWebServer();
    /**
     * Read by the dispatcher on each /trial request, so a test may replace it before the app asks.
     */
    MockResponse trialResponse;
    Application app;
    /**
     * Null until send sees the first started activity; every later start goes to this same
     * controller.
     */
    ActivityController<LiveActivity> live;

    static PinDao channel(String pid, String name, boolean member, String... levels) {
        return PinDao.newBuilder().setPid(pid).setPName(name).setMember(member).addAllLevels(Arrays.asList(levels)).build();
    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Lets calls and posted tasks from an earlier start finish first, so a late
        // PlayerState.groups assignment cannot undo the reset below.
        settle();
        // These statics outlive a single test in the same process, so each is reset before the app
        // starts again.
        PlayerState.groups = Collections.emptyList();
        PlayerState.currentChannel = null;
        PlayerState.currentGroup = null;
        RenmeLixManager.manager = null;
        SessionConfig.getInstance().getLevelMap().clear();
        UserManager.getInstance().setVip(false);
        PluginConfig.getInstance().supportRenmeLix = true;
        // Null makes ChannelConfig read the resource again on next use.
        ChannelConfig.channel = null;
        byte[] channels = ChannelList.newBuilder().addGroups(G1).addGroups(G2).build().toByteArray();
        byte[] image = Files.readAllBytes(Paths.get("stubs/server/sale.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths match what ApiConfig appends to the base URL ending in "/"; any other path
                // gets 404.
                switch (request.getPath()) {
                    case "/channels": return new MockResponse().setBody(new Buffer().write(channels));
                    case "/trial": return trialResponse;
                    case "/sale.png": return new MockResponse().setBody(new Buffer().write(image));
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        // Built only after start, because trialData needs the server's URL for the image.
        trialResponse = new MockResponse().setBody(new Buffer().write(trialData().toByteArray()));
        // Set before restart so the channel request goes to this server.
        ApiConfig.getInstance().host = server.url("/").toString();
        restart();
    }

    /**
     * The first entry's ranges name pid 201, the MEMBER channel, and the second's name group g1;
     * both point at the image this server serves.
     */
    TryWatch trialData() {
        String image = server.url("/sale.png").toString();
        return TryWatch.newBuilder()
                .addPindaoRenmeLix(PindaoTryWatch.newBuilder().setId(1).setSaleImage(image).setSaleImageDelay(2)
                        .setSaleImageShows(3).setLimitSeconds(15).setLimitNum(1).setRanges("201").setRangeType(1))
                .setSourceList(SourceTryWatch.newBuilder().setId(7).setSaleImage(image).setBeforeSeconds(5)
                        .setPreviewCountdown(3).setSaleImageDelay(1).setSaleImageShows(3).setLimitSeconds(12)
                        .setRanges("g1").setRangeType(2).setLimitPassiveNum(3).setLimitActiveNum(3))
                .build();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The app's start, as Android runs it, against this test's server. */
    void restart() throws InterruptedException {
        // Runs the same onCreate Android runs at launch, so the channel list is fetched again from
        // this server.
        app.onCreate();
        settle();
    }

    /** Lets the app's requests end and the main thread run what they posted. */
    static void settle() throws InterruptedException {
        // Polls OkHttp's dispatcher every 10 ms for at most 500 rounds, about 5 seconds, until no
        // call is queued or running, then runs what their callbacks posted to the main looper.
        okhttp3.Dispatcher calls = HttpClient.client.dispatcher();
        for (int i = 0; i < 500 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Each step fires timers due in that second and then settles, so a request that a
            // timer starts is answered before the next second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    static Intent request(String action, String key, String value) {
        return new Intent(action).putExtra(key, value);
    }

    /** Delivers the intent to ThirdLaunchActivity, then starts the live screen it asks for. */
    ThirdLaunchActivity send(Intent intent) throws InterruptedException {
        // setup runs create, start and resume; the activity that ThirdLaunchActivity started, if
        // any, is then taken from the application's shadow, which also removes it from the queue.
        ThirdLaunchActivity activity = Robolectric.buildActivity(ThirdLaunchActivity.class, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The first start builds LiveActivity; later ones are delivered to that instance through
        // newIntent, which calls play again.
        if (started != null && live == null) {
            live = Robolectric.buildActivity(LiveActivity.class, started).setup();
        } else if (started != null) {
            live.newIntent(started);
        }
        settle();
        return activity;
    }
}
