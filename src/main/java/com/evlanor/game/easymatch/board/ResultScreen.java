/*
 * Draws the summary panel shown after a game: header, level, turns, score, time, bonus and total,
 * plus an OK button and a badge when the game set a new record. Call setStats, then buildTexts,
 * then draw; draw does nothing until stats is set and relies on the texts that buildTexts fills.
 * buildTexts runs once per instance, as textsBuilt is never cleared. release recycles the bitmaps
 * and drops the context, so draw and setStats must not follow it.
 */
package com.evlanor.game.easymatch.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.evlanor.game.easymatch.AppUtils;
import com.evlanor.game.easymatch.R;

public class ResultScreen {

	private String title;
	private GameStats stats;

	private String levelText;
	private String turnsText;
	private String scoreText;
	private String timeText;
	private String bonusText;
	private String totalText;

	private Paint titlePaint;
	private Paint smallPaint;
	private Paint totalPaint;
	private Bitmap okButton;
	private Bitmap newScoreBadge;
	private Bitmap header;
	private Rect okBounds;

	private Context context;
	private boolean textsBuilt;

	public ResultScreen(Context context) {

		this.title = "Complete!";
		this.context = context;

		smallPaint = new Paint();
		smallPaint.setAntiAlias(true);
		smallPaint.setTextSize(36);
		smallPaint.setColor(0xffbbbbbb);
		smallPaint.setTypeface(Typeface.DEFAULT_BOLD);

		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(56);
		titlePaint.setColor(0xfff5e0aa);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

		totalPaint = new Paint();
		totalPaint.setAntiAlias(true);
		totalPaint.setTextSize(72);
		totalPaint.setColor(0xff7dc3c5);
		totalPaint.setTypeface(Typeface.DEFAULT_BOLD);

		okButton = AppUtils.decodeBitmap(this.context, R.raw.button_ok);
		// Covers the spot where draw places the OK button; Rect.contains treats right and bottom
		// as exclusive, so hits run from 352 to 479 and 672 to 799.
		okBounds = new Rect(352, 672, 480, 800);
		header = AppUtils.decodeBitmap(this.context, R.raw.record);
	}

	public void release() {

		stats = null;
		context = null;

		Bitmap bitmap = okButton;
		// okButton and header keep their recycled references; only newScoreBadge is set back to
		// null.
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();

		bitmap = header;
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();

		bitmap = newScoreBadge;
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			newScoreBadge = null;
		}
	}

	public void draw(Canvas canvas) {

		if (canvas == null)
			return;

		if (stats == null)
			return;

		canvas.drawBitmap(header, 0, 50, null);
		canvas.drawText(title, 13, 67, titlePaint);
		canvas.drawText(levelText, 146, 287, smallPaint);
		canvas.drawText(turnsText, 138, 332, smallPaint);
		canvas.drawText(scoreText, 141, 371, smallPaint);
		canvas.drawText(timeText, 151, 410, smallPaint);
		canvas.drawText(bonusText, 129, 451, smallPaint);
		if (newScoreBadge != null)
			canvas.drawBitmap(newScoreBadge, 340, 415, null);
		canvas.drawText(totalText, 50, 646, totalPaint);
		canvas.drawBitmap(okButton, 352, 672, null);
	}

	public boolean hitsOkButton(int pX, int pY) {
		return okBounds.contains(pX, pY);
	}

	/**
	 * The new score badge loads only when stats report a new record. It needs the context, so call
	 * this before release.
	 */
	public void setStats(GameStats stats) {
		this.stats = stats;
		// newRecord is set only by GameStats.finish, so stats should be passed in after finish has
		// run.
		if (stats.isNewRecord())
			newScoreBadge = AppUtils.decodeBitmap(context, R.raw.new_score);
	}

	public void buildTexts(long time) {

		if (stats == null) {
			return;
		}

		if (textsBuilt) {
			return;
		}
		final StringBuilder builder = new StringBuilder(128);

		builder.setLength(0);
		builder.append("Level: ");
		// Level numbers map 1 to Beginner, 3 to Normal, 4 to Hard, and any other value, including
		// 2, to Easy.
		switch (stats.getLevel()) {
		case 1:
			builder.append("Beginner");
			break;
		case 3:
			builder.append("Normal");
			break;
		case 4:
			builder.append("Hard");
			break;
		default:
			builder.append("Easy");
			break;
		}
		levelText = builder.toString();

		builder.setLength(0);
		builder.append("Turns: ").append(stats.getTurns());
		turnsText = builder.toString();

		builder.setLength(0);
		builder.append("Score: ").append(stats.getScore());
		scoreText = builder.toString();

		builder.setLength(0);
		// getTimeText formats the shared Date, so it shows the final time only if updateTime ran
		// after finish.
		builder.append("Time: ").append(stats.getTimeText());
		timeText = builder.toString();

		builder.setLength(0);
		bonusText = builder.append("Bonus: ").append(stats.getBonus()).toString();

		totalText = "Total: " + stats.getTotal();

		textsBuilt = true;
	}
}
