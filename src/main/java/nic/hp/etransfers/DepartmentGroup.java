package nic.hp.etransfers;

import java.util.ArrayList;
import java.util.List;

/**
 * One department and its orders, in three parallel lists: names holds each order's upload date,
 * ids its hyperlink and codes its order name.
 */
public class DepartmentGroup {
	public final String name;
	public final List<String> names = new ArrayList<String>();
	public final List<String> ids = new ArrayList<String>();
	public final List<String> codes = new ArrayList<String>();

	public DepartmentGroup(String name) {
		this.name = name;
	}
}
