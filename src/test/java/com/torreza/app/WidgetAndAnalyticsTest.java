/*
 * Checks two parts outside the main screen: the widget's launch button and the application's
 * tracker cache. The first creates the widget through the shadow AppWidgetManager, clicks its
 * button and reads the intent that started an activity. The second casts the running application
 * to Analytics and compares getTracker results by identity.
 */
package com.torreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import welbevex.com.flashlight.analytics.Analytics;
import welbevex.com.flashlight.analytics.Analytics.TrackerType;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndAnalyticsTest {

    @Test
    public void launchButtonOpensAppAsWidgetLaunch() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget makes the FlashlightWidget provider build its views from R.layout.widget.
        int id = shadowOf(manager).createWidget(FlashlightWidget.class, R.layout.widget);
        shadowOf(manager).getViewFor(id).findViewById(R.id.widget_launch_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlashlightActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LAUNCH", started.getAction());
        // This extra is what makes FlashlightActivity switch the light on at start.
        assertTrue(started.getBooleanExtra("launchedWidget", false));
    }

    @Test
    public void applicationCachesOneTrackerPerType() {
        Analytics app = (Analytics) RuntimeEnvironment.getApplication();
        // The same type asked for twice gives the same object, and the three types give three
        // distinct trackers.
        assertSame(app.getTracker(TrackerType.GLOBAL_TRACKER), app.getTracker(TrackerType.GLOBAL_TRACKER));
        assertNotSame(app.getTracker(TrackerType.APP_TRACKER), app.getTracker(TrackerType.GLOBAL_TRACKER));
        assertNotSame(app.getTracker(TrackerType.GLOBAL_TRACKER), app.getTracker(TrackerType.ECOMMERCE_TRACKER));
        assertNotSame(app.getTracker(TrackerType.APP_TRACKER), app.getTracker(TrackerType.ECOMMERCE_TRACKER));
    }
}
