/*
 * Drives the menu activity through Robolectric and the "details" preferences file. It seeds stored
 * records and checks how the menu prints them. It checks that the sound toggle flips its icon and
 * is written out on pause. It also checks that each level button launches the play screen with its
 * level number and logs an analytics event. Records are written before setup, or between pause and
 * resume, because the menu is expected to read them when it resumes.
 */
package com.evlanor.game.easymatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("details", 0);

    private String text(MainActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsStoredRecordsAndThoseSavedSinceOnResume() {
        // Each record is score;turns;milliseconds, so 83000 ms shows as 01:23. A non-numeric score
        // such as "fast" must show as No record, the same as a level with nothing stored.
        preferences.edit().putString("record_beginner", "1200;35;83000")
                .putString("record_easy", "fast;35;83000").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity menu = controller.get();

        assertEquals("Beginner", text(menu, R.id.beginner_btn));
        assertEquals("Hard", text(menu, R.id.hard_btn));
        assertEquals("Score: 1200 / 35   Time: 01:23", text(menu, R.id.beginner_record));
        assertEquals("No record", text(menu, R.id.easy_record));
        assertEquals("No record", text(menu, R.id.hard_record));

        // Writing between pause and resume proves the records are reread on every resume, not only
        // at creation; 61000 ms becomes 01:01.
        controller.pause();
        preferences.edit().putString("record_hard", "900;40;61000").commit();
        controller.resume();
        assertEquals("Score: 900 / 40   Time: 01:01", text(menu, R.id.hard_record));
    }

    @Test
    public void soundButtonSwitchesIconAndIsStoredOnPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView sound = controller.get().findViewById(R.id.sound_btn);
        // getCreatedFromResId tells which drawable resource the icon was created from.
        assertEquals(R.drawable.sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());

        sound.performClick();
        assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        controller.pause();
        // The default passed to getBoolean is the opposite of the expected value, so the assert
        // only passes if false was really stored.
        assertFalse(preferences.getBoolean("sound", true));

        controller.resume();
        sound.performClick();
        controller.pause();
        assertEquals(R.drawable.sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertTrue(preferences.getBoolean("sound", false));
    }

    @Test
    public void eachLevelButtonStartsPlayWithItsLevelAndLogsIt() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.beginner_btn, R.id.easy_btn, R.id.normal_btn, R.id.hard_btn};
        String[] names = {"Beginner", "Easy", "Normal", "Hard"};
        for (int i = 0; i < 4; i++) {
            // Logs are cleared for each button so that entry 0 is the event from this click.
            ShadowLog.clear();
            menu.findViewById(buttons[i]).performClick();

            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
            // Levels are numbered 1 to 4 in button order; the default 0 would mean the extra is
            // missing.
            assertEquals(i + 1, started.getIntExtra("key_level", 0));
            String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
            assertTrue(event, event.startsWith("select_content ") && event.contains("item_name=" + names[i]));
        }
    }
}
