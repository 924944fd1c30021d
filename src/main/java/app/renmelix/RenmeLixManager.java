/*
 * Manages time-limited trial viewing of VIP-level streams and member-only channels for non-VIP
 * users. Each trial is stepped through its sale image, default UI countdown and end by delayed
 * messages on one main-looper handler. loadRenmeLixData fills sourceWatch and pindaoWatchList.
 * Player callbacks such as onChannelPlay, onStreamSelected, onStreamFailed, onManualSwitch and
 * onPlayerEvent update shared public fields (currentPid, streamIndex, passive,
 * requestedStreamIndex) and decide between a channel trial, an active stream trial or a delayed
 * passive switch to a VIP level. Levels come from the session level map, where an entry "2" is
 * treated as a VIP level, and per-user counters and flags live in LocalStore under keys salted
 * with an MD5 of the user id. Because every flow shares one handler, cancelTimers drops all
 * pending steps of whichever trial is running.
 */
package app.renmelix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import api.live.Channel.PGroup;
import api.live.Channel.PinDao;
import api.market.TryWatchOuterClass.PindaoTryWatch;
import api.market.TryWatchOuterClass.SourceTryWatch;
import api.market.TryWatchOuterClass.TryWatch;

import com.starry.base.data.DataUploader;
import com.vaci.tvsdk.plugin.PluginManager;

import app.AppContext;
import app.callback.TrialCallback;
import app.channel.ChannelChecker;
import app.net.ApiConfig;
import app.net.HttpClient;
import app.net.ProtoParser;
import app.player.PlayerState;
import app.store.LocalStore;
import app.user.UserManager;
import app.util.DeviceUtils;
import app.util.LowPerfChecker;
import app.util.Md5Util;
import app.util.PluginConfig;
import app.util.SessionConfig;
import app.util.ThreadUtils;
import app.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Process-wide singleton reached through getInstance; its state is held in public mutable fields
 * that the methods below and the handler callbacks read and write without locking.
 */
public class RenmeLixManager {

    /**
     * Lazily assigned by getInstance on its first call.
     */
    public static RenmeLixManager manager = null;

    /**
     * Null or empty messages are dropped; others go to logcat at info level under the tag
     * renmelix.
     */
    public static void log(String log) {
        if(TextUtils.isEmpty(log)) return;
        Log.i("renmelix", log);
    }

    /**
     * Receives UI callbacks; every call site checks for null, so an unset listener only suppresses
     * UI updates.
     */
    public RenmeLixListener listener = null;
    public SourceTryWatch sourceWatch = null;
    /**
     * Master switch set by initPluginSupport; while false, most entry points return early or
     * report that there are no VIP levels.
     */
    public boolean enabled = true;
    /**
     * Seconds left in the passive pre-switch countdown, decremented by each CODE_COUNTDOWN
     * message; -1 when idle.
     */
    public int countdown = -1;
    /**
     * Starting value of that countdown; the first tick that sees countdown equal to it uploads the
     * countdown event and resets it to -1, so the upload happens once per countdown.
     */
    public int startCountdown = -1;
    /**
     * Pid of the channel last accepted by onChannelPlay or recorded by stream selection; compared
     * with the playing channel to detect a channel change.
     */
    public String currentPid = null;
    /**
     * Stream index recorded at the last accepted onChannelPlay; -1 makes the next play count as a
     * stream change.
     */
    public int streamIndex = -1;
    public PGroup currentGroup;
    /**
     * Pid of the member channel whose trial is running; a value that differs from the playing pid
     * lets startMemberTrial begin a new trial, and an empty value makes the play-count message do
     * nothing.
     */
    public String trialPid = null;
    /**
     * Sale image of the matched channel trial, shown by CODE_SHOW_ITEM_SALE_IMAGE.
     */
    public String saleImageUrl;
    public boolean pindaoTrialActive = false;
    public PindaoTryWatch pindaoWatch = null;
    /**
     * Whether the current stream trial is passive (switched by this class) or active (picked by
     * the user); selects the ktrySouce_p or ktrySouce_a counter and the matching limit.
     */
    public boolean passive = true;
    /**
     * Index asked for by the user or by a failure during an active trial; onChannelPlay compares
     * it with the index actually playing to derive passive, then clears it to -1.
     */
    public int requestedStreamIndex = -1;
    /**
     * Stream failures counted by onStreamFailed during a source trial; reset on each channel play
     * and when it reaches the number of VIP levels.
     */
    public int failCount = 0;
    /**
     * Seconds handed to onShowDefaultUi; decremented once per CODE_SWITCH_DEFAULT_UI message until
     * it drops below zero.
     */
    public int remainingSeconds = 0;
    public boolean sourceTrialActive = false;
    /**
     * Channel trial configurations from the last load, searched in order by findMatchingWatch.
     */
    public List<PindaoTryWatch> pindaoWatchList = new ArrayList<>();

    /**
     * 判断超清画质个数
     */
    public final int countHighQualityLevels() {
        // Counts entries equal to "2" in the "levels" list, e.g. ["1","2","2"] gives 2; returns 0
        // for VIP users and for a missing or empty map or list. Unlike hasVipLevels it ignores
        // enabled, and onStreamFailed uses the count as the number of failures that exhaust all
        // VIP levels.
        Map<String, List<String>> levelMap = SessionConfig.getInstance().getLevelMap();
        if(levelMap == null || levelMap.isEmpty()) {
            return 0;
        }
        if(levelMap.containsKey("levels")) {
            //看会员不用解析了
            if(UserManager.getInstance().isVip()) {
                return 0;
            }
            List<String> levels = levelMap.get("levels");
            if(levels != null && !levels.isEmpty()) {
                int highQualityCount = 0;
                for (int i = 0; i < levels.size(); i++) {
                    if(TextUtils.equals(levels.get(i), "2")) {
                        highQualityCount++;
                    }
                }
                return highQualityCount;
            }
        }
        return 0;
    }

    public boolean hasVipLevels() {

        // True when the feature is enabled, the user is not VIP and the levels list holds at least
        // one "2"; same map checks as countHighQualityLevels, stopping at the first match.
        if(!enabled) return false;
        Map<String, List<String>> levelMap = SessionConfig.getInstance().getLevelMap();
        if(levelMap == null || levelMap.isEmpty()) {
            return false;
        }
        if(levelMap.containsKey("levels")) {
            //看会员不用解析了
            if(UserManager.getInstance().isVip()) {
                return false;
            }
            List<String> levels = levelMap.get("levels");
            if(levels != null && !levels.isEmpty()) {
                for (int i = 0; i < levels.size(); i++) {
                    if(TextUtils.equals(levels.get(i), "2")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final String getPlayCountKey(String pid) {
        // Per-user store key for a channel's trial play count, e.g. pid "p1" gives "p1_" +
        // MD5(userId) + "_pCount"; read by hasRemainingQuota and incremented by
        // CODE_ITEM_TRIAL_PLAY_TIMES.
        String kappKey = pid + "_" + Md5Util.encode(LocalStore.getInstance().getUserId()) + "_pCount";
        return kappKey;
    }

    public static RenmeLixManager getInstance() {
        // Double-checked creation: the unlocked null test skips the lock once the instance exists,
        // and the second test inside the lock stops two racing threads from each creating one.
        if(manager == null) {
            synchronized (RenmeLixManager.class) {
                if(manager == null) {
                    manager = new RenmeLixManager();
                }
            }
        }
        return manager;
    }

    @SuppressLint("HandlerLeak")
    public class RenmeLixHandler extends Handler {
        public RenmeLixHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg == null) return;
            switch (msg.what) {
                case CODE_COUNTDOWN://倒计时
                    if(listener != null) {
                        listener.onCountdownTick(countdown);
                    }
                    // Matches only on the first tick, because startPassiveTrial sets
                    // startCountdown and countdown to the same value.
                    if(startCountdown == countdown) {
                        startCountdown = -1;//触发一次事件标记
                        uploadCountdownEvent();
                    }
                    // Ticks continue once per second while the decremented value is still
                    // non-negative; starting at 3 the listener sees 3, 2, 1, 0, and no message
                    // follows the 0 tick.
                    countdown --;
                    if(countdown >= 0) {
                        sendDelayedMessage(CODE_COUNTDOWN, 1000);
                    }
                    break;
                case CODE_GO_VIP://进入会员看的流程
                    switchToVipSource();
                    break;
                case CODE_SHOW_SALE_IMAGE://显示运营图
                    // Reads the sale image when the message is delivered, so a sourceWatch cleared
                    // in the meantime gives an empty URL and showSaleImage does nothing.
                    showSaleImage(sourceWatch == null ? "" : sourceWatch.getSaleImage());
                    break;
                case CODE_TRIAL_END://试看结束，回到普通画质
                    // True selects the trial-ended toast and opens the product dialog with a 15
                    // second countdown.
                    switchToNormalStream(true);
                    break;
                case CODE_SWITCH_DEFAULT_UI://切换到默认UI
                    if(listener != null) {
                        listener.onShowDefaultUi(remainingSeconds);
                    }
                    // Same pattern as the countdown: the listener sees remainingSeconds down to 0,
                    // then the value goes negative and no further message is posted.
                    remainingSeconds --;
                    if(remainingSeconds < 0) {
                        return;
                    }
                    sendDelayedMessage(CODE_SWITCH_DEFAULT_UI, 1000);
                    break;
                case CODE_SHOW_ITEM_SALE_IMAGE://展示项目运营图
                    showSaleImage(saleImageUrl);
                    break;
                case CODE_ITEM_TRIAL_END://项目试看结束
                    // Ends the channel trial reporting not playable, which also cancels every
                    // pending message, then opens the product dialog without a countdown.
                    endTrial(false);
                    showProductDialog(-1);
                    break;
                case CODE_ITEM_TRIAL_PLAY_TIMES://保存项目播放次数
                    // An empty trialPid means the trial was ended or replaced by a non-member play
                    // before this delayed message ran, so nothing is counted.
                    if(TextUtils.isEmpty(trialPid)) {
                        break;
                    }
                    String playCountKey = getPlayCountKey(trialPid);
                    int playCount = LocalStore.getInstance().getInt(playCountKey, 0);
                    // Increments the persisted count that hasRemainingQuota compares with the
                    // configuration's limitNum.
                    LocalStore.getInstance().putInt(playCountKey, ++playCount);
                    log("\u4fdd\u5b58\u64ad\u653e\u6b21\u6570: " + playCountKey + ", playCount: " + playCount);
                    break;
            }
        }

        public final void showSaleImage(String imageUrl) {
            // Skips empty URLs, so a configuration without a sale image never reaches the
            // listener.
            if(TextUtils.isEmpty(imageUrl)) return;
            if(listener != null) {
                listener.onSaleImage(imageUrl);
            }
        }
    }

    public final String buildKey(String key) {
        // Appends MD5 of the user id with no separator, keeping each counter and flag per user,
        // e.g. "ktrySouce_a" followed by the hash.
        return key + Md5Util.encode(LocalStore.getInstance().getUserId());
    }

    public final void showToastMessage(String message) {
        // Posted through ThreadUtils so it can be called from the handler or from other threads.
        ThreadUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(AppContext.context, message);
            }
        });
    }

    public boolean isLevelVip(int streamIndex) {
        // Checks whether the given index is a VIP level; negative or out-of-range indexes, a
        // disabled feature and VIP users all give false.
        if(!enabled) return false;
        Map<String, List<String>> levelMap = SessionConfig.getInstance().getLevelMap();
        if(levelMap == null || levelMap.isEmpty()) {
            return false;
        }
        if(levelMap.containsKey("levels")) {
            //看会员不用解析了
            if(UserManager.getInstance().isVip()) {
                return false;
            }
            List<String> levels = levelMap.get("levels");
            if(levels != null && !levels.isEmpty() && streamIndex >= 0 && streamIndex < levels.size()) {
                return TextUtils.equals(levels.get(streamIndex), "2");
            }
        }
        return false;
    }

    /**
     * 获取项目试看数据
     */
    public void loadRenmeLixData() {
        //非VIP用户
        //已开启
        if(UserManager.getInstance().isVip() || !enabled) {
            // VIP users and a disabled feature get no trial data, and any pending trial messages
            // are dropped.
            clearWatchData();
            cancelTimers();
            return;
        }
        // Fetches the trial configuration asynchronously; success and failure both end in
        // handleResult, which replaces the previous data.
        HttpClient.enqueue(ApiConfig.getInstance().getTrialUrl(), new HttpClient.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                TryWatch parse = null;
                try {
                    // A missing body or bytes that fail to parse leave parse null, which is
                    // handled the same as a network failure.
                    parse = ProtoParser.parse(TryWatch.class, response.body().bytes());
                } catch (Exception e) {
                }
                handleResult(parse);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handleResult(null);
            }

            public final void handleResult(TryWatch parse) {
                log("init datas: " + (parse == null? "null" : parse.toString()));
                // Old data is cleared before the result is checked, so a failed response leaves
                // neither channel nor source trials configured.
                clearWatchData();
                if (parse == null) return;
                List<PindaoTryWatch> pindaoRenmeLixList = parse.getPindaoRenmeLixList();
                if (pindaoRenmeLixList != null && !pindaoRenmeLixList.isEmpty()) {
                    // Copied into an ArrayList of its own so clearWatchData can later clear it
                    // without acting on the parsed message's list.
                    pindaoWatchList = new ArrayList<>(parse.getPindaoRenmeLixList());
                }
                //源
                sourceWatch = parse.getSourceList();
            }
        });
    }

    /**
     * 初始化插件支持
     */
    public void initPluginSupport() {
        // Because enabled gates most entry points, the value read here decides whether trials run
        // at all; the same flag is passed on to the plugin.
        enabled = PluginConfig.getInstance().supportRenmeLix;
        PluginManager.initSupportRenmeLix(enabled);
    }

    /**
     * Message codes for the shared handler; cancelTimers removes all of them at once.
     */
    private static final int CODE_COUNTDOWN = 101;
    private static final int CODE_GO_VIP = 102;
    private static final int CODE_SHOW_SALE_IMAGE = 103;
    private static final int CODE_TRIAL_END = 105;
    private static final int CODE_SWITCH_DEFAULT_UI = 104;
    private static final int CODE_SHOW_ITEM_SALE_IMAGE = 106;
    private static final int CODE_ITEM_TRIAL_END = 107;
    private static final int CODE_ITEM_TRIAL_PLAY_TIMES = 108;

    /**
     * One handler per instance, created on the main looper when the singleton is constructed.
     */
    public final Handler handler = new RenmeLixHandler();

    /**
     * 判断当前流是否为VIP源
     */
    public boolean isCurrentStreamVip() {
        Map<String, List<String>> levelMap = SessionConfig.getInstance().getLevelMap();
        if(levelMap == null || levelMap.isEmpty()) {
            return false;
        }
        if(levelMap.containsKey("levels")) {
            //看会员不用解析了
            if(UserManager.getInstance().isVip()) {
                return false;
            }
            List<String> levels = levelMap.get("levels");
            if(levels != null && !levels.isEmpty()) {
                // Unlike isLevelVip, asks the plugin for the index now playing, and it does not
                // check enabled.
                int streamIndex = PluginManager.getCurrentStreamIndex();
                if(streamIndex >= 0 && streamIndex < levels.size()) {
                    return TextUtils.equals(levels.get(streamIndex), "2");
                }
            }
        }
        return false;
    }

    public void onPlayerEvent(String avId, long event) {
        // During a source trial, any event other than 2 makes the trial passive again, and both
        // indexes are cleared so the next onChannelPlay sees a stream change.
        if(!enabled) return;
        if(sourceTrialActive) {
            if(event != 2L) {//事件不为2时恢复为被动
                passive = true;
            }
            requestedStreamIndex = -1;
            streamIndex = -1;
        }
    }

    /**
     * 记录当前频道组
     * 记录当前频道
     * 检测频道是否在可试看名单中
     * 取出试看内容
     */
    public void onChannelPlay(PGroup group) {
        if(!enabled) return;
        // Recorded first because validateSourceTrial and findMatchingWatch read the group.
        currentGroup = group;
        pindaoTrialActive = false;
        failCount = 0;
        PinDao pinDao = PlayerState.currentChannel;
        // Member-only channels take the channel trial path and skip all the source-trial state
        // updates below.
        boolean memberChannel = ChannelChecker.isMemberChannel(pinDao);
        if(memberChannel) {//会员专享频道
            log("\u4f1a\u5458\u9891\u9053\u4e0d\u8d70\u6e90\u8bd5\u770b\u6d41\u7a0b");
            startMemberTrial(pinDao);
            return;
        }
        // Clearing trialPid lets a later return to a member channel start a fresh channel trial.
        trialPid = "";
        int streamIndex = PluginManager.getCurrentStreamIndex();
        boolean streamIndexEquals = this.streamIndex == streamIndex;
        // A null or empty currentPid never counts as the same channel, so after reset every play
        // takes the different-channel path.
        boolean pidEquals = pinDao != null && !TextUtils.isEmpty(currentPid) && TextUtils.equals(currentPid, pinDao.getPid());
        //频道或流索引变化时才继续
        if(pinDao != null && (!pidEquals || !streamIndexEquals)) {
            // Pending steps of any earlier trial are dropped before a new one is considered.
            cancelTimers();
            sourceTrialActive = false;//每次开播都要考虑被动主动问题
            // Active only when the play lands on the requested index; e.g. requesting 2 and then
            // playing index 2 gives passive false, while an unrequested play (requestedStreamIndex
            // -1) is passive.
            passive = requestedStreamIndex != streamIndex;
            requestedStreamIndex = -1;
            currentPid = pinDao.getPid();
            // The new pid and index are stored before the checks below, so a VIP user or a
            // rejected trial still stops the same play being handled twice.
            this.streamIndex = streamIndex;
            if(UserManager.getInstance().isVip()) {//会员用户, 中断流程
                log("VIP\u7528\u6237\uff0c\u4e2d\u65ad\u6d41\u7a0b");
                return;
            }
            if(!hasVipLevels()) {//无vip源
                log("\u65e0vip\u6e90");
                return;
            }
            // Checks the configuration, the channel or group range, and the usage counter chosen
            // by the passive value just set.
            if(!validateSourceTrial()) {//判断数据是否有效
                log("\u65e0\u6548\u6570\u636e");
                return;
            }
            if(!pidEquals) {//不同的频道
                log("\u4e0d\u540c\u7684\u9891\u9053\uff0c\u8d77\u64ad\u6210\u529f\u89e6\u53d1");
                //是否是vip源
                if(isCurrentStreamVip()) {
                    //记录主动开播
                    log("\u8d77\u64adVIP\u6e90");
                    //通知起播VIP源
                    if(listener != null) {
                        listener.onVipStart();
                    }
                    // Already on a VIP level, so the timed trial starts now and counts against the
                    // active or passive quota.
                    startActiveTrial();
                } else {//普通清晰度, 启动被动试看
                    log("\u89e6\u53d1\u88ab\u52a8\u6362\u6e90");
                    // On a normal level of a new channel, schedules an automatic switch to the
                    // first VIP level.
                    startPassiveTrial();
                }
            } else {//同一个频道
                log("\u540c\u4e00\u4e2a\u9891\u9053\uff0c\u8d77\u64ad\u6210\u529f\u89e6\u53d1");
                // Same channel with a changed index: only a VIP level starts a trial, and
                // returning to a normal level starts nothing.
                if(isCurrentStreamVip()) {
                    //记录主动开播
                    log("\u8d77\u64adVIP\u6e90");
                    //通知起播VIP源
                    if(listener != null) {
                        listener.onVipStart();
                    }
                    startActiveTrial();
                }
            }
        } else {
            log("\u76f8\u540c\u7684\u6e90 \u4e2d\u65ad\u6d41\u7a0b: " + streamIndex + ", " + this.streamIndex);
        }
    }

    public final void startMemberTrial(PinDao pinDao) {
        // Runs the timed channel trial: finds the first valid configuration matching the channel
        // or group, then schedules sale image, default UI countdown, trial end and play-count save
        // on the handler.
        if(UserManager.getInstance().isVip()) {
            log("\u4f1a\u5458\u7528\u6237\uff0c\u4e0d\u89e6\u53d1\u63d0\u793a");
            return;
        }
        log("\u5f00\u59cb\u4f1a\u5458\u9891\u9053\u8bd5\u770b\u63d0\u793a\u6d41\u7a0b");
        //拿到核验数据
        pindaoWatch = findMatchingWatch(pinDao, currentGroup);
        if(pindaoWatch == null) {//没有核验数据
            log("\u6ca1\u6709\u627e\u5230\u8bd5\u770b\u6570\u636e");
            return;
        }
        //运营图(试看核验数据的)
        saleImageUrl = pindaoWatch.getSaleImage();
        // Set even when the same pid replays, so isTrialActive stays true while that channel's
        // trial is still running.
        pindaoTrialActive = true;
        //pid不相同时才开始新的试看流程
        if(pinDao != null && !TextUtils.equals(trialPid, pinDao.getPid())) {
            cancelTimers();//取消之前流程
            //运营图 延迟Time后显示
            //默认UI 延迟Time + 运营图展示时间
            int saleImageDelay = pindaoWatch.getSaleImageDelay();
            trialPid = pinDao.getPid();
            SessionConfig.getInstance().putValue("id_renmelix_channel", "renmelix_stream");
            uploadPlayTrial();
            //运营图
            sendDelayedMessage(CODE_SHOW_ITEM_SALE_IMAGE, saleImageDelay * 1000L);
            //默认UI展示时间
            int imageShowTime = saleImageDelay + pindaoWatch.getSaleImageShows();
            remainingSeconds = pindaoWatch.getLimitSeconds() - imageShowTime;
            sendDelayedMessage(CODE_SWITCH_DEFAULT_UI, imageShowTime * 1000L);
            //设置试看完成
            sendDelayedMessage(CODE_ITEM_TRIAL_END, pindaoWatch.getLimitSeconds() * 1000L);
            // Since cancelTimers removes every message, the play count is saved only when the
            // trial lasts its first 10 seconds.
            sendDelayedMessage(CODE_ITEM_TRIAL_PLAY_TIMES, 10000);
            log("\u5ef6\u8fdf" + pindaoWatch.getSaleImageDelay() + "S\u5c55\u793a\u8fd0\u8425\u56fe\uff0c" + (pindaoWatch.getSaleImageDelay() + pindaoWatch.getSaleImageShows()) + "S\u5c55\u793a\u9ed8\u8ba4UI\uff0c\u603b\u8bd5\u770b" + pindaoWatch.getLimitSeconds() + "S");
        } else {//相同的pid
            log("\u76f8\u540c\u7684\u8d77\u64ad \u4e2d\u65ad\u9891\u9053\u8bd5\u770b\u6d41\u7a0b");
        }
    }

    /**
     * 选择了某个流
     */
    public void onStreamSelected(int streamIndex) {
        // Records the chosen index and marks a source trial active, so the next onChannelPlay
        // treats a play at this index as active and onStreamFailed counts failures.
        requestedStreamIndex = streamIndex;
        sourceTrialActive = true;
        PinDao pinDao = PlayerState.currentChannel;
        if(pinDao != null) {
            currentPid = pinDao.getPid();
        }
    }

    public boolean onStreamFailed(int streamIndex) {
        // Returns false only after switching to a normal level; true when outside a source trial,
        // when disabled, for VIP users or member channels, and while VIP levels remain to try.
        if(!sourceTrialActive || !enabled || UserManager.getInstance().isVip()) return true;
        PinDao pinDao = PlayerState.currentChannel;
        if(pinDao == null || ChannelChecker.isMemberChannel(pinDao)) return true;
        failCount ++;
        //失败次数大于超清个数, 全失败, 使用普通清晰度
        if(failCount >= countHighQualityLevels()) {
            failCount = 0;
            // While this flag is set, startPassiveTrial skips this channel for this user.
            String aPlayFailCountKey = buildKey(pinDao.getPid()) + "_streamFail";
            LocalStore.getInstance().putBoolean(aPlayFailCountKey, true);
            log("\u8bb0\u5f55\u64ad\u653e\u5931\u8d25: " + aPlayFailCountKey);
            switchToNormalStream(false);
            return false;
        } else {//没有全失败
            //这种情况要记录
            if(!passive) {
                // In an active trial the failed index is kept as the requested one, so
                // onChannelPlay compares the next play against it.
                requestedStreamIndex = streamIndex;
            }
        }
        return true;
    }

    public final void sendDelayedMessage(int what, long delay) {
        if(handler == null) {
            return;
        }
        // Zero or negative delays post at once; delivery is always on the main looper.
        if(delay <= 0) {
            handler.sendEmptyMessage(what);
        } else {
            handler.sendEmptyMessageDelayed(what, delay);
        }
    }

    /**
     * 结束所有流程
     * 1.项目试看时
     * 2.源试看时(主动)
     */
    public void cancelTimers() {
        if(listener != null) {
            // Reports -1, the idle countdown value, before pending messages are removed.
            listener.onCountdownTick(-1);
        }
        if(handler != null) {
            // A null token removes every message and callback, so all scheduled steps of both
            // trial kinds are dropped together.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean hasRemainingQuota(PinDao pinDao, PGroup group) {
        // True while this user's stored play count for the channel is below limitNum of the first
        // matching valid configuration; e.g. limitNum 3 allows counts 0, 1 and 2.
        if(pinDao == null || TextUtils.isEmpty(pinDao.getPid())) {
            return false;
        }
        if(pindaoWatchList == null || pindaoWatchList.isEmpty()) {
            return false;
        }
        PindaoTryWatch matchingWatch = findMatchingWatch(pinDao, group);
        if(matchingWatch == null) {
            return false;
        }
        String playCountKey = getPlayCountKey(pinDao.getPid());
        int playCount = LocalStore.getInstance().getInt(playCountKey, 0);
        return playCount < matchingWatch.getLimitNum();
    }

    public void onManualSwitch(int targetStreamIndex) {
        PinDao pinDao = PlayerState.currentChannel;
        if(enabled && !ChannelChecker.isMemberChannel(pinDao)) {
            // reset clears currentPid and the index, so the next onChannelPlay takes the
            // different-channel path.
            reset();
            boolean levelVip = isLevelVip(targetStreamIndex);
            // A switch to a VIP level is an active trial; a switch to a normal level is marked
            // passive with no source trial running.
            passive = !levelVip;
            sourceTrialActive = levelVip;
            requestedStreamIndex = targetStreamIndex;
        }
        if(pinDao != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("channelId", pinDao.getPid());
            map.put("channelName", pinDao.getPName());
            DataUploader.uploadUm(AppContext.context, "manual_switch_stream", map);
        }
        // The stream change is requested for every caller, including member channels and a
        // disabled feature.
        PluginManager.changeStreamByIndex(targetStreamIndex);
    }

    /**
     * 查找匹配给定频道或频道组的试看配置
     */
    public final PindaoTryWatch findMatchingWatch(PinDao pinDao, PGroup group) {
        // Returns the first valid entry in list order that matches, so earlier entries win when
        // ranges overlap.
        if(pindaoWatchList == null || pindaoWatchList.isEmpty()) {
            return null;
        }
        for (PindaoTryWatch watch : pindaoWatchList) {
            if(!isWatchValid(watch)) continue;
            if(matchesWatch(watch, pinDao, group)) {
                return watch;
            }
        }
        return null;
    }

    public final boolean isWatchValid(PindaoTryWatch watch) {
        // A usable entry needs positive limitNum and limitSeconds and non-empty ranges.
        return watch != null
                && watch.getLimitNum() > 0
                && watch.getLimitSeconds() > 0
                && !TextUtils.isEmpty(watch.getRanges());
    }

    public final boolean matchesWatch(PindaoTryWatch watch, PinDao pinDao, PGroup group) {
        if(watch == null) return false;
        String ranges = watch.getRanges();
        if(TextUtils.isEmpty(ranges)) return false;
        // Ids are compared exactly as split on commas, with no trimming, so "a, b" matches "a" and
        // " b" but not "b".
        List<String> rangeIds = Arrays.asList(ranges.split(","));
        // rangeType 1 matches the channel pid, 2 the group id, and any other type matches nothing.
        if(watch.getRangeType() == 1) {//可试看频道
            if(pinDao == null || TextUtils.isEmpty(pinDao.getPid())) {
                return false;
            }
            return rangeIds.contains(pinDao.getPid());
        }
        if(watch.getRangeType() == 2) {//可试看频道组
            if(group == null || TextUtils.isEmpty(group.getGId())) {
                return false;
            }
            return rangeIds.contains(group.getGId());
        }
        return false;
    }

    /**
     * 展示套餐界面
     */
    public void showProductDialog(int countdown) {
        // Opens the package dialog through an app-wide broadcast; -1 comes from the channel trial
        // end and the product helpers, 15 from the end of a source trial.
        log("\u5c55\u793a\u5957\u9910: " + countdown);
        Intent intent = new Intent("ACTION_SHOW_PRODUCTDIALOG");
        intent.putExtra("product_countdown", countdown);
        AppContext.context.sendBroadcast(intent);
    }

    public void setListener(RenmeLixListener listener) {
        this.listener = listener;
    }

    private void notifyPlayableChanged(boolean playing) {
        if(listener != null) {
            listener.onPlayableChanged(playing);
        }
    }

    /**
     * 结束试看
     */
    public void endTrial(final boolean secure) {
        // secure is passed to onPlayableChanged; off the main thread, the call is handed to
        // ThreadUtils instead of being made directly.
        if(listener != null) {
            if(DeviceUtils.isOnMainThread()) {
                listener.onPlayableChanged(secure);
            } else {
                ThreadUtils.getInstance().execute(() -> {
                    notifyPlayableChanged(secure);
                });
            }
        }
        // Clears pending messages and trialPid, so the next member-channel play starts a new
        // trial.
        cancelTimers();
        trialPid = "";
    }

    public final void startPassiveTrial() {
        // Schedules the automatic switch to a VIP level after beforeSeconds, optionally preceded
        // by a per-second countdown; low-performance devices and channels flagged by
        // onStreamFailed are skipped.
        if(LowPerfChecker.isLowPerf()) {
            log("\u4f4e\u6027\u80fd\u8bbe\u5907 \u4e0d\u8d70\u88ab\u52a8\u8bd5\u770b");
            return;
        }
        PinDao pinDao = PlayerState.currentChannel;
        if(pinDao == null || TextUtils.isEmpty(pinDao.getPid())) {
            return;
        }
        String aPlayFailCountKey = buildKey(pinDao.getPid()) + "_streamFail";
        if(LocalStore.getInstance().getBoolean(aPlayFailCountKey, false)) {
            log("\u5f53\u5929\u64ad\u653e\u5931\u8d25\u8fc7");
            return;
        }
        // sourceWatch is read without a null check here; the only call, from onChannelPlay, comes
        // after validateSourceTrial has passed.
        long beforeSeconds = sourceWatch.getBeforeSeconds() * 1000L;
        log("\u88ab\u52a8\u8bd5\u770b\u6e90\u5ef6\u8fdf: " + beforeSeconds);
        if(beforeSeconds <= 0L) {
            switchToVipSource();
            return;
        }
        // The countdown cannot be longer than the delay: with beforeSeconds 10 and
        // previewCountdown 3, ticks 3, 2, 1, 0 arrive at 7, 8, 9 and 10 s and CODE_GO_VIP also at
        // 10 s; previewCountdown 15 starts the countdown at 10 immediately.
        int preview = Math.min(sourceWatch.getPreviewCountdown(), sourceWatch.getBeforeSeconds());
        if(preview > 0) {
            //开启倒计时
            countdown = preview;
            startCountdown = preview;
            sendDelayedMessage(CODE_COUNTDOWN, (sourceWatch.getBeforeSeconds() - preview) * 1000L);
        }
        //CountDown触发完成后, 触发CODE_GO_VIP
        sendDelayedMessage(CODE_GO_VIP, beforeSeconds);
    }

    public final void startActiveTrial() {
        // Counts one use of the active or passive quota, then schedules the sale image, the
        // default UI countdown and the return to a normal level.
        sourceTrialActive = true;
        String key = buildKey(passive ? "ktrySouce_p" : "ktrySouce_a");
        // The counter is raised before limitSeconds is checked, so a zero limit still uses one
        // trial.
        int count = LocalStore.getInstance().getInt(key, 0) + 1;
        LocalStore.getInstance().putInt(key, count);
        log((passive ? "\u88ab\u52a8" : "\u4e3b\u52a8") + "\u8bd5\u770b\u6b21\u6570\u5df2\u4f7f\u7528: " + count);
        String saleImage = sourceWatch == null ? "" : sourceWatch.getSaleImage();
        int imageDelay = sourceWatch == null ? 0: sourceWatch.getSaleImageDelay();
        int imageShows = sourceWatch == null ? 0 : sourceWatch.getSaleImageShows();
        int imageShowsTotal = imageDelay + imageShows;
        int limitSeconds = sourceWatch == null ? 0 : sourceWatch.getLimitSeconds();
        if(limitSeconds <= 0) {
            log("\u8bd5\u770b\u603b\u65f6\u957f\u4e3a0\uff0c\u5207\u6362\u5230\u666e\u901a\u6e90");
            switchToNormalStream(false);
            return;
        }
        SessionConfig.getInstance().putValue("id_renmelix_stream", "renmelix_channel");
        uploadPlayTrial();
        //默认UI展示时间
        remainingSeconds = limitSeconds;
        // With no image delay or show time, the default UI appears at once with the full limit and
        // then ticks every second.
        if(imageShowsTotal <= 0) {
            log("\u76f4\u63a5\u5c55\u793a\u9ed8\u8ba4UI");
            if(listener != null) {
                listener.onShowDefaultUi(remainingSeconds);
            }
            sendDelayedMessage(CODE_SWITCH_DEFAULT_UI, 1000);
        } else {
            if(!TextUtils.isEmpty(saleImage)) {
                log(String.format("\u5ef6\u8fdf%sS\u5c55\u793a\u8fd0\u8425\u56fe: %s", imageDelay, saleImage));
                if(imageDelay <= 0) {
                    if(listener != null) {
                        listener.onSaleImage(saleImage);
                    }
                } else {
                    //CODE_SHOW_SALE_IMAGE
                    sendDelayedMessage(CODE_SHOW_SALE_IMAGE, imageDelay * 1000L);
                }
            } else {
                log("\u8fd0\u8425\u56fe\u4e3a\u7a7a\uff0c\u4e0d\u5c55\u793a");
            }
            log(String.format("\u5ef6\u8fdf%sS\u5c55\u793a\u9ed8\u8ba4UI", imageShowsTotal));
            // With delay 5, shows 10 and limit 60: image at 5 s, default UI at 15 s with
            // remainingSeconds 45, and CODE_TRIAL_END at 60 s.
            remainingSeconds -= imageShowsTotal;
            sendDelayedMessage(CODE_SWITCH_DEFAULT_UI, imageShowsTotal * 1000L);
        }
        log(String.format("\u5ef6\u8fdf%sS\u5207\u56de\u666e\u901a\u6e90", limitSeconds));
        sendDelayedMessage(CODE_TRIAL_END, limitSeconds * 1000L);
    }

    public final void switchToNormalStream(boolean showDialog) {
        // Ends the source trial and switches to the first level that is not "2", e.g.
        // ["2","1","0"] gives index 1; if every level is "2", endTrial(true) runs instead.
        sourceTrialActive = false;
        log("\u5207\u56de\u666e\u901a\u6e90");
        cancelTimers();
        Map<String, List<String>> levelMap = SessionConfig.getInstance().getLevelMap();
        if(levelMap == null || levelMap.isEmpty()) {
            return;
        }
        if(levelMap.containsKey("levels")) {
            //看会员不用解析了
            if(UserManager.getInstance().isVip()) {
                return;
            }
            List<String> levels = levelMap.get("levels");
            if(levels != null && !levels.isEmpty()) {
                int streamIndex = -1;
                for (int i = 0; i < levels.size(); i++) {
                    if(!TextUtils.equals(levels.get(i), "2")) {
                        streamIndex = i;
                        break;
                    }
                }
                // The toast text depends on showDialog: true after a trial ran out, false after
                // failures or a zero limit.
                showToastMessage(showDialog ? "\u8d85\u6e05\u753b\u8d28\u8bd5\u770b\u7ed3\u675f" : "\u8d85\u6e05\u753b\u8d28\u8bd5\u770b\u5931\u8d25");
                if(streamIndex < 0) {//此视频没有平常画质
                    endTrial(true);
                    return;
                }
                PluginManager.changeStreamByIndex(streamIndex);
                if(showDialog) {
                    // Only a trial that ran out opens the product dialog, with a 15 second
                    // countdown.
                    showProductDialog(15);
                }
                return;
            }
        }
    }

    /**
     * 切换流程
     */
    public void switchToVipSource() {
        log("\u88ab\u52a8\u8bd5\u770b\u6e90\u5f00\u59cb: ");
        // Switches to the first "2" level, e.g. ["1","0","2","2"] gives index 2, and marks the
        // source trial active; nothing happens for VIP users or without a "2" level.
        Map<String, List<String>> levelMap = SessionConfig.getInstance().getLevelMap();
        //看会员不用解析了
        if(levelMap == null || levelMap.isEmpty() || !levelMap.containsKey("levels") || UserManager.getInstance().isVip()) {
            log("\u88ab\u52a8\u8bd5\u770b\u6ca1\u6709\u8d85\u6e05\u6e901");
            return;
        }
        List<String> levels = levelMap.get("levels");
        if(levels != null && !levels.isEmpty()) {
            int streamIndex = -1;
            for (int i = 0; i < levels.size(); i++) {
                if(TextUtils.equals(levels.get(i), "2")) {
                    streamIndex = i;
                    break;
                }
            }
            log("\u88ab\u52a8\u8bd5\u770b\u6e90 index: " + streamIndex);
            if(streamIndex >= 0) {
                sourceTrialActive = true;
                PluginManager.changeStreamByIndex(streamIndex);
            }
            return;
        }
        log("\u88ab\u52a8\u8bd5\u770b\u6ca1\u6709\u8d85\u6e05\u6e902");
    }

    public void checkTrialAllowed(int streamIndex, TrialCallback callback) {
        // Answers through the callback whether a switch to streamIndex may go ahead; only index 2,
        // for an enabled non-VIP user on a non-member channel, is checked against the
        // configuration and the active counter.
        if(callback == null) return;
        if(ChannelChecker.isMemberChannel(PlayerState.currentChannel)) {
            callback.onResult(true);
            return;
        }
        if(streamIndex != 2 || !enabled || UserManager.getInstance().isVip()) {
            callback.onResult(true);
            return;
        }
        // validateSourceTrial reads passive to choose which counter and limit to check. Setting it
        // false here makes it check the active quota, and it is set back to its earlier value on
        // both paths afterwards.
        boolean wasPassive = passive;
        passive = false;
        if(!validateSourceTrial()) {//数据已经不合法
            passive = wasPassive;
            log("\u6570\u636e\u4e0d\u5408\u6cd5");
            callback.onResult(false);
            return;
        }
        passive = wasPassive;
        // hasActiveTryQuota always reads the active counter, whatever passive holds now.
        if(!hasActiveTryQuota()) {
            log("\u8d85\u8fc7\u4e3b\u52a8\u8bd5\u770b\u6b21\u6570");
            callback.onResult(false);
            return;
        }
        callback.onResult(true);
    }

    public final boolean validateSourceTrial() {
        // True when a source configuration with a positive limit exists, the user is not VIP, the
        // channel pid (rangeType 1) or group id is listed in ranges, and the counter chosen by
        // passive is below its limit.
        if(sourceWatch == null || sourceWatch.getLimitSeconds() <= 0 || UserManager.getInstance().isVip()) {//试看不存在
            log(sourceWatch == null ? "source data null" : "[" + sourceWatch.toString() + "]");
            return false;
        }
        String ranges = sourceWatch.getRanges();
        if(TextUtils.isEmpty(ranges)) {
            log("\u8bd5\u770b\u6570\u636e\u6ca1\u6709\u6295\u653e\u9891\u9053\u3001\u9891\u9053\u7ec4");
            return false;
        }
        String[] split = ranges.split(",");
        if(split == null || split.length <= 0) {
            log("\u8bd5\u770b\u6570\u636e\u6ca1\u6709\u6295\u653e\u9891\u9053\u3001\u9891\u9053\u7ec4");
            return false;
        }
        List<String> asList = Arrays.asList(split);
        // Unlike matchesWatch, every rangeType other than 1 is checked against the group.
        if(sourceWatch.getRangeType() == 1) {//可试看频道
            PinDao pinDao = PlayerState.currentChannel;
            if(pinDao == null || TextUtils.isEmpty(pinDao.getPid())) {
                log("\u5f53\u524d\u9891\u9053\u4e0d\u652f\u6301\u8bd5\u770b1");
                return false;
            }
            if(!asList.contains(pinDao.getPid())) {
                log("\u5f53\u524d\u9891\u9053\u4e0d\u652f\u6301\u8bd5\u770b1");
                return false;
            }
        } else {//可试看频道组
            if(currentGroup == null || TextUtils.isEmpty(currentGroup.getGId())) {
                log("\u5f53\u524d\u9891\u9053\u7ec4\u4e0d\u652f\u6301\u8bd5\u770b1");
                return false;
            }
            if(!asList.contains(currentGroup.getGId())) {
                log("\u5f53\u524d\u9891\u9053\u7ec4\u4e0d\u652f\u6301\u8bd5\u770b1");
                return false;
            }
        }
        String key = buildKey(passive ? ("ktrySouce_p") : ("ktrySouce_a"));
        // With limitPassiveNum 3, a passive counter of 3 is rejected; at 2 it passes, and
        // startActiveTrial then raises it to 3.
        if(LocalStore.getInstance().getInt(key, 0) >= (passive ? sourceWatch.getLimitPassiveNum() : sourceWatch.getLimitActiveNum())) {
            log("\u8d85\u8fc7\u8bd5\u770b\u6b21\u6570: ");
            return false;
        }
        return true;
    }

    public boolean hasActiveTryQuota() {
        if(!enabled) return false;
        // Same key startActiveTrial raises for active trials.
        String key = buildKey(("ktrySouce_a"));
        return LocalStore.getInstance().getInt(key, 0) < sourceWatch.getLimitActiveNum();
    }

    public void clearWatchData() {
        // The list is cleared in place rather than replaced; the loaded source configuration is
        // dropped too.
        if(pindaoWatchList != null) {
            pindaoWatchList.clear();
        }
        sourceWatch = null;
    }

    /**
     * UI contract driven by this class; the handler-driven callbacks arrive on the main thread.
     */
    public interface RenmeLixListener {
        /**
         * 展示运营图
         */
        void onSaleImage(String saleImage);

        /**
         * 展示默认UI
         * @param remainingSeconds 剩余试看秒数
         */
        void onShowDefaultUi(int remainingSeconds);

        /**
         * 试看结束
         */
        void onPlayableChanged(boolean playing);

        /**
         * 起播VIP源
         */
        void onVipStart();

        /**
         * 试看流程倒计时
         */
        void onCountdownTick(int countdown);

        /**
         * 重置
         */
        void onReset();
    }

    public boolean isTrialActive() {
        // True during either a source trial or a member-channel trial.
        return sourceTrialActive || pindaoTrialActive;
    }

    public final Map<String, Object> buildUploadParams() {
        // Describes the running trial for analytics: a source trial reports sourceWatch's id and
        // whether it is passive or active; otherwise pindaoWatch's id and an empty isActive.
        Map<String, Object> map = new HashMap<>();
        map.put("trialType", sourceTrialActive ? "VIP\u6e90\u8bd5\u770b" : "VIP\u9891\u9053\u8bd5\u770b");
        PinDao pinDao = PlayerState.currentChannel;
        map.put("channelId", pinDao == null ? "" : pinDao.getPid());
        map.put("channelName", pinDao == null ? "" : pinDao.getPName());
        map.put("channelgroupId", currentGroup == null ? "" : currentGroup.getGId());
        String trialId;
        if (sourceTrialActive) {
            trialId = sourceWatch == null ? "" : String.valueOf(sourceWatch.getId());
        } else {
           trialId = pindaoWatch == null ? "" : String.valueOf(pindaoWatch.getId());
        }
        map.put("trialId", trialId);
        map.put("isActive", sourceTrialActive ? (passive ? "\u88ab\u52a8" : "\u4e3b\u52a8") : "");
        map.put("sessionId", SessionConfig.getSessionId());
        return map;
    }

    public final void uploadPlayTrial() {
        DataUploader.uploadUm(AppContext.context, "play_trial", buildUploadParams());
    }

    public final void uploadCountdownEvent() {
        // Sent once per passive countdown from its first tick; skipped when no channel is playing.
        PinDao pinDao = PlayerState.currentChannel;
        if(pinDao == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("channelId", pinDao.getPid());
        map.put("channelName", pinDao.getPName());
        map.put("channelgroupId", currentGroup == null ? "" : currentGroup.getGId());
        DataUploader.uploadUm(AppContext.context, "trial_countdown", map);
    }

    public void maybeShowProduct() {
        // Unlike showProductIfTrial, also requires the feature to be enabled and the current
        // levels to include a VIP level.
        if(enabled && hasVipLevels() && isTrialActive()) {
            showProductDialog(-1);
        }
    }

    public void reset() {
        // Returns session fields to idle, leaving loaded configuration, enabled and startCountdown
        // untouched, then drops pending messages and notifies the listener.
        countdown = -1;
        currentPid = null;
        trialPid = null;
        currentGroup = null;
        failCount = 0;
        streamIndex = -1;
        pindaoTrialActive = false;
        saleImageUrl = null;
        passive = false;
        requestedStreamIndex = -1;
        remainingSeconds = 0;
        sourceTrialActive = false;
        cancelTimers();
        if(listener != null) {
            listener.onReset();
        }
    }

    public void uploadMemberPopupShow() {
        DataUploader.uploadUm(AppContext.context, "member_popup_show", buildUploadParams());
    }

    /**
     * 触发showDialog
     * @return true 代表由当前试看逻辑拦截并触发dialog, false表示没有拦截
     */
    public boolean showProductIfTrial() {
        // Lets callers route a purchase prompt through this class only while a source or channel
        // trial is active.
        if(!isTrialActive()) {
            return false;
        }
        showProductDialog(-1);
        return true;
    }

}
