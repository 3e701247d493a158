package com.weldaza.fma;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.realfc.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.weldaza.fma.BookingJobsTest.busy;
import static com.weldaza.fma.BookingJobsTest.button;
import static com.weldaza.fma.BookingJobsTest.dialogTexts;
import static com.weldaza.fma.BookingJobsTest.find;
import static com.weldaza.fma.BookingJobsTest.openClass;
import static com.weldaza.fma.BookingJobsTest.signIn;
import static com.weldaza.fma.BookingJobsTest.signInFor;
import static com.weldaza.fma.BookingJobsTest.studio;
import static com.weldaza.fma.BookingJobsTest.visitOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Workshops: the workshop tab, a workshop's detail, enrolling in it. */
public class WorkshopJobsTest extends AppTest {

    @Test
    public void guestSignsInFromAWorkshopAndEnrollsInAllItsSessions() throws Exception {
        Activity main = launch();
        openWorkshops(main);
        openClass(main, find("classSchedules", 207));
        assertEquals("Book workshop", button(main, R.id.class_button).getText().toString());

        button(main, R.id.class_button).performClick();
        signInFor(main);

        assertEquals(main.getString(R.string.enrollment_booked_success, "Handstand workshop"), dialogTexts().get(1));
        List<JsonObject> sessions = sessions(207);
        assertEquals(3, sessions.size());
        for (JsonObject session : sessions) {
            assertNotNull(visitOf(session));
            assertEquals(6, session.get("totalBooked").getAsInt());
        }
    }

    @Test
    public void workshopNeedingAPassOpensItsServices() throws Exception {
        Activity main = launch();
        signIn(main);
        openWorkshops(main);
        openClass(main, find("classSchedules", 208));

        button(main, R.id.class_button).performClick();
        Activity services = busy(main);

        assertTrue(services instanceof POSServicesActivity);
        assertTrue(texts(services).toString(), texts(services).contains("Workshop pass (4 sessions)"));
        for (JsonObject session : sessions(208)) assertNull(visitOf(session));
    }

    @Test
    public void fullWorkshopCannotBeOpened() throws Exception {
        for (JsonObject session : sessions(207)) session.add("totalBooked", session.get("maxCapacity"));
        Activity main = launch();
        openWorkshops(main);
        Fragment workshops = content(main);
        openClass(main, find("classSchedules", 207));

        assertSame(workshops, content(main));
    }

    static List<JsonObject> sessions(int scheduleId) throws Exception {
        List<JsonObject> sessions = new ArrayList<>();
        for (JsonElement e : studio().getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classScheduleId").getAsInt() == scheduleId) sessions.add(e.getAsJsonObject());
        }
        return sessions;
    }

    /** The drawer's "Workshops" row. */
    static void openWorkshops(Activity main) throws Exception {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.menu_drawer);
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(g); c++) {
                if ("Workshops".equals(((MenuDrawerItem) drawer.getExpandableListAdapter().getChild(g, c)).getTitle())) {
                    drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
        busy(main);
    }
}
