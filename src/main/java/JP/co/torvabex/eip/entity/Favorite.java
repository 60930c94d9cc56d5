/*
 * Holds one favourite link as number, name, URL and window type, parsed from and written back to a
 * single string with $ between fields.
 */
package JP.co.torvabex.eip.entity;

import java.util.StringTokenizer;

public class Favorite {
  public Favorite() {
  }
  /*
   * Favorite(cn=Favorites) の wso-Favorite属性の値を
   * number, name, URL, wndType に分割して設定する。
   */
  public Favorite(String wsoFavorites) throws Exception {
    // StringTokenizer skips empty fields, so 01$$url$0 yields only three tokens and the fourth
    // nextToken throws NoSuchElementException; tokens past the fourth are ignored.
    StringTokenizer token = new StringTokenizer(wsoFavorites, "$");
    setNumber(token.nextToken());
    setName(token.nextToken());
    setURL(token.nextToken());
    setWndType(token.nextToken());
  }

  public String getNumber() { return number; }
  public void setNumber(String num) { number = num; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getURL() { return url; }
  public void setURL(String url) { this.url = url; }
  public String getWndType() { return wndType; }
  public void setWndType(String wndType) { this.wndType = wndType; }

  public String toString() {
    return new StringBuffer()
        .append(number)
        .append("$")
        .append(name)
        .append("$")
        .append(url)
        .append("$")
        .append(wndType)
        .toString();
  }

  private String number;
  private String name;
  private String url;
  private String wndType;
}
