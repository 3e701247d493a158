/*
 * Groups gyms into a three-level tree by country and state; the grouping nodes carry no data, and
 * only the leaves hold Gym objects.
 */
package com.weldaza.fma.views.widgets;

import com.weldaza.fma.model.Gym;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the country, then state, then gym selection tree for the location picker spinners.
 * Groups are sorted by name; gyms keep their given order within a state.
 */
public final class SelectionItemFactory {

    private SelectionItemFactory() {
    }

    public static List<SelectionItem> fromGyms(List<Gym> gyms) {
        Map<String, Map<String, SelectionItem>> countries = new TreeMap<>();
        Map<String, SelectionItem> countryItems = new TreeMap<>();
        for (Gym gym : gyms) {
            // A null country or state is grouped under an empty label, which TreeMap order puts
            // first.
            String country = gym.getCountry() != null ? gym.getCountry() : "";
            String state = gym.getState() != null ? gym.getState() : "";
            if (!countries.containsKey(country)) {
                countries.put(country, new TreeMap<String, SelectionItem>());
                countryItems.put(country, new SelectionItem(country, null));
            }
            Map<String, SelectionItem> states = countries.get(country);
            if (!states.containsKey(state)) {
                SelectionItem stateItem = new SelectionItem(state, null);
                states.put(state, stateItem);
            }
            // Gyms are appended in input order, so within a state they keep the caller's order,
            // and duplicates are kept.
            states.get(state).getChildren().add(new SelectionItem(gym.getName(), gym));
        }
        List<SelectionItem> result = new ArrayList<>();
        for (Map.Entry<String, SelectionItem> entry : countryItems.entrySet()) {
            // For example, gyms in (US, TX), (CA, ON) and (US, CA) give the countries CA then US,
            // and under US the states CA then TX.
            entry.getValue().getChildren().addAll(countries.get(entry.getKey()).values());
            result.add(entry.getValue());
        }
        return result;
    }
}
