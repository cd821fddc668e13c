/*
 * Checks that TipsActivity opens on the R.array.tips entry at the index in the "num" extra. Next
 * steps forward through the array and wraps around to the first entry. The action bar's up button
 * is enabled, handled, and leads to MainActivity.
 */
package com.norsavia.batterymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

    @Test
    public void showsTheGivenTipAndNextWrapsAroundToTheFirst() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipsActivity.class).putExtra("num", 6);
        TipsActivity activity = Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
        String[] tips = activity.getResources().getStringArray(R.array.tips);
        TextView text = (TextView) activity.findViewById(R.id.textView);
        assertEquals(tips[6], text.getText().toString());
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(tips[7], text.getText().toString());
        // From index 7 the next click gives index 0, so the test expects tips to hold exactly
        // eight entries.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(tips[0], text.getText().toString());

        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
