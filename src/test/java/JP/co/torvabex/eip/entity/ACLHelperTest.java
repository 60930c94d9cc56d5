/*
 * Exercises ACLHelper against the directory loaded by DirectoryRule. It covers listing ACL entries
 * per scheme, choosing the ACLs that cover a URI, and deciding access for a user DN and client
 * address. The static network and time checks run on hand-built LdifProperties, so they need no
 * directory.
 */
package JP.co.torvabex.eip.entity;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import JP.co.torvabex.ldap.DirectoryRule;
import JP.co.torvabex.ldap.LdifProperties;

public class ACLHelperTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	private static final String ACLS = "ou=http,ou=ACLs,ou=Master,o=WebSignOn,c=JP";

	/**
	 * Each call makes a new helper on the current test's connection with empty settings.
	 */
	private ACLHelper helper() {
		return new ACLHelper(directory.ldap(), new Properties());
	}

	/**
	 * Each DN is followed by a space, so an expected string can list several entries in order.
	 */
	private static String dns(LdifProperties[] acls) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < acls.length; i++) {
			buff.append(acls[i].getDN()).append(" ");
		}
		return buff.toString();
	}

	@Test
	public void aclsOfASchemeAndOfAUri() {
		ACLHelper helper = helper();
		assertEquals(3, helper.getACLList("http").length);
		assertEquals(0, helper.getACLList("ftp").length);
		// Every path under /sales/ maps to the sales ACL, while an unrelated path maps to the
		// portal ACL alone.
		assertEquals("cn=sales," + ACLS + " ", dns(helper.getACLList("http", "/sales/")));
		assertEquals("cn=sales," + ACLS + " ", dns(helper.getACLList("http", "/sales/report/list.jsp")));
		assertEquals("cn=sales," + ACLS + " ", dns(helper.getACLList("http", "/sales/report/")));
		assertEquals("cn=portal," + ACLS + " ", dns(helper.getACLList("http", "/other/page.html")));
		// A name without a leading slash matches no ACL.
		assertEquals("", dns(ACLHelper.findACLs(helper.getACLList("http"), "page.html")));
	}

	@Test
	public void isAllowAndAllowedAcls() {
		ACLHelper helper = helper();
		// sampleuser may reach sales pages but not admin pages, whereas otheruser may reach both
		// admin and root pages.
		assertTrue(helper.isAllow("http", "/sales/index.html", DirectoryRule.SAMPLEUSER));
		assertFalse(helper.isAllow("http", "/admin/index.html", DirectoryRule.SAMPLEUSER));
		assertTrue(helper.isAllow("http", "/admin/index.html", DirectoryRule.OTHERUSER));
		assertTrue(helper.isAllow("http", "/index.html", DirectoryRule.OTHERUSER));

		LdifProperties[] all = helper.getACLList("http");
		// The sales ACL's network admits the first address; moving the client to the neighbouring
		// /24 drops sales and leaves only portal.
		assertEquals("cn=portal," + ACLS + " cn=sales," + ACLS + " ",
				dns(helper.findAllowACLs(all, DirectoryRule.SAMPLEUSER, "172.16.140.99")));
		assertEquals("cn=portal," + ACLS + " ",
				dns(helper.findAllowACLs(all, DirectoryRule.SAMPLEUSER, "172.16.141.99")));
	}

	@Test
	public void networkAllow() {
		LdifProperties acl = new LdifProperties();
		acl.put("wsoNetworkAllow", "TRUE");
		acl.put("ipNetworkNumber", "192.168.0.0/16");
		// A second put adds a value rather than replacing the first, since both ranges match
		// below.
		acl.put("ipNetworkNumber", "172.16.140.0/24");
		assertTrue(ACLHelper.isNetworkAllow(acl, "172.16.140.99"));
		assertTrue(ACLHelper.isNetworkAllow(acl, "192.168.200.1"));
		assertFalse(ACLHelper.isNetworkAllow(acl, "172.16.141.99"));
		// Text that is not an address matches no network and is refused.
		assertFalse(ACLHelper.isNetworkAllow(acl, "not an address"));

		LdifProperties host = new LdifProperties();
		// Without wsoNetworkAllow, a single listed address admits only an exact match.
		host.put("ipNetworkNumber", "172.16.140.99");
		assertTrue(ACLHelper.isNetworkAllow(host, "172.16.140.99"));
		assertFalse(ACLHelper.isNetworkAllow(host, "172.16.140.98"));

		// FALSE denies the listed networks and allows the others
		acl.remove("wsoNetworkAllow");
		acl.put("wsoNetworkAllow", "FALSE");
		assertFalse(ACLHelper.isNetworkAllow(acl, "172.16.140.99"));
		assertTrue(ACLHelper.isNetworkAllow(acl, "172.16.141.99"));
	}

	@Test
	public void availableByAclTime() {
		Calendar cal = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 to 7, so subtracting one gives 0 to 6, and modulo 7 wraps the
		// next day (Saturday 7 gives today 6 and tomorrow 0).
		String today = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) - 1);
		String tomorrow = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) % 7);
		LdifProperties acl = new LdifProperties();
		acl.put("wsoAvailable", "TRUE");
		// A day with an empty time range opens the whole day, so only the day decides the result.
		acl.put("wsoACLTime", tomorrow + ":");
		assertFalse(ACLHelper.isAvailable(acl));
		acl.put("wsoACLTime", today + ":0000-2359");
		assertTrue(ACLHelper.isAvailable(acl));

		LdifProperties always = new LdifProperties();
		always.put("wsoAvailable", "TRUE");
		// A bare colon names neither day nor time and is always open, but wsoAvailable FALSE shuts
		// the ACL regardless.
		always.put("wsoACLTime", ":");
		assertTrue(ACLHelper.isAvailable(always));
		always.remove("wsoAvailable");
		always.put("wsoAvailable", "FALSE");
		assertFalse(ACLHelper.isAvailable(always));
	}

	@Test
	public void usersAnAclLetsIn() {
		// The sales ACL admits sampleuser, while the root path's ACL yields only the valid-user
		// DN.
		String[] users = helper().getAccessibleUserList("http", "/sales/");
		assertArrayEquals(new String[] {DirectoryRule.SAMPLEUSER}, users);
		assertArrayEquals(new String[] {"uid=valid-user,ou=People,ou=Master,o=WebSignOn,c=JP"},
				helper().getAccessibleUserList("http", "/"));
	}
}
