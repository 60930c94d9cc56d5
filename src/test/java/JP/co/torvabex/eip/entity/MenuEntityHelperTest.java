/*
 * Tests MenuEntityHelper and MenuHelper2 on the menu subtree of the test directory. It covers
 * reading entries by id or DN into Properties with renamed keys, listing children, filtering them
 * by what a user's ACLs allow, and the time-window parsing behind isRunning. The last tests use a
 * helper with no connection, since the name and time checks need only the values passed in.
 */
package JP.co.torvabex.eip.entity;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import JP.co.torvabex.ldap.DirectoryRule;
import JP.co.torvabex.ldap.LdifProperties;

public class MenuEntityHelperTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	private static final String SALES_MENU = "ou=sales," + DirectoryRule.MENU;
	private static final String SALES_ACL = "cn=sales,ou=http,ou=ACLs,ou=Master,o=WebSignOn,c=JP";
	private static final String ADMIN_ACL = "cn=admin,ou=http,ou=ACLs,ou=Master,o=WebSignOn,c=JP";

	/**
	 * Renders id=available pairs; it has package visibility so WUEntityHelperTest can reuse it.
	 */
	static String ids(Properties[] menus) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < menus.length; i++) {
			buff.append(menus[i].getProperty("id")).append("=").append(menus[i].getProperty("available")).append(" ");
		}
		return buff.toString();
	}

	@Test
	public void menusByIdOrDn() {
		MenuEntityHelper helper = new MenuEntityHelper(directory.ldap());
		Properties sales = helper.getProperties("sales");
		assertEquals(SALES_MENU, sales.getProperty("dn"));
		assertEquals("ACL", sales.getProperty("menu_type"));
		assertEquals(SALES_ACL, sales.getProperty("acl_dn"));
		// Localized names appear as name.ja beside the default name, and an attribute the entry
		// lacks, such as wu, comes back null.
		assertEquals("営業", sales.getProperty("name.ja"));
		assertEquals("Sales", sales.getProperty("name"));
		assertNull(sales.getProperty("wu"));

		Properties home = helper.getPropertiesDN("cn=home," + DirectoryRule.MENU);
		assertEquals("home", home.getProperty("id"));
		assertEquals("TRUE", home.getProperty("wu"));
		assertEquals("http://portal.example.example/", home.getProperty("uri"));
		assertEquals(1, helper.getPropertiesArray("home").length);
		// home has a labeled URI and sales has none, so the WithLabeledURI variant keeps only
		// home.
		assertEquals(1, helper.getPropertiesArrayWithLabeledURI("home").length);
		assertEquals(0, helper.getPropertiesArrayWithLabeledURI("sales").length);
		assertEquals("Sales", MenuEntityHelper.getName(helper.getLdifById("sales"), Locale.US));
		assertEquals(3, helper.getSubDNs(DirectoryRule.MENU).length);
		// The unfiltered listing leaves available unset, whereas the visibility-filtered calls
		// below fill it in; hidden appears here but for neither user below.
		assertEquals("admin=null hidden=null sales=null ", ids(helper.getSubPropertiesArray(DirectoryRule.MENU)));
	}

	@Test
	public void subMenusAUserMaySee() {
		MenuEntityHelper helper = new MenuEntityHelper(directory.ldap());
		// sampleuser sees only sales, and otheruser only admin.
		assertEquals("sales=TRUE ", ids(helper.getSubPropertiesArrayOnlyVisible(DirectoryRule.MENU, DirectoryRule.SAMPLEUSER)));
		assertEquals("admin=TRUE ", ids(helper.getSubPropertiesArrayOnlyVisible2(DirectoryRule.MENU,
				helper.getSearchText(DirectoryRule.OTHERUSER))));

		// Disabling the ACL keeps sales listed but marks it FALSE instead of removing it.
		assertTrue(directory.ldap().modifyAttributeValue(SALES_ACL, "wsoAvailable", "FALSE"));
		assertEquals("sales=FALSE ", ids(helper.getSubPropertiesArrayOnlyVisible(DirectoryRule.MENU, DirectoryRule.SAMPLEUSER)));

		MenuHelper2 helper2 = new MenuHelper2(directory.ldap());
		// The map takes each allowed ACL DN to its availability, so a missing key means not
		// allowed and FALSE means allowed but unavailable.
		Properties acls = helper2.getAllowACLs(DirectoryRule.SAMPLEUSER);
		assertEquals("FALSE", acls.getProperty(SALES_ACL));
		assertNull(acls.getProperty(ADMIN_ACL));
		assertEquals("sales=FALSE ", ids(helper2.getSubPropertiesArrayOnlyVisible(DirectoryRule.MENU, acls)));
		// The extra cn argument selects children named by cn, so home is returned in place of the
		// ou menus.
		assertEquals("home=TRUE ", ids(helper2.getSubPropertiesArrayOnlyVisible(DirectoryRule.MENU, "cn", acls)));
	}

	@Test
	public void allowAndRunningChecks() {
		MenuEntityHelper helper = new MenuEntityHelper(directory.ldap());
		// isAllow takes a uid, whereas isAllowUserDN takes a full DN.
		assertTrue(helper.isAllow(SALES_ACL, "sampleuser"));
		assertFalse(helper.isAllow(ADMIN_ACL, "sampleuser"));
		assertTrue(helper.isAllowUserDN(ADMIN_ACL, DirectoryRule.OTHERUSER));
		assertTrue(helper.isRunning(SALES_ACL));

		Properties acls = helper.listAllowACLs(helper.getAllowSearchText(DirectoryRule.SAMPLEUSER));
		assertEquals("TRUE", acls.getProperty(SALES_ACL));
		// Two ACLs are allowed for sampleuser; adding a client address outside the sales networks
		// drops sales from the map.
		assertEquals(2, acls.size());
		assertNull(helper.listAllowACLs(helper.getAllowSearchText(DirectoryRule.SAMPLEUSER), "10.0.0.1")
				.getProperty(SALES_ACL));
	}

	@Test
	public void serviceTimeWindows() {
		MenuEntityHelper helper = new MenuEntityHelper();
		Calendar cal = Calendar.getInstance();
		String today = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) - 1);
		String tomorrow = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) % 7);
		// The current time is a four-digit hour-minute string comparable with values such as 1200.
		String now = helper.getFormatCurrentTime(cal);
		assertTrue(now.matches("\\d{4}"));

		// Entries take the form day:start-end with either side optional, and any matching entry
		// opens the window. A bare colon always matches, a wrong day fails, and a second all-day
		// entry rescues the first. 1631 falls past 0930-1630, and text without a colon never
		// matches.
		assertTrue(helper.isServiceTime(new String[] {":"}, today, now));
		assertTrue(helper.isServiceTime(new String[] {today + ":"}, today, now));
		assertFalse(helper.isServiceTime(new String[] {tomorrow + ":"}, today, now));
		assertTrue(helper.isServiceTime(new String[] {tomorrow + ":", ":0000-2359"}, today, "1200"));
		assertFalse(helper.isServiceTime(new String[] {":0930-1630"}, today, "1631"));
		assertFalse(helper.isServiceTime(new String[] {"bad"}, today, now));

		LdifProperties acl = new LdifProperties();
		acl.put("wsoAvailable", "TRUE");
		acl.put("wsoACLTime", tomorrow + ":");
		// isRunning applies the same day window as ACLHelper.isAvailable.
		assertFalse(helper.isRunning(acl));
		acl.put("wsoACLTime", today + ":0000-2359");
		assertTrue(helper.isRunning(acl));
	}

	@Test
	public void nameByLocaleFallsBack() {
		LdifProperties ldif = new LdifProperties();
		ldif.put("description", "Default");
		// Because put adds values, the entry ends up holding all four descriptions. JAPAN picks
		// ja_JP first, then ja, while US skips both and prefers the empty-language $Dot over the
		// plain Default.
		assertEquals("Default", MenuEntityHelper.getName(ldif, Locale.JAPAN));
		ldif.put("description", "$Dot");
		assertEquals("Dot", MenuEntityHelper.getName(ldif, Locale.JAPAN));
		ldif.put("description", "ja$日本語");
		assertEquals("日本語", MenuEntityHelper.getName(ldif, Locale.JAPAN));
		ldif.put("description", "ja_JP$日本");
		assertEquals("日本", MenuEntityHelper.getName(ldif, Locale.JAPAN));
		assertEquals("Dot", MenuEntityHelper.getName(ldif, Locale.US));
	}
}
