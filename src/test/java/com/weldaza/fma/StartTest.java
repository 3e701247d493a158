/*
 * Checks that the launcher intent reaches the main screen of the first gym in the server state,
 * headed by that gym's name and with each of its tabs in the drawer.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The program's start: from the launcher intent to the gym's main screen. */
public class StartTest extends AppTest {

    @Test
    public void launcherIntentReachesTheGymsMainScreenWithItsDrawer() throws Exception {
        // The gym is read from the server state before launch, so the expectations follow whatever
        // the fixture holds.
        JsonObject gym = state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject();

        Activity activity = launch();

        assertTrue(activity instanceof MainNavigationActivity);
        assertEquals(gym.get("name").getAsString(), texts(activity).get(0));
        // the schedule tabs are rows under Book; a link tab is a row of its own
        List<String> drawer = AppHost.drawer((ExpandableListView) activity.findViewById(R.id.menu_drawer));
        for (JsonElement tab : gym.getAsJsonObject("info").getAsJsonArray("tabs")) {
            String name = tab.getAsJsonObject().get("name").getAsString();
            // Either form of a tab's row is accepted, and the failure message prints the whole
            // drawer with the missing name.
            assertTrue(drawer + " lacks " + name, drawer.contains("  " + name) || drawer.contains(name));
        }
    }
}
