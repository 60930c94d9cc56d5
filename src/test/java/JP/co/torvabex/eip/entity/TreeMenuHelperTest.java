/*
 * Checks that TreeMenuHelper.getTreeData flattens the menu subtree depth-first for one user,
 * locale and client address, leaving out ACL menus the user may not see. In each line the first
 * number matches nesting depth and the third counts the entries listed beneath it (the root has
 * four: sales, report, home, schedule). The second number is 1 exactly for entries with nothing
 * beneath them.
 */
package JP.co.torvabex.eip.entity;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;

import JP.co.torvabex.ldap.DirectoryRule;

public class TreeMenuHelperTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	private static String tree(ArrayList array) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < array.size(); i++) {
			MenuEntity menu = (MenuEntity) array.get(i);
			buff.append(menu).append(" - ").append(menu.getLabeledURI()).append("\n");
		}
		return buff.toString();
	}

	@Test
	public void treeOfTheSampleUser() {
		TreeMenuHelper helper = new TreeMenuHelper();
		// init must run before getTreeData, which uses the user, locale and address set here.
		helper.init(directory.ldap(), Locale.JAPANESE, DirectoryRule.SAMPLEUSER, "172.16.140.99");
		assertEquals("0, 0, 4, (Menu)メニュー - true SHOW - \n"
				+ "1, 0, 1, (sales)営業 - true ACL - \n"
				+ "2, 1, 0, (report)売上報告 - true ACL - http://portal.example.example/sales/report/\n"
				+ "1, 1, 0, (home)ホーム - true SHOW - http://portal.example.example/\n"
				+ "1, 1, 0, (schedule)予定表 - true ACL - http://portal.example.example/schedule/\n",
				tree(helper.getTreeData(DirectoryRule.MENU)));
	}

	@Test
	public void aclMenusOutsideTheUsersNetworkAreLeftOut() {
		TreeMenuHelper helper = new TreeMenuHelper();
		// For otheruser at an address outside the ACL networks, admin and its console are dropped,
		// leaving only home.
		helper.init(directory.ldap(), Locale.US, DirectoryRule.OTHERUSER, "10.0.0.5");
		assertEquals("0, 0, 1, (Menu)Menu - true SHOW - \n"
				+ "1, 1, 0, (home)Home - true SHOW - http://portal.example.example/\n",
				tree(helper.getTreeData(DirectoryRule.MENU)));

		// without an address the network is not checked
		helper.init(directory.ldap(), Locale.US, DirectoryRule.OTHERUSER, null);
		String tree = tree(helper.getTreeData(DirectoryRule.MENU));
		// contains is used because other entries may surround the admin branch in this tree.
		assertTrue(tree, tree.contains("1, 0, 1, (admin)Administration - true ACL - \n"
				+ "2, 1, 0, (console)Console - true ACL - http://portal.example.example/admin/\n"));
	}
}
