/*
 * Converts between 14-digit UTC time strings (year, month, day, hour, minute, second, then Z) and
 * Calendar objects. getCalendar does the parsing for both UTC2JST and UTC2Calendar, and
 * Calendar2UTC builds the string back.
 */
package JP.co.torvabex.ldap;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UTCTime {
	/**
	 * UTC String(YYYYMMDDhhmmssZ) to local time String
	 */
	public static String UTC2JST(String utcTime) {
		
		Calendar cal = getCalendar( utcTime );
		if( cal != null ){
			// Date.toString renders the instant in the default time zone.
			return cal.getTime().toString();
		}
		return "";
	}

	/**
	 * UTC String(YYYYMMDDhhmmssZ) to Calendar
	 * @return Calendar:
	 * if parse error, return null.
	 */
	public static Calendar getCalendar(String utcTime) {

		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		try
		{
			// Only the first 14 characters are read, so the trailing Z is ignored. Calendar months
			// are zero-based, hence the minus one. A short, null or non-numeric string throws, and
			// null is returned.
			cal.set(
				Integer.parseInt( utcTime.substring( 0, 4 ) ) ,
				Integer.parseInt( utcTime.substring( 4, 6 ) ) - 1 ,
				Integer.parseInt( utcTime.substring( 6, 8 ) ) ,
				Integer.parseInt( utcTime.substring( 8, 10 ) ) ,
				Integer.parseInt( utcTime.substring( 10, 12 ) ) ,
				Integer.parseInt( utcTime.substring( 12, 14 ) ) );

			Date date = cal.getTime();
			// The instant is taken first and set again after the zone change, so the fields read
			// as local time for the same moment.
			cal.setTimeZone( TimeZone.getDefault() );
			cal.setTime( date );
		}
		catch( Exception e )
		{
			return null;
		}
		return cal;
	}
	
	public static Calendar UTC2Calendar(String utc){
		return UTCTime.getCalendar( utc );
	}

	/**
	 * Calendar To UTC String(YYYYMMDDHHMMSSZ)
	 * @param cal Calendar
	 * @return UTC String(YYYYMMDDHHMMSSZ)
	 */
	public static String Calendar2UTC( Calendar cal ){
		// This changes the zone of the passed Calendar itself; the instant is kept, so the fields
		// read below are in UTC.
		cal.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		DecimalFormat format00 = new DecimalFormat( "00" );
		DecimalFormat format0000 = new DecimalFormat( "0000" );
		return 
			format0000.format( cal.get(Calendar.YEAR) ) +
			format00.format( cal.get(Calendar.MONTH) + 1 ) +
			format00.format( cal.get(Calendar.DATE) ) +
			format00.format( cal.get(Calendar.HOUR_OF_DAY) ) +
			format00.format( cal.get(Calendar.MINUTE) ) +
			format00.format( cal.get(Calendar.SECOND) ) +
			"Z"
		;
	}

}
