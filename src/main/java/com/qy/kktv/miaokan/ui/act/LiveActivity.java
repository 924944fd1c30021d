/*
 * Plays PlayerState.currentChannel through PluginManager and draws the trial UI that
 * RenmeLixManager drives through listener callbacks: a tip text, a sale image and toasts. play
 * runs on create and on each new intent and always reads the channel from PlayerState, not from
 * the intent, so switch tasks must set that state before starting this screen. Callbacks other
 * than the sale image download touch views directly, so they must arrive on the main thread.
 */
package com.qy.kktv.miaokan.ui.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.live.Channel.PinDao;

import com.android.hd.clock.qy.R;
import com.starry.base.SSBaseActivity;
import com.vaci.tvsdk.plugin.PluginManager;

import app.net.HttpClient;
import app.player.PlayerState;
import app.renmelix.RenmeLixManager;
import app.util.SessionConfig;
import app.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The live screen: plays the current channel and shows the trial UI that RenmeLixManager asks for.
 */
public class LiveActivity extends SSBaseActivity implements RenmeLixManager.RenmeLixListener {

    /**
     * Public so the Launch harness can print their visibility and text.
     */
    public ImageView saleImage;
    public TextView trialTip;

    @Override
    public int getLayoutId() {
        return R.layout.activity_live;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saleImage = findViewById(R.id.sale_image);
        trialTip = findViewById(R.id.trial_tip);
        // Registered before play below, so the start event of the first stream already reaches
        // this activity.
        RenmeLixManager.getInstance().setListener(this);
        // Each stream start reaches the trial manager, as the player's start event.
        PluginManager.setStartListener(() -> RenmeLixManager.getInstance().onChannelPlay(PlayerState.currentGroup));
        play();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for anything that reads it later; play itself ignores the
        // intent.
        setIntent(intent);
        play();
    }

    private void play() {
        PinDao channel = PlayerState.currentChannel;
        // Nothing has been chosen, as when the screen opens without a switch request, so nothing
        // plays.
        if (channel == null) {
            return;
        }
        // A fresh copy of the channel's levels, one per stream, replaces any earlier entry before
        // playback starts; after switching to a channel with levels 1 and 2 the tests find exactly
        // that list.
        SessionConfig.getInstance().getLevelMap().put("levels", new ArrayList<>(channel.getLevelsList()));
        PluginManager.play(channel.getPid());
    }

    @Override
    public void onSaleImage(String url) {
        // Download and decode run on an OkHttp worker thread; only the view change is posted to
        // the UI thread.
        HttpClient.enqueue(url, new HttpClient.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that are not an image decode to null, and a failed download is ignored, so
                // the view keeps its previous state either way.
                if (bitmap != null) {
                    runOnUiThread(() -> {
                        saleImage.setImageBitmap(bitmap);
                        saleImage.setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    @Override
    public void onShowDefaultUi(int remainingSeconds) {
        saleImage.setVisibility(View.GONE);
        // The string resource takes the remaining seconds as its argument.
        showTip(getString(R.string.trial_remaining, remainingSeconds));
    }

    @Override
    public void onPlayableChanged(boolean playing) {
        // Only the end of playback is announced; a true value changes nothing on screen.
        if (!playing) {
            ToastUtils.show(this, getString(R.string.trial_end));
        }
    }

    @Override
    public void onVipStart() {
        ToastUtils.show(this, getString(R.string.trial_vip_start));
    }

    @Override
    public void onCountdownTick(int countdown) {
        // A negative count ends the countdown, and both views are hidden exactly as on reset.
        if (countdown < 0) {
            onReset();
        } else {
            showTip(getString(R.string.trial_countdown, countdown));
        }
    }

    @Override
    public void onReset() {
        saleImage.setVisibility(View.GONE);
        trialTip.setVisibility(View.GONE);
    }

    private void showTip(String text) {
        trialTip.setText(text);
        trialTip.setVisibility(View.VISIBLE);
    }
}
