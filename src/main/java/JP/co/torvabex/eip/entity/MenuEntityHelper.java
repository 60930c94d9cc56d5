/*
 * Turns directory entries of objectClass wsoMenuObject into Properties maps, found by id through a
 * search on cn or ou under the menu base or fetched by DN. It also decides which menus a user may
 * see, and whether each one is running. A user's access filter is built from the user's DN and the
 * groups that list the user as member or owner. That filter is matched against the ACL entry a
 * menu names in wsoACL, and the ACL's wsoAvailable flag and wsoACLTime windows decide
 * availability. Submenus are one-level children that carry an ou, sorted by DN before they are
 * loaded.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;
import JP.co.torvabex.util.IgnoreCaseStringComparator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MenuEntityHelper extends EntityHelper {
	private static Logger m_log = Logger.getLogger(MenuEntityHelper.class.getName());

	/** 検索する時必要なアトリビュート */
	public static final String[] MENU_ATTRS = {
		"dn", "cn", "ou", "description", "wsoWindowType", "wsoMenuType", "wsoACL", "labeledURI", "wsoAvailable"
	};
	
	/** 無効 */
	protected static final String AVAILABLE_FALSE = "FALSE";
	/** 有効 */
	protected static final String AVAILABLE_TRUE = "TRUE";

	/*************************************************************************************************
	 * public
	 *************************************************************************************************/
	/**
	 * constructor
	 */
	public MenuEntityHelper() {

	}
	/**
	 * constructor
	 * @param ldap LdapManager
	 */
	public MenuEntityHelper(LdapManager ldap) {
		this.init(ldap);
	}
	
	/**
	 * DNのメニュー取得
	 * @param menudn メニューDN
	 * @return
	 */
	public Properties getPropertiesDN(String menudn) {
		// getProperties returns an empty Properties when the fetched entry is null.
		LdifProperties ldif = m_ldap.getEntry(menudn, MENU_ATTRS);
		return getProperties(ldif);
	}
	
	public LdifProperties getLdifByDn(String menuDn) {
		return m_ldap.getEntry(menuDn, MENU_ATTRS);
	}
	
	/**
	 * メニュー取得
	 * @param mid メニューＩＤ
	 * @return
	 */
	public Properties getProperties(String mid) {
		// Returned empty when the search finds no menu with this id.
		Properties props = new Properties();
		
		String base = getMenuBase();
		String searchText = new StringBuffer()
			.append("(&(objectClass=wsoMenuObject)(|(cn=")
			.append(escapeFilterValue(mid))
			.append(")(ou=")
			.append(escapeFilterValue(mid))
			.append(")))").toString();
		// Only the first hit is used, so with several menus sharing an id the one returned depends
		// on search order.
		String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
		if (dn.length > 0) {
			props = getPropertiesDN(dn[0]);
		}
		return props;
	}
	
	public LdifProperties getLdifById(String menuId) {
		LdifProperties ldif = new LdifProperties();
		String base = getMenuBase();
		String searchText = new StringBuffer()
			.append("(&(objectClass=wsoMenuObject)(|(cn=")
			.append(escapeFilterValue(menuId))
			.append(")(ou=")
			.append(escapeFilterValue(menuId))
			.append(")))").toString();
		String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
		if (dn.length > 0) {
			// Left as an empty LdifProperties when nothing matches.
			ldif = getLdifByDn(dn[0]);
		}
		return ldif;
	}
	
	@SuppressWarnings("unchecked")
	public Properties[] getPropertiesArray(String mid) {
		Vector vec = new Vector();
		
		String base = getMenuBase();
		String searchText = new StringBuffer()
			.append("(&(objectClass=wsoMenuObject)(|(cn=")
			.append(escapeFilterValue(mid))
			.append(")(ou=")
			.append(escapeFilterValue(mid))
			.append(")))").toString();
		// Unlike getProperties(String), every matching menu is returned, in search order.
		String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
		for (int i = 0; i < dn.length; i++) {
			Properties props = getPropertiesDN(dn[i]);
			vec.add(props);
		}
		Properties[] ret = new Properties[vec.size()];
		ret = (Properties[])vec.toArray(ret);
		return ret;
	}

	/**
	 * IDを含むメニューリストを取得
	 * 
	 * @param mid
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Properties[] getPropertiesArrayWithLabeledURI(String mid) {
		Vector vec = new Vector();
		
		String base = getMenuBase();
		// Adds the condition that labeledURI is present, so only entries with a link match.
		String searchText = new StringBuffer()
			.append("(&(&(objectClass=wsoMenuObject)(labeledURI=*))(|(cn=")
			.append(escapeFilterValue(mid))
			.append(")(ou=")
			.append(escapeFilterValue(mid))
			.append(")))").toString();
		String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
		for (int i = 0; i < dn.length; i++) {
			Properties props = getPropertiesDN(dn[i]);
			vec.add(props);
		}
		Properties[] ret = new Properties[vec.size()];
		ret = (Properties[])vec.toArray(ret);
		return ret;
	}

	/**
	 * サブメニューDN取得
	 * @param menudn メニューDN
	 * @return
	 */
	public String[] getSubDNs(String menudn) {
		String searchText = "(&(objectClass=wsoMenuObject)(ou=*))";
		// Only direct children carrying an ou are returned; entries identified by cn alone are
		// not.
		String[] dn = m_ldap.searchEntry(menudn, searchText, LdapManager.ONELEVEL_SCOPE);
		return dn;
	}
	/**
	 * サブメニュー取得
	 * @param menudn dn
	 * @return Properties[]
	 */
	@SuppressWarnings("unchecked")
	public Properties[] getSubPropertiesArray(String menudn) {
		Vector vec = new Vector();
		
		String searchText = "(&(objectClass=wsoMenuObject)(ou=*))";
		String[] dn = m_ldap.searchEntry(menudn, searchText, LdapManager.ONELEVEL_SCOPE);
		// Sorting the DNs before loading makes the returned order follow DN order under
		// IgnoreCaseStringComparator.
		Arrays.sort(dn, new IgnoreCaseStringComparator());
		for (int i = 0; i < dn.length; i++) {
			Properties props = getPropertiesDN(dn[i]);
			vec.add(props);
		}
		Properties[] ret = new Properties[vec.size()];
		ret = (Properties[])vec.toArray(ret);
		return ret;
	}
	/**
	 * サブメニュー取得
	 * @param menudn dn
	 * @param userdn
	 * @return Properties[]
	 */
	@SuppressWarnings("unchecked")
	public Properties[] getSubPropertiesArrayOnlyVisible(String menudn, String userdn) {
		Vector vec = new Vector();
		
		// The filter drops HIDDEN entries on the server; the equalsIgnoreCase test below still
		// drops any that get through.
		String searchText = "(&(!(wsoMenuType=HIDDEN))(&(objectClass=wsoMenuObject)(ou=*)))";
		String[] dn = m_ldap.searchEntry(menudn, searchText, LdapManager.ONELEVEL_SCOPE);
		// cn or ou 順にソート
		Arrays.sort(dn, new IgnoreCaseStringComparator());

		// Built once per call and reused for every ACL check in the loop.
		String aclSearchText = getSearchText(userdn);

		for (int i = 0; i < dn.length; i++) {
			Properties props = getPropertiesDN(dn[i]);
			// 有効
			props.setProperty("available", AVAILABLE_TRUE);
			
			String acldn = props.getProperty("acl_dn", "");
			String menuType = props.getProperty("menu_type", "");
			if (menuType.equalsIgnoreCase("HIDDEN")) {
				// 非表示
				m_log.debug(new StringBuffer().append("HIDDEN").append(dn[i]).toString());
			} else {
				// アクセス権限
				if (menuType.equalsIgnoreCase("ACL")) {
					// A user not matched by the ACL makes the menu vanish from the result, while
					// closed hours or a disabled ACL keep it but mark it FALSE.
					if (!m_ldap.isExistAttributeValue(acldn, aclSearchText)) {
						// ACLユーザ設定なし
						m_log.debug(new StringBuffer().append("not allow user.").append(dn[i]).toString());
						continue;
					}
					// サービス時間
					Calendar cal = Calendar.getInstance();
					// DAY_OF_WEEK runs from 1 for Sunday, so subtracting one gives "0" for Sunday
					// through "6" for Saturday, the form used in wsoACLTime.
					String curWeek = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) - 1);
					String curTime = getFormatCurrentTime(cal);
					
					String[] attrIds = {"wsoACLTime", "wsoAvailable"};
					LdifProperties ldif = m_ldap.getEntry(acldn, attrIds);
					
					// The time window is checked before the wsoAvailable flag; either failing sets
					// available to FALSE.
					if (!isServiceTime(ldif.get("wsoACLTime"), curWeek, curTime)) {
						// サービス時間外
						m_log.debug(new StringBuffer().append("not service time.").append(dn[i]).toString());
						props.setProperty("available", AVAILABLE_FALSE);
					} else if (!ldif.getString("wsoAvailable").equalsIgnoreCase("TRUE")) {
						m_log.debug(new StringBuffer().append("stop service.").append(dn[i]).toString());
						props.setProperty("available", AVAILABLE_FALSE);
					}
				}
				vec.add(props);
			}
		}
		Properties[] ret = new Properties[vec.size()];
		ret = (Properties[])vec.toArray(ret);
		return ret;
	}
	/**
	 * サブメニュー取得
	 * @param menudn dn
	 * @param aclSearchText getSearchText(userdn)
	 * @return Properties[]
	 */
	@SuppressWarnings("unchecked")
	public Properties[] getSubPropertiesArrayOnlyVisible2(String menudn, String aclSearchText) {
		// Same as getSubPropertiesArrayOnlyVisible, but the caller passes a ready filter from
		// getSearchText, so several menus can share one group search.
		Vector vec = new Vector();
		
		String searchText = "(&(!(wsoMenuType=HIDDEN))(&(objectClass=wsoMenuObject)(ou=*)))";
		String[] dn = m_ldap.searchEntry(menudn, searchText, LdapManager.ONELEVEL_SCOPE);
		// cn or ou 順にソート
		Arrays.sort(dn, new IgnoreCaseStringComparator());

		for (int i = 0; i < dn.length; i++) {
			Properties props = getPropertiesDN(dn[i]);
			// 有効
			props.setProperty("available", AVAILABLE_TRUE);
			
			String acldn = props.getProperty("acl_dn", "");
			String menuType = props.getProperty("menu_type", "");
			if (menuType.equalsIgnoreCase("HIDDEN")) {
				// 非表示
				m_log.debug(new StringBuffer().append("HIDDEN").append(dn[i]).toString());
			} else {
				// アクセス権限
				if (menuType.equalsIgnoreCase("ACL")) {
					if (!m_ldap.isExistAttributeValue(acldn, aclSearchText)) {
						// ACLユーザ設定なし
						m_log.debug(new StringBuffer().append("not allow user.").append(dn[i]).toString());
						continue;
					}
					// サービス時間
					Calendar cal = Calendar.getInstance();
					String curWeek = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) - 1);
					String curTime = getFormatCurrentTime(cal);
					
					String[] attrIds = {"wsoACLTime", "wsoAvailable"};
					LdifProperties ldif = m_ldap.getEntry(acldn, attrIds);
					
					if (!isServiceTime(ldif.get("wsoACLTime"), curWeek, curTime)) {
						// サービス時間外
						m_log.debug(new StringBuffer().append("not service time.").append(dn[i]).toString());
						props.setProperty("available", AVAILABLE_FALSE);
					} else if (!ldif.getString("wsoAvailable").equalsIgnoreCase("TRUE")) {
						m_log.debug(new StringBuffer().append("stop service.").append(dn[i]).toString());
						props.setProperty("available", AVAILABLE_FALSE);
					}
				}
				vec.add(props);
			}
		}
		Properties[] ret = new Properties[vec.size()];
		ret = (Properties[])vec.toArray(ret);
		return ret;
	}
	
	/**
	 * userdnユーザに対してacldnリソースへアクセス権限有無による調査
	 * 
	 * @param acldn
	 * @param userdn
	 * @return
	 */
	public boolean isAllowUserDN(String acldn, String userdn) {
		// Uses getAllowSearchText, which also matches ACLs with wsoAuthentication=FALSE, unlike
		// the getSearchText filter used for menus.
		String searchText = getAllowSearchText(userdn);
		m_log.debug(new StringBuffer().append("searchText: ").append(searchText).toString());
		m_log.debug(new StringBuffer().append("base: ").append(acldn).toString());
		if (m_ldap.isExistAttributeValue(acldn, searchText)) {
			return true;
		} else {
			m_log.info(new StringBuffer().append("not allow user.").append(acldn).toString());
			return false;
		}
	}
	
	/**
	 * uid ユーザに対してaclリソースへアクセス権限有無による調査
	 * @param acldn aclリソースDN
	 * @param uid ユーザID
	 * @return true | false
	 */
	public boolean isAllow(String acldn, String uid) {
		String userdn = getUserDN(uid);
		// The uid is first turned into a user DN by getUserDN.
		return isAllowUserDN(acldn, userdn);
	}
	/**
	 * aclリソース有効かどうか（時間）による調査
	 * @param acldn acl リソースDN
	 * @return true | false
	 */
	public boolean isRunning(String acldn) {
		m_log.debug(new StringBuffer().append("base: ").append(acldn).toString());
		// Only wsoAvailable and wsoACLTime are used by isRunning(LdifProperties).
		String[] attrIds = {"cn", "description", "wsoACLTime", "wsoAvailable"};
		LdifProperties ldif = m_ldap.getEntry(acldn, attrIds);
		
		return isRunning(ldif);
	}
	
	public boolean isRunning(LdifProperties ldif) {
		// Any wsoAvailable value other than TRUE, in any case, stops the service before the time
		// is checked.
		if (!ldif.getString("wsoAvailable").equalsIgnoreCase("TRUE")) {
			// 何らかの理由で無効
			
			m_log.info(new StringBuffer().append("stop service.").append(ldif.getDN()).toString());
			return false;
		}
		Calendar cal = Calendar.getInstance();
		// 0=Sunday - SAT
		String curWeek = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) - 1);
		String curTime = getFormatCurrentTime(cal);

		if (!isServiceTime(ldif.get("wsoACLTime"), curWeek, curTime)) {
			// サービス時間外
			m_log.info(new StringBuffer().append("not service time.").append(ldif.getDN()).toString());
			return false;
		}
		return true;
	}
	/**
	 * 検索コマンド作成
	 * @param userdn ユーザDN
	 * @return 
	 */
	public String getSearchText(String userdn) {
		// 所属グループ
		String base = getGroupBase();
		// Finds every group under the group base that lists the user as member or owner.
		String searchText = new StringBuffer()
			.append("(|(member=")
			.append(escapeFilterValue(userdn))
			.append(")(owner=")
			.append(escapeFilterValue(userdn))
			.append("))").toString();
		String[] gdn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);

		// The valid-user DN lets an ACL grant access to any user under the user base.
		searchText = new StringBuffer()
		.append("(|(wsoUser=uid=valid-user,")
		.append(getUserBase())
		.append(")(wsoUser=")
		.append(escapeFilterValue(userdn))
		.append("))").toString();
		// Each group wraps the filter in one more OR; for groups g1 and g2 the result is
		// (|(|U(wsoGroup=g1))(wsoGroup=g2)), where U is the two-user filter.
		for (int i = 0; i < gdn.length; i++) {
			StringBuffer buff = new StringBuffer()
			.append(searchText);
			searchText = new StringBuffer()
			.append("(|")
			.append(buff)
			.append("(wsoGroup=")
			.append(escapeFilterValue(gdn[i]))
			.append("))").toString();
		}
		return searchText;
	}
	/**
	 * 
	 * @param userdn
	 * @return
	 */
	public String getAllowSearchText(String userdn) {
		// 所属グループ
		String base = getGroupBase();
		String searchText = new StringBuffer()
			.append("(|(member=")
			.append(escapeFilterValue(userdn))
			.append(")(owner=")
			.append(escapeFilterValue(userdn))
			.append("))").toString();
		String[] gdn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);

		// Built as one flat OR,
		// (|(wsoUser=...)(wsoUser=userdn)(wsoAuthentication=FALSE)(wsoGroup=g1)...), left open
		// until the closing parenthesis is appended.
		StringBuffer buff = new StringBuffer();
		buff.append(new StringBuffer()
		.append("(|(wsoUser=uid=valid-user,")
		.append(getUserBase())
		.append(")(wsoUser=")
		.append(escapeFilterValue(userdn))
		.append(")(wsoAuthentication=FALSE)").toString());
		
		for (int i= 0; i < gdn.length; i++) {
			buff.append(new StringBuffer()
			.append("(wsoGroup=")
			.append(escapeFilterValue(gdn[i]))
			.append(")").toString());
		}
		buff.append(" )");
		return buff.toString();
	}
	
	/**
	 * RFC 4515 形式でフィルタ値をエスケープ
	 * @param value
	 * @return
	 */
	static String escapeFilterValue(String value) {
		// null passes straight through, so callers that concatenate the result write the text
		// "null" into the filter.
		if (value == null) {
			return null;
		}
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Escapes the RFC 4515 special characters as a backslash plus two hex digits, so "a*b"
			// becomes "a\2ab" and cannot act as a wildcard.
			switch (c) {
			case '\\': buff.append("\\5c"); break;
			case '*': buff.append("\\2a"); break;
			case '(': buff.append("\\28"); break;
			case ')': buff.append("\\29"); break;
			case '\0': buff.append("\\00"); break;
			default: buff.append(c);
			}
		}
		return buff.toString();
	}
	
	/*************************************************************************************************
	 * protected
	 *************************************************************************************************/
	protected boolean isServiceTime(String[] aclTimes, String curWeek, String curTime) {
		// Each value has the form week:start-end. An empty week means every day, and an empty time
		// part means the whole day. A value without ':' is skipped. The first matching value makes
		// the result true.
		for (int i = 0; i < aclTimes.length; i++) {
			//ACLTime = week:start-end
			int index = aclTimes[i].indexOf(':');
			if (index < 0) {
				continue;
			}
			String week = aclTimes[i].substring(0, index);
			String time = aclTimes[i].substring(index + 1);
			if (week.equals(curWeek) || week.equals("")) {
				// 曜日ＯＫ
				m_log.debug(new StringBuffer()
				.append(week).append("-").append(time).append("-match week")
				.toString());
				if (time.equals("")) {
					// 期間指定なし
					return true;
				} else {
					index = time.indexOf('-');
					if (index >= 0) {
						// 期間指定あり
						String start = time.substring(0, index);
						String end = time.substring(index + 1);
						// The comparison is plain string order, which works because curTime is
						// four-digit HHmm; "1:0900-1800" matches Monday at "1030", and both ends
						// are inclusive.
						if (curTime.compareTo(start) >= 0 && curTime.compareTo(end) <= 0) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns 24-hour HHmm with zero padding, so 9:05 gives "0905" and 14:30 gives "1430".
	 */
	protected String getFormatCurrentTime(Calendar cal) {
		String ret = "0000";
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		
		if (hour < 10) {
			ret = new StringBuffer().append("0").append(Integer.toString(hour)).toString();
		} else {
			ret = Integer.toString(hour) ;
		}
		
		if (min < 10) {
			ret = new StringBuffer().append(ret).append("0").append(Integer.toString(min)).toString();
		} else {
			ret = new StringBuffer().append(ret).append(Integer.toString(min)).toString();
		}
		return ret;
	}
	/**
	 * 管理しているリソースＡＣＬで現在有効か判断して返す
	 * 
	 * @param allowSearchText 
	 * @return acldn - true | false
	 */
	public Properties listAllowACLs(String allowSearchText) {
		// Maps each ACL DN found by the filter to TRUE or FALSE, according to isRunning.
		Properties acls = new Properties();
		String base = getACLBase();
		String[] attrIds = {"wsoAvailable", "wsoACLTime"};
		// This searchEntry call returns entries with the listed attributes instead of bare DNs.
		LdifProperties[] ldifs = m_ldap.searchEntry(base, allowSearchText, attrIds, LdapManager.SUBTREE_SCOPE);
		m_log.debug(new StringBuffer().append("acls.count=").append(ldifs.length).toString());
		for (int i = 0; i < ldifs.length; i++) {
			String value = AVAILABLE_FALSE;
			if (isRunning(ldifs[i])) {
				value = AVAILABLE_TRUE;
			}
			acls.setProperty(ldifs[i].getDN(), value);
			m_log.debug(new StringBuffer().append(ldifs[i].getDN()).append("=").append(value).toString());
		}
		return acls;
	}
	
	/**
	 * 管理しているリソースＡＣＬで現在有効か判断して返す
	 * 
	 * @param allowSearchText 
	 * @param remoteAddr
	 * @return acldn - true | false
	 */
	public Properties listAllowACLs(String allowSearchText, String remoteAddr) {
		Properties acls = new Properties();
		String base = getACLBase();
		String[] attrIds = {"wsoAvailable", "wsoACLTime", "wsoNetworkAllow", "ipNetworkNumber"};
		LdifProperties[] ldifs = m_ldap.searchEntry(base, allowSearchText, attrIds, LdapManager.SUBTREE_SCOPE);
		m_log.debug(new StringBuffer().append("acls.count=").append(ldifs.length).toString());
		
		for (int i = 0; i < ldifs.length; i++) {
			// HOSTCHK
			
			if (!ACLHelper.isNetworkAllow(ldifs[i], remoteAddr)) {
				// メニューを非表示
				continue;
			}
			
			String value = AVAILABLE_FALSE;
			if (isRunning(ldifs[i])) {
				value = AVAILABLE_TRUE;
			}
			acls.setProperty(ldifs[i].getDN(), value);
			m_log.debug(new StringBuffer().append(ldifs[i].getDN()).append("=").append(value).toString());
		}
		return acls;
	}
	
	
	/**
	 * プロパテーズ
	 * 
	 * @param ldif LdifProperties
	 * @return Property
	 */
	private static Properties getProperties(LdifProperties ldif) {
		// A null entry yields an empty map, so callers get empty values rather than an exception.
		Properties props = new Properties();
		if (ldif == null) {
			return props;
		}
		
		props.setProperty("dn", ldif.getDN());
		String id = ldif.getString("ou");
		// An entry with no ou takes its id from cn and is flagged wu=TRUE; submenus with an ou
		// have no wu key.
		if (id.equals("")) {
			id = ldif.getString("cn");
			props.setProperty("wu", "TRUE");
		}
		props.setProperty("id", id);
		props.setProperty("uri", ldif.getString("labeledURI"));
		props.setProperty("menu_type", ldif.getString("wsoMenuType"));
		props.setProperty("wnd_type", ldif.getString("wsoWindowType"));

		props.setProperty("acl_dn", ldif.getString("wsoACL"));
		
		// Each description value "xx$text" becomes key name.xx, split at its first '$', and a
		// value without '$' becomes key name; "en_US$Home" gives name.en_US=Home, and a later
		// duplicate key overwrites an earlier one.
		String[] description = ldif.get("description");
		for (int i = 0; i < description.length; i++) {
			String key = "name";
			String value = description[i];
			int separator = description[i].indexOf("$");
			
			if (separator >= 0) {
				key = new StringBuffer()
					.append(key)
					.append(".")
					.append(description[i].substring(0, separator)).toString();
				value = description[i].substring(separator + 1);
			}
			props.setProperty(key, value);
		}
		return props;
	}
	
	/**
	 * メニューリソース情報からロケール情報基づく名前
	 * 
	 * @param ldif LdifProperties
	 * @param localeString Locale に合わせ形式
	 * @return
	 */
	public static String getName(LdifProperties ldif, String localeString) {
		// Looks up name.<locale> first, then strips trailing _ parts one at a time, then tries
		// name. (from a description starting with '$'), then plain name, and returns "" when none
		// is set.
		Properties props = getProperties(ldif);
		
		String name = "";
		name = props.getProperty(new StringBuffer()
				.append("name.")
				.append(localeString).toString(), "");
		if (!name.equals("")) {
			m_log.debug(new StringBuffer()
			.append("(")
			.append(localeString)
			.append(")")
			.append(name).toString());
			return name;
		}
		
		// Locale fallback order (en_US -> en)
		int index = localeString.lastIndexOf("_");
		// index > 0 stops at a leading underscore, so "en_US_POSIX" tries en_US_POSIX, then en_US,
		// then en.
		while (index > 0) {
			localeString = localeString.substring(0, index);
			name = props.getProperty(new StringBuffer()
					.append("name.")
					.append(localeString).toString(), "");
			if (!name.equals("")) {
				m_log.debug(new StringBuffer()
				.append("(")
				.append(localeString).append(")")
				.append(name).toString());
				return name;
			}
			index = localeString.lastIndexOf("_");
		}
		
		name = props.getProperty("name.", "");
		if (!name.equals("")) {
			m_log.debug(new StringBuffer()
			.append("(.)")
			.append(name).toString());
			return name;
		}
		
		name = props.getProperty("name", "");
		if (!name.equals("")) {
			m_log.debug(new StringBuffer()
			.append("(default)")
			.append(name).toString());
		} else {
			m_log.debug(new StringBuffer()
			.append("(not found)")
			.append(name).toString());
		}
		return name;
	}
	public static String getName(LdifProperties ldif, Locale locale) {
		// Locale.toString gives the underscore form, such as en_US, that the fallback above
		// splits.
		return getName(ldif, locale.toString());
	}
	
	public static String getURI(LdifProperties ldif) {
		// Returns labeledURI as stored, with no locale lookup.
		return ldif.getString("labeledURI");
	}
}
