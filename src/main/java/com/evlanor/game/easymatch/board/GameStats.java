/*
 * Keeps one game's score, turn count and clock, draws them as two text lines, and on finish works
 * out a time bonus and submits the total to RecordStore. updateTime must run before draw, since it
 * sets the shared Date that both draw and getTimeText format. pause and resume shift startTime and
 * endTime by the paused span, so paused time is not counted. draw rebuilds its cached strings only
 * when the shown second, the score or the turns change.
 */
package com.evlanor.game.easymatch.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.evlanor.game.easymatch.RecordStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GameStats {

	private RecordStore recordStore;

	private boolean newRecord;

	private int score;
	private int turns;
	private int level;
	private int bonus;

	private int x;
	private int y;

	private long startTime;
	private long endTime;
	private long lastScoreTime;
	private long elapsed;
	private long finalTime;
	/**
	 * Starts at -1 so the first draw formats timeText.
	 */
	private long lastShownSecond = -1;
	private long pauseStart;

	private Paint paint;
	private boolean finished;

	private String timeText;
	private String scoreText;

	private int lastShownScore;
	private int lastShownTurns;

	private SimpleDateFormat timeFormat;

	private Date date;
	private StringBuilder textBuilder;

	public GameStats(Context context, int posX, int posY) {
		x = posX;
		y = posY;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(32);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		recordStore = new RecordStore(context);
		textBuilder = new StringBuilder(128);
		timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
		// A duration, not a time of day, so no zone offset is added.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		date = new Date();
		reset();
	}

	public void finish() {
		finished = true;
		
		// The elapsed milliseconds, capped like the clock, are kept in finalTime so updateTime can
		// show the final time once finished.
		long time = System.currentTimeMillis() - startTime;
		finalTime = Math.min(time, endTime - startTime);
		
		time /= 1000;
		// Time is cut to whole seconds first; for level 2, 60 s and 20 turns the bonus is 5000 × 2
		// / 80 + 200 = 325.
		bonus = (int) (5000 * level / (time + turns)) + (100 * level);
		newRecord = recordStore.submit(level, score + bonus, turns, finalTime);

		recordStore.save();
	}

	public void draw(Canvas canvas) {

		StringBuilder builder = textBuilder;

		if (elapsed / 1000 != lastShownSecond) {
			lastShownSecond = elapsed / 1000;
			builder.setLength(0);
			timeText = builder.append(timeFormat.format(date)).toString();
		}

		canvas.drawText(timeText, x + 385, y + 55, paint);

		if (score != lastShownScore || turns != lastShownTurns) {
			builder.setLength(0);
			scoreText = builder.append("Score: ").append(score).append(" / ").append(turns).toString();
			lastShownTurns = turns;
			lastShownScore = score;
		}

		canvas.drawText(scoreText, x + 115, y + 55, paint);
	}

	public int getBonus() {
		return bonus;
	}

	public String getTimeText() {
		return timeFormat.format(date);
	}

	public int getTotal() {
		return score + bonus;
	}

	public int getLevel() {
		return level;
	}

	public int getScore() {
		return score;
	}

	public int getTurns() {
		return turns;
	}

	public void addMatchPoints(long time) {
		score += 100;
		// Trace: a match 2000 ms after the previous one scores 100 + 20 + 100 / 1 = 220; after
		// 6000 ms it scores 100 + 0 + 100 / 4 = 125; under 1250 ms matchPoint is 0 and the last
		// term is a flat 100.
		long delta = time - lastScoreTime;
		if (delta <= 5000)
			score += delta / 100;

		long matchPoint = delta / 1250;
		if (matchPoint <= 0)
			score += 100;
		else
			score += 100 / matchPoint;
		lastScoreTime = time;
	}

	public void incrementTurns() {
		++turns;
	}

	public boolean isNewRecord() {
		return newRecord;
	}

	public void pause() {
		pauseStart = System.currentTimeMillis();
	}

	public void reset() {
		finished = false;
		score = 0;
		turns = 0;
		// -1 forces draw to build scoreText on the first frame after reset.
		lastShownTurns = -1;
		lastShownScore = -1;
		startTime = System.currentTimeMillis();
		// The clock stops at 59:00, which still fits the mm:ss format.
		endTime = startTime + 1000 * 60 * 59;
		lastScoreTime = startTime;
		finalTime = endTime;
	}

	public void resume() {
		long time = System.currentTimeMillis() - pauseStart;
		// Moving both ends keeps the 59-minute cap measured from the shifted start.
		startTime += time;
		endTime += time;
	}

	public void setLevel(final int pLevel) {
		this.level = pLevel;
	}

	public void updateTime(final long time) {

		if (finished) {
			date.setTime(finalTime);
			return;
		}

		elapsed = time - startTime;
		if (elapsed > endTime - startTime)
			elapsed = endTime - startTime;
		date.setTime(elapsed);
	}
}
