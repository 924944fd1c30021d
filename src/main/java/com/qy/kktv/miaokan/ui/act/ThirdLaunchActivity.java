/*
 * Turns an intent from an outside caller into a channel-switch task and closes itself. When the
 * activity resumes, it reads the current intent, matches its action to a task type, and hands that
 * task to a ChannelDispatcher. It then finishes, so each resume handles one intent and the screen
 * does not stay open. onNewIntent swaps in the new intent and a fresh dispatcher before the next
 * onResume reads them.
 */
package com.qy.kktv.miaokan.ui.act;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.hd.clock.qy.R;
import com.qy.kktv.miaokan.console.IntentService;
import com.starry.base.SSBaseActivity;

import app.tv.main.core.channel.switcher.ChannelDispatcher;
import app.tv.main.core.channel.switcher.ChannelIdTask;
import app.tv.main.core.channel.switcher.ChannelNameTask;
import app.tv.main.core.channel.switcher.ChannelNumTask;
import app.tv.main.core.channel.switcher.NextChannelTask;
import app.tv.main.core.channel.switcher.PreChannelTask;
import app.base.common.util.AppStatus;
import app.base.common.util.ChannelConfig;
import app.base.common.util.FlagStore;
import app.log.core.printer.AppLog;

public class ThirdLaunchActivity extends SSBaseActivity{

    /**
     * Created lazily in dispatchChannelIntent and replaced by onNewIntent, so each delivered
     * intent gets its own dispatcher.
     */
    public ChannelDispatcher channelHandler;

    @Override
    public int getLayoutId(){
        return R.layout.activity_normal;
    }


    // Marks that the app was started from an outside caller.
    public static void enableFlag(Context context) {
        // Writes the flag only when it is not already set; repeated calls leave it unchanged.
        if (!FlagStore.isEnabled()) {
            FlagStore.setEnabled(true);
        }
    }

    public final void dispatchChannelIntent() {
        if (channelHandler == null) {
            channelHandler = new ChannelDispatcher();
        }
        // The dispatcher is created before this early return, so it exists even when the launch is
        // skipped.
        if (AppStatus.shouldSkipLaunch()){
            return;
        }
    	Intent intent = getIntent();
    	if(intent == null){
    	    return;
        }
        AppLog.error("ThirdLauncherSplashActivity", "intent:" + intent);
        String action = intent.getAction();
        AppLog.debug("ThirdLauncherSplashActivity", "action:" + action);
        if (TextUtils.isEmpty(action)) {
            AppLog.error("ThirdLauncherSplashActivity", "Action is null");
        } else {
            String from = intent.getStringExtra("from");
            // A missing "from" extra also counts as an outside caller, because equals(null) is
            // false, so the flag gets set.
            if (!getPackageName().equals(from)) {
                enableFlag(getApplicationContext());
            }
            // This null check keeps contains from throwing when the extra is absent.
            if (from != null) {
                if (from.contains("lejia_zm") && ChannelConfig.getChannel().equals("cjzm_2")) {
                    // The early return skips dispatch entirely for this caller and channel
                    // pairing.
                    finish();
                    return;
                }
            }
            // Each action accepts two constants. Number, id and name tasks receive the intent so
            // they can read its extras, while previous and next tasks get null.
            if (action.equals(IntentService.ACTION_CHANNEL_NUM) || action.equals(IntentService.ACTION_CHANNEL_NUM_ALT)){
                AppLog.error("ThirdLauncherSplashActivity", "chang channel num = " + intent.getStringExtra("channel_num"));
                channelHandler.dispatch(new ChannelNumTask(getApplicationContext(), intent));
            }else if (action.equals(IntentService.ACTION_PRE_CHANNEL) || action.equals(IntentService.ACTION_PRE_CHANNEL_ALT)) {
                AppLog.error("ThirdLauncherSplashActivity", "pre Channel");
                channelHandler.dispatch(new PreChannelTask(getApplicationContext(), null));
            } else if (action.equals(IntentService.ACTION_NEXT_CHANNEL) || action.equals(IntentService.ACTION_NEXT_CHANNEL_ALT)){
                AppLog.error("ThirdLauncherSplashActivity", "next Channel");
                channelHandler.dispatch(new NextChannelTask(getApplicationContext(), null));
            } else if (action.equals(IntentService.ACTION_CHANNEL_ID) || action.equals(IntentService.ACTION_CHANNEL_ID_ALT)){
                AppLog.error("ThirdLauncherSplashActivity", "channel id = " + intent.getStringExtra("channel_id"));
                channelHandler.dispatch(new ChannelIdTask(getApplicationContext(), intent));
            } else if(action.equals(IntentService.ACTION_CHANNEL_NAME) || action.equals(IntentService.ACTION_CHANNEL_NAME_ALT)) {
                AppLog.error("ThirdLauncherSplashActivity", "channel name");
                channelHandler.dispatch(new ChannelNameTask(getApplicationContext(), intent));
            }else{
                // An unknown action is only logged; no task is dispatched.
                AppLog.error("ThirdLauncherSplashActivity", "Action is invalid");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        channelHandler = new ChannelDispatcher();
        // Without setIntent, getIntent in dispatchChannelIntent would still return the intent that
        // first launched the activity.
        setIntent(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        dispatchChannelIntent();
        // Runs after every dispatch attempt, including early returns, so the activity closes on
        // each resume.
        finish();
    }

}
