/*
 * Breaks the span from date1 to date2 into whole counts per TimeUnit, coarsest first, with each
 * unit taking only what the larger units left.
 */
package com.drarano.mydlink.recording.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DurationSplitter {
	public static Map<TimeUnit, Long> splitDuration(Date date1, Date date2) {
		long diffInMillisec = date2.getTime() - date1.getTime();

		List<TimeUnit> units = new ArrayList<TimeUnit>(
				EnumSet.allOf(TimeUnit.class));
		// Reversing the enum order puts DAYS first: 90,061,001 ms gives 1 day, 1 hour, 1 minute, 1
		// second and 1 ms, then zeros.
		Collections.reverse(units);

		Map<TimeUnit, Long> result = new LinkedHashMap<TimeUnit, Long>();
		long millisec = diffInMillisec;
		for (TimeUnit unit : units) {
			long diff = unit.convert(millisec, TimeUnit.MILLISECONDS);
			long diffInMillisecForUnit = unit.toMillis(diff);
			millisec = millisec - diffInMillisecForUnit;
			result.put(unit, diff);
		}
		return result;
	}
}
