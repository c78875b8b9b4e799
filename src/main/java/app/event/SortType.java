/*
 * Three sort modes with fixed numbers 1 to 3. fromInteger maps a number back to its mode and gives
 * null for any other number. toString(Context) returns the localized label, and getSortType and
 * getValue return the same number.
 */
package app.event;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum SortType {
	ALPHA          (1),
	RECENT         (2),
	COUNT          (3);
	private final int sortType;

	SortType(int typeID) {
		sortType = typeID;
	}
	public int getSortType() { return sortType; };

	/**
	 *
	 * @param x int enum
	 * @return the Enum representation for this given integer.
	 */
	public static SortType fromInteger(int x) {
		switch(x) {
			case 1:
				return ALPHA;
			case 2:
				return RECENT;
			case 3:
				return COUNT;
		}
		return null;
	}
	public int getValue() {
		return sortType;
	}

	public String toString(Context c) {
		String ret = null;
		switch (this.sortType) {
			case 1:
				ret = c.getString(R.string.sort_alpha);
				break;
			case 2:
				ret = c.getString(R.string.sort_recent);
				break;
			case 3:
				ret = c.getString(R.string.sort_count);
		}
		return ret;
	}
}
