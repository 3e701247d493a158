/*
 * Province field filled per country: each call to setUpProvinces replaces all rows with the given
 * provinces, labelled by name and storing the code, and reselects any value set earlier.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.List;

/**
 * State or province choice for the chosen country; the stored value is the province code.
 */
public class CreateAccountFieldProvinceSpinner extends CreateAccountFieldSpinner {

    public CreateAccountFieldProvinceSpinner(Context context) {
        super(context);
    }

    public void setUpProvinces(WorldRegionProvince[] provinces) {
        List<FieldSpinnerItem> list = new ArrayList<>();
        // provinces must not be null; an empty array leaves just the blank row.
        for (WorldRegionProvince province : provinces) {
            FieldSpinnerItem item = new FieldSpinnerItem();
            item.setLabel(province.getName());
            item.setValue(province.getCode());
            list.add(item);
        }
        setItems(list);
    }
}
