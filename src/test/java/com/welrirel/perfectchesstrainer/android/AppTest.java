package com.welrirel.perfectchesstrainer.android;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.welrirel.perfectchessdatabase.android.R;
import com.welrirel.perfectchesstrainer.android.activities.MainScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startListsDatabases() {
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.databaseList);
        assertEquals(3, list.getAdapter().getCount());
    }
}
