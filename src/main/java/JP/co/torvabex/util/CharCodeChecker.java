/*
 * Command-line helper that prints, for each character of a string, its UTF-16 code as hexadecimal
 * and the bytes it encodes to. It uses the platform default charset, or the one given as the
 * second argument.
 */
package JP.co.torvabex.util;

public class CharCodeChecker {

  public static void main(String[] args) {

    String str = "";
    String enc = "";
    if (args.length > 1) {
      enc = args[1];
    }
    try {
      // A missing first argument throws ArrayIndexOutOfBoundsException here, which prints the
      // usage text and exits.
      str = args[0];
    } catch (Exception e) {
      e.printStackTrace(System.out);
      System.out.println("\n\nusage: CheckCode [string] [enc]");
      return;
    }
    char[] c = str.toCharArray();
    for (int i = 0; i < c.length; i++) {
      if (enc.length() == 0) {
        System.out.println(getCharCode(c[i]));
      } else {
        System.out.println(getCharCode(c[i], enc));
      }
    }
  }

  public static String getCharCode(char c) {
    StringBuffer buff = new StringBuffer();

    buff.append(String.valueOf(c) + " = ");
    // The hex code is not zero-padded: for 'A' this part is 41.
    buff.append("\\u" + Integer.toHexString(c).toUpperCase());

    String str = String.valueOf(c);
    byte[] b = str.getBytes();
    buff.append(" " + byte2hex(b));

    return buff.toString();
  }

  public static String getCharCode(char c, String enc) {
    StringBuffer buff = new StringBuffer();

    buff.append(String.valueOf(c) + " = ");
    buff.append("\\u" + Integer.toHexString(c).toUpperCase());
    String str = String.valueOf(c);
    try {
      byte[] b = str.getBytes(enc);
      buff.append(" " + byte2hex(b));
    } catch(Exception e) {
      // An unknown encoding leaves the line without its byte part.
      e.printStackTrace(System.out);
    }
    return buff.toString();
  }

  public static String toUnicode(String str) {
    StringBuffer buff = new StringBuffer();

    char[] c = str.toCharArray();
    for (int i = 0; i < c.length; i++) {

      buff.append("\\u");
      buff.append(Integer.toHexString(c[i]).toUpperCase());
      buff.append(",");
    }
    return buff.toString();
  }

  public static String byte2hex(byte[] b) {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < b.length; i++){
      // Masking makes the byte unsigned, and codes below 16 get an extra 0, so byte 10 prints as
      // 0x0a, followed by a comma like every byte.
      int code = b[i] & 0xff;
      String prefix = "0x";
      if (code < 16) {
        prefix = "0x0";
      }
      buff.append(prefix + Integer.toHexString(code) + ",");
    }
    return buff.toString();
  }

}
