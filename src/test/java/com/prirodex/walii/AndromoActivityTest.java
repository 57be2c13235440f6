/*
 * Tests the AndromoActivity base through a minimal subclass. Screen inflates audio_main, turns the
 * toolbar on and records the colours that the base passes to onToolbarSwatchReady as hex text. The
 * test then checks that the layout's toolbar serves as the support action bar, carries the title
 * that was set and reports the expected colours.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        /**
         * Set by onToolbarSwatchReady. It stays null if the base never calls that method, and then
         * the final comparison fails.
         */
        String swatch;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
            this.swatch = Integer.toHexString(primaryColor) + " " + Integer.toHexString(titleColor);
        }
    }

    @Test
    public void theLayoutsToolbarIsTheTitledActionBarAndGivesItsColours() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setToolbarTitle(R.string.Audio609496_activity_title);

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // assertSame shows that the action bar returns the very title object the toolbar holds.
        assertSame(toolbar.getTitle(), screen.getSupportActionBar().getTitle());
        assertEquals(screen.getString(R.string.Audio609496_activity_title), toolbar.getTitle().toString());
        // Primary colour ff1b5e20 and title colour ffffffff, printed by Integer.toHexString as
        // opaque ARGB.
        assertEquals("ff1b5e20 ffffffff", screen.swatch);
    }
}
