/*
 * Runs whole games in the play activity under Robolectric and inspects the engine's private state
 * by reflection. play() commits the sound preference, builds the activity for a level, gives the
 * game view a 480×800 surface by calling its callbacks directly, and steps time until every card
 * is dealt. frames() is the only clock: it advances Robolectric's fake time, drains the main
 * looper and sleeps for real so other threads can run. Tests then tap cards through touch events
 * and read the cards, stats, result screen, sound pool and ad views. Every test ends with the
 * surface destroyed by the @After method.
 */
package com.evlanor.game.easymatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlanor.game.easymatch.board.FlipCard;
import com.evlanor.game.easymatch.board.GameStats;
import com.evlanor.game.easymatch.board.ResultScreen;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayActivityTest.LoadingSoundPool.class)
public class PlayActivityTest {

    /** Reports each sound as loaded, as a device does; Robolectric's SoundPool never does. */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            // super.load registers the sample under this resource first; notifyResourceLoaded then
            // fires the load listener for the ids mapped to resId, so the two calls cannot be
            // swapped.
            int id = super.load(context, resId, priority);
            notifyResourceLoaded(resId, true);
            return id;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("details", 0);
    private ActivityController<PlayActivity> controller;
    private GameView gameView;

    /**
     * Reads a private field declared on the object's own runtime class; a field inherited from a
     * superclass is not found and fails the test with an AssertionError. BoardTest imports this
     * helper, hence public static.
     */
    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The engine is null until the surface exists, which is why play() checks for null before
     * reading its fields.
     */
    private Object engine() {
        return field(gameView, "engine");
    }

    @SuppressWarnings("unchecked")
    private List<FlipCard> cards() {
        return (List<FlipCard>) field(engine(), "cards");
    }

    /**
     * One frame is 40 ms on Robolectric's clock plus 40 ms of real sleep. The looper idle runs
     * posted main-thread work, and the sleep lets threads outside the main looper catch up, which
     * the fake clock alone cannot do.
     */
    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 300 frames, about 12 s of both fake and real time, then fails through the
        // final assert.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) frames(1);
        assertTrue(condition.getAsBoolean());
    }

    private boolean settled() {
        for (FlipCard card : cards()) if (card.isFlipping()) return false;
        return true;
    }

    private void tap(int x, int y) {
        // Only an ACTION_DOWN is sent and no ACTION_UP follows, so the view must act on the press
        // alone.
        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private void tap(FlipCard card) {
        // Presses 10 px inside the card's top-left corner, read from its private x and y.
        tap((int) field(card, "x") + 10, (int) field(card, "y") + 10);
    }

    private PlayActivity play(int level, boolean sound) throws InterruptedException {
        // The sound preference is committed before the activity is built so that creation already
        // sees it.
        preferences.edit().putBoolean("sound", sound).commit();
        Intent intent = new Intent(context, PlayActivity.class).putExtra("key_level", level);
        controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        gameView = controller.get().findViewById(R.id.game_view);
        SurfaceHolder holder = gameView.getHolder();
        // The surface callbacks are called by hand here; 480×800 sets the board size that the tap
        // coordinates in these tests assume.
        gameView.surfaceCreated(holder);
        gameView.surfaceChanged(holder, PixelFormat.TRANSPARENT, 480, 800);
        // Ready when the engine exists, its state reads 3 and no card is still turning from the
        // deal.
        waitFor(() -> engine() != null && (int) field(engine(), "state") == 3 && settled());
        return controller.get();
    }

    @After
    public void stopRendering() {
        // Destroying the surface stops the game's drawing before the next test; gameView is null
        // if play() was never reached.
        if (gameView != null) gameView.surfaceDestroyed(gameView.getHolder());
    }

    private ResultScreen result() {
        return (ResultScreen) field(engine(), "resultScreen");
    }

    private GameStats stats() {
        return (GameStats) field(engine(), "stats");
    }

    private boolean playedSound(int resId) {
        // soundPlayer is null when sound is off, so this helper is only called in games started
        // with sound on.
        Object player = field(engine(), "soundPlayer");
        return shadowOf((SoundPool) field(player, "soundPool")).wasResourcePlayed(resId);
    }

    private boolean vanished(FlipCard card) {
        // A matched card ends with none of the four flags set, which these tests treat as removed
        // from the board.
        return !card.isFlipping() && !card.isShowingFace() && !card.isMismatched() && !card.isMatched();
    }

    private boolean coverShown(FlipCard card) {
        return card.isShowingFace() && !card.isRevealed();
    }

    private void matchAllPairs() throws InterruptedException {
        List<FlipCard> cards = cards();
        // Pairs are found by equal getIndex. Once a pair is tapped its first card is no longer
        // cover-shown, so the same pair met in reverse order is skipped. The two frames after each
        // pair let the match start before the next taps.
        for (FlipCard first : cards) {
            for (FlipCard second : cards) {
                if (first != second && first.getIndex() == second.getIndex() && coverShown(first)) {
                    tap(first);
                    tap(second);
                    frames(2);
                }
            }
        }
        // After the last pair the engine reaches state 4; one more frame lets work posted at that
        // point run.
        waitFor(() -> (int) field(engine(), "state") == 4);
        frames(1);
    }

    @Test
    public void tapsTurnCardsMatchPairsAndCountTurns() throws InterruptedException {
        play(1, true);
        List<FlipCard> cards = cards();
        // Level 1 deals 12 cards, six pairs.
        assertEquals(12, cards.size());
        for (FlipCard card : cards) assertTrue(coverShown(card));

        FlipCard a = cards.get(0);
        FlipCard b = null;
        FlipCard c = null;
        // b shares a's index; c is the last card seen with a different index, so it is never a or
        // b.
        for (FlipCard card : cards) {
            if (card != a && card.getIndex() == a.getIndex()) b = card;
            else if (card.getIndex() != a.getIndex()) c = card;
        }
        tap(a);
        tap(b);
        FlipCard matchedB = b;
        waitFor(() -> vanished(a) && vanished(matchedB));
        // Each tapped card counts one turn, so one pair costs 2.
        assertEquals(2, stats().getTurns());
        int score = stats().getScore();
        assertTrue(score > 0);
        assertTrue(playedSound(R.raw.match));
        assertFalse(playedSound(R.raw.not_match));

        // A point below the grid and a second tap on the removed card a must neither count a turn
        // nor change a.
        tap(240, 760);
        tap(a);
        frames(3);
        assertEquals(2, stats().getTurns());
        assertTrue(vanished(a));

        FlipCard d = null;
        // d is a cover-shown card whose index differs from c, so the pair fails; a and b are left
        // out because they are gone.
        for (FlipCard card : cards) if (coverShown(card) && card.getIndex() != c.getIndex()) d = card;
        tap(c);
        tap(d);
        FlipCard mismatchedC = c;
        FlipCard mismatchedD = d;
        waitFor(() -> playedSound(R.raw.not_match) && coverShown(mismatchedC) && coverShown(mismatchedD));
        assertEquals(4, stats().getTurns());
        // A mismatch plays not_match, turns both cards back to cover-shown, counts two turns and
        // adds no points.
        assertEquals(score, stats().getScore());

        ShadowCanvas canvas = shadowOf((Canvas) field(engine(), "canvas"));
        // The last two texts drawn on the engine's canvas are the clock as mm:ss, then the score
        // over the turn count.
        int texts = canvas.getTextHistoryCount();
        assertTrue(canvas.getDrawnTextEvent(texts - 2).text.matches("\\d\\d:\\d\\d"));
        assertEquals("Score: " + score + " / 4", canvas.getDrawnTextEvent(texts - 1).text);
    }

    @Test
    public void lastPairEndsLevelWithResultSavedRecordAndOkBackToMenu() throws InterruptedException {
        // The bonus alone exceeds 100, so this game's total beats the stored 10 and must become
        // the record.
        preferences.edit().putString("record_beginner", "10;12;60000").commit();
        PlayActivity activity = play(1, true);
        matchAllPairs();

        int total = stats().getTotal();
        assertTrue(total > stats().getScore() && stats().getBonus() > 100);
        // Only the total;turns; prefix is compared, because the time part depends on how long the
        // run took; six pairs take 12 turns.
        assertEquals(total + ";12;", preferences.getString("record_beginner", "").substring(0, (total + ";12;").length()));
        assertEquals("Level: Beginner", field(result(), "levelText"));
        assertEquals("Turns: 12", field(result(), "turnsText"));
        assertEquals("Total: " + total, field(result(), "totalText"));
        assertNotNull(field(result(), "newScoreBadge"));
        assertTrue(playedSound(R.raw.finish_record));
        assertFalse(playedSound(R.raw.finish));
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event, event.startsWith("CompleteGame ") && event.contains("score=" + total));

        // (400, 720) is where the result screen's button is expected; pressing it must finish the
        // activity, and a new menu must then show the saved total.
        tap(400, 720);
        waitFor(activity::isFinishing);
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) menu.findViewById(R.id.beginner_record)).getText().toString()
                .startsWith("Score: " + total + " / 12   Time: "));
    }

    @Test
    public void lowerTotalKeepsRecordAndPlaysFinish() throws InterruptedException {
        // The stored total is set high enough that this game's total stays below it, so the string
        // must stay unchanged.
        preferences.edit().putString("record_beginner", "999999;12;60000").commit();
        play(1, true);
        matchAllPairs();

        assertEquals("999999;12;60000", preferences.getString("record_beginner", ""));
        assertNull(field(result(), "newScoreBadge"));
        assertTrue(playedSound(R.raw.finish));
        assertFalse(playedSound(R.raw.finish_record));
    }

    @Test
    public void backButtonClosesLevelAndDestroyEndsItsWorker() throws InterruptedException {
        PlayActivity activity = play(2, false);
        // With sound off, no sound player is created at all.
        assertNull(field(engine(), "soundPlayer"));
        // (40, 30), in the top-left corner, acts as the back control.
        tap(40, 30);
        waitFor(activity::isFinishing);

        gameView.surfaceDestroyed(gameView.getHolder());
        controller.pause().stop().destroy();
        // After the surface and the lifecycle are torn down, the worker thread read from the
        // activity must end within a 2 s join.
        HandlerThread worker = (HandlerThread) field(activity, "workerThread");
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void pausedTimeIsNotCounted() throws InterruptedException {
        play(1, false);
        frames(2);
        String before = stats().getTimeText();
        controller.pause();
        // While paused, 20 s pass on the fake clock and 200 ms in real time; the shown time must
        // not move.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        Thread.sleep(200);
        assertEquals(before, stats().getTimeText());

        controller.resume();
        frames(5);
        // Five frames add 200 ms, so any value under 00:05 proves the paused 20 s were left out;
        // zero-padded mm:ss strings of equal width compare correctly as text.
        assertTrue(stats().getTimeText(), stats().getTimeText().compareTo("00:05") < 0);
    }

    @Test
    public void bannerAtStartRemovedAtEndAndThirtiethLevelShowsFullPageAd() throws InterruptedException {
        // With 29 completions stored, finishing this level makes the 30th.
        preferences.edit().putLong("complete_count", 29).commit();
        PlayActivity activity = play(1, false);
        LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
        assertTrue(adLayout.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, adLayout.getVisibility());

        matchAllPairs();
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(30, preferences.getLong("complete_count", 0));
        // 60 frames, 2.4 s, give the full-page ad time to show and close; the count going back to
        // 0 shows that it ran.
        frames(60);
        assertEquals(0, preferences.getLong("complete_count", -1));
    }

    @Test
    public void noBannerWithoutNetworkNorFullPageAdBefore29Levels() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        preferences.edit().putLong("complete_count", 28).commit();
        PlayActivity activity = play(1, false);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ad_layout)).getChildCount());
        // With no network and only 28 completions stored, no full-page ad object is created.
        assertNull(field(activity, "interstitialAd"));
    }
}
