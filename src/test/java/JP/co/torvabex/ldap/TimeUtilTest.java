/*
 * Checks conversion between LDAP generalized time strings (fourteen digits and Z, read as UTC) and
 * Calendar, formatting through a date pattern, and the UTCTime helpers, including what each one
 * returns for malformed input.
 */
package JP.co.torvabex.ldap;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void ldapTimeRoundTrip() {
		Calendar cal = TimeUtil.LdapTime2Calendar("20261210221344Z");
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The parsed instant is copied into a UTC calendar, so the field checks do not depend on
		// the default time zone.
		utc.setTime(cal.getTime());
		assertEquals(2026, utc.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, utc.get(Calendar.MONTH));
		assertEquals(22, utc.get(Calendar.HOUR_OF_DAY));
		assertEquals(44, utc.get(Calendar.SECOND));
		assertEquals("20261210221344Z", TimeUtil.Calendar2LdapTime(cal));

		Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		tokyo.setTime(cal.getTime());
		// The output does not depend on the Calendar's zone: the same instant held in Tokyo time
		// gives the same string.
		assertEquals("20261210221344Z", TimeUtil.Calendar2LdapTime(tokyo));
		assertEquals("2026-12-10", TimeUtil.LdapTime2String("20261210221344Z", "yyyy-MM-dd"));
	}

	@Test
	public void badTimeGivesNull() {
		// Input that is too short or not numeric returns null instead of throwing.
		assertNull(TimeUtil.LdapTime2Calendar("2026121"));
		assertNull(TimeUtil.LdapTime2Calendar("2026AB10221344Z"));
		// A null Calendar, or a time string that cannot be parsed, gives an empty string.
		assertEquals("", TimeUtil.Calendar2LdapTime(null));
		assertEquals("", TimeUtil.LdapTime2String("bad", "yyyy"));
	}

	@Test
	public void utcTimeRoundTrip() {
		Calendar cal = UTCTime.getCalendar("20260801000000Z");
		assertEquals("20260801000000Z", UTCTime.Calendar2UTC(cal));
		assertNull(UTCTime.getCalendar("x"));
		// UTC2JST likewise returns an empty string for bad input.
		assertEquals("", UTCTime.UTC2JST("x"));
	}
}
