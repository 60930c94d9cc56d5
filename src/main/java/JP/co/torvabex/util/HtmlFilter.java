package JP.co.torvabex.util;

/**
 * HTMLのタグとして解釈される文字を実体参照に変換します.
 */
public class HtmlFilter {

  /**
   * 指定したテキスト中の &amp; &lt; &gt; &quot; を実体参照に変換します。<br>
   *
   * @param text 変換対象テキスト
   * @return 変換後のテキスト
   */
  public static String parseTag(String text) {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '&': buff.append("&amp;"); break;
      case '<': buff.append("&lt;"); break;
      case '>': buff.append("&gt;"); break;
      case '"': buff.append("&quot;"); break;
      default: buff.append(c);
      }
    }
    return buff.toString();
  }
}
