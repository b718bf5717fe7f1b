/*
 * Models one card on the board: its face state, its screen position and a two-face flip animation.
 * flipUp and flipDown start a flip through startFlip, update advances it on a clock, and draw
 * renders either the turning face or a still bitmap. Match and mismatch results from the caller
 * are stored as partner indexes, and while a flip runs they wait as pending flags that update
 * applies when the flip ends. update should be called every frame, because each new flip measures
 * its first step from the last time update was given.
 */
package com.evlanor.game.easymatch.board;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class FlipCard {

	/**
	 * The face state; when not flipping, draw shows the back bitmap for BACK, REVEALING,
	 * MISMATCHED and MATCHED, the front bitmap only for FRONT, and nothing for NEW.
	 */
	private static final int STATE_BACK = 0;
	private static final int STATE_FRONT = 1;
	private static final int STATE_REVEALING = 2;
	private static final int STATE_NEW = 3;
	private static final int STATE_MISMATCHED = 4;
	private static final int STATE_MATCHED = 5;

	private Bitmap frontBitmap;
	private Bitmap backBitmap;

	private Bitmap firstFace;
	private Bitmap secondFace;

	private int height;
	private int width;

	private int x;
	private int y;

	private long lastFrameTime = 0;
	private int frameIndex = 0;
	private long stepTime = 0;

	private Camera camera;

	private int index;
	private int tag;
	/**
	 * Indexes of the partner card, -1 when unset, which the exceeds methods compare against.
	 */
	private int mismatchPartner = -1;
	private int matchPartner = -1;
	private int state = STATE_BACK;

	private boolean flipping;
	private boolean pendingMismatch;
	private boolean pendingMatch;

	public FlipCard(int index, int tag, Bitmap frontFace, Bitmap backFace) {
		this.index = index;
		this.frontBitmap = frontFace;
		this.backBitmap = backFace;
		this.width = frontFace.getWidth();
		this.height = frontFace.getHeight();
		this.camera = new Camera();
		this.tag = tag;
	}

	private void startFlip(int sourceState, int targetState) {
		// Any source other than FRONT picks the back, so flipUp, which passes REVEALING, turns
		// from back to front.
		firstFace = sourceState == STATE_FRONT ? frontBitmap : backBitmap;
		frameIndex = 0;
		// Seeding from the last update time means the first step waits more than 25 ms from that
		// update.
		stepTime = lastFrameTime;
		secondFace = targetState == STATE_FRONT ? frontBitmap : backBitmap;
		flipping = true;
	}

	private void setMismatched() {
		state = STATE_MISMATCHED;
	}

	private void setMatched() {
		state = STATE_MATCHED;
	}

	public boolean containsPoint(int pX, int pY) {
		// Bounds are inclusive on both edges, so a card 100 pixels wide accepts pX from x to x +
		// 100.
		if (pX >= x && pY >= y)
			if (pX <= x + width && pY <= y + height)
				return true;
		return false;
	}

	public void flipUp() {

		if (flipping)
			return;

		// Cleared before the state check, so this happens even when the card is already face up.
		mismatchPartner = -1;
		// Ignored while a flip runs. A card that is already face up does not flip.
		if (state == STATE_BACK || state == STATE_REVEALING || state == STATE_MISMATCHED || state == STATE_NEW) {
			startFlip(STATE_REVEALING, STATE_FRONT);
			state = STATE_FRONT;
		}
	}

	public void recycle() {
		this.frontBitmap = null;
		this.backBitmap = null;
	}

	public void draw(Canvas canvas) {
		if (canvas == null)
			return;

		if (flipping) {

			Matrix matrix;
			int halfWidth = width / 2;
			int halfHeight = height / 2;

			matrix = new Matrix();
			camera.save();
			camera.translate(halfWidth, -halfHeight, 0.0F);
			// frames 0..8 rotate the first face, frames 9..18 the second face
			if (frameIndex >= 9)
				camera.rotateY(((frameIndex - 18) * 10.0F) % 180.0F);
			else
				camera.rotateY((frameIndex * 10.0F) % 180.0F);
			camera.getMatrix(matrix);
			camera.restore();
			// Moves the bitmap's centre to the origin before the camera transform, and
			// postTranslate then places the result at the card's position.
			matrix.preTranslate(-halfWidth, -halfHeight);
			matrix.postTranslate(x, y);
			// Angles trace as frame 8 at 80 degrees on firstFace, frame 9 at -90 degrees on
			// secondFace and frame 18 back at 0, so the faces swap while the card is edge-on.
			canvas.drawBitmap(frameIndex < 9 ? firstFace : secondFace, matrix, null);

		} else {

			if (state == STATE_BACK || state == STATE_REVEALING || state == STATE_MISMATCHED || state == STATE_MATCHED)
				canvas.drawBitmap(backBitmap, x, y, null);
			else if (state == STATE_FRONT)
				canvas.drawBitmap(frontBitmap, x, y, null);
		}
	}

	public int getMismatchPartner() {
		return mismatchPartner;
	}
	public int getMatchPartner() {
		return matchPartner;
	}
	public int getIndex() {
		return index;
	}
	public int getTag() {
		return tag;
	}
	public boolean isFlipping() {
		return flipping;
	}
	/**
	 * A negative partner means unset and never counts as exceeded.
	 */
	public boolean exceedsMismatchPartner(int pIndex) {
		if(mismatchPartner < 0)
			return false;
		return pIndex > mismatchPartner;
	}
	public boolean exceedsMatchPartner(int pIndex) {
		if(matchPartner < 0)
			return false;
		return pIndex > matchPartner;
	}
	public boolean isMismatched() {
		return state == STATE_MISMATCHED;
	}
	public boolean isMatched() {
		return state == STATE_MATCHED;
	}
	public boolean isShowingFace() {
		if (flipping)
			return false;
		return state == STATE_FRONT || state == STATE_REVEALING;
	}
	public boolean isRevealed() {
		return state == STATE_REVEALING;
	}
	/**
	 * During a flip the mismatched state is held back until update ends the flip, so the card
	 * finishes turning first.
	 */
	public void setMismatchPartner(int pPartner) {
		this.mismatchPartner = pPartner;
		if (flipping)
			pendingMismatch = true;
		else
			setMismatched();
	}

	public void setMatchPartner(int pPartner) {
		this.matchPartner = pPartner;
		if (flipping)
			pendingMatch = true;
		else
			setMatched();
	}

	/**
	 * mismatchPartner is left as it is. STATE_NEW draws nothing until flipUp.
	 */
	public void reset() {
		matchPartner = -1;
		state = STATE_NEW;
	}

	public void setPosition(int pX, int pY) {
		this.x = pX;
		this.y = pY;
	}

	public void flipDown() {

		if (flipping)
			return;

		if (state == STATE_FRONT) {
			startFlip(STATE_FRONT, STATE_REVEALING);
			state = STATE_REVEALING;
		}
	}

	public void update(long time) {

		if (flipping) {

			// A step advances only after more than 25 ms, so the 19 steps that end a flip take at
			// least 19 × 26 = 494 ms.
			final long delta = time - stepTime;
			if (delta > 25) {

				++frameIndex;
				// After frame 18 the flip ends and held-back states apply. A pending mismatch is
				// applied last, so it wins when both are pending.
				if (frameIndex > 18) {
					frameIndex = 0;
					flipping = false;
					if (pendingMatch) {
						setMatched();
						pendingMatch = false;
					}
					if (pendingMismatch) {
						setMismatched();
						pendingMismatch = false;
					}
				}
				stepTime = time;
			}
		}
		// Recorded even when idle so startFlip can seed stepTime from it.
		lastFrameTime = time;
	}
}
