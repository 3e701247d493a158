/*
 * Date field that stores a fixed "yyyy-MM-dd" string but shows the date in the device's medium
 * format. A tap opens a picker through the DialogHelper, which must be set first. A picked date is
 * shown, kept as the next default and written back. updateDialogListener rewires a picker that
 * survived re-creation.
 */
package com.weldaza.fma.views.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.dialogs.DatePickerDialogFragment2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date field (birth date): tapping it opens the date picker on the default date; the stored value
 * is "yyyy-MM-dd".
 */
public class CreateAccountFieldDate extends CreateAccountFieldView<TextView> {

    /**
     * Locale.US keeps the stored string in Western digits whatever the device locale.
     */
    private final SimpleDateFormat valueFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private DialogHelper dialogHelper;
    private int titleRes;
    private Calendar defaultDate = Calendar.getInstance();

    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar date = Calendar.getInstance();
            // clear removes the current time of day, so the stored value depends only on year,
            // month and day; the month is zero-based, as the picker gives it.
            date.clear();
            date.set(year, month, day);
            String value = valueFormat.format(date.getTime());
            setWidgetValue(value);
            onValueChanged(value);
        }
    };

    public CreateAccountFieldDate(Context context) {
        super(context);
    }

    @Override
    protected TextView createWidget(Context context) {
        TextView textView = new TextView(context);
        // 40 dp in pixels, for example 120 px at density 3.
        textView.setMinHeight(Math.round(40 * context.getResources().getDisplayMetrics().density));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a DialogHelper, taps do nothing.
                if (dialogHelper != null) {
                    dialogHelper.showExpirationDatePicker(titleRes, 100, 0, defaultDate, DatePickerDialogFragment2.FLAG_DAY
                            | DatePickerDialogFragment2.FLAG_MONTH | DatePickerDialogFragment2.FLAG_YEAR, dateSetListener);
                }
            }
        });
        return textView;
    }

    @Override
    public void setInfo(CreateAccountFieldInfo info) {
        super.setInfo(info);
        // The label resource doubles as the picker's title.
        titleRes = info.getLabel();
    }

    @Override
    protected void applyHint(int hintRes) {
        widget.setHint(hintRes);
    }

    public void setDialogHelper(DialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    public void setDefaultDate(Calendar defaultDate) {
        this.defaultDate = defaultDate;
    }

    /** Gives a date picker still open from before a re-creation this field's listener. */
    public void updateDialogListener() {
        // Without a DialogHelper, or with no picker open, nothing changes.
        DialogFragment dialog = dialogHelper != null ? dialogHelper.getExpirationDateDialog() : null;
        if (dialog instanceof DatePickerDialogFragment2) {
            ((DatePickerDialogFragment2) dialog).setOnDateSetListener(dateSetListener);
        }
    }

    @Override
    public void setWidgetValue(String value) {
        try {
            // The default is replaced before parsing, so an unparsable or null value leaves the
            // picker defaulting to now and the text empty.
            defaultDate = Calendar.getInstance();
            defaultDate.setTime(valueFormat.parse(value));
            widget.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(defaultDate.getTime()));
        } catch (ParseException | NullPointerException e) {
            widget.setText(null);
        }
    }
}
