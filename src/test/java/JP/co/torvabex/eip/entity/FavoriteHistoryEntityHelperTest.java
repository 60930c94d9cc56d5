/*
 * Tests the per-user favorites and history kept in child entries of the user's directory entry.
 * Favorites are stored as $-separated values of number, name, URL and window, and history is a
 * newest-first list capped at ten that refuses values containing $.
 */
package JP.co.torvabex.eip.entity;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import JP.co.torvabex.ldap.DirectoryRule;

public class FavoriteHistoryEntityHelperTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	private static final String FAVORITES = "cn=Favorites," + DirectoryRule.SAMPLEUSER;

	@Test
	public void favoritesOfAUser() {
		FavoriteEntityHelper helper = new FavoriteEntityHelper(directory.ldap());
		// A value with too few $ fields is added so that the listing has to skip it; the two
		// well-formed favorites remain.
		assertTrue(directory.ldap().addAttributeValue(FAVORITES, "wsoFavorite", "00$malformed"));

		Favorite[] favorites = helper.getFavorites(DirectoryRule.SAMPLEUSER);
		assertEquals(2, favorites.length);
		// toString rebuilds the number$name$URL$window form.
		assertEquals("01$ポータル$http://portal.example.example/$_self", favorites[0].toString());
		assertEquals("売上報告", favorites[1].getName());
		assertEquals("_blank", favorites[1].getWndType());

		assertEquals("http://portal.example.example/sales/report/",
				helper.getFavorite(DirectoryRule.SAMPLEUSER, "02").getURL());
		// An unknown number gives an empty Favorite with a null URL rather than null.
		assertNull(helper.getFavorite(DirectoryRule.SAMPLEUSER, "09").getURL());

		Properties[] props = helper.getFavorsDN(DirectoryRule.SAMPLEUSER);
		assertEquals(2, props.length);
		assertEquals("01", props[0].getProperty("favor_no"));
		assertEquals("_self", props[0].getProperty("wnd_type"));
		assertEquals(0, helper.getFavorites(DirectoryRule.OTHERUSER).length);
		// format00 pads to two digits.
		assertEquals("05", helper.format00(5));
	}

	@Test
	public void historyKeepsTenNewestFirst() {
		HistoryEntityHelper helper = new HistoryEntityHelper(directory.ldap());
		assertEquals(0, helper.getHistoryDN(DirectoryRule.SAMPLEUSER).length);
		// The History entry is created on the first add when it does not yet exist.
		assertTrue(helper.addHistoryDN(DirectoryRule.SAMPLEUSER, "report"));
		assertTrue(directory.ldap().isExistEntry("cn=History," + DirectoryRule.SAMPLEUSER));
		assertArrayEquals(new String[] {"report"}, helper.getHistoryDN(DirectoryRule.SAMPLEUSER));

		for (int i = 0; i < 12; i++) {
			assertTrue(helper.addHistoryDN(DirectoryRule.SAMPLEUSER, "wu" + i));
		}
		String[] history = helper.getHistoryDN(DirectoryRule.SAMPLEUSER);
		// After thirteen adds only the newest ten stay, from wu11 down to wu2; report, wu0 and wu1
		// fall off.
		assertEquals(10, history.length);
		assertEquals("wu11", history[0]);
		assertEquals("wu2", history[9]);

		// WU5 replaces the existing wu5 ignoring case; if it were appended instead, wu2 would be
		// pushed out and wu3 would end the list.
		assertTrue(helper.addHistoryDN(DirectoryRule.SAMPLEUSER, "WU5"));
		history = helper.getHistoryDN(DirectoryRule.SAMPLEUSER);
		assertEquals(10, history.length);
		assertEquals("WU5", history[0]);
		assertEquals("wu11", history[1]);
		assertEquals("wu2", history[9]);

		// A value containing $ is refused and leaves the list unchanged.
		assertFalse(helper.addHistoryDN(DirectoryRule.SAMPLEUSER, "a$b"));
		assertEquals("WU5", helper.getHistoryDN(DirectoryRule.SAMPLEUSER)[0]);
	}
}
