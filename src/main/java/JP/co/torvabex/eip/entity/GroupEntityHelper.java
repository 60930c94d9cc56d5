/*
 * Looks up groupOfNames entries under the group base and turns each into Properties holding its
 * DN, cn, description and wsoPortaletMessage. Searches by group name or by user DN return every
 * hit, sorted by DN with IgnoreCaseStringComparator, each fetched again by DN through
 * getPropertiesDN. Filter values pass through escapeFilterValue before they enter a search.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;
import JP.co.torvabex.util.IgnoreCaseStringComparator;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GroupEntityHelper extends EntityHelper {

  private static Logger m_log = Logger.getLogger(GroupEntityHelper.class.getName());

  public GroupEntityHelper() {
  }

  /**
   * Sets m_ldap directly instead of calling init, so no null check runs.
   */
  public GroupEntityHelper(LdapManager _ldap) {
    m_ldap = _ldap;

  }
  
  /**
   * Reads only cn, description and wsoPortaletMessage, the attributes getProperties maps.
   */
  public Properties getPropertiesDN(String groupDN) {
    String[] attrIds = {"cn", "description", "wsoPortaletMessage"};
    LdifProperties ldif = m_ldap.getEntry(groupDN, attrIds);
    return getProperties(ldif);
  }
  
  /**
   * Returns the first group whose cn equals gid, or empty Properties when none is found; when
   * several groups share the name, getPropertiesArray returns them all.
   */
  public Properties getProperties(String gid) {
    Properties props = new Properties();
    String searchText = new StringBuffer()
      .append("(&(objectClass=groupOfNames)(cn=")
      .append(escapeFilterValue(gid))
      .append("))")
      .toString();
    String base = getGroupBase();
    String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
    
    if (dn.length > 0) {
      props = getPropertiesDN(dn[0]);
    }
    return props;
  }

  /**
   * An unmatched name yields an empty array; hits are sorted by DN before each is fetched.
   */
  public Properties[] getPropertiesArray(String gid) {
    Vector vec = new Vector();

    String searchText = new StringBuffer()
        .append("(&(objectClass=groupOfNames)(cn=")
        .append(escapeFilterValue(gid))
        .append("))")
        .toString();
    String base = getGroupBase();
    String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);

    Arrays.sort(dn, new IgnoreCaseStringComparator());
    for (int i=0; i<dn.length; i++) {
      Properties props = getPropertiesDN(dn[i]);
      vec.add(props);
    }
    Properties[] ret = new Properties[vec.size()];
    return (Properties[])vec.toArray(ret);
  }

  /**
   * A null entry yields empty Properties; otherwise the keys dn, gid, name and message carry the
   * DN, cn, description and wsoPortaletMessage.
   */
  private Properties getProperties(LdifProperties ldif) {
    Properties props = new Properties();
    if (ldif == null) {
      return props;
    }
    m_log.debug(props);
    props.setProperty("dn", ldif.getDN());
    props.setProperty("gid", ldif.getString("cn"));
    props.setProperty("name", ldif.getString("description"));
    props.setProperty("message", ldif.getString("wsoPortaletMessage"));
    return props;
  }
  
  /**
   * Finds every group listing userdn as member or owner, the same filter ACLHelper uses when
   * building its allow filter.
   */
  public Properties[] getUserDNGroups(String userdn) {
    Vector vec = new Vector();
    
    String searchText = new StringBuffer()
      .append("(|(member=")
      .append(escapeFilterValue(userdn))
      .append(")(owner=")
      .append(escapeFilterValue(userdn))
      .append("))")
        .toString();
    String base = getGroupBase();
    String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
    Arrays.sort(dn, new IgnoreCaseStringComparator());
    for (int i=0; i<dn.length; i++) {
      Properties props = getPropertiesDN(dn[i]);
      vec.add(props);
    }
    Properties[] ret = new Properties[vec.size()];
    return (Properties[])vec.toArray(ret);
  }
  
  /**
   * Like getUserDNGroups, but the presence test wsoPortaletMessage=* keeps only groups that have a
   * message value.
   */
  public Properties[] getUserDNGroupsWithMessage(String userdn) {
    Vector vec = new Vector();
    
    String searchText = new StringBuffer()
      .append("(&(wsoPortaletMessage=*)(|(member=")
      .append(escapeFilterValue(userdn))
      .append(")(owner=")
      .append(escapeFilterValue(userdn))
      .append(")))")
        .toString();
    String base = getGroupBase();
    String[] dn = m_ldap.searchEntry(base, searchText, LdapManager.SUBTREE_SCOPE);
    Arrays.sort(dn, new IgnoreCaseStringComparator());
    for (int i=0; i<dn.length; i++) {
      Properties props = getPropertiesDN(dn[i]);
      vec.add(props);
    }
    Properties[] ret = new Properties[vec.size()];
    return (Properties[])vec.toArray(ret);
  }
}
