/*
 * A drawer row bound to one promo group, taking its title from the group.
 */
package com.weldaza.fma.model.views;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.weldaza.fma.model.PromosGroup;

/**
 * A drawer row that opens one group of the gym's promos.
 */
public class MenuDrawerItemPromoGroup extends MenuDrawerItem {

    private PromosGroup promosGroup;

    public MenuDrawerItemPromoGroup() {
        // a top-level row, like the other sections
        setType(MenuDrawerItemType.section);
        // Every promo group row gets the same icon unless a caller sets another.
        setAwesomeIcon(FontAwesomeIcons.fa_fire);
    }

    public PromosGroup getPromosGroup() {
        return promosGroup;
    }

    public void setPromosGroup(PromosGroup promosGroup) {
        this.promosGroup = promosGroup;
    }

    @Override
    public String getTitle() {
        // Until a group is set, the title given through setTitle is shown instead.
        return promosGroup != null ? promosGroup.getName() : super.getTitle();
    }
}
