/*
 * Callbacks a game raises as it starts, finishes a level or exits.
 */
package com.evlanor.game.easymatch;

public interface GameListener {
    void onGameStart();

    void onLevelComplete();

    void onGameExit();
}
