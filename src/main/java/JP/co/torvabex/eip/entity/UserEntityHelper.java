/*
 * Reads user entries from LDAP and flattens them into Properties with fixed key names. getUser
 * finds a user's DN by uid under the user base. getPropertiesDN then reads that entry with the
 * standard user attributes, and getUserProperties copies each attribute under its own key. Lookups
 * that find nothing return an empty Properties instead of null, so callers check for missing keys
 * rather than null.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.eip.ConstEIP;
import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ユーザエントリの特性処理を提供するクラス
 */
public class UserEntityHelper extends EntityHelper {

	/**
	 * Same array that getPropertiesDN passes to the LDAP read.
	 */
	public static final String[] USER_ATTRS = ConstEIP.LDAP_USER_ATTRS;	// 標準利用属性


	private static Logger m_log = Logger.getLogger(UserEntityHelper.class);

	/**
	 * UserEntityHelperの初期化
	 */
	public UserEntityHelper() {
	}



	public UserEntityHelper(LdapManager ldap) {
		super();
		// Sets the connection field directly. The no-argument constructor leaves it unset, and
		// every lookup here needs it.
		m_ldap = ldap;
	}


	/**
	 * 指定したユーザDNのPropertiesオブジェクトを返す。
	 *
	 * @param userDN    ユーザDN
	 * @return ユーザ情報のPropertiesオブジェクト
	 */
	public Properties getPropertiesDN(String userDN) {
		Properties p = new Properties();
		LdifProperties ldif = m_ldap.getEntry(userDN, ConstEIP.LDAP_USER_ATTRS);

		// A missing entry leaves the empty Properties created above.
		if(ldif != null) {
			p = getUserProperties(ldif);
		}

		return p;
	}


	/**
	 * 指定したユーザIDのPropertiesオブジェクトを返す。
	 * 存在しないユーザの場合、空のProperties返す。
	 *
	 * @param userid    ユーザID
	 * @return ユーザ情報のPropertiesオブジェクト
	 */
	public Properties getUser(String userid) {
		Properties p = new Properties();

		// The uid is escaped so characters such as * or ( in it are matched literally instead of
		// widening or breaking the filter.
		String searchText = new StringBuffer("(uid=").append(escapeFilterValue(userid)).append(")").toString();
		String base = getUserBase();

		String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
		// If several entries share the uid, only the first DN in the returned array is used.
		if(dn.length > 0) {
			p = getPropertiesDN(dn[0]);
		}

		return p;
	}


	/**
	 * LDAPフィルタの値として特別な意味を持つ文字をエスケープする。
	 */
	static String escapeFilterValue(String value) {
		if(value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each filter-special character becomes a backslash followed by its two-digit hex
			// character code, as LDAP filter syntax requires. For example, a*b becomes a\2ab, and
			// other characters pass through unchanged.
			switch(c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}



	private Properties getUserProperties(LdifProperties ldif) {
		Properties p = new Properties();
		if(ldif == null) {
			return p;
		}

		m_log.debug(p);


		// Keys are the names callers read, not the LDAP attribute names. For example, languageCode
		// is exposed as lang and cn as user_name.
		p.setProperty("dn", ldif.getDN());
		p.setProperty("uid", ldif.getString("uid"));
		p.setProperty("lang", ldif.getString("languageCode"));
		p.setProperty("country", ldif.getString("c"));
		p.setProperty("company", ldif.getString("kscmCompanyNumber"));
		p.setProperty("headquarter_id", ldif.getString("kscmheadquarternumber"));
		p.setProperty("headquarter_name", ldif.getString("kscmheadquartername"));
		p.setProperty("office_id", ldif.getString("kscmofficenumber"));
		p.setProperty("office_name", ldif.getString("kscmofficename"));
		p.setProperty("department_id", ldif.getString("kscmdepartmentnumber"));
		p.setProperty("department_name", ldif.getString("kscmdepartmentname"));
		p.setProperty("department_branch", ldif.getString("kscmdepartmentbranch"));
		p.setProperty("department_level", ldif.getString("kscmdepartmentlevel"));
		p.setProperty("employee_id", ldif.getString("employeenumber"));
		p.setProperty("employee_type_id", ldif.getString("kscmemployeetypenumber"));
		p.setProperty("employee_type_name", ldif.getString("kscmemployeetypename"));
		p.setProperty("user_name", ldif.getString("cn"));
		p.setProperty("user_name_us", ldif.getString("sn"));
		p.setProperty("user_name_kana", ldif.getString("kscmuserkananame"));
		p.setProperty("phone", ldif.getString("telephonenumber"));
		p.setProperty("internal_phone", ldif.getString("internaltelephonenumber"));
		p.setProperty("fax", ldif.getString("facsimiletelephonenumber"));
		p.setProperty("mobile", ldif.getString("mobile"));
		p.setProperty("mail", ldif.getString("mail"));
		p.setProperty("email", ldif.getString("email"));
		p.setProperty("last_login", ldif.getString("wsolastlogin"));
		p.setProperty("wsoPwdExpireTime", ldif.getString("wsoPwdExpireTime"));
		p.setProperty("wsoPwdChangedTime", ldif.getString("wsoPwdChangedTime"));

		return p;
	}


} // end of class
