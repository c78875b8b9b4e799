/*
 * Mutable holder for one event: name, color string, icon name, id, usage and occasion counts,
 * timestamp, and two occasion lists. EditEventFragment.newInstance reads the id, name, color and
 * icon, and EventComparators sorts by the name, timestamp and counts. The list setters store the
 * given references and the getters return those same references.
 */
package app.event;

import java.util.ArrayList;

public class EventItem {


	private String name;
	private ArrayList occasions;
	private ArrayList originalOccasions;
	/**
	 * Kept as a hex string, which EditEventFragment passes to Color.parseColor.
	 */
	private String color;
	private int usageCount;
	private int id;
	private int occasionCount;
	private String icon;
	private long timestamp;
	public String getColor() {
		return this.color;
	}
	public int getOccasionCount() {
		return this.occasionCount;
	}
	public int getUsageCount() {
		return this.usageCount;
	}
	public String getIcon() {
		return this.icon;
	}
	public int getId() {
		return this.id;
	}
	public String getName() {
		return this.name;
	}
	public long getTimestamp() {
		return this.timestamp;
	}
	public ArrayList getOriginalOccasions() {
		return this.originalOccasions;
	}
	public ArrayList getOccasions() {
		return this.occasions;
	}

	public void setColor(String color) {
		this.color = color;
	}
	public void setOccasionCount(int count) {
		this.occasionCount = count;
	}
	public void setUsageCount(int count) {
		this.usageCount = count;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * Stores the given list itself, so later changes to that list show through
	 * getOriginalOccasions.
	 */
	public void setOriginalOccasions(ArrayList occasions) {
		this.originalOccasions = occasions;
	}
	public void setOccasions(ArrayList occasions) {
		this.occasions = occasions;
	}
}
