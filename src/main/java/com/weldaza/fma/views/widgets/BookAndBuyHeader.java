/*
 * Fills a header from one of three booking models. Each initWith method pulls a name, a day, a
 * start and end time and an optional staff name out of its model, tolerating null nested objects,
 * and passes them to bind. bind first makes sure the layout exists, then formats the date and
 * times in the device locale. No content is inflated until the first inflate or initWith call.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.realfc.R;
import com.mindbodyonline.domain.ClassTypeObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Header above the checkout and service list for the class, appointment or workshop being paid
 * for: its name, date, time and staff. Like a ViewStub, its content is inflated on first inflate().
 */
public class BookAndBuyHeader extends FrameLayout {

    /**
     * All four views stay null until inflate runs, and nameView doubles as the "already inflated"
     * marker.
     */
    private TextView nameView;
    private TextView dateView;
    private TextView timeView;
    private TextView staffView;

    public BookAndBuyHeader(Context context) {
        this(context, null);
    }

    public BookAndBuyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void inflate() {
        // Calling inflate again does nothing, so repeated binds reuse the same views instead of
        // stacking copies of the layout.
        if (nameView == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.widget_book_and_buy_header, this, true);
            nameView = (TextView) findViewById(R.id.book_and_buy_name);
            dateView = (TextView) findViewById(R.id.book_and_buy_date);
            timeView = (TextView) findViewById(R.id.book_and_buy_time);
            staffView = (TextView) findViewById(R.id.book_and_buy_staff);
        }
    }

    public void initWithClass(ClassTypeObject classTypeObject) {
        // For a class, the start date serves both as the day and as the start time.
        bind(classTypeObject.getName(), classTypeObject.getStartDate(), classTypeObject.getStartDate(), classTypeObject.getEndDate(),
                classTypeObject.getStaff() != null ? classTypeObject.getStaff().getName() : null);
    }

    public void initWithAppointment(Appointment appointment) {
        bind(appointment.getSessionType() != null ? appointment.getSessionType().getName() : null,
                appointment.getStartDateTime(), appointment.getStartDateTime(), appointment.getEndDateTime(),
                appointment.getStaff() != null ? appointment.getStaff().getName() : null);
    }

    public void initWithEnrollment(ClassSchedule enrollment) {
        bind(enrollment.getClassDescription() != null ? enrollment.getClassDescription().getName() : null,
                enrollment.getStartDate(), enrollment.getStartTime(), enrollment.getEndTime(),
                enrollment.getStaff() != null ? enrollment.getStaff().getName() : null);
    }

    /** An enrollment's first day and its sessions' times; a class's or appointment's start and end. */
    private void bind(String name, Date day, Date start, Date end, String staff) {
        // Makes the initWith methods usable without an earlier call to inflate.
        inflate();
        nameView.setText(name);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateView.setText(day != null ? DateFormat.getDateInstance(DateFormat.FULL).format(day) : null);
        // Both ends are needed: a 9:00 start with a null end leaves the time line empty instead of
        // showing half a range.
        timeView.setText(start != null && end != null ? timeFormat.format(start) + " - " + timeFormat.format(end) : null);
        staffView.setText(staff);
        staffView.setVisibility(staff != null ? View.VISIBLE : View.GONE);
    }
}
