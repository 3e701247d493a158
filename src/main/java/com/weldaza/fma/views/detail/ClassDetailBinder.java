/*
 * Fills the views of a class, appointment or class-schedule detail screen from model objects and
 * gym settings. The constructor looks up every child view once from the given root and keeps it in
 * a field, so the bind methods only overwrite text, colour and visibility and can be called again
 * on the same views. bindClass, bindAppointment and bindSchedule each fill the instructor area
 * through bindInstructor (the appointment and schedule paths first convert the app's staff model),
 * then the name, date, time, duration/spaces line and room line. GymSettings flags decide which
 * pieces are shown, and updateSpacesText can later rewrite just the spaces line.
 */
package com.weldaza.fma.views.detail;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CircleImageView;
import android.widget.TextView;

import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.widget.IconTextView;
import com.mindbodyonline.connect.utils.StaffConverter;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Staff;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class ClassDetailBinder {
  /**
   * Source of strings, resources, context and the hosting activity, so binding needs the fragment
   * to be attached.
   */
  private Fragment fragment;
  private ViewGroup profileInfoView;
  private ViewGroup instructorInfoView;
  private TextView instructorNameView;
  private CircleImageView instructorPicView;
  private TextView classNameView;
  private TextView classDateView;
  private TextView classTimeView;
  private TextView classSpacesView;
  private TextView classRoomView;
  private TextView classTypeView;
  private ViewGroup checkInBoxView;
  private IconTextView checkInIconView;

  public ClassDetailBinder(Fragment fragment, View root) {
    this.fragment = fragment;

    profileInfoView = (ViewGroup) root.findViewById(R.id.profile_info);
    instructorInfoView = (ViewGroup) root.findViewById(R.id.instructor_info);
    
    instructorNameView = (TextView) root.findViewById(R.id.class_instructor);
    instructorPicView =  (CircleImageView) root.findViewById(R.id.instructor_pic);
    classNameView = (TextView) root.findViewById(R.id.className);
    classDateView = (TextView) root.findViewById(R.id.classDate);
    classTimeView = (TextView) root.findViewById(R.id.classTime);
    classSpacesView = (TextView) root.findViewById(R.id.classLengthSpacesLeft);
    classRoomView = (TextView) root.findViewById(R.id.classRoom);
    classTypeView = (TextView) root.findViewById(R.id.classType);
    checkInBoxView = (ViewGroup) root.findViewById(R.id.checkInBox);
    checkInIconView = (IconTextView) root.findViewById(R.id.checkInIcon);

    // The check-in icon is tinted once here with the success colour; no bind method touches it
    // again.
    checkInIconView.setTextColor(ColorUtils.createTextColor(ContextCompat.getColor(fragment.getContext(),
                                                                     R.color.successAction)));
  }

  /**
   * Rebuilds only the spaces line and leaves it unchanged when classType is null. Unlike
   * bindClass, it can list several states together (for example both waitlist and full), and it
   * counts open spaces only when capacity is positive.
   */
  public void updateSpacesText(ClassTypeObject classType, GymSettings gymSettings,
                               boolean showSpaces) {
    if (classType != null) {
      ArrayList<String> textItems = new ArrayList<>();
      if (gymSettings.isClassDurationAvailable()) {
        long start = classType.getStartDate().getTime();
        long end = classType.getEndDate().getTime();
        long duration = end - start;
        long durationMinutes = duration / 60000;
        if (duration > 0) {
          textItems.add(fragment.getString(R.string.classDuration, durationMinutes));
        }
      }

      // A null setting counts as not available, and Boolean.TRUE.equals avoids unboxing null.
      boolean spacesNotAvailable = !Boolean.TRUE.equals(gymSettings.isSpaceInClassAvailable());
      // Capacity of zero or below gives no open spaces. Otherwise, for example, capacity 20 with
      // 23 registered gives -3, which is clamped to 0 below.
      int leftOpen = classType.getCapacity() > 0 ?
                      classType.getCapacity() - classType.getNumberRegistered() : 0;
      if (leftOpen < 0) {
        leftOpen = 0;
      }
      if (classType.isWaitlistable()) {
        textItems.add(fragment.getString(R.string.class_wait_list));
      }
      if (classType.isFull()) {
        textItems.add(fragment.getString(R.string.class_full));
      }
      if (!spacesNotAvailable && leftOpen > 0) {
        textItems.add(fragment
                          .getResources()
                          .getQuantityString(R.plurals.pluralSpaceAvailable, leftOpen, leftOpen));
      }
      // Parts are joined in the order added: duration, waitlist, full, then spaces.
      String txt = StringUtils.join(textItems.toArray(new String[textItems.size()]), " | ");
      classSpacesView.setText(txt);
    }
  }

  public void bindClass(ClassTypeObject classType, GymSettings gymSettings, boolean showSpaces) {
    boolean allowWaitlist = (gymSettings.isAllowMobileSignup() != null &&
                             gymSettings.isAllowMobileSignup());
    boolean hideClassDescription = (gymSettings.getShowClassTypeInDetail() != null &&
                                    gymSettings.getShowClassTypeInDetail());
    classType.getStatus();
    boolean hideRoomInfo = gymSettings.getHideClassRoomInformation() != null &&
                           gymSettings.getHideClassRoomInformation().booleanValue();
    boolean cancelled = classType.isCancelled();
    Staff currentStaff = classType.getStaff();


    classNameView.setText(classType.getName());

    bindInstructor(currentStaff, gymSettings.isInstructorNameAvailable(), false, cancelled,
                   showSpaces);

    // Integer division truncates, so 10:00 to 11:30 is 5,400,000 ms, which gives 90 minutes. A
    // zero or negative span adds no duration text.
    ArrayList<String> textItems = new ArrayList<>();
    if (gymSettings.isClassDurationAvailable()) {
      long start = classType.getStartDate().getTime();
      long end = classType.getEndDate().getTime();
      long duration = end - start;
      long durationMinutes = duration / 60000;
      if (duration > 0) {
        textItems.add(fragment.getString(R.string.classDuration, durationMinutes));
      }
    }

    boolean spaceInClassAvailable = Boolean.TRUE.equals(gymSettings.isSpaceInClassAvailable());
    int capacity = classType.getCapacity();
    int numRegistered = classType.getNumberRegistered();
    // Space counts are suppressed when the setting is not true or when capacity is 0.
    boolean spacesNotAvailable = (!spaceInClassAvailable || (capacity == 0));
    int leftOpen = capacity - numRegistered;
    if (leftOpen < 0) {
      leftOpen = 0;
    }

    // Only one status is shown, in priority order: open spaces, then waitlist (only if the user
    // hasn't booked), then full. For capacity 10 with 10 registered, a waitlistable unbooked class
    // shows the waitlist text when the setting is on, but shows full when the setting is off.
    if (!spacesNotAvailable && leftOpen > 0) {
      Resources resources = fragment.getResources();
      textItems.add(resources.getQuantityString(R.plurals.pluralSpaceAvailable, leftOpen, leftOpen));
    } else if (!spacesNotAvailable && classType.isWaitlistable() && !classType.isBooked()) {
      textItems.add(fragment.getString(R.string.class_wait_list));
    } else if (capacity > 0 && leftOpen == 0) {
      textItems.add(fragment.getString(R.string.class_full));
    }

    String txt = StringUtils.join(textItems.toArray(new String[textItems.size()]), " | ");
    classSpacesView.setText(txt);

    // Full weekday and month names are in the device's default locale.
    SimpleDateFormat dateFmt = new SimpleDateFormat("EEEE / MMMM dd");
    DateFormat timeFmt = DateFormats.getDateFormat();

    classDateView.setText(dateFmt.format(classType.getStartDate()));

    // For a TBD time only the time text changes, and the date line is still filled from the start
    // date.
    if (classType.isClassTimeTBD()) {
      classTimeView.setText(R.string.enrollment_time_tbd);
    } else {
      classTimeView.setText(timeFmt.format(classType.getStartDate()));
    }

    // The room line is hidden when settings hide it, the class has no room, or the room name is
    // empty.
    if (hideRoomInfo || classType.getRoom() == null || StringUtils.isEmpty(classType.getRoom().getName())) {
      classRoomView.setVisibility(View.GONE);
    } else {
      classRoomView.setVisibility(View.VISIBLE);
      // Html.fromHtml decodes markup and entities in the room name before it is inserted into the
      // class_room string.
      Spanned text = Html.fromHtml(classType.getRoom().getName());
      classRoomView.setText(fragment.getString(R.string.class_room, text));
    }
    // Only the first visit is checked. The check-in box appears only when that visit is signed in.
    if (classType.getVisits() != null && classType.getVisits().length > 0 &&
        classType.getVisits()[0].isSignedIn()) {
      checkInBoxView.setVisibility(View.VISIBLE);
    } else {
      checkInBoxView.setVisibility(View.GONE);
    }
    classTypeView.setVisibility(View.GONE);
  }

  /**
   * Resets the picture's fill, border and default image on every call, then shows the instructor
   * only when one exists, isn't masked and the setting allows it.
   */
  private void bindInstructor(final Staff instructor, boolean available, boolean showClassType,
                              boolean cancelled, boolean showSpaces) {
    String instructorName;

    instructorPicView.setFillColorResource(R.color.classDetailTextColor);
    instructorPicView.setBorderColorResource(R.color.classDetailTextColor);
    instructorPicView.setDefaultImageResId(R.drawable.staff_profile);

    if (instructor != null && !instructor.isMasked() && available) {
      instructorInfoView.setVisibility(View.VISIBLE);

      String imgUrl = instructor.getImageUrl();
      // With no URL, the image loader is not called.
      if (imgUrl != null) {
        instructorPicView.setImageUrl(imgUrl, ApiManager.getInstance().getImageLoader());
      }

      // A cancelled class shows the cancelled text in place of the name, and the name colour is
      // not changed in this branch.
      if (cancelled) {
        instructorNameView.setText(R.string.class_cancelled);
      } else {
        if (showClassType && showSpaces) {
          instructorNameView.setTextColor(Color.RED);
        } else {
          instructorNameView.setTextColor(ContextCompat.getColor(fragment.getContext(),
                                                                 R.color.classDetailTextColor));
        }

        instructorName = instructor.getName();
        // A null name shows as empty text, and markup in the name is decoded.
        instructorNameView.setText(instructorName != null ? Html.fromHtml(instructorName) : "");
      }

      // Tapping the picture opens the staff profile, which relies on the hosting activity being a
      // MainNavigationActivity.
      instructorPicView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ((MainNavigationActivity) fragment.getActivity()).replaceContent(
              AppNavigator.staffProfile(instructor));
        }
      });
    } else {
      // Clearing the name and the click listener stops a previous binding's instructor from
      // staying visible or tappable.
      instructorInfoView.setVisibility(View.GONE);
      instructorNameView.setText("");
      instructorPicView.setOnClickListener(null);
    }
  }

  // Converts the app's staff model to the domain staff before binding it.
  private void bindModelInstructor(final com.weldaza.fma.model.Staff instructor, boolean available, boolean showClassType,
                              boolean cancelled, boolean showSpaces) {
    bindInstructor(StaffConverter.toDomainStaff(instructor), available,
        showClassType, cancelled, showSpaces);
  }

  /**
   * Toggles only the enabled state of the profile container.
   */
  public void setProfileEnabled(boolean isEnabled) {
    profileInfoView.setEnabled(isEnabled);
  }

  /**
   * The date comes from the item's own start, while the time range comes from the separate start
   * and end arguments.
   */
  public void bindAppointment(ScheduleItem item, GymSettings gymSettings,
                                               Date start, Date end) {
    com.weldaza.fma.model.Staff staff = item.getStaff();
    // A missing setting means the duration is shown.
    boolean hideAppointmentDuration = gymSettings.getHideAppointmentLength() != null ?
                                      gymSettings.getHideAppointmentLength() : false;

    bindModelInstructor(staff, gymSettings.isInstructorNameAvailable(), false, false, false);

    classNameView.setText(item.getSessionType().getName());
    SimpleDateFormat dateFmt = new SimpleDateFormat("EEEE / MMMM dd");
    DateFormat timeFmt = DateFormats.getDateFormat();

    classDateView.setText(dateFmt.format(item.getStartDateTime()));
    classTimeView.setText(String.format("%s - %s", timeFmt.format(start), timeFmt.format(end)));

    classRoomView.setVisibility(View.GONE);
    classTypeView.setVisibility(View.GONE);
    // There is no room or spaces data for appointments, so the spaces view holds only the
    // duration.
    classSpacesView.setVisibility(hideAppointmentDuration ? View.GONE : View.VISIBLE);

    if (!hideAppointmentDuration) {
      SessionType sessionType = item.getSessionType();
      // Prefers the session type's default length. A missing or zero length falls back to the
      // item's span, for example 10:00 to 10:45 is 2,700,000 ms, which gives 45 minutes.
      int length = (sessionType != null && sessionType.getDefaultTimeLength() != null) ?
                    sessionType.getDefaultTimeLength().intValue() : 0;
      if (length == 0) {
        long durationMS = item.getEndDateTime().getTime() - item.getStartDateTime().getTime();
        long durationMinutes = durationMS / 60000;
        length = (int) durationMinutes;
      }
      classSpacesView.setText(fragment.getString(R.string.classDuration, length));
    }
  }

  /**
   * Shows a recurring schedule as a date range, a time range and its weekdays.
   */
  public void bindSchedule(ClassSchedule classSchedule, GymSettings gymSettings) {
    com.weldaza.fma.model.Staff staff = classSchedule.getStaff();
    ClassDescription classDescription = classSchedule.getClassDescription();
    bindModelInstructor(staff, gymSettings.isInstructorNameAvailable(), false, false, false);

    if (classDescription != null) {
      classNameView.setText(classDescription.getName());
    } else {
      classNameView.setText("");
    }

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    DateFormat timeFormat = DateFormats.getDateFormat();

    // A missing start time shows the TBD text, and a missing end time leaves the part after the
    // dash empty.
    String timesString = String.format("%s - %s",
            classSchedule.getStartTime() != null ? timeFormat.format(classSchedule.getStartTime()) :
                    fragment.getString(R.string.enrollment_time_tbd),
            classSchedule.getEndTime() != null ? timeFormat.format(classSchedule.getEndTime()) : "");

    // Start and end dates use the locale's short date style.
    String dateString = String.format(
            "%s - %s",
            dateFormat.format(classSchedule.getStartDate()),
            dateFormat.format(classSchedule.getEndDate()));

    classDateView.setText(dateString);
    classTimeView.setText(timesString);

    // The room view is reused to show the weekdays.
    bindDaysOfWeek(classSchedule);

    if (gymSettings.isClassDurationAvailable()) {
      long start = classSchedule.getStartTime() != null ? classSchedule.getStartTime().getTime() : 0;
      long end = classSchedule.getEndTime() != null ? classSchedule.getEndTime().getTime() : 0;
      long duration = end - start;
      long durationMinutes = duration / 60000;
      // Only a positive whole-minute duration is shown. Otherwise the line stays visible but
      // blank.
      String spacesText = durationMinutes > 0 ? fragment.getString(R.string.classDuration, durationMinutes) : "";
      classSpacesView.setVisibility(View.VISIBLE);
      classSpacesView.setText(spacesText);
    } else {
      classSpacesView.setVisibility(View.GONE);
      classSpacesView.setText("");
    }

    classTypeView.setVisibility(View.GONE);
  }

  /**
   * Joins the keys of the days map with " - " in that key set's iteration order. It sets only the
   * text, not the view's visibility.
   */
  protected void bindDaysOfWeek(ClassSchedule classSchedule) {
    Set<String> daySet = classSchedule.getDaysOfWeekString().keySet();
    String[] dayArray = daySet.toArray(new String[daySet.size()]);
    classRoomView.setText(StringUtils.join(dayArray, " - "));
  }
  
}
