package JP.co.torvabex.ldap;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil
{
	/**
	 * LDAP Time Format
	 * @param ldapTime YYYYMMDDHHMMSS... (UTC, only the first 14 characters are read)
	 * @return Calendar in the default time zone, or null on parse error
	 */
	public static Calendar LdapTime2Calendar(String ldapTime) {

		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		try
		{
			// The Calendar is lenient, so out-of-range fields such as month 13 roll into the next
			// year instead of failing.
			cal.set(
				Integer.parseInt( ldapTime.substring( 0, 4 ) ) ,
				Integer.parseInt( ldapTime.substring( 4, 6 ) ) - 1 ,
				Integer.parseInt( ldapTime.substring( 6, 8 ) ) ,
				Integer.parseInt( ldapTime.substring( 8, 10 ) ) ,
				Integer.parseInt( ldapTime.substring( 10, 12 ) ) ,
				Integer.parseInt( ldapTime.substring( 12, 14 ) ) );

			Date date = cal.getTime();
			// Taking the instant first and setting it back after the zone change keeps the moment
			// fixed. The fields then show default-zone time, e.g. hour 00 UTC becomes 09 under
			// UTC+9.
			cal.setTimeZone( TimeZone.getDefault() );
			cal.setTime( date );
		}
		catch( Exception e )
		{
			// Null input, fewer than 14 characters or non-digit input all end here.
			return null;
		}
		return cal;
	}
	
	/**
	 * Calendar to LDAP Time Format(UTC)
	 * @param cal Calendar
	 * @return YYYYMMDDHHMMSS'Z'
	 */
	public static String Calendar2LdapTime(Calendar cal) {
		if ( cal == null ) {
			return "";
		}

		TimeZone utc = TimeZone.getTimeZone("UTC");
		if( !cal.getTimeZone().equals( utc ) ){
			// Clone before switching to UTC so the caller's Calendar keeps its own zone.
			cal = (Calendar) cal.clone();
			cal.setTimeZone( utc );
		}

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

	/**
	 * Calendar To String
	 * @param cal Calendar
	 * @return YYYY/MM/DD HH:MM:SS TimeZone
	 */
	public static String Calendar2String(Calendar cal) {
		if ( cal == null ) {
			return "";
		}
			
		DecimalFormat format00 = new DecimalFormat( "00" );
		DecimalFormat format0000 = new DecimalFormat( "0000" );
		// Fields and the zone name come from the calendar's own zone, not the default.
		return 
			format0000.format( cal.get( Calendar.YEAR ) ) + "/" +
			format00.format( cal.get( Calendar.MONTH ) + 1 ) + "/" +
			format00.format( cal.get( Calendar.DATE ) ) + " " +
			format00.format( cal.get( Calendar.HOUR_OF_DAY ) ) + ":" +
			format00.format( cal.get( Calendar.MINUTE ) ) + ":" +
			format00.format( cal.get( Calendar.SECOND ) ) + " " +
			cal.getTimeZone().getDisplayName( false, TimeZone.SHORT )
		;
	}

	/**
	 * Calendar To String(format)
	 * @param cal Calendar
	 * @param format SimpleDateFormat pattern
	 * @return formatString
	 */
	public static String Calendar2String(Calendar cal, String format) {
		if ( cal == null ) {
			return "";
		}

		// Unlike the other overload, this one formats in the JVM default zone, whatever zone cal
		// carries.
		SimpleDateFormat formatter = new SimpleDateFormat( format );
		return formatter.format( cal.getTime() );
	}

	/**
	 * LDAP Time Format(String)
	 * @param ldapTime YYYYMMDDHHMMSS... (UTC, only the first 14 characters are read)
	 * @param format SimpleDateFormat pattern
	 * @return formatString
	 */
	public static String LdapTime2String(String ldapTime, String format) {

		Calendar cal = LdapTime2Calendar( ldapTime );
		// A parse failure gives a null Calendar, which turns into an empty string.
		return Calendar2String( cal, format );

	}
}
