/*
 * Builds a flat, depth-first list of MenuEntity objects for a menu tree stored in LDAP, as seen by
 * one user. init must run first: it stores the connection, locale and depth limit, clears the
 * result list, and computes the user's allow filter and ACL map through MenuEntityHelper.
 * getTreeData then walks from a base DN with recursiveTree, which appends each folder, then the
 * subtrees of its sub-folders, then its link entries, so list order matches a pre-order display of
 * the tree. main runs this once from a local properties file and prints each item with its URI and
 * the elapsed time.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.eip.EIPProperties;
import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifComparator;
import JP.co.torvabex.ldap.LdifProperties;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TreeMenuHelper {
	private LdapManager ldap;
	private Locale locale;
	/**
	 * Result list shared by every recursive call. Only init replaces it, so calling getTreeData
	 * twice after one init appends a second copy.
	 */
	private ArrayList array;
	/**
	 * Maps an ACL entry DN to an availability string; consulted only for ACL-type folders.
	 */
	private Properties acls;
	/**
	 * LDAP filter fragment that recursiveTree embeds in its link search to admit ACL-type links
	 * for this user.
	 */
	private String allowSearchText;
	/**
	 * Negative means no depth limit; see the depth check in recursiveTree.
	 */
	private int maxLevel = -1;


	private static Logger log = Logger.getLogger(TreeMenuHelper.class);

	/**
	 * メインメソッド
	 */
	public static void main(String[] args) {

		EIPProperties eipConfig = new EIPProperties();
		FileInputStream in = null;

		try {
			in = new FileInputStream("test.properties");
			eipConfig.load(in);
			PropertyConfigurator.configure(eipConfig);
			LdapManager ldap = new LdapManager(eipConfig);
			String userdn = "uid=sampleuser,ou=People,ou=Master,o=WebSignOn,c=JP";
			String remoteAddr = "172.16.140.99";
			String basedn = eipConfig.getProperty("eip-ldap.menuBase", "");
			basedn = "ou=Menu,ou=Master,o=WebSignOn,c=JP";

			long msec = System.currentTimeMillis();
			TreeMenuHelper helper = new TreeMenuHelper();
			helper.init(ldap, Locale.JAPANESE, userdn, remoteAddr);
			ArrayList array = helper.getTreeData(basedn);
			msec = System.currentTimeMillis() - msec;
			System.out.println("item count=" + array.size() + ", msec=" + msec);

			for(int i = 0; i < array.size(); i++) {
				MenuEntity menu = (MenuEntity)array.get(i);

				System.out.println(new StringBuffer()
								.append(menu)
								.append(" - ")
								.append(menu.getLabeledURI())
								.toString());
			}

			System.out.println("item count=" + array.size() + ", msec=" + msec);

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try { in.close(); } catch(Exception e) {}
		}
	}





	/**
	 * TreeMenuEntityを利用するための初期化処理
	 *
	 * @param ldap  LdapManager(初期化済み)
	 * @param locale    ロケール
	 * @param userdn    ユーザのDN
	 * @param remoteAddr   利用者のリモートアドレス
	 */
	public void init(LdapManager ldap, Locale locale, String userdn, String remoteAddr) {
		// Passes -1 so the tree is walked to any depth.
		init(ldap, locale, userdn, remoteAddr, -1);
	}



	/**
	 * TreeMenuEntityを利用するための初期化処理
	 *
	 * @param ldap  LdapManager(初期化済み)
	 * @param locale    ロケール
	 * @param userdn    ユーザのDN
	 * @param remoteAddr   利用者のリモートアドレス
	 * @param maxLevel   再帰する最大階層
	 */
	public void init(LdapManager ldap, Locale locale, String userdn, String remoteAddr, int maxLevel) {
		this.array = new ArrayList();
		this.ldap = ldap;
		this.locale = locale;
		this.maxLevel = maxLevel;

		MenuEntityHelper helper = new MenuEntityHelper(ldap);
		// The same filter text is reused for every link search in recursiveTree and, together with
		// the remote address when one is given, to list the allowed ACLs.
		this.allowSearchText = helper.getAllowSearchText(userdn);
		log.debug(new StringBuffer().append("allowSearchText=").append(allowSearchText).toString());
		log.debug(new StringBuffer().append("remoteAddr=").append(remoteAddr).toString());

		// 全アクセス制限ルールをベースに利用者の許可属性を列挙
		if(remoteAddr != null)
			acls = helper.listAllowACLs(allowSearchText, remoteAddr);
		else
			acls = helper.listAllowACLs(allowSearchText);


		// The sorted key dump runs only under debug logging, so normal requests skip the array
		// copy and sort.
		if(log.isDebugEnabled()) {
			log.debug(new StringBuffer("acl.size=").append(acls.size()).toString());
			String[] key = new String[acls.size()];
			key = (String[])acls.keySet().toArray(key);
			Arrays.sort(key);
			for(int i = 0; i < key.length; i++) {
				log.debug(new StringBuffer()
					.append("[").append(acls.getProperty(key[i])).append("] ")
					.append(key[i]).toString());
			}
		}
	}



	/**
	 * ツリーデータをArrayListとして返す。
	 */
	public ArrayList getTreeData(String basedn) {
		LdifProperties ldif = ldap.getEntry(basedn, MenuEntityHelper.MENU_ATTRS);
		// The base entry is level 0 and starts as usable. Its own ACL still applies: if it is
		// ACL-type with no entry in acls, nothing is added and the list comes back empty.
		recursiveTree(ldif, 0, true);
		return array;
	}


	/**
	 * 階層を再帰取得し、arrayへ格納する。
	 *
	 * @return 自ノードを含めて格納した数（格納しなかった場合は0）
	 */
	private int recursiveTree(LdifProperties ldif, int level, boolean available) {
		long msec = System.currentTimeMillis();
		int children = 0;

		MenuEntity menu = new MenuEntity();
		menu.setDN(ldif.getDN());
		menu.setLevel(level);
		menu.setAclDN(ldif.getString("wsoACL"));
		menu.setID(ldif.getString("ou"));
		menu.setMenuType(ldif.getString("wsoMenuType"));
		menu.setName(MenuEntityHelper.getName(ldif, locale));
		menu.setLabeledURI(ldif.getString("labeledURI"));
		menu.setWindowType(ldif.getString("wsoWindowType"));
		menu.setAvailable(true);

		// Only ACL folders consult the map. A folder whose ACL DN has no entry is skipped with its
		// whole subtree and returns 0. Otherwise it is usable only if the value is "true" in any
		// letter case, while SHOW folders stay usable.
		if(menu.isMenuTypeACL()) {		// ACLの場合だけ、
			String aclType = acls.getProperty(menu.getAclDN(), "");
			if(aclType.equals("")) {
				return 0;
			}
			menu.setAvailable(aclType.equalsIgnoreCase("true"));
		}

		// 親フォルダが利用不可の場合、無条件に子の属性も変更する。
		if(available == false) {
			// Each child is called with this folder's final state, so an unusable folder makes
			// every descendant unusable, however deep.
			menu.setAvailable(available);
		}

		array.add(menu);



		Comparator comp = new LdifComparator();
		String searchText;

		// ベース直下のou配下を列挙する。
		searchText = "(&(|(wsoMenuType=SHOW*)(wsoMenuType=ACL*))(objectClass=wsoMenuObject)(ou=*))";
		// Sub-folders are searched only while level is below maxLevel. With maxLevel 1, the base
		// (level 0) lists its sub-folders (level 1); those list no further folders but still get
		// their links at level 2.
		if(maxLevel < 0 || maxLevel > level) {
			LdifProperties[] ouLdif = ldap.searchEntry(ldif.getDN(), searchText, MenuEntityHelper.MENU_ATTRS, LdapManager.ONELEVEL_SCOPE);
			Arrays.sort(ouLdif, comp);
			for(int i = 0; i < ouLdif.length; i++) {
				// Each call returns how many items it added, so this sums whole subtrees, not just
				// direct children.
				children += recursiveTree(ouLdif[i], level + 1, menu.isAvailable());
			}
		}



		// ベース直下のcn配下を列挙し、利用者が使用可能なリンクを作る。
		searchText = new StringBuffer()
							.append("(&(objectClass=wsoMenuObject)(cn=*)")
							.append("(|(wsoMenuType=SHOW*)(&(wsoMenuType=ACL*)")
							.append(allowSearchText)
							.append(")))")
							.toString();
		// Links are chosen by the search filter rather than the acls map. SHOW links always match,
		// and ACL links only when allowSearchText matches them.
		LdifProperties[] cnLdif = ldap.searchEntry(ldif.getDN(), searchText, MenuEntityHelper.MENU_ATTRS, LdapManager.ONELEVEL_SCOPE);
		Arrays.sort(cnLdif, comp);

		for(int i = 0; i < cnLdif.length; i++) {
			MenuEntity wuMenu = new MenuEntity();
			wuMenu.setDN(cnLdif[i].getDN());
			wuMenu.setLevel(level + 1);
			// リンク項目
			wuMenu.setItemType(MenuEntity.ITEM_TYPE_WU);
			wuMenu.setAclDN(cnLdif[i].getDN());
			wuMenu.setID(cnLdif[i].getString("cn"));
			wuMenu.setMenuType(cnLdif[i].getString("wsoMenuType"));
			wuMenu.setName(MenuEntityHelper.getName(cnLdif[i], locale));
			wuMenu.setLabeledURI(cnLdif[i].getString("labeledURI"));
			wuMenu.setWindowType(cnLdif[i].getString("wsoWindowType"));
			// Link availability comes from the entry's own wsoAvailable value, then is overridden
			// below by the folder's state.
			wuMenu.setAvailable(cnLdif[i].getString("wsoAvailable").equalsIgnoreCase("true"));

			// 親フォルダが利用不可の場合、無条件に子の属性も変更する。
			if(menu.isAvailable()==false) {
				wuMenu.setAvailable(false);
			}

			array.add(wuMenu);
			children++;
		}


		// Counts all descendants added below this folder. For example, one sub-folder with two
		// links (returning 3) plus one direct link gives 4, and the method returns 5 including the
		// folder itself.
		menu.setChildlen(children);
		msec = System.currentTimeMillis() - msec;
		log.debug(new StringBuffer().append("【end】").append(level).append(" ").append(children).append(" ").append(ldif.getDN())
			.append(" (").append(msec).append(")").toString());
		return children + 1;
	}

}
