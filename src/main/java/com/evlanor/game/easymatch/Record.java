/*
 * Holds one level's best score, moves and time, defaulting to zeros and a "00:00" time text.
 */
package com.evlanor.game.easymatch;

public class Record {
    public int bestScore;
    public int bestMoves;
    public long bestTimeMillis;
    public String timeText;
    public int level;

    public Record() {
        bestScore = 0;
        bestMoves = 0;
        bestTimeMillis = 0;
        timeText = "00:00";
    }
}
