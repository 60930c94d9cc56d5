/*
 * Exercises LdapManager against the directory the rule supplies: reading entries and attribute
 * values, converting between relative and absolute DNs, searching with and without sorting, and
 * writing, modifying and deleting a small branch. Each test takes its manager from the rule,
 * except worksWithoutABaseDn, which builds its own from the rule's properties and closes it. The
 * write test depends on its steps running in order, because each assertion reads back what the
 * call before it stored.
 */
package JP.co.torvabex.ldap;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

public class LdapManagerTest {
	/**
	 * JUnit applies this rule around every test method, and the tests get both the connected
	 * manager and its connection properties from it.
	 */
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	/**
	 * Absolute DN of the People branch; the base DN the manager reports is its last four
	 * components, so rel2abs of ou=People yields this string.
	 */
	private static final String PEOPLE = "ou=People,ou=Master,o=WebSignOn,c=JP";

	@Test
	public void readsEntries() {
		LdapManager ldap = directory.ldap();
		assertEquals("ou=Master,o=WebSignOn,c=JP", ldap.getBaseDN());
		assertEquals(PEOPLE, ldap.rel2abs("ou=People"));
		// abs2rel removes the base suffix even though the input has spaces after the commas and an
		// upper-case OU, and the part it returns has no spaces between RDNs.
		assertEquals("uid=sampleuser,ou=People", ldap.abs2rel("uid=sampleuser, ou=People, OU=Master, o=WebSignOn, c=JP"));

		LdifProperties user = ldap.getEntry(DirectoryRule.SAMPLEUSER);
		assertEquals(DirectoryRule.SAMPLEUSER, user.getDN());
		assertEquals("見本 太郎", user.getString("cn"));
		// Attribute names are matched without regard to case: the attribute is requested as
		// kscmCompanyNumber but read back in lower case.
		assertEquals("100", ldap.getEntry(DirectoryRule.SAMPLEUSER, new String[] {"kscmCompanyNumber"})
				.getString("kscmcompanynumber"));
		assertEquals(2, ldap.getAttributeValues("cn=Favorites," + DirectoryRule.SAMPLEUSER, "wsoFavorite").length);
		// A DN with no entry gives an empty array, not null or an exception.
		assertEquals(0, ldap.getAttributeValues("uid=nobody," + PEOPLE, "cn").length);

		assertTrue(ldap.isExistEntry(DirectoryRule.SAMPLEUSER));
		assertFalse(ldap.isExistEntry("uid=nobody," + PEOPLE));
		assertTrue(ldap.isExistAttributeValue(DirectoryRule.SAMPLEUSER, "mail", "sampleuser@example.example"));
		assertFalse(ldap.isExistAttributeValue(DirectoryRule.SAMPLEUSER, "mail", "other@example.example"));
		// The two-argument form takes a search filter in place of an attribute and a value; this
		// OR filter holds because one of its branches matches the user.
		assertTrue(ldap.isExistAttributeValue(DirectoryRule.SAMPLEUSER, "(|(uid=x)(uid=sampleuser))"));
	}

	@Test
	public void worksWithoutABaseDn() throws Exception {
		Properties props = directory.props();
		// Cutting the provider URL at its first '/ou=' leaves no base DN, so getBaseDN is empty
		// and every DN must be given in full.
		props.setProperty("java.naming.provider.url",
				props.getProperty("java.naming.provider.url").replaceFirst("/ou=.*", ""));
		LdapManager ldap = new LdapManager(props);
		assertEquals("", ldap.getBaseDN());
		assertEquals("sampleuser", ldap.getEntry(DirectoryRule.SAMPLEUSER).getString("uid"));
		// This manager was created by the test rather than taken from the rule, so the test closes
		// it.
		ldap.close();
	}

	@Test
	public void searches() {
		LdapManager ldap = directory.ldap();
		// Sorting by uid with the flag false puts the first user before the second; one-level
		// scope leaves out People itself.
		String[] dn = ldap.searchEntry(PEOPLE, "(objectClass=inetOrgPerson)", LdapManager.ONELEVEL_SCOPE,
				"uid", false);
		assertArrayEquals(new String[] {DirectoryRule.SAMPLEUSER, DirectoryRule.OTHERUSER}, dn);
		assertEquals(3, ldap.searchEntry(PEOPLE, "(objectClass=*)", LdapManager.SUBTREE_SCOPE).length);

		LdifProperties[] users = ldap.searchEntry(PEOPLE, "(uid=*)", new String[] {"uid", "sn"},
				LdapManager.ONELEVEL_SCOPE, "sn", true);
		assertEquals(2, users.length);
		assertEquals("Hanako Hoka", users[0].getString("sn"));
		assertEquals(DirectoryRule.OTHERUSER, users[0].getDN());
		assertEquals("", users[0].getString("mail"));
		// Without sort arguments the same search still returns both users.
		assertEquals(2, ldap.searchEntry(PEOPLE, "(uid=*)", new String[] {"uid"}, LdapManager.ONELEVEL_SCOPE).length);

		String[] mail = ldap.searchAttribute(PEOPLE, "(uid=sampleuser)", "mail", LdapManager.SUBTREE_SCOPE);
		assertArrayEquals(new String[] {"sampleuser@example.example"}, mail);
		// An empty attribute name makes searchAttribute return the DNs of the matching entries
		// instead of attribute values.
		assertArrayEquals(new String[] {DirectoryRule.SAMPLEUSER},
				ldap.searchAttribute(PEOPLE, "(uid=sampleuser)", "", LdapManager.SUBTREE_SCOPE));
		// ou=People itself has no mail
		assertEquals(2, ldap.searchAttribute(PEOPLE, "(objectClass=*)", "mail", LdapManager.SUBTREE_SCOPE).length);

		// the base entry of a search is named by the base itself
		assertEquals(PEOPLE, ldap.searchEntry(PEOPLE, "(objectClass=*)", new String[] {"ou"},
				LdapManager.OBJECT_SCOPE)[0].getDN());
		assertEquals(PEOPLE, ldap.searchEntry(PEOPLE, "(objectClass=*)", new String[] {"ou"},
				LdapManager.OBJECT_SCOPE, "ou", true)[0].getDN());
	}

	@Test
	public void writesAndDeletesABranch() {
		LdapManager ldap = directory.ldap();
		// The entry goes under People, and a child is added below it later, so the final
		// deleteEntry has to remove a branch rather than a leaf.
		String dn = "uid=jiro," + PEOPLE;
		LdifProperties ldif = new LdifProperties();
		ldif.setDN(dn);
		ldif.put("objectClass", "inetOrgPerson");
		ldif.put("uid", "jiro");
		ldif.put("cn", "次郎");
		// An empty value is dropped on create, so the stored entry has no mail values at all.
		ldif.put("mail", "");
		assertTrue(ldap.createEntry(ldif));
		// Creating the same DN a second time returns false instead of throwing.
		assertFalse(ldap.createEntry(ldif));
		assertEquals(0, ldap.getAttributeValues(dn, "mail").length);

		assertTrue(ldap.addAttributeValue(dn, "mail", "a@example.example"));
		assertTrue(ldap.addAttributeValue(dn, "mail", "b@example.example"));
		// Values are added and removed one at a time, which leaves only the second address.
		assertTrue(ldap.removeAttributeValue(dn, "mail", "a@example.example"));
		assertArrayEquals(new String[] {"b@example.example"}, ldap.getAttributeValues(dn, "mail"));
		// a sorted search that fails must not hinder the operations after it either
		assertEquals(0, ldap.searchEntry(PEOPLE, "(uid=", LdapManager.ONELEVEL_SCOPE, "uid", true).length);
		assertTrue(ldap.modifyAttributeValue(dn, "cn", "Jiro"));
		assertEquals("Jiro", ldap.getEntry(dn).getString("cn"));
		// Given an empty string, modifyAttributeValue removes every value of the attribute, as the
		// check below shows.
		assertTrue(ldap.modifyAttributeValue(dn, "mail", ""));
		assertEquals(0, ldap.getAttributeValues(dn, "mail").length);

		LdifProperties modify = new LdifProperties();
		modify.setDN(dn);
		modify.put("sn", "Jiro Yamada");
		// modifyEntry takes its target from the DN and sets the attributes put here, in this case
		// adding sn.
		assertTrue(ldap.modifyEntry(modify));
		assertEquals("Jiro Yamada", ldap.getEntry(dn).getString("sn"));

		LdifProperties child = new LdifProperties();
		child.setDN("cn=History," + dn);
		child.put("objectClass", "wsoHistoryObject");
		child.put("cn", "History");
		assertTrue(ldap.createEntry(child));

		// a sorted search before must not hinder the operations after it
		ldap.searchEntry(PEOPLE, "(uid=*)", LdapManager.ONELEVEL_SCOPE, "uid", true);
		// The unbalanced filter makes the search fail, and this sorted overload with an attribute
		// list reports that as an empty array; the scope is passed as the plain number 1.
		assertEquals(0, ldap.searchEntry(PEOPLE, "(uid=", new String[] {"uid"}, 1, "uid", true).length);
		// The entry still has its History child, yet one call deletes it, and afterwards
		// isExistEntry reports false.
		assertTrue(ldap.deleteEntry(dn));
		assertFalse(ldap.isExistEntry(dn));
	}
}
