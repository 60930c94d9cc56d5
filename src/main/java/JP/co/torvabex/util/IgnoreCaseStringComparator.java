package JP.co.torvabex.util;

import java.util.Comparator;

/**
 * 大文字・小文字を区別せずに文字列(DNなど)を比較します.
 */
public class IgnoreCaseStringComparator implements Comparator {

  /**
   * @param o1 String
   * @param o2 String
   * @return compareToIgnoreCase の結果
   */
  public int compare(Object o1, Object o2) {
    return ((String) o1).compareToIgnoreCase((String) o2);
  }
}
