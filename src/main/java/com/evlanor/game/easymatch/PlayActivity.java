/*
 * Hosts one game session: it loads the chosen level on a worker thread, implements GameListener,
 * and turns each engine callback into a message for a main-thread handler that shows or removes a
 * banner, prepares or shows an interstitial, or finishes the activity. A completion count stored
 * as "complete_count" in the "details" preferences decides when the interstitial appears: it is
 * prepared at level load once the stored count is at least 29 and shown two seconds after a
 * completion takes it to 30 or more.
 */
package com.evlanor.game.easymatch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class PlayActivity extends Activity implements GameListener {
    private SharedPreferences preferences;

    private InterstitialAd interstitialAd;
    private long completeCount;
    private boolean levelStarted;

    private UiHandler uiHandler;
    private HandlerThread workerThread;
    private WorkerHandler workerHandler;

    private GameView gameView;
    private LinearLayout adLayout;
    private AdView adView;

    private long targetCount;
    private long delayMillis;

    /**
     * Created in onCreate, so it runs on the main thread; codes: 1 finishes, 2 shows a banner when
     * online, 3 destroys and hides the banner, 4 prepares the interstitial, 5 shows it.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        showBanner();
                    }
                    break;

                case 4:
                    loadInterstitial();
                    break;

                case 3:
                    if (adView != null) {
                        adView.destroy();
                        adView = null;
                    }

                    if (adLayout != null) adLayout.setVisibility(View.GONE);
                    break;

                case 1:
                    finish();
                    break;

                case 5:
                    showInterstitial();
                    break;
            }
        }
    }

    /**
     * Runs on workerThread; code 1, sent 100 ms after onCreate, loads the level off the main
     * thread.
     */
    private class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadLevel();
                    break;
            }
        }
    }

    private void loadLevel() {
        // Falls back to level 2 when the intent carries no "key_level" extra.
        int level = getIntent().getIntExtra("key_level", 2);
        boolean soundOn = preferences.getBoolean("sound", true);
        gameView.startLevel(level, soundOn);

        levelStarted = true;

        targetCount = 30;
        delayMillis = 2000;
        completeCount = preferences.getLong("complete_count", 0);
        // Example: a stored count of 29 prepares the ad now, so when this level's completion
        // raises the count to 30 the ad may already be loaded.
        if (levelStarted && completeCount >= targetCount - 1) {
            uiHandler.sendEmptyMessage(4);
        }
    }

    private AdSize calculateAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the screen width to density-independent pixels for the adaptive banner, e.g.
        // 1080 pixels at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(/*context=*/ this, adWidth);
    }

    /**
     * Keeps the new AdView in the field so message 3 and onDestroy can destroy it.
     */
    private void loadBannerAd(View vg) {
        LinearLayout layout = vg.findViewById(R.id.ad_layout);

        AdView adView = new AdView(this);
        adView.setAdUnitId(AppUtils.getBannerAdUnitId(this));
        layout.addView(adView);
        this.adView = adView;

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = calculateAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppUtils.getFullPageAdUnitId(this));
        interstitialAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Requests the next ad as soon as one is closed, so a later show has one
                        // ready.
                        requestInterstitial();
                    }
                });

        requestInterstitial();
    }

    private void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void showBanner() {
        if (adLayout == null) return;

        loadBannerAd(adLayout);
    }

    private void showInterstitial() {
        // With no ad loaded yet nothing happens and the stored count stays, so the next
        // completion, with the count still at or above 30, tries again.
        if (interstitialAd.isLoaded()) {
            preferences.edit().putLong("complete_count", 0).apply();
            interstitialAd.show();
        }
    }

    @Override
    public void onGameStart() {
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void onLevelComplete() {
        // Counts every finished level, persists the count at once and removes the banner; at 30 or
        // more the interstitial is shown after delayMillis, 2000 ms.
        completeCount++;
        preferences.edit().putLong("complete_count", completeCount).apply();
        uiHandler.sendEmptyMessage(3);

        if (completeCount >= targetCount) {
            uiHandler.sendEmptyMessageDelayed(5, delayMillis);
        }
    }

    @Override
    public void onGameExit() {
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        preferences = getSharedPreferences("details", MODE_PRIVATE);

        setContentView(R.layout.play);

        gameView = findViewById(R.id.game_view);
        gameView.setGameListener(this);
        adLayout = findViewById(R.id.ad_layout);

        uiHandler = new UiHandler();

        // The worker thread lives until onDestroy quits it.
        workerThread = new HandlerThread("WorkerThread");
        workerThread.start();
        workerHandler = new WorkerHandler(workerThread.getLooper());
        // Load the level on the worker thread after a short delay
        workerHandler.sendEmptyMessageDelayed(1, 100);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        gameView.release();
        workerThread.quit();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The game is paused before super.onPause and resumed after super.onResume, so it runs
        // only while the activity is in the foreground.
        gameView.pauseGame();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resumeGame();
    }
}
