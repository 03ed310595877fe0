/*
 * Exercises the expired-day form's two spinners directly. The reason spinner must map a chosen
 * entry back to its key and end up empty after invalid JSON; the time spinner must report the
 * picked time as seconds since midnight.
 */
package com.midavel.facetracker;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The rules of the expired-day form's spinners.
 */
@RunWith(RobolectricTestRunner.class)
public class SpinnerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aReasonMapsBackToTheFirstKeyWithItsText() {
        StyledDialogSpinner reasons = new StyledDialogSpinner(context);
        reasons.initAdapter("{\"4\":\"Ill\",\"5\":\"Left early\",\"6\":\"Ill\"}");
        // Position 2 is the second "Ill", yet its id comes back as "4", the first key with that
        // text.
        reasons.setSelection(2);
        assertEquals("4", reasons.getValueId());
        reasons.initAdapter("not json");
        assertEquals(0, reasons.getCount());
    }

    @Test
    public void theTimeIsSentAsSecondsSinceMidnight() {
        TimeDialogSpinner time = new TimeDialogSpinner(context);
        // With 5430 passed, the spinner shows 01:30 and reports 5400, so the odd 30 seconds are
        // dropped; for any argument other than no argument, getTimestamp gives an empty string
        // here.
        time.init(32400, 5430);
        assertEquals("01:30", time.getSelectedItem());
        assertEquals("5400", time.getTimestamp());
        assertEquals("", time.getTimestamp("yesterday"));
    }
}
