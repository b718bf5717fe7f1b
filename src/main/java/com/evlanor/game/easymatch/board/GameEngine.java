package com.evlanor.game.easymatch.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlanor.game.easymatch.AppUtils;
import com.evlanor.game.easymatch.GameListener;
import com.evlanor.game.easymatch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Random;

/**
 * Core game engine: manages the deck of FlipCards, processes touch events,
 * handles level progression and renders the game to an internal back-buffer.
 * All game-logic coordinates use a fixed logical size of 480×800; touch
 * points are mapped back into it through the inverse of {@code viewMatrix}.
 */
public class GameEngine {

    private static final int STATE_STARTING = 1;
    private static final int STATE_LEVEL_LOADING = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_SCORING = 4;

    private final static String ANALYTICS_EVENT_COMPLETE_GAME = "CompleteGame";
    private final static String BUNDLE_EVENT_SCORE = "score";
    private final static String BUNDLE_EVENT_LEVEL = "level";
    private final static String BUNDLE_EVENT_TURNS = "Turns";
    private final static int LOADING_ICON_CENTER_X = 240;
    private final static int LOADING_ICON_CENTER_Y = 100;
    private final static int ROTATION_STEP_DEGREES = 12;

    private FirebaseAnalytics firebaseAnalytics;
    private Context context;
    private GameListener listener;
    private Canvas canvas; // for low level drawings
    private Bitmap backBuffer;

    private float[] touchPoint;
    private float[] mappedPoint;
    private boolean soundEnabled;
    private Matrix inverseMatrix;
    private Matrix viewMatrix;
    private RectF screenBounds;
    private RectF logicalBounds;

    private ArrayList<FlipCard> cards;
    private Bitmap coverBitmap;
    private int columns;
    private int rows;
    private int[] rowBounds;
    private int rotation = 0;
    private int level = 1;
    private int state = STATE_STARTING;
    /**
     * Any value above zero works here. It keeps the pairsLeft <= 0 check in update from ending a
     * level before createDeck sets the real count.
     */
    private int pairsLeft = 999; // dummy number

    private int firstIndex = -1;
    /**
     * Index of the card hit by the last polled touch, or -1. Written by
     * {@link #pollTouch()} and consumed in {@link #update(long)}.
     */
    private int pressedIndex = -1;
    private int pairSound;
    private int endSound = -1;
    private boolean ready = false;

    private LinkedList<Vector2> touchQueue;
    private Object lock;
    private GameStats stats;

    private ResultScreen resultScreen;

    private Bitmap loadingBitmap;

    private Bitmap buttonBackBitmap;
    private Rect buttonBounds;
    private SoundPlayer soundPlayer;

    public GameEngine(GameListener listener, Context context,
                      int screenWidth, int screenHeight) {
        this.listener = listener;
        this.context = context;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        touchQueue = new LinkedList<Vector2>();
        lock = new Object();

        stats = new GameStats(this.context, 0, 0);
        touchPoint = new float[2];
        mappedPoint = new float[2];
        inverseMatrix = new Matrix();
        viewMatrix = new Matrix();
        logicalBounds = new RectF(0f, 0f, 480f, 800f);
        screenBounds = new RectF(0f, 0f, 0f, 0f);

        backBuffer = Bitmap
                .createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        backBuffer.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        canvas = new Canvas(backBuffer);

        resize(screenWidth, screenHeight);

        // loading
        loadingBitmap = AppUtils.decodeBitmap(this.context,
                R.raw.loading);
    }

    private void logGameCompleted(GameStats stats) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_EVENT_SCORE, stats.getTotal());
        bundle.putInt(BUNDLE_EVENT_LEVEL, stats.getLevel());
        bundle.putInt(BUNDLE_EVENT_TURNS, stats.getTurns());

        firebaseAnalytics.logEvent(ANALYTICS_EVENT_COMPLETE_GAME, bundle);
    }

    // ----------------------- Cards
    // ----------------------------------------------

    private void setCardsMismatched(int i, int j) {
        cards.get(i).setMismatchPartner(j);
        cards.get(j).setMismatchPartner(i);
    }

    private void setCardsMatched(int i, int j) {
        cards.get(i).setMatchPartner(j);
        cards.get(j).setMatchPartner(i);
    }

    /**
     * Returns the index of the card whose bounds contain the given point,
     * or -1 if no card was hit. Hit-testing is row-aware: the vertical
     * position is first mapped to a row index, and then only that row's cards
     * are checked.
     *
     * @param x horizontal position in logical game coordinates
     * @param y vertical position in logical game coordinates
     * @return the matched card index, or -1 if no card is at the point
     */
    private int findCardAt(int x, int y) {
        if (cards == null) return -1; // 理论上不应该，避免意外

        int row = -1;
        // rowBounds holds rows + 1 edges, and row r spans rowBounds[r] up to rowBounds[r+1]. A y
        // above the first edge gives row -1, and a y at or past the last edge ends the loop
        // unmatched, so both return -1. On level 1 the edges are 135, 270, 405, 540 and 675, so y
        // = 300 falls in row 1.
        int n = rows + 1;
        for (int i = 0; i < n; i++) {
            if (y < rowBounds[i]) {
                row = i - 1;
                break;
            }
        }
        if (row < 0)
            return -1;

        int card = -1;

        // Only that row's columns cards are tested. This relies on the list order matching the
        // grid order set in startLevel.
        int s = row * columns;
        int e = s + columns;
        for (int i = s; i < e; i++) {
            FlipCard c = cards.get(i);
            if (c == null)
                continue;

            if (c.containsPoint(x, y)) {
                card = i;
                break;
            }
        }
        return card;
    }

    /**
     * Builds count / 2 pairs, each made of two FlipCards sharing one face bitmap and the cover,
     * all scaled to ww × ww. Every layout in startLevel gives an even count.
     */
    private void createDeck(int ww, int count) {
        if (cards == null) {
            cards = new ArrayList<FlipCard>(count);
        } else {
            cards.clear();
        }

        // generate bitmap ids
        final int[] array = AppUtils.cardFaceRawIds;
        final int length = array.length;
        final int number = count / 2;

        coverBitmap = AppUtils.scaleBitmap(context,
                R.raw.cover, ww, ww);
        Bitmap cardBottom;
        FlipCard card;

        Random rand = new Random(System.currentTimeMillis());
        // first copy array
        int[] rawIds = array.clone();
        // random swap elements
        final int limit = rawIds.length * 2; // swap times
        // Each step swaps slot 0 with a random slot, 2 × length times, so the images taken for the
        // first pairs vary between games.
        for (int i = 0; i < limit; i++) {
            int a = rand.nextInt(rawIds.length);
            if (a != 0) {
                int temp = rawIds[0];
                rawIds[0] = rawIds[a];
                rawIds[a] = temp;
            }
        }

        for (int i = 0; i < number; i++) {
            // When there are more pairs than images, the modulo wraps round and reuses images from
            // the start of the shuffled list.
            cardBottom = AppUtils.scaleBitmap(context,
                    rawIds[i % length], ww, ww);

            // add two identical cards
            card = new FlipCard(i, rand.nextInt(10000), coverBitmap,
                    cardBottom);
            cards.add(card);
            card = new FlipCard(i, rand.nextInt(10000), coverBitmap,
                    cardBottom);
            cards.add(card);
        }

        // One pair per two grid cells, for example 5 × 6 / 2 = 15 on level 4.
        pairsLeft = (columns * rows) / 2;

        // Ascending getTag() order, not the pair-by-pair insertion order, decides which grid cell
        // each card gets in startLevel. Collections.sort is stable, so equal tags keep insertion
        // order.
        Collections.sort(cards, new CardComparator());
    }

    private class CardComparator implements Comparator<FlipCard> {
        @Override
        public int compare(FlipCard lhs, FlipCard rhs) {
            return (lhs.getTag() > rhs.getTag()) ? 1
                    : ((lhs.getTag() == rhs.getTag()) ? 0
                    : -1);
        }
    }

    /**
     * Polls one queued touch event on the result screen and notifies the
     * {@link #listener} when it hits the result screen's button.
     */
    private void processTouch() {
        // Only one queued touch is handled per call, and the rest wait for later frames.
        Vector2 event;
        synchronized (lock) {
            event = touchQueue.poll();
            if (event == null)
                return;
        }

        touchPoint[0] = event.x;
        touchPoint[1] = event.y;
        inverseMatrix.mapPoints(mappedPoint, touchPoint);
        if (resultScreen != null) {
            if (resultScreen.hitsOkButton((int) mappedPoint[0],
                    (int) mappedPoint[1])) {
                listener.onGameExit();
            }
        }
    }

    /**
     * Polls one queued touch event during gameplay.
     * Back-button hits are forwarded to {@link #listener}.
     * The hit card index is stored in {@link #pressedIndex} so that the
     * flip / match logic runs in {@link #update(long)}.
     *
     * @return {@code true} if an event was consumed; {@code false}
     * if the queue was empty.
     */
    private boolean pollTouch() {
        boolean consumed = false;
        Vector2 event;
        synchronized (lock) {
            event = touchQueue.poll();
            if (event == null)
                return consumed;
        }

        consumed = true;

        touchPoint[0] = event.x;
        touchPoint[1] = event.y;
        inverseMatrix.mapPoints(mappedPoint, touchPoint);
        // A hit on the back button still goes on to card hit-testing. buttonBounds must exist
        // here, and startGame loads it before startLevel sets ready.
        if (buttonBounds.contains((int) mappedPoint[0],
                (int) mappedPoint[1])) {
            listener.onGameExit();
        }
        int card = findCardAt((int) mappedPoint[0],
                (int) mappedPoint[1]);
        pressedIndex = card;
        return consumed;
    }

    /**
     * Runs on the thread started by startGame and blocks it for about 3.5 s through the two sleeps.
     */
    private void startLevel(int level) {
        int cardSize;
        // card space
        int padding;
        // card top and left offsets
        int top;
        int left;

        switch (level) {
            case 1:
                columns = 3;
                rows = 4;
                padding = 15;
                left = 15 * 2;
                top = 120;
                cardSize = 120;
                break;
            case 2:
                columns = 4;
                rows = 4;
                padding = 12;
                left = 0;
                top = 160;
                cardSize = 105;
                break;
            case 3:
                columns = 4;
                rows = 5;
                padding = 12;
                left = 0;
                top = 100;
                cardSize = 105;
                break;
            case 4:
                columns = 5;
                rows = 6;
                padding = 12;
                left = 0;
                top = 100;
                cardSize = 81;
                break;
            default:
                columns = 4;
                rows = 4;
                padding = 12;
                left = 0;
                top = 160;
                cardSize = 105;
                break;
        }

        // initialize row boundary
        rowBounds = new int[rows + 1];
        createDeck(cardSize, columns * rows); // cards are ready

        int x = 0;
        int y = 0;
        int r = 1;
        int count = columns * rows;

        // Padding is added on top of the base offsets. On level 1, left is 30 + 15 = 45 and top is
        // 120 + 15 = 135, so the columns sit at x = 45, 180 and 315, and each row is 135 below the
        // last.
        left += padding;
        top += padding;
        x = left;
        y = top;
        rowBounds[0] = y;

        for (int i = 0; i < count; i++) {
            if (i % columns == 0) {
                if (i != 0) {
                    // row boundary
                    y += cardSize + padding;
                    rowBounds[r++] = y;

                    x = left;
                } else {
                    x = left;
                }
            } else {
                x += cardSize + padding;
            }

            cards.get(i).setPosition(x, y);
        }

        // bottom
        rowBounds[r] = y + cardSize + padding;

        stats.reset();
        stats.setLevel(level);
        listener.onGameStart();
        // show
        state = STATE_LEVEL_LOADING;
        // With ready set and state at STATE_LEVEL_LOADING, update and draw already show the cards
        // and take taps while the loading icon spins.
        ready = true;

        // wait a moment
        SystemClock.sleep(3000L);

        // show cards
        for (int i = 0, size = cards.size(); i < size; i++) {
            cards.get(i).flipUp();
        }

        SystemClock.sleep(500);

        // Resetting again after the pause drops any time or turns gathered while the cards were
        // shown.
        stats.reset();
        stats.setLevel(level);

        state = STATE_PLAYING;
    }

    private void loadButtonBack() {
        buttonBackBitmap = AppUtils.decodeBitmap(context,
                R.raw.button_back);
        buttonBounds = new Rect(0, 0, buttonBackBitmap.getWidth(),
                buttonBackBitmap.getHeight());
    }

    private void loadSounds() {
        SoundPlayer sp = new SoundPlayer(context);
        sp.load(1, R.raw.match);
        sp.load(2, R.raw.not_match);
        sp.load(3, R.raw.finish);
        sp.load(4, R.raw.finish_record);
        // Blocks until all four sounds load, polling every 100 ms. Ids 1 to 4 are the values
        // update stores in pairSound and endSound.
        while (!sp.isLoaded()) {
            SystemClock.sleep(100L);
        }

        soundPlayer = sp;
    }

    private boolean isMatch(int i, int j) {
        int length = cards.size();
        if (i < 0 || i >= length || j < 0 || j >= length) {
            return false;
        }

        FlipCard c1 = cards.get(i);
        FlipCard c2 = cards.get(j);
        // Cards match only when both are revealed and share getIndex(). Out-of-range indices,
        // including -1, never match.
        if (c1.isRevealed() && c2.isRevealed()) {
            return c1.getIndex() == c2.getIndex();
        } else {
            return false;
        }
    }

    // ----------------------- Drawing
    // ----------------------------------------

    private void drawLoading() {
        Matrix m = new Matrix();
        // Moving the bitmap's center to the origin first makes the rotation turn it about its
        // center before it is placed at (240, 100).
        m.preTranslate(-loadingBitmap.getWidth() / 2,
                -loadingBitmap.getHeight() / 2);
        m.postRotate(rotation);
        m.postTranslate(LOADING_ICON_CENTER_X, LOADING_ICON_CENTER_Y);
        canvas.drawBitmap(loadingBitmap, m, null);
    }

    // ============================== Public Methods
    // =====================================

    /**
     * 调整大小
     */
    public void resize(int width, int height) {
        // ScaleToFit.CENTER keeps the 480×800 aspect ratio and centers it. On 1080×1920 the scale
        // is min(2.25, 2.4) = 2.25 and the picture is 1080×1800 at y offset 60. A touch at (540,
        // 960) therefore maps back to (240, 400).
        screenBounds.right = width;
        screenBounds.bottom = height;
        viewMatrix.setRectToRect(logicalBounds, screenBounds,
                Matrix.ScaleToFit.CENTER);
        viewMatrix.invert(inverseMatrix);
    }

    public void update(long nowMillis) {
        // These are cleared every frame, so playResultSounds, called after update, plays only what
        // this frame produced.
        pairSound = -1;
        endSound = -1;
        switch (state) {
            case STATE_SCORING:
                processTouch();

                resultScreen.buildTexts(nowMillis);
                break;
            case STATE_STARTING:
                // Java's % keeps the sign, so rotation stays in (-360, 0]. For example, -348 - 12
                // = -360 wraps to 0.
                rotation = (rotation - ROTATION_STEP_DEGREES) % 360;
                break;
            case STATE_LEVEL_LOADING:
                rotation = (rotation - ROTATION_STEP_DEGREES) % 360;
                // fallthrough
            case STATE_PLAYING: {
                // avoid if cards are loading
                if (ready && cards != null) {
                    // try get touch from queue and make decisions

                    int card = -1;
                    if (pollTouch()) {
                        card = pressedIndex;
                        if (card >= 0) {
                            FlipCard c1 = cards.get(card);
                            // A tap only acts on a card whose face is showing. Taps on other cards
                            // or on empty space change nothing.
                            if (c1.isShowingFace()) {
                                if (!c1.isRevealed() && !c1.isFlipping()) {
                                    stats.incrementTurns();
                                    c1.flipDown();
                                }

                                // The first tap of a pair is remembered. A second tap on the same
                                // card keeps waiting, while a tap on another card links the two
                                // and starts a new pair.
                                if (firstIndex == -1) {
                                    firstIndex = pressedIndex;
                                } else if (firstIndex != pressedIndex) {
                                    if (isMatch(firstIndex,
                                            pressedIndex)) {
                                        setCardsMatched(firstIndex,
                                                pressedIndex);
                                    } else {
                                        setCardsMismatched(
                                                firstIndex, pressedIndex);
                                    }
                                    firstIndex = -1;
                                }
                            }

                            pressedIndex = -1; // reset
                        }
                    }

                    // update timer means gaming
                    if (stats != null) {
                        stats.updateTime(nowMillis);
                    }
                    // resolve pairs whose animations have finished
                    FlipCard currentCard = null;
                    FlipCard partnerCard = null;
                    for (int i = 0, size = cards.size(); i < size; i++) {
                        currentCard = cards.get(i);
                        // Cards get a mismatch partner only from setCardsMismatched. Once both
                        // cards of such a pair report isMismatched(), they flip up again and queue
                        // sound 2.
                        if (currentCard.exceedsMismatchPartner(i)) {
                            partnerCard = cards.get(currentCard
                                    .getMismatchPartner());
                            if (currentCard.isMismatched()
                                    && partnerCard.isMismatched()) {
                                currentCard.flipUp();
                                partnerCard.flipUp();

                                pairSound = 2;
                            }
                        } else if (currentCard.exceedsMatchPartner(i)) {
                            partnerCard = cards.get(currentCard
                                    .getMatchPartner());
                            if (currentCard.isMatched()
                                    && partnerCard.isMatched()) {
                                currentCard.reset();
                                partnerCard.reset();

                                pairSound = 1;

                                // add scores
                                stats.addMatchPoints(nowMillis);

                                pairsLeft--;
                            }
                        }
                        currentCard.update(nowMillis);
                    }
                    // all pairs found
                    if (pairsLeft <= 0) {
                        // try show new interface
                        listener.onLevelComplete();
                        // finish game
                        if (stats != null) {
                            stats.finish();
                            // Sound 4 (finish_record) plays when isNewRecord() holds, otherwise
                            // sound 3 (finish).
                            endSound = stats.isNewRecord() ? 4 : 3;
                        }

                        // resultScreen is created in startGame before startLevel, so it exists by the
                        // time a level can end.
                        resultScreen.setStats(stats);
                        resultScreen.buildTexts(nowMillis);

                        // Leaving STATE_PLAYING means this block runs once per level, and the
                        // scoring state only polls the result button.
                        state = STATE_SCORING;

                        logGameCompleted(stats);
                    }
                }
            }
            break;
            default:
                return;
        }
    }

    public void onTouch(float x, float y) {
        // The same lock guards every poll, so touches can be queued from a thread other than the
        // one running update.
        synchronized (lock) {
            touchQueue.add(new Vector2(x, y));
        }
    }

    public void release() {
        if (backBuffer != null) {
            if (!backBuffer.isRecycled()) backBuffer.recycle();
            backBuffer = null;
        }

        if (resultScreen != null) {
            resultScreen.release();
            resultScreen = null;
        }

        if (coverBitmap != null) {
            if (!coverBitmap.isRecycled()) coverBitmap.recycle();
            coverBitmap = null;
        }

        if (buttonBackBitmap != null) {
            if (!buttonBackBitmap.isRecycled()) buttonBackBitmap.recycle();
        }

        if (loadingBitmap != null) {
            if (!loadingBitmap.isRecycled()) loadingBitmap.recycle();
            loadingBitmap = null;
        }

        if (cards != null) {
            for (FlipCard c : cards) {
                c.recycle();
            }
        }

        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }

        context = null;
        listener = null;
    }

    /**
     * 获得内部绘制缓存
     *
     * @return bitmap
     */
    public Bitmap getBackBuffer() {
        return backBuffer;
    }

    /**
     * Loads resources and starts the given level on a background thread.
     *
     * @param level       level to start
     * @param enableSound whether sounds are loaded
     */
    public void startGame(int level, boolean enableSound) {
        // Resources and startLevel load on a new thread, so the caller is not held up by the sound
        // wait or the level's sleeps. The state stays STATE_STARTING until startLevel changes it.
        soundEnabled = enableSound;
        this.level = level;
        new Thread(new Runnable() {
            @Override
            public void run() {
                resultScreen = new ResultScreen(context);
                if (soundEnabled) {
                    loadSounds();
                }
                loadButtonBack();

                startLevel(GameEngine.this.level);
            }
        }).start();
    }

    public void pause() {
        if (soundPlayer != null) {
            soundPlayer.pause();
        }

        if (stats != null) {
            stats.pause();
        }
    }

    public void playResultSounds() {
        if (soundPlayer == null) return;
        if (pairSound > 0) {
            soundPlayer.play(pairSound);
        }
        if (endSound > 0) {
            soundPlayer.play(endSound);
        }
    }

    public void draw() {
        if (canvas == null) {
            return;
        }
        // CLEAR wipes the buffer to transparent, so nothing from the previous frame remains.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        switch (state) {
            case STATE_STARTING:
                drawLoading();
                break;
            case STATE_LEVEL_LOADING:
                drawLoading();
                // fallthrough
            case STATE_PLAYING:
                if (ready && cards != null) {
                    if (buttonBackBitmap != null) {
                        canvas.drawBitmap(buttonBackBitmap, 0, 0, null);
                    }

                    if (stats != null) {
                        stats.draw(canvas);
                    }

                    for (FlipCard card : cards) {
                        card.draw(canvas);
                    }
                }

                break;
            case STATE_SCORING:
                if (resultScreen != null) {
                    resultScreen.draw(canvas);
                }
                break;
            default:
                return;
        }

    }

    public void resume() {
        if (soundPlayer != null) {
            soundPlayer.resume();
        }

        if (stats != null) {
            stats.resume();
        }
    }
}
