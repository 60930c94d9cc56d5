/*
 * Base for the LDAP entity helpers: holds the LdapManager that subclasses query through m_ldap,
 * turns relative base names into absolute DNs with rel2abs, looks up a user DN by uid, and escapes
 * values placed in search filters. One of the init methods, or a subclass constructor that sets
 * m_ldap, must run before any other method.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;

import java.util.Properties;

import org.apache.log4j.Logger;

public class EntityHelper {

  protected LdapManager m_ldap;

  private static Logger m_log = Logger.getLogger(EntityHelper.class.getName());

  private static final String USER_BASE = "ou=People";
  private static final String GROUP_BASE = "ou=Groups";
  private static final String MENU_BASE = "ou=Menu";
  private static final String ACL_BASE = "ou=ACLs";

  /**
   * Returns false only when the given manager is null; m_ldap is assigned either way.
   */
  public boolean init(LdapManager _ldap) {
    m_ldap = _ldap;
    if (m_ldap != null) {
      return true;
    }

    return false;
  }

  /**
   * Builds a new connection from the properties; a constructor failure is logged at fatal level
   * and reported as false, leaving m_ldap as it was.
   */
  public boolean init(Properties _param) {
    try {
      m_ldap = new LdapManager(_param);
      if (m_ldap != null) {
        return true;
      }
    } catch (Exception e) {
      m_log.fatal(e.toString());
    }
    return false;
  }

  public void close() {
    m_ldap.close();
  }

  public String getUserBase() {
    return m_ldap.rel2abs(USER_BASE);
  }

  public String getGroupBase() {
    return m_ldap.rel2abs(GROUP_BASE);
  }

  public String getMenuBase() {
    return m_ldap.rel2abs(MENU_BASE);
  }

  public String getACLBase() {
    return m_ldap.rel2abs(ACL_BASE);
  }

  /**
   * Returns the first DN under the user base whose uid equals the escaped value, or an empty
   * string after logging the manager's last error when none is found.
   */
  public String getUserDN(String uid) {
    String searchText = new StringBuffer()
        .append("(uid=")
        .append(escapeFilterValue(uid))
        .append(")")
        .toString();
    String base = getUserBase();
    String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
    if (dn.length == 0) {
      m_log.debug("search not found");
      m_log.debug(m_ldap.getLastError());
      return "";
    }
    return dn[0];
  }

  /*
   * LDAP検索フィルタの値として使う文字列をエスケープする (RFC 4515)
   */
  static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    // Replaces backslash, asterisk, both parentheses and NUL with a backslash and two hex digits,
    // so a(b)* becomes a\28b\29\2a and matches literally instead of acting as a wildcard or
    // closing the filter.
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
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

}
