package com.briroto.android.controls;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.briroto.android.api.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The timer's duration steps: the clamp, the ticks a touch snaps to, the slide out of "unset" and modify mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GTimerViewTest {
    private static final int MINUTE = 60000;
    private static final long NOW = 1700000000000L;

    private GTimerView timer;
    private final List<Integer> reported = new ArrayList<>();

    @Before
    public void layOut() {
        timer = new GTimerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Briroto));
        timer.setTimeProvider(() -> NOW);
        timer.setOnDurationChangedListener((view, duration) -> reported.add(duration));
        int spec = View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY);
        timer.measure(spec, spec);
        timer.layout(0, 0, 280, 280);
    }

    /** Touch at the given angle (radians, clockwise from 3 o'clock) on the thumb's track. */
    private void tapAt(double angle) {
        // 280 px: unit 20, ring 280 - 2 * 28 = 224, radius 112, inner 67.2, track 89.6.
        float x = (float) (140 + 89.6 * Math.cos(angle));
        float y = (float) (140 + 89.6 * Math.sin(angle));
        timer.handleTap(x, y, false, true);
    }

    @Test
    public void durationIsClampedToFourHoursAndGivesTheExpireTime() {
        assertEquals(-1, timer.getDuration());
        assertEquals(0, timer.getExpireTime());

        timer.setDurationMode(5 * 60 * MINUTE);
        assertEquals(240 * MINUTE, timer.getDuration());
        assertEquals(NOW + 240 * MINUTE, timer.getExpireTime());

        timer.setDurationMode(240 * MINUTE);
        assertEquals("an unchanged duration is not reported again", 1, reported.size());
    }

    @Test
    public void aTouchTakesTheNearestTick() {
        timer.setDurationMode(0);

        tapAt(0.4);             // between 5 (0.26) and 10 minutes (0.52), nearer 10
        assertEquals(10 * MINUTE, timer.getDuration());
        tapAt(0.3);             // nearer 5
        assertEquals(5 * MINUTE, timer.getDuration());
        tapAt(3.30);            // past the hour the steps are 15 minutes: between 60 (pi) and 75 (3.34)
        assertEquals(75 * MINUTE, timer.getDuration());
        tapAt(5.6);             // past the last tick (240 minutes at 7pi/4) up to the gap
        assertEquals(240 * MINUTE, timer.getDuration());
        tapAt(6.0);             // in the gap before 3 o'clock: back to the start
        assertEquals(0, timer.getDuration());
        tapAt(Math.PI / 2);     // near the start a drag cannot wrap, but a fresh touch moves anywhere
        assertEquals(30 * MINUTE, timer.getDuration());
    }

    @Test
    public void aTouchInTheCentreOrOutsideTheRingIsIgnored() {
        timer.setDurationMode(15 * MINUTE);
        timer.handleTap(140, 150, false, true);
        timer.handleTap(279, 279, false, true);
        assertEquals(15 * MINUTE, timer.getDuration());
    }

    @Test
    public void slidingTheThumbToTheEndLeavesTheUnsetState() {
        timer.handleDrag(180, 140);
        assertEquals(-1, timer.getDuration());
        timer.handleDrag(240, 140);    // past the track end (229.6)
        assertEquals(0, timer.getDuration());
    }

    @Test
    public void modifyModeCountsDownToAFixedExpireTime() {
        timer.setModifyMode(NOW + 30 * MINUTE);
        assertEquals(30 * MINUTE, timer.getDuration());
        assertEquals(NOW + 30 * MINUTE, timer.getExpireTime());

        timer.setModifyMode(NOW - MINUTE);
        assertEquals("an expire time gone by leaves no time", 0, timer.getDuration());

        tapAt(Math.PI);
        assertEquals("a touch ends modify mode", NOW + 60 * MINUTE, timer.getExpireTime());
    }
}
