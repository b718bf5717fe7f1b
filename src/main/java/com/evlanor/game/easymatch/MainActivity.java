/*
 * Runs the level menu: four buttons start PlayActivity with a level from 1 to 4 in the "key_level"
 * extra and log the choice to Firebase Analytics, while a fifth toggles sound. The sound choice is
 * read from and written to the shared "details" preferences, and best records are reread from
 * RecordStore on every resume so results from a finished game appear on return. The Mobile Ads SDK
 * is started here on creation.
 */
package com.evlanor.game.easymatch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends Activity implements View.OnClickListener {
    private Button beginnerButton;
    private Button easyButton;
    private Button normalButton;
    private Button hardButton;
    private ImageView soundButton;

    private TextView beginnerRecord;
    private TextView easyRecord;
    private TextView normalRecord;
    private TextView hardRecord;

    private RecordStore recordStore;
    private SharedPreferences preferences;
    private FirebaseAnalytics firebaseAnalytics;
    private StringBuilder recordBuilder;

    /**
     * Read from the "sound" preference in onCreate, flipped by the sound button and saved back in
     * onPause.
     */
    private boolean soundOn;

    private void updateSoundIcon() {
        if(soundButton == null) return;

        soundButton.setImageResource(soundOn ? R.drawable.sound_on : R.drawable.sound_off);
    }

    /**
     * Maps levels 1 to 4 to their names and anything else to "unknown", then logs a select-content
     * event with content type "button"; firebaseAnalytics must already be set by onCreate.
     */
    private void logLevelSelected(int level) {
        String levelName;

        switch (level) {
            case 1:
                levelName = "Beginner";
                break;

            case 2:
                levelName = "Easy";
                break;

            case 3:
                levelName = "Normal";
                break;

            case 4:
                levelName = "Hard";
                break;

            default:
                levelName = "unknown";
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, levelName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void initAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Reuses one builder for every call; a record with 1200 points, 35 moves and a time of 65000
     * ms reads "Score: 1200 / 35   Time: 01:05".
     */
    private String formatRecord(Record record) {
        StringBuilder sb = recordBuilder;
        sb.setLength(0);
        sb.append("Score: ").append(record.bestScore).append(" / ").append(record.bestMoves).append("   Time: ").append(record.timeText);
        return sb.toString();
    }

    private void refreshRecords() {
        // The first call builds the store, which loads in its constructor; later calls reload so
        // records saved by a game played since then are shown.
        if(recordStore == null) recordStore = new RecordStore(this);
        else recordStore.loadAll();

        Record record = recordStore.get(1);
        // A level whose best score is zero or below leaves its view's text as it is.
        if(record != null && record.bestScore > 0) {
            beginnerRecord.setText(formatRecord(record));
        }

        record = recordStore.get(2);
        if(record != null && record.bestScore > 0) {
            easyRecord.setText(formatRecord(record));
        }

        record = recordStore.get(3);
        if(record != null && record.bestScore > 0) {
            normalRecord.setText(formatRecord(record));
        }

        record = recordStore.get(4);
        if(record != null && record.bestScore > 0) {
            hardRecord.setText(formatRecord(record));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each level button opens the game first and logs the pick after.
        if (id == R.id.beginner_btn) {
            Intent intent = new Intent();
            intent.setClass(this, PlayActivity.class);
            intent.putExtra("key_level", 1);
            startActivity(intent);

            logLevelSelected(1);

        } else if (id == R.id.easy_btn) {
            Intent intent = new Intent();
            intent.setClass(this, PlayActivity.class);
            intent.putExtra("key_level", 2);
            startActivity(intent);

            logLevelSelected(2);

        } else if (id == R.id.normal_btn) {
            Intent intent = new Intent();
            intent.setClass(this, PlayActivity.class);
            intent.putExtra("key_level", 3);
            startActivity(intent);

            logLevelSelected(3);

        } else if (id == R.id.hard_btn) {
            Intent intent = new Intent();
            intent.setClass(this, PlayActivity.class);
            intent.putExtra("key_level", 4);
            startActivity(intent);

            logLevelSelected(4);

        } else if (id == R.id.sound_btn) {
            // Only the field and icon change here; the value reaches preferences in onPause.
            soundOn=!soundOn;
            updateSoundIcon();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the hardware volume keys control the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.main);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        initAnalytics();

        // This is the same "details" file that PlayActivity and RecordStore use.
        preferences = getSharedPreferences("details", MODE_PRIVATE);

        recordBuilder = new StringBuilder(128);

        beginnerButton = findViewById(R.id.beginner_btn);
        beginnerButton.setOnClickListener(this);

        easyButton = findViewById(R.id.easy_btn);
        easyButton.setOnClickListener(this);

        normalButton = findViewById(R.id.normal_btn);
        normalButton.setOnClickListener(this);

        hardButton = findViewById(R.id.hard_btn);
        hardButton.setOnClickListener(this);

        beginnerRecord = findViewById(R.id.beginner_record);
        easyRecord = findViewById(R.id.easy_record);
        normalRecord = findViewById(R.id.normal_record);
        hardRecord = findViewById(R.id.hard_record);

        soundButton = findViewById(R.id.sound_btn);
        soundButton.setOnClickListener(this);
        // Sound defaults to on when no choice has been saved yet.
        soundOn = preferences.getBoolean("sound", true);
        updateSoundIcon();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause so that, when PlayActivity is opening, its read of "sound"
        // already sees the new value; apply updates the in-memory preferences at once and writes
        // to disk later.
        preferences.edit().putBoolean("sound", soundOn).apply();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show as well as on each return from a game.
        refreshRecords();
    }
}
