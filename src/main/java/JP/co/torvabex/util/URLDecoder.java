/*
 * Decodes a form-encoded string by collecting raw bytes first and building the String only at the
 * end in the given encoding, so multi-byte sequences stay intact.
 */
package JP.co.torvabex.util;

import java.io.UnsupportedEncodingException;

/**
 * UTF-8のデコードをサポートした自前のデコーダ
 */
public class URLDecoder {
  public static String decode(String src, String enc) {
    if (src == null) {
      return "";
    }
    String result = "";
    byte[] b = new byte[src.length()];

    int j = 0;
    for (int i = 0; i < src.length(); i++) {
      char c = src.charAt(i);
      switch (c) {
      case '+':
        b[j++] = ' ';
        break;
      case '%':
        try {
          String temp = src.substring(i + 1, i + 3);
          int code = Integer.parseInt(temp, 16);
          b[j++] = (byte) code;
        } catch (Exception e) {
          b[j++] = '?';
        }
        // Together with the loop's own increment this skips the % and its two digits; a bad or
        // cut-off escape becomes ? instead.
        i += 2;
        break;
      default:
        b[j++] = (byte) c;
      }
    }

    try {
      result = new String(b, 0, j, enc);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace(System.out);
    }

    return result;
  }
}
