/*
 * Shows a game engine on a transparent SurfaceView layered above its window. While a surface
 * exists, a render thread repeats every 30 ms or so: it updates the engine, plays its sounds, has
 * it draw its back buffer, then copies that buffer onto the surface through a matrix that fits a
 * 480x800 logical area. Finger-down touches go straight to the engine, and the host activity's
 * pause and resume reach both the thread and the engine.
 */
package com.evlanor.game.easymatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evlanor.game.easymatch.board.GameEngine;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    private GameEngine engine;
    private Context context;
    private GameListener gameListener;

    private int viewWidth;
    private int viewHeight;

    private RenderThread renderThread;
    private Matrix matrix;
    private Matrix inverseMatrix;
    private RectF screenRect;
    private RectF gameRect;

    private void drawFrame(Canvas canvas) {
        if (canvas == null) return;

        // Clears to transparent because a locked canvas may hold stale pixels and this surface
        // lets whatever lies beneath it show through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Each method reads the engine field into a local first, so a release on another thread
        // that nulls the field cannot strike between the null check and the call.
        GameEngine engine = this.engine;
        if (engine != null) {
            canvas.drawBitmap(engine.getBackBuffer(), matrix, null);
        }
    }

    private void drawEngine() {
        GameEngine engine = this.engine;
        if (engine != null) engine.draw();
    }

    private void playEngineSounds() {
        GameEngine engine = this.engine;
        if (engine != null) engine.playResultSounds();
    }

    private void updateEngine(long currentTime) {
        GameEngine engine = this.engine;
        if (engine != null) engine.update(currentTime);
    }

    /**
     * The engine field is cleared after release so the render thread skips all engine work from
     * then on.
     */
    public void release() {
        GameEngine engine = this.engine;
        if (engine != null) {
            engine.release();
            this.engine = null;
        }

        context = null;

        gameListener = null;
    }

    /**
     * Builds the engine from the size recorded by surfaceChanged, which is zero until the first
     * change; PlayActivity calls this on its worker thread.
     */
    public void startLevel(int level, boolean soundOn) {
        engine = new GameEngine(gameListener, context, viewWidth, viewHeight);
        engine.startGame(level, soundOn);
    }

    /**
     * Rendering stops before the engine pauses; resumeGame reverses the order.
     */
    public void pauseGame() {
        RenderThread renderThread = this.renderThread;
        if (renderThread != null) renderThread.setPaused(true);

        GameEngine engine = this.engine;
        if (engine != null) engine.pause();
    }

    public void resumeGame() {
        GameEngine engine = this.engine;
        if (engine != null) engine.resume();

        RenderThread renderThread = this.renderThread;
        if (renderThread != null) renderThread.setPaused(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-down reaches the engine, in view pixels rather than 480x800 game units;
        // returning true keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            GameEngine engine = this.engine;
            if (engine != null) {
                engine.onTouch(event.getX(), event.getY());
            }
        }

        return true;
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        SurfaceHolder sh = getHolder();
        sh.addCallback(this);
        setZOrderOnTop(true);
        sh.setFormat(PixelFormat.TRANSPARENT);
        setFocusable(true);

        inverseMatrix = new Matrix();
        matrix = new Matrix();
        // Logical game area, scaled to fit the surface
        gameRect = new RectF(0f, 0f, 480f, 800f);
        screenRect = new RectF(0f, 0f, 0f, 0f);
    }

    public void setGameListener(GameListener gameListener) {
        this.gameListener = gameListener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        GameEngine engine = this.engine;
        if (engine != null) engine.resize(width, height);

        screenRect.right = width;
        screenRect.bottom = height;
        // Fits the 480x800 area inside the surface, keeping its ratio and centring it: 1080x1920
        // gives scale min(2.25, 2.4) = 2.25, a 1080x1800 image and 60-pixel bands above and below.
        matrix.setRectToRect(gameRect, screenRect, Matrix.ScaleToFit.CENTER);
        matrix.invert(inverseMatrix);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderThread = new RenderThread(holder);
        renderThread.setPaused(false);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Waits for the thread to finish, retrying after any interruption, so nothing draws on the
        // holder once the surface is gone.
        boolean retry = true;
        renderThread.setPaused(true);
        renderThread.setRunning(false);
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    private class RenderThread extends Thread {
        private volatile boolean running;
        private SurfaceHolder holder;
        private volatile boolean paused;

        public RenderThread(SurfaceHolder surfaceHolder) {
            this.holder = surfaceHolder;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                long currentTime = System.currentTimeMillis();

                Canvas canvas = null;

                // While paused nothing is locked or drawn, but the loop still sleeps about 30 ms
                // per pass and keeps checking running.
                if(!paused) {
                    try {
                        canvas = holder.lockCanvas();
                        // The four steps run together under the holder lock, and the canvas is
                        // posted in finally even if one of them throws.
                        synchronized (holder) {
                            updateEngine(currentTime);
                            playEngineSounds();
                            drawEngine();
                            drawFrame(canvas);
                        }
                    } finally {
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }

                // Keep a frame length of about 30 ms
                long interval = System.currentTimeMillis() - currentTime;
                // A 12 ms frame sleeps 18 ms; a frame of 30 ms or more, or a stop request, skips
                // the sleep.
                if (interval < 30L && running) {
                    try {
                        Thread.sleep(30L - interval);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }
        }
    }
}
