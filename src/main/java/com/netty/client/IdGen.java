/*
 * Builds numeric ids from the current day of month, hour and minute, followed by a counter that
 * restarts whenever the minute changes. It can also read the day back from an id or from its
 * base-36 form made by newIdStr.
 */
package com.netty.client;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

public class IdGen {
	static AtomicLong autoIncrVal = new AtomicLong();
	static int lastMin = 0;

	public static synchronized long newId() {
		StringBuilder sb = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		// Adding 10 keeps the day at two digits (11 to 41), so getDateStr can take the first two
		// characters. For example, day 5 at 09:07 with the first id of that minute gives
		// "15"+"9"+"7"+"1" = 15971, and getDateStr(15971) returns 15 - 10 = 5.
		int day = cal.get(Calendar.DAY_OF_MONTH) + 10;
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		if (lastMin != min) {
			autoIncrVal = new AtomicLong();
			lastMin = min;
		}
		sb.append(day);
		sb.append(hour);
		sb.append(min);
		sb.append(autoIncrVal.incrementAndGet());
		return Long.parseLong(sb.toString());
	}

	public static String newIdStr() {
		return Long.toString(newId(), 36);
	}

	public static int getDateStr(long id) {
		String dayStr = Long.toString(id).substring(0, 2);
		return Integer.parseInt(dayStr) - 10;
	}

	public static int getDateStr(String idStr) {
		return getDateStr(Long.valueOf(idStr, 36));
	}
}
