/*
 * Builds the menu activity in Robolectric and prints one line per level with the button label and
 * its record text, then whether the sound icon is the on or off drawable; it asserts nothing.
 */
package com.evlanor.game.easymatch;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity in Robolectric, as Android would, and prints its menu. Not a
 * test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row pairs a level button's id with the id of the record text shown for it.
        int[][] rows = {{R.id.beginner_btn, R.id.beginner_record}, {R.id.easy_btn, R.id.easy_record},
                {R.id.normal_btn, R.id.normal_record}, {R.id.hard_btn, R.id.hard_record}};
        for (int[] row : rows) {
            TextView button = menu.findViewById(row[0]);
            TextView record = menu.findViewById(row[1]);
            System.out.println("[" + button.getText() + "]  " + record.getText());
        }
        ImageView sound = menu.findViewById(R.id.sound_btn);
        // The sound state is read from the drawable resource the icon was created from.
        boolean on = shadowOf(sound.getDrawable()).getCreatedFromResId() == R.drawable.sound_on;
        System.out.println("Sound: " + (on ? "on" : "off"));
    }
}
