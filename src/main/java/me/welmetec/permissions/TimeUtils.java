/*
 * Converts between calendar boundaries, epoch milliseconds and short "1d 2h 3m 4s" strings, using
 * the default time zone through Calendar. The two millisecond helpers find midnight boundaries
 * ahead of now. The two formatters share one breakdown: round up to whole seconds, then peel off
 * days, hours, minutes and seconds, skipping zero parts.
 */
package me.welmetec.permissions;

import java.util.Calendar;

public final class TimeUtils 
{
	private static long endOfMonthMillis() 
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Hour 24 rolls the lenient calendar to the following midnight, so the last day of the
		// month becomes the first midnight of the next month.
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	private static long millisAfterDays(int days)
	{
		Calendar calendar = Calendar.getInstance();
		// Hour 24 moves to the next midnight; the loop adds the remaining days, so days=3 gives
		// midnight three days ahead, and days of 1 or less give the next midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		for (int i = 0;i < days - 1;i++) calendar.add(Calendar.HOUR, 24);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	@SuppressWarnings("unused")
	private static String formatTimeUntil(long epoch) 
	{
		long diff = epoch - System.currentTimeMillis();
		// Rounds up, so 1500 ms left shows as "2s" rather than "1s".
		long seconds = (long) Math.ceil(diff / 1000.0D);
		StringBuilder builder = new StringBuilder(40);
		long days = seconds / 86400L;
		if (days > 0L) 
		{
		     builder.append(days + "d ");
		     seconds -= days * 86400L;
		}
		long hours = seconds / 3600L;
		if (hours > 0L) 
		{
		     builder.append(hours + "h ");
		     seconds -= hours * 3600L;
		}
		long minutes = seconds / 60L;
		if (minutes > 0L) 
		{
		     builder.append(minutes + "m ");
		     seconds -= minutes * 60L;
		}
		if (seconds > 0L) 
		{
		     builder.append(seconds + "s ");
		}
		// Any appended part is at least three characters, so this drops the trailing space; an
		// empty builder means no time is left.
		if (builder.length() > 1) 
		{
		     builder.replace(builder.length() - 1, builder.length(), "");
			} 
		else
		{
			builder = new StringBuilder("Expired");
		}
	    return builder.toString();
	}
	
	private static String formatDuration(long millis) 
	{
		// Example: 3600500 ms rounds up to 3601 s, which gives "1h 1s"; zero or negative input
		// gives "Expired".
		long seconds = (long) Math.ceil(millis / 1000.0D);
		StringBuilder sb = new StringBuilder(40);
		long days = seconds / 86400L;
		if (days > 0L) 
		{
			sb.append(days + "d ");
			seconds -= days * 86400L;
		}
		long hours = seconds / 3600L;
		if (hours > 0L) 
		{
			sb.append(hours + "h ");
			seconds -= hours * 3600L;
		}
		long minutes = seconds / 60L;
		if (minutes > 0L) 
		{
			sb.append(minutes + "m ");
			seconds -= minutes * 60L;
		}
		if (seconds > 0L)
		{
			sb.append(seconds + "s ");
		}
		if (sb.length() > 1) 
		{
			sb.replace(sb.length() - 1, sb.length(), "");
		}
		else 
		{
		sb = new StringBuilder("Expired");
		}
		return sb.toString();
	}
}
