package com.norsavia.batterymanager;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainActivityStartsAndShowsTheTipOfTheDay() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] tips = activity.getResources().getStringArray(R.array.tips);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertEquals(tips[day], ((TextView) activity.findViewById(R.id.tip_textview)).getText().toString());
    }
}
