package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static List<Fragment> visibleFragments(MainActivity activity) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) shown.add(f);
        }
        return shown;
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AndroidHost.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // AppCompat keeps every live activity for night-mode changes: end this one.
        controller.pause().stop().destroy();
    }

    @Test
    public void startsOnHomeWithFourTabsAndSwitches() {
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals(4, nav.getMenu().size());
        assertEquals(activity.getString(R.string.title_home), title.getText().toString());
        assertTrue(visibleFragments(activity).get(0) instanceof HomeFragment);

        int[] tabs = {R.id.nav_report, R.id.nav_sleep_aid, R.id.nav_profile};
        int[] titles = {R.string.title_report, R.string.title_sleep_aid, R.string.title_profile};
        Class<?>[] types = {ReportFragment.class, SleepAidFragment.class, ProfileFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(titles[i]), title.getText().toString());
            List<Fragment> shown = visibleFragments(activity);
            assertEquals(1, shown.size());
            assertTrue(types[i].isInstance(shown.get(0)));
        }

        // Back from a tab goes Home; back on Home leaves.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.title_home), title.getText().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nightModeSurvivesTheRecreateWithOneTabShown() {
        // AppCompat recreates the activity itself when the night mode changes.
        controller.get().findViewById(R.id.btn_night_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertTrue((activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        assertTrue(activity.getSharedPreferences("SleepDetectivePrefs", 0).getBoolean("night_mode", false));

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_report);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = visibleFragments(activity);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof ReportFragment);
    }

    @Test
    public void aRotationKeepsTheTabTheNotificationOpenedOnto() {
        // Opened from the monitoring notification, then onto the report tab, then rotated.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("monitoring_active", true).putExtra("record_id", 1L)).setup();
        controller.get().<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.nav_report);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.title_report),
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.nav_home);
        List<Fragment> shown = visibleFragments(activity);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof HomeFragment);
    }

    @Test
    public void backFromTheMallAfterARotationBringsBackTheAppBar() {
        controller.get().showMall();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_container).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_container).getVisibility());
        assertEquals(R.id.app_bar_container, ((ConstraintLayout.LayoutParams)
                activity.findViewById(R.id.nav_host_fragment).getLayoutParams()).topToBottom);
    }
}
