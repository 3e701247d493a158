/*
 * Fixed two-item gender field: labels come from resources so they are translated, while the stored
 * values stay "Male" and "Female" in any language.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.weldaza.realfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gender choice; the stored values are the studio's "Male" and "Female".
 */
public class CreateAccountFieldGender extends CreateAccountFieldSpinner {

    public CreateAccountFieldGender(Context context) {
        super(context);
        List<FieldSpinnerItem> genders = new ArrayList<>();
        genders.add(item(context.getString(R.string.gender_male), "Male"));
        genders.add(item(context.getString(R.string.gender_female), "Female"));
        // setItems adds the blank first row, so row 1 is male and row 2 is female.
        setItems(genders);
    }

    private static FieldSpinnerItem item(String label, String value) {
        FieldSpinnerItem item = new FieldSpinnerItem();
        item.setLabel(label);
        item.setValue(value);
        return item;
    }
}
