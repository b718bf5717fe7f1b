/*
 * Exercises the board classes without an activity. It covers GameStats scoring, bonus, record
 * saving and clock display under a controlled Robolectric clock. It drives FlipCard flip timing
 * and its match and mismatch flags with explicit update times. It checks GameEngine card layout
 * and tap hit-testing, using a listener that ignores every callback. The engine is polled through
 * PlayActivityTest's reflection helper until the cards are dealt, then stepped by hand with
 * update(time).
 */
package com.evlanor.game.easymatch.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evlanor.game.easymatch.PlayActivityTest.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.evlanor.game.easymatch.GameListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void matchPointsBonusRecordFlagAndClockCap() {
        // A half-hour offset must not move the clock's minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // A fixed wall-clock base, so the stats' start time and the test's start read the same
        // value.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        long start = ShadowSystem.currentTimeMillis();
        GameStats stats = new GameStats(context, 0, 0);
        // Matches 3 s, 13 s and 13.5 s after start must add 180, 112 and 205 points.
        stats.addMatchPoints(start + 3000);
        assertEquals(180, stats.getScore());
        stats.addMatchPoints(start + 13000);
        assertEquals(180 + 112, stats.getScore());
        stats.addMatchPoints(start + 13500);
        assertEquals(180 + 112 + 205, stats.getScore());

        stats.setLevel(3);
        for (int i = 0; i < 20; i++) stats.incrementTurns();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        // Level 3 with 20 turns and 40 s gives a 550 bonus; 497 match points plus 550 make the
        // saved total 1047, stored as 1047;20;40000.
        stats.finish();
        assertEquals(550, stats.getBonus());
        assertTrue(stats.isNewRecord());
        assertEquals("1047;20;40000", context.getSharedPreferences("details", 0).getString("record_normal", null));

        GameStats lower = new GameStats(context, 0, 0);
        lower.setLevel(3);
        for (int i = 0; i < 40; i++) lower.incrementTurns();
        // A second game with no match points and 40 turns must not beat the saved 1047.
        lower.finish();
        assertFalse(lower.isNewRecord());

        long now = ShadowSystem.currentTimeMillis();
        lower.reset();
        // 83 s shows as 01:23, while 61 minutes is held at 59:00.
        lower.updateTime(now + 83000);
        assertEquals("01:23", lower.getTimeText());
        lower.updateTime(now + 61 * 60000);
        assertEquals("59:00", lower.getTimeText());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        lower.finish();
        // After finish, the clock keeps its capped value even when updateTime is called with 0.
        lower.updateTime(0);
        assertEquals("59:00", lower.getTimeText());
    }

    private static void turn(FlipCard card, long[] time) {
        // Steps 30 ms at a time, at most 40 steps or 1200 ms, and fails if the card is still
        // turning.
        for (int i = 0; i < 40 && card.isFlipping(); i++) card.update(time[0] += 30);
        assertFalse(card.isFlipping());
    }

    @Test
    public void flipCardTurnsAndHoldsMatchStatesUntilItsFlipEnds() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        long[] time = {1000};
        FlipCard card = new FlipCard(0, 0, bitmap, bitmap);
        // The first update at 1000 ms comes before any flip, so the card starts without its face
        // showing.
        card.update(time[0]);
        assertFalse(card.isShowingFace());

        card.flipUp();
        assertTrue(card.isFlipping());
        card.update(time[0] += 25);
        // The card must still be turning at 1493 ms and be done at 1519 ms, which bounds the flip
        // length.
        for (int i = 0; i < 18; i++) card.update(time[0] += 26);
        assertTrue(card.isFlipping());
        card.update(time[0] += 26);
        assertTrue(card.isShowingFace() && !card.isRevealed());

        card.flipDown();
        assertTrue(card.isRevealed() && !card.isShowingFace());
        // A match partner set during the flip down is not reported as matched until that flip
        // ends.
        card.setMatchPartner(1);
        assertFalse(card.isMatched());
        turn(card, time);
        // exceedsMatchPartner must be true for 2 and false for 1 against the partner 1.
        assertTrue(card.isMatched() && card.exceedsMatchPartner(2) && !card.exceedsMatchPartner(1));
        // reset clears the face and both match flags.
        card.reset();
        assertFalse(card.isShowingFace() || card.isMatched() || card.isMismatched());
        card.flipUp();
        turn(card, time);
        assertTrue(card.isShowingFace() && !card.isRevealed());

        FlipCard other = new FlipCard(1, 0, bitmap, bitmap);
        other.flipUp();
        turn(other, time);
        other.flipDown();
        turn(other, time);
        // The mismatch flag shows at once on a card that is not flipping, and flipping the card up
        // again makes exceedsMismatchPartner(1) false.
        other.setMismatchPartner(0);
        assertTrue(other.isMismatched() && other.exceedsMismatchPartner(1) && !other.exceedsMismatchPartner(0));
        other.flipUp();
        turn(other, time);
        assertTrue(other.isShowingFace() && !other.isRevealed() && !other.exceedsMismatchPartner(1));
    }

    /**
     * A listener that ignores the start, completion and exit callbacks, so the engine runs without
     * an activity.
     */
    private static final GameListener QUIET = new GameListener() {
        public void onGameStart() {
        }

        public void onLevelComplete() {
        }

        public void onGameExit() {
        }
    };

    @SuppressWarnings("unchecked")
    private List<FlipCard> startLevel(GameEngine engine, int level) throws InterruptedException {
        // Polls up to 500 times at 10 ms, 5 s of real time, for state 3, then steps 39 updates
        // from 30 ms to 1170 ms so the deal flips finish.
        engine.startGame(level, false);
        for (int i = 0; i < 500 && (int) field(engine, "state") != 3; i++) Thread.sleep(10);
        List<FlipCard> cards = (List<FlipCard>) field(engine, "cards");
        for (int t = 1; t < 40; t++) engine.update(t * 30);
        return cards;
    }

    @Test
    public void gridsByLevelAndTapsHitOnlyTheCardInTheirRow() throws InterruptedException {
        // Columns by rows for levels 1 to 4, that is 12, 16, 20 and 30 cards.
        int[][] grids = {{3, 4}, {4, 4}, {4, 5}, {5, 6}};
        GameEngine engine = null;
        List<FlipCard> cards = null;
        // Level 1 is laid out last, and its engine stays for the taps below.
        for (int level = 4; level >= 1; level--) {
            if (engine != null) engine.release();
            // Each level gets a fresh engine on a 480×800 board, and the previous one is released
            // first.
            engine = new GameEngine(QUIET, context, 480, 800);
            cards = startLevel(engine, level);
            Set<Integer> columns = new HashSet<>();
            Set<Integer> rows = new HashSet<>();
            for (FlipCard card : cards) {
                columns.add((int) field(card, "x"));
                rows.add((int) field(card, "y"));
            }
            assertEquals(grids[level - 1][0], columns.size());
            assertEquals(grids[level - 1][1], rows.size());
        }

        // Level 1: columns at x 45, 180, 315 and rows at y 135, 270, 405, 540, each card 120 wide.
        int[][] misses = {{100, 134}, {100, 262}, {170, 300}, {100, 676}};
        // (100, 134) is just above the first row, (100, 262) just above the second, (170, 300)
        // between the first two columns and (100, 676) below the last row; none may start a flip.
        long time = 2000;
        for (int[] point : misses) {
            engine.onTouch(point[0], point[1]);
            engine.update(time += 30);
        }
        for (FlipCard card : cards) assertFalse(card.isFlipping());

        // (100, 300) falls in column 0 of the second row, index 3 with three cards per row; (400,
        // 650) falls in column 2 of the fourth row, index 11. Only those two may be turning.
        engine.onTouch(100, 300);
        engine.update(time += 30);
        engine.onTouch(400, 650);
        engine.update(time + 30);
        for (int i = 0; i < cards.size(); i++) assertEquals(i == 3 || i == 11, cards.get(i).isFlipping());
        engine.release();
    }
}
