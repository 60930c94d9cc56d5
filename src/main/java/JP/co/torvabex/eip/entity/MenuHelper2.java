/*
 * Builds menu listings from an LDAP directory, filtered by a per-user access map. getAllowACLs
 * turns the ACL entries that match a user into a map from ACL entry DN to "TRUE" or "FALSE". That
 * map is the acls argument getSubPropertiesArrayOnlyVisible expects, where each ACL-type menu's
 * acl_dn is looked up as a key. The LDAP connection is set through init in the parent helper, so
 * the no-argument constructor leaves it unset until then.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;
import JP.co.torvabex.util.IgnoreCaseStringComparator;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MenuHelper2 extends MenuEntityHelper {


	static Logger m_log = Logger.getLogger(MenuHelper2.class);

	public MenuHelper2() {
	}


	public MenuHelper2(LdapManager ldap) {
		init(ldap);
	}


	/**
	 * 特定ディレクトリ直下から許可されたメニューだけを列挙する。
	 */
	public Properties[] getSubPropertiesArrayOnlyVisible(String menudn, Properties acls) {
		// Uses "ou" as the required attribute, so only entries carrying an ou value are listed.
		return getSubPropertiesArrayOnlyVisible(menudn, "ou", acls);
	}

	/**
	 * 特定ディレクトリ直下から許可されたメニューだけを列挙する。
	 */
	public Properties[] getSubPropertiesArrayOnlyVisible(String menudn, String attrName, Properties acls) {

		Vector vec = new Vector();

		// 表示可能なメニュー
		String searchText = new StringBuffer()
				.append("(&(!(wsoMenuType=HIDDEN))")
				.append("(&(objectClass=wsoMenuObject)")
				.append("(")
				.append(attrName)
				.append("=*)))")
				.toString();


		// Only direct children of menudn come back. The filter drops HIDDEN entries and requires
		// both the wsoMenuObject class and the named attribute.
		String[] dn = m_ldap.searchEntry(menudn, searchText, LdapManager.ONELEVEL_SCOPE);
		Arrays.sort(dn, new IgnoreCaseStringComparator());

		for(int i = 0; i < dn.length; i++) {
			Properties props = getPropertiesDN(dn[i]);
			String acldn = props.getProperty("acl_dn", "");
			// An entry whose menu_type is neither SHOW nor ACL, including an empty one, falls
			// through both branches and is left out.
			String menuType = props.getProperty("menu_type", "");

			// 無条件に表示するメニュー（ホームなど）
			if(menuType.equalsIgnoreCase("SHOW")) {
				props.setProperty("available", "TRUE");
				vec.add(props);
				m_log.debug(new StringBuffer("found.").append(props).toString());

			} else if(menuType.equalsIgnoreCase("ACL")) {
				// A missing key means no ACL rule applies to this user, so the menu is not listed.
				// A present key keeps it listed, but only "TRUE" in any letter case marks it
				// usable.
				String available = acls.getProperty(acldn);
				if(available == null) {
					m_log.debug(new StringBuffer().append("not allow user.").append(dn[i]).toString());
					// このユーザでアクセス許可ルールを持っていなかったればcontinueする。
					continue;

				} else {
					if(available.equalsIgnoreCase("TRUE"))
						props.setProperty("available", "TRUE");
					else
						props.setProperty("available", "FALSE");

					vec.add(props);
					m_log.debug(new StringBuffer("found.").append(props).toString());
				}
			}

		}

		Properties[] ret = new Properties[vec.size()];
		return (Properties[])vec.toArray(ret);
	}




	/**
	 * 指定したユーザ（DN形式）のアクセス許可プロパティを取得する。
	 */
	public Properties getAllowACLs(String userdn) {
		Properties acls = new Properties();

		String base = getACLBase();
		String searchText = getSearchText(userdn);
		m_log.debug(new StringBuffer("searchText=").append(searchText).toString());

		String[] attrIds = new String[] {"wsoAvailable", "wsoACLTime"};

		LdifProperties[] ldifs = m_ldap.searchEntry(base, searchText, attrIds, LdapManager.SUBTREE_SCOPE);

		m_log.debug(new StringBuffer("acls.count=").append(ldifs.length).toString());
		for(int i = 0; i < ldifs.length; i++) {
			// 条件を満たしたレコードだけでなく、wsoACLTimeの設定値が満たしていないかもしれないレコードもある
			// そのため、ここで再判定しなくてはならない。（なんで？）
			String value = isRunning(ldifs[i]) ? "TRUE" : "FALSE";
			acls.setProperty(ldifs[i].getDN(), value);
			m_log.debug(new StringBuffer().append(ldifs[i].getDN()).append("=").append(value).toString());
		}

		return acls;
	}

} // end of class
