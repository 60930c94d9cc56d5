/*
 * Checks SearchHelper paging over groups. A first search returns one page of a sorted result along
 * with the total count, and a later search reuses that result to fetch another page while
 * excluding given DNs. ResultLdifArray carries the page, the total and the search base, and it can
 * write selected attributes as delimited lines.
 */
package JP.co.torvabex.ldap;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;

public class SearchHelperTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	private static final String GROUPS = "ou=Groups,ou=Master,o=WebSignOn,c=JP";
	private static final String ADMIN = "cn=admin," + GROUPS;
	private static final String SALES = "cn=sales," + GROUPS;

	@Test
	public void searchesSortsExcludesAndPages() throws Exception {
		LdapManager ldap = directory.ldap();
		LdifProperties extra = new LdifProperties();
		extra.setDN("cn=Board," + GROUPS);
		extra.put("objectClass", "groupOfNames");
		extra.put("cn", "Board");
		extra.put("description", "役員");
		// A third group makes the result longer than one page of two.
		assertTrue(ldap.createEntry(extra));

		SearchHelper helper = new SearchHelper(ldap);
		// Two entries from index 0 give two of the three groups, in DN order ignoring case, admin
		// first.
		ResultLdifArray page = helper.search(GROUPS, "(objectClass=groupOfNames)", 1, 0, 2, new String[0]);
		assertEquals(3, page.getTotal());
		assertEquals(2, page.size());
		assertEquals(ADMIN, page.getElement(0).getDN());
		assertEquals("cn=Board," + GROUPS, page.getElement(1).getDN());

		// Excluding Board lowers the total to two, and starting at index 1 leaves only sales.
		page = helper.search(page, 1, 2, new String[] {"cn=Board," + GROUPS});
		assertEquals(2, page.getTotal());
		assertEquals(1, page.size());
		assertEquals(SALES, page.getElement(0).getDN());
		assertEquals(GROUPS, page.getSearchBase());

		// a start past the end starts again from the first
		assertEquals(ADMIN, helper.search(page, 5, 1, new String[0]).getElement(0).getDN());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		page.store(out, "UTF-8", new String[] {"cn", "description"}, "\t");
		// Each line holds the requested attribute values joined by the separator, with one more
		// separator before the line break.
		assertEquals("sales\t営業部\t" + System.lineSeparator(), out.toString("UTF-8"));
	}
}
