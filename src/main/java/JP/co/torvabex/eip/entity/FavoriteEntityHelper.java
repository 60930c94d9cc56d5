/*
 * Reads a user's favourite links, stored as wsoFavorite values on the entry cn=Favorites,<user
 * DN>, and returns them as Favorite objects or as Properties. Each value has the form
 * number$name$URL$window type; values that do not split into four fields are logged and skipped.
 * The list methods sort the raw strings, so the leading number sets the order, and two-digit
 * numbers from format00 keep that order numeric.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FavoriteEntityHelper extends EntityHelper {

  private static Logger log = Logger.getLogger(FavoriteEntityHelper.class);

  public FavoriteEntityHelper() {
  }
  public FavoriteEntityHelper(LdapManager _ldap) {
    init(_ldap);
  }

  /**
   * Returns the first favourite whose number equals num exactly, so 1 does not find 01. When none
   * matches, a new Favorite with all fields null is returned instead of null, and a warning is
   * logged.
   */
  public Favorite getFavorite(String userdn, String num) {
    Favorite favorite = new Favorite();
    String dn = new StringBuffer()
        .append("cn=Favorites,")
        .append(userdn)
        .toString();
    String[] wsoFavorites = m_ldap.getAttributeValues(dn, "wsoFavorite");
    boolean flg = false;
    for (int i = 0; i < wsoFavorites.length; i++) {
      try {
        // A value that fails to parse leaves favorite holding the previous result; flg stays
        // false, so it is replaced below if nothing matches.
        favorite = new Favorite(wsoFavorites[i]);
        if (num.equals(favorite.getNumber())) {
          flg = true;
          break;
        }
      } catch (Exception e) {
        log.warn(
            new StringBuffer()
                .append("Favorites unmatch format.[")
                .append(wsoFavorites[i])
                .append("] dn=")
                .append(dn)
                .toString()
        );
      }
    }
    if (!flg) {
      favorite = new Favorite();
      log.warn(
          new StringBuffer()
              .append("favorite not found.[")
              .append(num)
              .append("] dn=")
              .append(dn)
              .toString()
      );
    }
    return favorite;
  }


  public Favorite[] getFavorites(String userdn) {
    String dn = new StringBuffer()
        .append("cn=Favorites,")
        .append(userdn)
        .toString();
    String[] wsoFavorites = m_ldap.getAttributeValues(dn, "wsoFavorite");
    // Sorts the returned array in place by plain string order, so 01$... comes before 10$..., but
    // 2$... would come after 10$....
    Arrays.sort(wsoFavorites);
    ArrayList list = new ArrayList();
    for (int i = 0; i < wsoFavorites.length; i++) {
      try {
        Favorite favorite = new Favorite(wsoFavorites[i]);
        list.add(favorite);
      } catch (Exception e) {
        log.warn(
            new StringBuffer()
                .append("Favorites unmatch format.[")
                .append(wsoFavorites[i])
                .append("] dn=")
                .append(dn)
                .toString()
        );
      }
    }
    Favorite[] favorites = new Favorite[list.size()];
    return (Favorite[])list.toArray(favorites);
  }

  /**
   * Same source and order as getFavorites, but each entry becomes Properties with keys favor_no,
   * favor_name, favor_url and wnd_type; only NoSuchElementException from a short value is caught.
   */
  public Properties[] getFavorsDN(String userdn) {
    Vector vec = new Vector();
    String dn = new StringBuffer()
        .append("cn=Favorites,")
        .append(userdn)
        .toString();
    String name = "wsoFavorite";
    String[] values = m_ldap.getAttributeValues(dn, name);
    Arrays.sort(values);
    for (int i=0; i<values.length; i++) {
      StringTokenizer token = new StringTokenizer(values[i], "$");
      try {
        Properties props = new Properties();
        props.setProperty("favor_no",    token.nextToken());
        log.debug(props.getProperty("favor_no"));
        props.setProperty("favor_name",  token.nextToken());
        log.debug(props.getProperty("favor_name"));
        props.setProperty("favor_url",   token.nextToken());
        log.debug(props.getProperty("favor_url"));
        props.setProperty("wnd_type",    token.nextToken());
        log.debug(props.getProperty("wnd_type"));
        vec.add(props);
      } catch (NoSuchElementException e) {
        log.warn(
            new StringBuffer()
                .append("Favorites unmatch format.[dn=")
                .append(dn)
                .append("]")
                .toString()
        );
      }
    }
    Properties[] ret = new Properties[vec.size()];
    return (Properties[])vec.toArray(ret);
  }
  /**
   * 0～9の整数を2桁のゼロ埋め文字列に変換.
   * @param _num 整数
   * @return String 2桁ゼロ埋め文字列
   */
  public String format00(int _num) {
    // Pads only 0 to 9: 7 gives 07, 12 stays 12, and negative numbers such as -3 come back
    // unchanged.
    String str = "";
    if (_num >= 0 && _num <= 9) {
      str = new StringBuffer()
          .append("0")
          .append(Integer.toString(_num))
          .toString();
    } else {
      str = Integer.toString(_num);
    }
    return str;
  }
}
