/*
 * Stand-in: the SDK's local repository (outside SDK, not available): the country list, loaded
 * once from the region API and kept in memory, provinces per country, and the gift cards the
 * user scanned, saved in SharedPreferences.
 */
package com.mindbodyonline.data.services.local.region;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.util.environment.Environment;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;
import com.mindbodyonline.domain.dataModels.GiftCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegionRepository {
    private static final RegionRepository INSTANCE = new RegionRepository();
    private final List<WorldRegionCountry> countries = new ArrayList<>();
    private final Map<String, List<WorldRegionProvince>> provinces = new HashMap<>();

    public static RegionRepository getInstance() {
        return INSTANCE;
    }

    /** The countries loaded so far (empty until a load has answered). */
    public List<WorldRegionCountry> getCountries() {
        return countries;
    }

    public void getCountries(final Response.Listener<List<WorldRegionCountry>> listener, Response.ErrorListener errorListener) {
        if (!countries.isEmpty()) {
            listener.onResponse(countries);
            return;
        }
        ApiManager.getInstance().getRegionApi().getWorldRegionCountries(new Response.Listener<WorldRegionCountry[]>() {
            @Override
            public void onResponse(WorldRegionCountry[] response) {
                countries.clear();
                countries.addAll(Arrays.asList(response));
                listener.onResponse(countries);
            }
        }, errorListener);
    }

    public void loadProvinces(final WorldRegionCountry country, final Response.Listener<List<WorldRegionProvince>> listener,
                              final Response.ErrorListener errorListener) {
        List<WorldRegionProvince> known = provinces.get(country.getCode());
        if (known != null) {
            listener.onResponse(known);
            return;
        }
        ApiManager.getInstance().getRegionApi().getWorldRegionProvinces(country, new Response.Listener<WorldRegionProvince[]>() {
            @Override
            public void onResponse(WorldRegionProvince[] response) {
                List<WorldRegionProvince> list = new ArrayList<>(Arrays.asList(response));
                provinces.put(country.getCode(), list);
                listener.onResponse(list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                } else {
                    listener.onResponse(null);
                }
            }
        });
    }

    /** The index of the device's country in the list, else of the US, else 0. */
    public static int getDefaultCountryIndex(List<WorldRegionCountry> list) {
        int us = 0;
        String device = Locale.getDefault().getCountry();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCode().equalsIgnoreCase(device)) return i;
            if ("US".equalsIgnoreCase(list.get(i).getCode())) us = i;
        }
        return us;
    }

    /** Adds the gift card to the saved list. */
    public void save(GiftCard giftCard) {
        SharedPreferences preferences = Environment.getContext().getSharedPreferences("com.mindbodyonline.RegionRepository", Context.MODE_PRIVATE);
        List<GiftCard> saved = EventSerializer.deserialize(preferences.getString("giftCards", null), new TypeToken<List<GiftCard>>() {
        }.getType());
        if (saved == null) saved = new ArrayList<>();
        saved.add(giftCard);
        preferences.edit().putString("giftCards", EventSerializer.serialize(saved)).apply();
    }
}
