/*
 * Holds one episode's details in mutable fields with plain getters and setters: title, summary, an
 * untyped item list, air-date text, episode number, start and end times, and a watched flag.
 */
package app.period;

import java.util.ArrayList;

public class Episode {

	private String title;
	private String summary;
	private ArrayList items;
	private String airDate;
	private int episodeNumber;
	/**
	 * Boxed, so start and end can stay null until they are set.
	 */
	private Long startTime;
	private Long endTime;
	/**
	 * A new episode counts as unwatched until setWatched(true) is called.
	 */
	private boolean watched = false;

	public String getAirDate() {
		return airDate;
	}

	public ArrayList getItems() {
		return items;
	}

	public String getSummary() {
		return summary;
	}

	public int getEpisodeNumber() {
		return episodeNumber;
	}

	public String getTitle() {
		return title;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public boolean isWatched() {
		return watched;
	}

	public void setAirDate(String airDate) {
		this.airDate = airDate;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getItems.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setEpisodeNumber(int episodeNumber) {
		this.episodeNumber = episodeNumber;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public void setWatched(boolean watched) {
		this.watched = watched;
	}
}
