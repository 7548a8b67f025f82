/*
 * Groups one department's orders for NotificationGroupAdapter, which counts children by orderNames
 * and reads the same index from uploadDates and links, so the three lists must grow together.
 */
package nic.hp.etransfers;

import java.util.ArrayList;
import java.util.List;

/**
 * One department and its orders, in three parallel lists: each order's upload date, hyperlink and
 * order name.
 */
public class DepartmentGroup {
	public final String name;
	public final List<String> uploadDates = new ArrayList<String>();
	public final List<String> links = new ArrayList<String>();
	public final List<String> orderNames = new ArrayList<String>();

	public DepartmentGroup(String name) {
		this.name = name;
	}
}
