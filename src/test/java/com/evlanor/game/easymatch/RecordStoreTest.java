/*
 * Checks RecordStore, which reads each level's record from the "details" preferences as a
 * score;turns;milliseconds string. submit replaces a record only for a strictly higher score, save
 * writes it back, and a malformed or out-of-range string reads as an empty record.
 */
package com.evlanor.game.easymatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("details", 0);
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void onlyAStrictlyHigherScoreReplacesTheRecord() {
        // A half-hour offset must not move the record's minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        preferences.edit().putString("record_easy", "500;20;60000").commit();
        RecordStore store = new RecordStore(RuntimeEnvironment.getApplication());

        // An equal score of 500 is refused even with fewer turns and half the time; 501 wins
        // despite more turns and a slower time.
        assertFalse(store.submit(2, 500, 10, 30000));
        store.save();
        assertEquals("500;20;60000", preferences.getString("record_easy", null));

        assertTrue(store.submit(2, 501, 30, 90000));
        store.save();
        assertEquals("501;30;90000", preferences.getString("record_easy", null));
        // 90000 ms formats as 01:30.
        assertEquals("01:30", store.get(2).timeText);
    }

    @Test
    public void unreadableOrOutOfRangeDataGivesAnEmptyRecord() {
        // Beginner has a non-numeric turn count, easy lacks the time field, normal has a
        // seven-digit score with negative turns and time, and hard has nothing stored; all four
        // must read as zero and 00:00.
        preferences.edit().putString("record_beginner", "12;x;3000").putString("record_easy", "7;8")
                .putString("record_normal", "1000000;-1;-5").commit();
        RecordStore store = new RecordStore(RuntimeEnvironment.getApplication());

        for (int level = 1; level <= 4; level++) {
            Record record = store.get(level);
            assertEquals(0, record.bestScore);
            assertEquals(0, record.bestMoves);
            assertEquals("00:00", record.timeText);
        }
    }
}
