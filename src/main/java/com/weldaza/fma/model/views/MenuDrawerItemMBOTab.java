/*
 * Adapts a schedule tab into a menu drawer entry, taking its id, type, title, icon and description
 * from the tab. A link tab becomes a header with no icon, and every other tab becomes a primary
 * entry.
 */
package com.weldaza.fma.model.views;

import android.text.Html;

import com.weldaza.fma.model.MBOTab;
import com.weldaza.realfc.R;

public class MenuDrawerItemMBOTab extends MenuDrawerItem {

	private MBOTab scheduleTabInfo;

	public MBOTab getScheduleTabInfo() {
		return scheduleTabInfo;
	}

	public void setScheduleTabInfo(MBOTab scheduleTabInfo) {
		this.scheduleTabInfo = scheduleTabInfo;
	}

	@Override
	public int getMenuID() {
		// Falls back to -1 when there is no tab or the tab has no id.
		if (scheduleTabInfo != null && scheduleTabInfo.getTabID() != null)
			return scheduleTabInfo.getTabID();

		return -1;
	}

	@Override
	public MenuDrawerItemType getType() {
		// There is no null check on the tab here, so the tab must be set before calling this.
		return scheduleTabInfo.getTabType() == MBOTab.MBOTabType.link ? MenuDrawerItemType.header : MenuDrawerItemType.primary;
	}

	@Override
	public String getTitle() {

		// Html.fromHtml turns markup and entities in the name into plain text.
		if (scheduleTabInfo != null && scheduleTabInfo.getName() != null)
			return Html.fromHtml(scheduleTabInfo.getName()).toString();

		return "";
	}

	@Override
	public int getIconResource() {
		if (scheduleTabInfo != null) {
			switch (scheduleTabInfo.getTabType()) {
			case appointment:
				return R.drawable.ic_appts;

			case enrollment:
				return R.drawable.ic_workshop;

			case reservation:
				return R.drawable.ic_classes;

			case link:
				return 0;

			default:
				return R.drawable.ic_classes;
			}
		}
		return 0;
	}

	@Override
	public String getMenuItemDescription() {
		switch (scheduleTabInfo.getTabType()) {
		case appointment:
			return "Appointments Booking";
		case enrollment:
			return "Enrollments Booking";
		case reservation:
			return "Classes Booking";
		case link:
			return "Link";
		}
		// Reached for any tab type the switch does not list.
		return "Unknown";
	}
}
