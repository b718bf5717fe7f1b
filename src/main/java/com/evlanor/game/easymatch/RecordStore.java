/*
 * Keeps each level's best record in memory and in the shared "details" preferences. The
 * constructor and loadAll read levels 1 to 4 from keys such as "record_easy", each stored as
 * "score;moves;timeMillis"; submit changes the in-memory copy and save writes all four back, but
 * only once some change has been made.
 */
package com.evlanor.game.easymatch;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class RecordStore {
    private HashMap<Integer, Record> records;
    private boolean dirty = false;
    private SharedPreferences preferences;
    private SimpleDateFormat dateFormat;
    private Date date;
    private StringBuilder builder;

    /**
     * Inverse of load's parsing: 1200 points, 35 moves and 65000 ms become "1200;35;65000".
     */
    private String serialize(Record r) {
        StringBuilder sb = builder;
        sb.setLength(0);
        sb.append(r.bestScore).append(";").append(r.bestMoves).append(";").append(r.bestTimeMillis);
        return sb.toString();
    }

    /**
     * Never returns null: an unknown level, a missing key, fewer than three fields or any parse
     * failure all yield a default Record, and values are copied into it only after all three
     * fields parse.
     */
    private Record load(int level) {
        Record r = new Record();
        String recordData = null;

        String key = null;
        switch (level) {
            case 1:
                key = "record_beginner";
                break;

            case 2:
                key = "record_easy";
                break;

            case 3:
                key = "record_normal";
                break;

            case 4:
                key = "record_hard";
                break;

            default:
                return r;
        }

        recordData = preferences.getString(key, null);
        if(recordData == null) return r;

        String[] data = recordData.split(";");

        if(data == null || data.length < 3) return r;

        try {
            int bestScore = Integer.parseInt(data[0]);
            // Out-of-range values are reset rather than rejected: a score above 999999 or below
            // zero becomes 0, as do negative moves or time.
            if(bestScore < 0 || bestScore > 999999) bestScore = 0;

            int bestMoves = Integer.parseInt(data[1]);
            if(bestMoves < 0) bestMoves = 0;

            long bestTimeMillis = Long.parseLong(data[2]);
            if(bestTimeMillis < 0) bestTimeMillis = 0;

            r.bestScore = bestScore;
            r.bestMoves = bestMoves;
            r.bestTimeMillis = bestTimeMillis;
            date.setTime(bestTimeMillis);
            // The time shows minutes and seconds only, so 65000 ms reads "01:05" and a duration of
            // 62 minutes 5 seconds reads "02:05".
            r.timeText = dateFormat.format(date);

        } catch (Exception e) {
            // Do nothing
        }

        return r;
    }

    public Record get(int level) {
        // Returns null for any level not in the map, which after loadAll means anything outside 1
        // to 4.
        return records.get(level);
    }

    public void loadAll() {
        records.clear();

        Record record = load(1);
        if(record != null) records.put(1, record);

        record = load(2);
        if(record != null) records.put(2, record);

        record = load(3);
        if(record != null) records.put(3, record);

        record = load(4);
        if(record != null) records.put(4, record);
    }


    /**
     * Replaces a record only when the new score is strictly higher, e.g. a best of 1200 is
     * replaced by 1500 but not by 1200; dirty is never cleared by this class, so the result tells
     * whether anything changed since construction.
     */
    public boolean submit(int level, final int score, final int bestMoves, final long timeMillis) {
        Record record = records.get(level);
        boolean created = false;
        if(record == null) {
            record = new Record();
            dirty = true;
            created = true;
        }

        if(record.bestScore < score) {
            dirty = true;

            record.level = level;

            record.bestScore = score;

            record.bestMoves = bestMoves;

            record.bestTimeMillis = timeMillis;
            date.setTime(timeMillis);
            record.timeText = dateFormat.format(date);
        }

        if(created) records.put(level, record);

        return dirty;
    }

    /**
     * Skips writing entirely when nothing has changed, and otherwise writes every level present in
     * the map, changed or not.
     */
    public void save() {
        if(!dirty) return;

        String key = null;
        String strRecord;
        Record r = null;

        r = records.get(1);
        if(r != null) {
            strRecord = serialize(r);
            key = "record_beginner";
            preferences.edit().putString(key, strRecord).apply();
        }

        r = records.get(2);
        if(r != null) {
            strRecord = serialize(r);
            key = "record_easy";
            preferences.edit().putString(key, strRecord).apply();
        }

        r = records.get(3);
        if(r != null) {
            strRecord = serialize(r);
            key = "record_normal";
            preferences.edit().putString(key, strRecord).apply();
        }

        r = records.get(4);
        if(r != null) {
            strRecord = serialize(r);
            key = "record_hard";
            preferences.edit().putString(key, strRecord).apply();
        }
    }

    public RecordStore(Context context) {
        records = new HashMap<>(5);
        preferences = context.getSharedPreferences("details", Context.MODE_PRIVATE);
        dateFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        // The stored time is a duration, so it is formatted without a zone offset.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = new Date();
        builder = new StringBuilder(128);

        // Runs last because load needs preferences, dateFormat and date already set.
        loadAll();
    }
}
