/*
 * Pairs an origin instant with a destination instant.
 */
package app.schedule;

import java.util.Date;

public class TimeRange {
	private Date origin;
	private Date destination;

	public TimeRange(Date origin, Date destination) {
		this.origin = origin;
		this.destination = destination;
	}

	public Date getOrigin() {
		return origin;
	}

	public Date getDestination() {
		return destination;
	}

	/**
	 * Two ranges are equal when both instants match to the millisecond. ScheduleTimesFragment
	 * relies on this to drop duplicates.
	 */
	@Override
	public boolean equals(Object obj) {
		TimeRange timeRange = (TimeRange) obj;

		return (origin.getTime() == timeRange.origin.getTime() && destination
				.getTime() == timeRange.destination.getTime());
	}
}
