/*
 * Decides whether a user may view content by reading access control entries from LDAP. findACLs
 * picks the ACLs for a URI by matching labeledURI values against the URI and then its parent
 * directories. generateAllowSearchText builds one OR filter from the user DN, a shared valid-user
 * DN and the user's group DNs, and an ACL grants the user when its own entry satisfies that
 * filter. findAllowACLs narrows the user-granted ACLs by client address through isNetworkAllow,
 * and isAvailable separately checks the on/off flag and time windows. getAccessibleUserList works
 * the other way, listing the user DNs an ACL names directly or through groups.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ACLHelper {

  /**
   * Names of configuration properties, not DNs; when a key is missing from config, the matching
   * DEFAULT_ value below is used instead.
   */
  public static final String ACL_BASE_DN = "eip-ldap.aclBase";
  public static final String GROUP_BASE_DN = "eip-ldap.groupBase";

  public static final String DEFAULT_ACL_BASE_DN = "ou=ACLs,ou=Master,o=WebSignOn,c=JP";
  public static final String DEFAULT_GROUP_BASE_DN = "ou=Groups,ou=Master,o=WebSignOn,c=JP";
  /**
   * Pseudo user DN that generateAllowSearchText always adds to the filter, so an ACL listing it as
   * wsoUser matches the filter for any user DN.
   */
  public static final String DEFAULT_VALID_USER = "uid=valid-user,ou=People,ou=Master,o=WebSignOn,c=JP";

  /**
   * Both come from the constructor and must be non-null before generateAllowSearchText or
   * getACLList is called.
   */
  private LdapManager ldap = null;
  private Properties config = null;
  
  private static Logger log = Logger.getLogger(ACLHelper.class);

  /**
   * Attributes fetched by getACLList; findACLs, isNetworkAllow and isAvailable read labeledURI,
   * ipNetworkNumber, wsoNetworkAllow, wsoAvailable and wsoACLTime from entries fetched with this
   * list, so dropping one here leaves those checks without data.
   */
  public static final String[] ACL_ATTRS =
      {"cn", "description", "labeledURI", "wsoAvailable", "wsoACLTime", "wsoNetworkAllow", "ipNetworkNumber", "wsoAuthentication"};

  public ACLHelper(LdapManager _ldap, Properties _config) {
    ldap = _ldap;
    config = _config;
  }
  
  /**
   * Builds the filter an ACL entry must satisfy to grant userdn. It first finds every group under
   * the group base where the user is member or owner, then ORs together wsoAuthentication=false,
   * the valid-user DN, the user DN and one wsoGroup term per group. For a user in groups g1 and g2
   * the result is
   * (|(wsoAuthentication=false)(wsoUser=<valid-user>)(wsoUser=<user>)(wsoGroup=g1)(wsoGroup=g2));
   * with no groups only the first three terms remain.
   */
  public String generateAllowSearchText(String userdn) {
    String groupBaseDN = config.getProperty(GROUP_BASE_DN, DEFAULT_GROUP_BASE_DN);
    String searchText = new StringBuffer()
        .append("(|(member=")
        .append(EntityHelper.escapeFilterValue(userdn))
        .append(")(owner=")
        .append(EntityHelper.escapeFilterValue(userdn))
        .append("))")
        .toString();
    String[] dn = ldap.searchEntry(groupBaseDN, searchText, LdapManager.SUBTREE_SCOPE);
    String validUser = DEFAULT_VALID_USER;
    StringBuffer buff = new StringBuffer();
    buff.append(new StringBuffer()
            .append("(|(wsoAuthentication=false)(wsoUser=")
            .append(validUser)
            .append(")(wsoUser=")
            .append(EntityHelper.escapeFilterValue(userdn))
            .append(")")
            .toString()
    );
    for (int i = 0; i < dn.length; i++) {
      buff.append(new StringBuffer()
          .append("(wsoGroup=")
          .append(dn[i])
          .append(")")
          .toString()
      );
    }
    buff.append(")");
    return buff.toString();
  }
  
  /**
   * Returns every entry with a labeledURI under ou=<scheme> below the ACL base, carrying
   * ACL_ATTRS; for scheme http and the default base the search starts at
   * ou=http,ou=ACLs,ou=Master,o=WebSignOn,c=JP.
   */
  public LdifProperties[] getACLList(String scheme) {
    String aclBaseDN = config.getProperty(ACL_BASE_DN, DEFAULT_ACL_BASE_DN);
    String base = new StringBuffer()
        .append("ou=")
        .append(scheme)
        .append(",")
        .append(aclBaseDN)
        .toString();
    String searchText = "(labeledURI=*)";

    LdifProperties[] ldif = ldap.searchEntry(base, searchText, ACL_ATTRS, LdapManager.SUBTREE_SCOPE);
    return ldif;
  }
  /**
   * Narrows the scheme's ACLs to those findACLs chooses for uri, so only the most specific
   * matching path level is returned.
   */
  public LdifProperties[] getACLList(String scheme, String uri) {
    LdifProperties[] acls = getACLList(scheme);

    return findACLs(acls, uri);
  }

  /*
   * コンテンツの参照を許可するかどうかを検査する
   */
  public boolean isAllow(String scheme, String uri, String userdn) {
    // The user's filter is built once, so the group search runs a single time however many ACLs
    // are checked.
    LdifProperties[] acls = getACLList(scheme);
    acls = findACLs(acls, uri);
    String allowSearchText = generateAllowSearchText(userdn);
    return isAllow(acls, allowSearchText);
  }
  /*
   * コンテンツの参照を許可するかどうかを検査する
   */
  public boolean isAllow(LdifProperties[] acls, String allowSearchText) {

    // Returns true at the first ACL whose entry ldap.isExistAttributeValue reports as matching the
    // filter; an empty array yields false, so a URI with no ACL is refused.
    for (int i = 0; i < acls.length; i++) {
      log.debug(new StringBuffer()
          .append("acls[")
          .append(i)
          .append("]=")
          .append(acls[i])
          .toString());
      if (ldap.isExistAttributeValue(acls[i].getDN(), allowSearchText)) {
        return true;
      }
    }
    return false;
  }

  /*
   * コンテンツの参照を許可したアクセスコントロールリストを取得する
   */
  public LdifProperties[] findAllowACLs(LdifProperties[] acls, String userdn, String remoteAddr) {
    // Built once and reused for every ACL in the first pass below.
    String allowSearchText = generateAllowSearchText(userdn);
    log.debug(new StringBuffer()
        .append("allowSearchText=")
        .append(allowSearchText).toString());

    // The first pass keeps ACLs that grant the user; the second keeps those that also accept
    // remoteAddr. Input order is kept, and an empty result means nothing is allowed.
    ArrayList userAllowList = new ArrayList();
    for (int i = 0; i < acls.length; i++) {
      if (ldap.isExistAttributeValue(acls[i].getDN(), allowSearchText)) {
        log.debug(
            new StringBuffer()
            .append("USER ALLOW: ")
            .append(acls[i].getDN())
            .append("(")
            .append(acls[i].getString("labeledURI"))
            .append(")")
            .toString());
        userAllowList.add(acls[i]);
      }
    }
    
    log.debug(new StringBuffer()
        .append("remoteAddr=")
        .append(remoteAddr).toString());

    ArrayList netAllowList = new ArrayList();
    for (int i = 0; i < userAllowList.size(); i++) {
      LdifProperties ldif = (LdifProperties)userAllowList.get(i);
      boolean allow = isNetworkAllow(ldif, remoteAddr);
      if (allow) {
        log.debug(
            new StringBuffer()
            .append("NET ALLOW: ")
            .append(ldif.getDN())
            .append("(")
            .append(ldif.getString("labeledURI"))
            .append(")")
            .toString());
        netAllowList.add(ldif);
      }
    }

    if (log.isDebugEnabled()) {
      if (netAllowList.size() == 0) {
        log.debug(new StringBuffer()
            .append("ALLOW ACLs NOT FOUND:(")
            .append(userdn)
            .append(")")
            .append(remoteAddr)
            .toString());
      }
    }

    return (LdifProperties[])netAllowList.toArray(new LdifProperties[netAllowList.size()]);
  }
  /*
   * remoteAddr からのアクセスがnetworkAllow属性で許可されているかどうかを返す
   */
  public static boolean isNetworkAllow(LdifProperties acl, String remoteAddr) {
    String wsoNetworkAllow = acl.getString("wsoNetworkAllow");
    String[] ipNetworkNumber = acl.get("ipNetworkNumber");
    log.debug(
        new StringBuffer()
        .append("wsoNetworkAllow=")
        .append(wsoNetworkAllow)
        .toString()
        );
    // A wsoNetworkAllow of false turns ipNetworkNumber into a deny list; any other value makes it
    // an allow list. The result is ipMatched XOR deny: a listed address is allowed under true
    // (true^false) and refused under false (true^true), while an unlisted one is refused under
    // true and allowed under false. With no ipNetworkNumber values ipMatched stays false, so the
    // outcome is just the deny flag.
    boolean deny = wsoNetworkAllow.equalsIgnoreCase("false");
    boolean ipMatched = false;
    // Stops at the first network that matches, so later entries cannot reset ipMatched to false.
    for (int i = 0; i < ipNetworkNumber.length; i++) {
      ipMatched = matchAddress(remoteAddr, ipNetworkNumber[i]);
      log.debug(
          new StringBuffer()
          .append("matchAddress( ")
          .append(remoteAddr)
          .append(", ")
          .append(ipNetworkNumber[i])
          .append(" ) ")
          .append(ipMatched)
          .append(" ")
          .append(deny)
          .toString()
          );
      if (ipMatched) {
        break;
      }
    }
    log.debug(ipMatched ^ deny ? "[ALLOW]" : "[DENY]");
    return (ipMatched ^ deny);
  }

  /*
   * wso-ACL-Time, wso-Availabre属性の値を参照して使用可能かどうかを判断する。
   * (ACLのwsoAvailable属性とwsoACLTime属性のみを判定する。)
   */
  public static boolean isAvailable(LdifProperties acl) {

    // Anything other than a case-insensitive true in wsoAvailable disables the ACL before any time
    // check.
    if (!acl.getString("wsoAvailable").equalsIgnoreCase("true")) {
      log.debug(
          new StringBuffer()
          .append("wsoAvailable=")
          .append(acl.getString("wsoAvailable"))
          .toString()
          );
      return false;
    }

    Calendar cal = Calendar.getInstance();
    // HHmm gives a fixed four-digit, zero-padded time such as 0930, so the plain string
    // comparisons below order times correctly.
    SimpleDateFormat df = new SimpleDateFormat("HHmm");
    //SundayをDAY_OF_WEEK=1として取得＞wso-ACL-Time属性の値(0:Sunday)と合わせる-1する。
    //因みにwso-ACL-Time属性は曜日の設定が無い場合、全曜日での可用性を表す。(ex: :0930-1630)
    String curWeek = Integer.toString(cal.get(Calendar.DAY_OF_WEEK)-1);
    String curTime = df.format(cal.getTime());

    String[] wsoACLTime = acl.get("wsoACLTime");
    for (int i = 0; i < wsoACLTime.length; i++) {

      // wso-ACL-Time属性の値から、曜日と時刻をそれぞれcurWeek, curTimeと同じ形式(文字列)で取得
      int index = wsoACLTime[i].indexOf(':');
      // A value without a colon is skipped, as is a time part without a hyphen; the first value
      // that fits returns true.
      if (index >= 0) {
        String week = wsoACLTime[i].substring(0, index);
        String time = wsoACLTime[i].substring(index + 1);
        // Example: on a Monday at 10:15, curWeek is 1 and curTime is 1015, so the value
        // 1:0900-1800 passes because 1015 lies between 0900 and 1800, both ends inclusive.
        if (week.equals(curWeek) || week.equals("")) {
          if (time.equals("")) return true;  //時刻の設定が無い場合、使用可能。(ex: 0:)
          index = time.indexOf('-');
          if (index >= 0) {
            String start = time.substring(0, index);
            String end = time.substring(index + 1);
            log.debug(
                new StringBuffer()
                .append(curWeek)
                .append(":")
                .append(start)
                .append("<=")
                .append(curTime)
                .append("<=")
                .append(end)
                .toString()
                );
            if (curTime.compareTo(start) >= 0 && curTime.compareTo(end) <= 0) {
              //wso-ACL-Time属性に設定された可用性に適合
              return true;
            }
          }
        }
      }
    }

    //acl-Time属性の値に適合しない場合は失敗
    return false;
  }

  /**
   * Picks the ACLs for the most specific path level: every labeledURI of every ACL is compared
   * exactly with uri, and if nothing matches, uri is cut back to its parent directory and tried
   * again, stopping after / or when no slash is left. For example /a/b.html is tried as /a/b.html,
   * then /a/, then /. Several ACLs come back when they share the matched value; an empty uri
   * returns an empty array.
   */
  public static LdifProperties[] findACLs(LdifProperties[] acls, String uri) {

    ArrayList matchedList = new ArrayList();
    while(uri.length() > 0) {
      for (int i = 0; i < acls.length; i++) {
        String[] labeledURI = acls[i].get("labeledURI");
        for (int j = 0; j < labeledURI.length; j++) {
          if (labeledURI[j].equals(uri)) {
            log.debug(new StringBuffer()
                .append(uri)
                .append(": ")
                .append(acls[i].getDN())
                .append(" - ")
                .append(labeledURI[j])
                .append("\t[match]")
                .toString());
            matchedList.add(acls[i]);
          } else {
            log.debug(new StringBuffer()
                .append(uri)
                .append(": ")
                .append(acls[i].getDN())
                .append(" - ")
                .append(labeledURI[j])
                .toString());
          }
        }
      }
      if (matchedList.size() > 0) {
        break;
      } else if (uri.equals("/")) {
        break;
      }
      // A trailing slash is cut together with the character before it, so /a/b/ becomes /a/ and
      // the slash search below keeps /a/; a value like a/ becomes empty and the search ends.
      if (uri.endsWith("/")) {
        uri = uri.substring(0, uri.length()-2);
      }
      int index = uri.lastIndexOf("/");
      if (index < 0) {
        break;
      }
      // Keeps the trailing slash, so the next round tries the directory form, such as /a/ rather
      // than /a.
      uri = uri.substring(0, index + 1);
    }

    return (LdifProperties[])matchedList.toArray(new LdifProperties[matchedList.size()]);
  }
  
  /*
   * LDAPにストアされたACL属性(wsoUser, wsoGroup属性)を参照し、
   * 指定されたACL(scheme以下)にアクセス可能なユーザーのリストを
   * 取得し、userdn(String[])に格納する。
   */
  public String[] getAccessibleUserList(String scheme, String uri) {
    // One list is shared across every ACL findACLs picks, so a DN named by several ACLs appears
    // once, in first-seen order.
    ArrayList list = new ArrayList();
    LdifProperties[] acls = getACLList(scheme, uri);
    for (int i = 0; i < acls.length; i++) {
      list = getAccessibleUserList(list, acls[i].getDN());
    }
    String[] userdn = (String[])list.toArray(new String[list.size()]);
    return userdn;
  }

  /**
   * Adds the ACL's wsoUser values, then the member values of each group named in wsoGroup; member
   * values are added as listed, without reading further into any group they name. Mutates and
   * returns the same list.
   */
  public ArrayList getAccessibleUserList(ArrayList list, String acldn) {
    String[] wsoUser = ldap.getAttributeValues(acldn, "wsoUser");
    addArrayList(list, wsoUser);

    String[] wsoGroup = ldap.getAttributeValues(acldn, "wsoGroup");
    for (int i = 0; i < wsoGroup.length; i++) {
      String[] member = ldap.getAttributeValues(wsoGroup[i], "member");
      addArrayList(list, member);
    }
    return list;
  }

  /**
   * Appends each DN not already present; contains uses exact String equality, so uid=a and UID=a
   * are both kept.
   */
  private ArrayList addArrayList(ArrayList list, String[] userdn) {

    for (int i = 0; i < userdn.length; i++) {
      if (!list.contains(userdn[i])) {
        list.add(userdn[i]);
        log.debug(
            new StringBuffer()
                .append("[add] ")
                .append(userdn[i])
                .toString()
        );
      } else {
        log.debug(userdn[i]);
      }
    }
    return list;
  }

  private static boolean matchAddress(String ipAddr, String netMask) {
    final long L256 = 256;
    boolean ret = true;
    try {
      long[] nAddr = new long[4];
      String[] str = ipAddr.split("\\.");
      nAddr[0] = Integer.parseInt(str[0]);
      nAddr[1] = Integer.parseInt(str[1]);
      nAddr[2] = Integer.parseInt(str[2]);
      nAddr[3] = Integer.parseInt(str[3]);
      log.debug(
          new StringBuffer()
              .append(nAddr[0])
              .append(", ")
              .append(nAddr[1])
              .append(", ")
              .append(nAddr[2])
              .append(", ")
              .append(nAddr[3])
              .toString());
      long real1 = nAddr[0] * L256 * L256 * L256
          + nAddr[1] * L256 * L256
          + nAddr[2] * L256
          + nAddr[3];
      log.debug(
          new StringBuffer()
              .append("real1=")
              .append(real1)
              .toString());

      long[] nMask = new long[4];
      int bit = 0;
      str = netMask.split("[\\./]");
      nMask[0] = Integer.parseInt(str[0]);
      nMask[1] = Integer.parseInt(str[1]);
      nMask[2] = Integer.parseInt(str[2]);
      nMask[3] = Integer.parseInt(str[3]);
      // Without a /bits part str[4] does not exist, so the prefix defaults to 32 and the address
      // must equal the network exactly; a prefix of 0 shifts both sides to 0 and matches any
      // address.
      try {
        bit = Integer.parseInt(str[4]);
      } catch(Exception e) {
        bit = 32;
      }

      log.debug(
          new StringBuffer()
              .append(nMask[0])
              .append(", ")
              .append(nMask[1])
              .append(", ")
              .append(nMask[2])
              .append(", ")
              .append(nMask[3])
              .toString());

      long real2 = nMask[0] * L256 * L256 * L256
          + nMask[1] * L256 * L256
          + nMask[2] * L256
          + nMask[3];
      log.debug(
          new StringBuffer()
              .append("real2=")
              .append(real2)
              .toString());

      int shift = 32 - bit;
      log.debug(
          new StringBuffer()
              .append("shift=")
              .append(shift)
              .toString());
      real1 = real1 >> shift;
      real2 = real2 >> shift;
      log.debug(
          new StringBuffer()
              .append("real1=")
              .append(real1)
              .append(", real2=")
              .append(real2)
              .toString());
      ret = (real1 == real2);
    } catch(Exception e) {
      ret = false;
      log.error(e.toString(), e);
    }
    return ret;
  }

}
