/*
 * Tests WUEntityHelper on the web-unit entries of the menu tree: the cn entries such as report,
 * home and schedule, as opposed to the ou menus. It covers fetching them by id, listing those
 * below a DN, filtering by user access, and the combined allow-and-running checks.
 */
package JP.co.torvabex.eip.entity;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import JP.co.torvabex.ldap.DirectoryRule;

public class WUEntityHelperTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	private static final String REPORT = "cn=report,ou=sales," + DirectoryRule.MENU;

	@Test
	public void webUnitsByIdOrDn() {
		WUEntityHelper helper = new WUEntityHelper(directory.ldap());
		Properties report = helper.getProperties("report");
		assertEquals(REPORT, report.getProperty("dn"));
		assertEquals("http://portal.example.example/sales/report/", report.getProperty("uri"));
		assertEquals("ACL", report.getProperty("menu_type"));
		assertEquals("_self", report.getProperty("wnd_type"));
		// A bare colon is the open-all-day window.
		assertEquals(":", report.getProperty("acl_time"));
		assertEquals(REPORT, helper.getWUDN("report"));
		// sales is a menu entry, so it has no web-unit DN and an empty string is returned.
		assertEquals("", helper.getWUDN("sales"));
		assertEquals(1, helper.getPropertiesArray("report").length);
		// Only home and schedule count under the menu root; report sits under sales.
		assertEquals(2, helper.getSubDNs(DirectoryRule.MENU).length);
		assertEquals("home=TRUE schedule=TRUE ", MenuEntityHelperTest.ids(helper.getSubPropertiesArray(DirectoryRule.MENU)));
	}

	@Test
	public void visibleWebUnitsUnderAMenu() {
		WUEntityHelper helper = new WUEntityHelper(directory.ldap());
		assertEquals("home=TRUE schedule=TRUE ",
				MenuEntityHelperTest.ids(helper.getSubPropertiesArrayOnlyVisible(DirectoryRule.MENU, DirectoryRule.SAMPLEUSER)));
		// otheruser loses schedule, which none of its ACLs grant.
		assertEquals("home=TRUE ",
				MenuEntityHelperTest.ids(helper.getSubPropertiesArrayOnlyVisible(DirectoryRule.MENU, DirectoryRule.OTHERUSER)));

		// Disabling report keeps it listed for sampleuser as FALSE, while otheruser, who has no
		// access, gets an empty list.
		assertTrue(directory.ldap().modifyAttributeValue(REPORT, "wsoAvailable", "FALSE"));
		assertEquals("report=FALSE ", MenuEntityHelperTest.ids(helper.getSubPropertiesArrayOnlyVisible2("ou=sales," + DirectoryRule.MENU,
				helper.getSearchText(DirectoryRule.SAMPLEUSER))));
		assertEquals("", MenuEntityHelperTest.ids(helper.getSubPropertiesArrayOnlyVisible2("ou=sales," + DirectoryRule.MENU,
				helper.getSearchText(DirectoryRule.OTHERUSER))));
	}

	@Test
	public void allowAndRunning() {
		WUEntityHelper helper = new WUEntityHelper(directory.ldap());
		assertTrue(helper.isAllow("report", "sampleuser"));
		assertFalse(helper.isAllow("report", "otheruser"));
		assertFalse(helper.isAllowUserDN("nothing", DirectoryRule.SAMPLEUSER));
		// isAllow checks access alone, whereas isAllowRunning also needs the unit to be available
		// and in its window; console is outside sampleuser's access.
		assertTrue(helper.isAllowRunning("report", "sampleuser"));
		assertFalse(helper.isAllowRunning("console", "sampleuser"));

		assertTrue(directory.ldap().modifyAttributeValue(REPORT, "wsoAvailable", "FALSE"));
		// Once report is disabled, access remains but running fails.
		assertTrue(helper.isAllow("report", "sampleuser"));
		assertFalse(helper.isAllowRunningUserDN("report", DirectoryRule.SAMPLEUSER));
	}

	@Test
	public void aUsersAndAGroupsWebUnits() {
		WUEntityHelper helper = new WUEntityHelper(directory.ldap());
		// report is listed for the sales group but not as a direct grant to sampleuser, which has
		// only schedule.
		assertEquals("schedule=TRUE ", MenuEntityHelperTest.ids(helper.getUserDNWUs(DirectoryRule.SAMPLEUSER)));
		assertEquals("report=TRUE ", MenuEntityHelperTest.ids(helper.getGroupDNWUs("cn=sales,ou=Groups,ou=Master,o=WebSignOn,c=JP")));
		assertEquals("", MenuEntityHelperTest.ids(helper.getUserDNWUs(DirectoryRule.OTHERUSER)));
	}
}
