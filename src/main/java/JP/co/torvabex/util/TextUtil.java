package JP.co.torvabex.util;

import java.util.Properties;

/**
 * 指定したテキスト中の任意の文字列を置換します.
 */
public class TextUtil {

  /**
   * 指定したテキスト中の${...}という形式の変数を置換します。<br>
   *
   * ex.<br>
   * <pre>
   * Properties props = new Properties();
   * props.setProperty("title", "TestTitle");
   * props.setProperty("name", "TestName");
   * String retText = replaceText(props, "text... ${title} text... ${name}");
   * </pre>
   * ↑ text... TestTitle text... TestName が設定されます。
   *
   * @param props 置換に使用するPropertyオブジェクト
   * @param text 置換対象テキスト
   * @return 任意文字列置換後のテキスト
   */
  public static String replaceText(Properties props, String text) {
    String startText = "${";
    String endText = "}";

    String defaultValue = "";
    String temp = defaultValue;
    String value = defaultValue;
    int from = 0;
    while (true) {
      int s = text.indexOf(startText, from);
      if (s < 0) {
        break;
      }

      // An unclosed "${" ends replacement and leaves the rest of the text as it is.
      int e = text.indexOf(endText, s + startText.length());
      if (e > 0) {
        temp = text.substring(0, s);
        value = text.substring(s + startText.length(), e);
        // Unknown keys are replaced with an empty string.
        value = props.getProperty(value, defaultValue);
        temp += value;
        // Scanning resumes after the inserted value, so values are not expanded again: "a${k}b"
        // with k="XY" sets from to 3, text to "aXYb".
        from = temp.length();
        temp += text.substring(e + endText.length());
        text = temp;
      } else {
        break;
      }
    }
    return text;
  }
}
