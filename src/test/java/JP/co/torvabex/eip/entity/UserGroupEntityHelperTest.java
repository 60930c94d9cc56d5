/*
 * Tests UserEntityHelper and GroupEntityHelper. It covers looking up a user by uid or DN into
 * Properties with renamed keys, a group by id, and the groups of a user DN. Lookups with an
 * asterisk show that ids are matched as plain values, so a wildcard finds nothing.
 */
package JP.co.torvabex.eip.entity;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import JP.co.torvabex.ldap.DirectoryRule;

public class UserGroupEntityHelperTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	private static final String SALES = "cn=sales,ou=Groups,ou=Master,o=WebSignOn,c=JP";

	@Test
	public void userByUidOrDn() {
		UserEntityHelper helper = new UserEntityHelper(directory.ldap());
		assertEquals(DirectoryRule.SAMPLEUSER, helper.getUserDN("sampleuser"));
		// A uid with no entry gives an empty string, not null.
		assertEquals("", helper.getUserDN("*"));

		Properties user = helper.getUser("sampleuser");
		assertEquals(DirectoryRule.SAMPLEUSER, user.getProperty("dn"));
		assertEquals("見本 太郎", user.getProperty("user_name"));
		assertEquals("01", user.getProperty("employee_type_id"));
		assertEquals("20261201093000Z", user.getProperty("last_login"));
		// The English form of the name is under user_name_us.
		assertEquals("Hanako Hoka", helper.getPropertiesDN(DirectoryRule.OTHERUSER).getProperty("user_name_us"));
		// An unknown uid gives empty Properties rather than null.
		assertTrue(helper.getUser("nobody").isEmpty());
	}

	@Test
	public void groupByIdAndAUsersGroups() {
		GroupEntityHelper helper = new GroupEntityHelper(directory.ldap());
		Properties group = helper.getProperties("sales");
		assertEquals(SALES, group.getProperty("dn"));
		assertEquals("営業部", group.getProperty("name"));
		assertEquals("営業会議は月曜日です", group.getProperty("message"));
		assertEquals(1, helper.getPropertiesArray("sales").length);
		assertTrue(helper.getProperties("nothing").isEmpty());
		// the id is a value, not a filter
		assertTrue(helper.getProperties("*").isEmpty());
		assertEquals(0, helper.getPropertiesArray("*").length);

		Properties[] groups = helper.getUserDNGroups(DirectoryRule.SAMPLEUSER);
		// sampleuser belongs to sales alone, and sales carries a message, so the WithMessage
		// variant keeps it.
		assertEquals(1, groups.length);
		assertEquals("sales", groups[0].getProperty("gid"));
		assertEquals(1, helper.getUserDNGroupsWithMessage(DirectoryRule.SAMPLEUSER).length);
		assertEquals("admin", helper.getUserDNGroups(DirectoryRule.OTHERUSER)[0].getProperty("gid"));
		// otheruser's admin group has no message, so the WithMessage variant returns nothing.
		assertEquals(0, helper.getUserDNGroupsWithMessage(DirectoryRule.OTHERUSER).length);
	}
}
