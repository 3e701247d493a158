/*
 * Holds what the drawer adapter needs to draw and identify one row, with two ways to give an icon:
 * a resource or an icon-font glyph. Subclasses change a row by overriding getType or getTitle, so
 * callers should read those getters rather than rely on what was set.
 */
package com.weldaza.fma.model.views;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;

/**
 * One row of the navigation drawer. The type's ordinal is the adapter's view type; group rows may
 * hold a submenu of child rows.
 */
public class MenuDrawerItem {

    /** Icon colour meaning "follow the text colours". */
    public static final int NO_COLOR = 0;

    /**
     * Reordering these constants changes the adapter's view type numbers.
     */
    public enum MenuDrawerItemType {
        logo,
        header,
        primary,
        section,
        user
    }

    /**
     * A new row is a primary row until set otherwise.
     */
    private MenuDrawerItemType type = MenuDrawerItemType.primary;
    private int menuID;
    private String title;
    private int iconResource;
    private FontAwesomeIcons awesomeIcon;
    /**
     * Starts at NO_COLOR, so an icon takes the text colours unless a colour is set.
     */
    private int iconColor = NO_COLOR;
    /**
     * Null unless set; rows without children keep it null.
     */
    private List<MenuDrawerItem> submenu;
    private boolean canCollapse;
    private String menuItemDescription;

    public MenuDrawerItemType getType() {
        return type;
    }

    public void setType(MenuDrawerItemType type) {
        this.type = type;
    }

    public int getMenuID() {
        return menuID;
    }

    public void setMenuID(int menuID) {
        this.menuID = menuID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public FontAwesomeIcons getAwesomeIcon() {
        return awesomeIcon;
    }

    public void setAwesomeIcon(FontAwesomeIcons awesomeIcon) {
        this.awesomeIcon = awesomeIcon;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public List<MenuDrawerItem> getSubmenu() {
        return submenu;
    }

    public void setSubmenu(List<MenuDrawerItem> submenu) {
        // The list is stored as given, not copied, so later changes to it are seen through
        // getSubmenu.
        this.submenu = submenu;
    }

    public boolean canCollapse() {
        return canCollapse;
    }

    public void setCanCollapse(boolean canCollapse) {
        this.canCollapse = canCollapse;
    }

    public String getMenuItemDescription() {
        return menuItemDescription;
    }

    public void setMenuItemDescription(String menuItemDescription) {
        this.menuItemDescription = menuItemDescription;
    }
}
