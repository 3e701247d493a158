/*
 * Country field that, besides storing the chosen code through its superclass, hands the matching
 * country object to a listener.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.mindbodyonline.domain.WorldRegionCountry;

/**
 * Country choice. The items are built from the countries (label name, value code), in the same
 * order, so a chosen row is reported to the listener as its country.
 */
public class CreateAccountFieldCountry extends CreateAccountFieldSpinner {

    private WorldRegionCountry[] countries;
    private CreateAccountViewDomain.WorldRegionListener listener;

    public CreateAccountFieldCountry(Context context) {
        super(context);
    }

    public void setCountries(WorldRegionCountry[] countries) {
        this.countries = countries;
    }

    public void setOnCountryChangedListener(CreateAccountViewDomain.WorldRegionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onItemChosen(int position) {
        super.onItemChosen(position);
        // Row 0 is the blank row, so row n maps to countries[n - 1]; for example, row 3 gives
        // countries[2]. The blank row, a missing listener or an out-of-range row reports nothing.
        if (listener != null && countries != null && position > 0 && position <= countries.length) {
            listener.onCountrySelected(countries[position - 1]);
        }
    }
}
