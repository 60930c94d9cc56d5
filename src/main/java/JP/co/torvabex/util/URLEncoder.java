/*
 * Percent-encodes URLs piece by piece so that structural characters survive. Each path segment
 * between slashes, and each query name and value, is encoded on its own with encode, while
 * slashes, = and & are kept. encodeURL leaves scheme, host and session id as they are and returns
 * URLs without :// unchanged. encodeURL2 also handles relative URLs and encodes everything after
 * the scheme, including the session id value. Both rebuild the query with a trailing &.
 */
package JP.co.torvabex.util;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * UTF-8のエンコードをサポートした自前のエンコーダ
 */
public class URLEncoder {
  public URLEncoder() {
  }

  public static String encode(String src, String enc) throws UnsupportedEncodingException {
    String dst = java.net.URLEncoder.encode(src, enc);
    // java.net.URLEncoder turns spaces into + and a literal + into %2B, so this replace only
    // affects spaces: a b+c becomes a%20b%2Bc.
    return dst.replaceAll("\\+", "%20");
  }

  /**
   * パス部とパラメータ部をエンコードする(スキーム・ホスト・セッションはそのまま)
   */
  public static String encodeURL(String url, String enc) {
    String scheme = "";
    String host = "";
    String path = "";
    String jsessionid = "";
    String param = "";

    // scheme解析
    int index = url.indexOf("://");
    // Index 0 would mean an empty scheme, so it is treated the same as no scheme.
    if (index > 0) {
      scheme = url.substring(0, index);
      host = url.substring(index + 3);
    } else {
      return url;
    }
    // Parameter解析
    index = host.indexOf("?");
    if (index > 0) {
      param = host.substring(index + 1);
      host = host.substring(0, index);
    }
    // Session解析
    index = host.indexOf(";jsessionid=");
    if (index > 0) {
      jsessionid = host.substring(index);
      host = host.substring(0, index);
    }
    index = host.indexOf("/");
    if (index > 0) {
      path = host.substring(index);
      host = host.substring(0, index);
    }

    try {
      StringBuffer buff = new StringBuffer();
      // returnDelims=true returns each slash as its own token, so repeated and trailing slashes
      // are kept.
      StringTokenizer token = new StringTokenizer(path, "/", true);
      while (token.hasMoreTokens()) {
        String elm = token.nextToken();
        if (elm.equals("/")) {
          buff.append(elm);
        } else {
          buff.append(encode(elm, enc));
        }
      }
      path = buff.toString();
      buff = new StringBuffer();

      token = new StringTokenizer(param, "&");
      while (token.hasMoreTokens()) {
        // トークンの取得
        String elm = token.nextToken();
        index = elm.indexOf("=");
        // The split is at the first =, so in k=a=b the value is a=b and its = is encoded.
        if (index >= 0) {
          String name = elm.substring(0, index);
          String value = elm.substring(index + 1);
          elm = new StringBuffer(encode(name, enc)).append("=").
              append(encode(value, enc)).toString();
        } else {
          elm = encode(elm, enc);
        }
        // Every pair, the last included, gets an &; k=v w&z thus becomes k=v%20w&z&.
        buff.append(new StringBuffer(elm).append("&").toString());
      }
      param = buff.toString();
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e.toString());
    }

    url = new StringBuffer(scheme).append("://").append(host).append(path).
        append(jsessionid).toString();
    if (param.length() > 0) {
      url = new StringBuffer(url).append("?").append(param).toString();
    }
    return url;
  }

  /**
   * プロトコル部以外をエンコードする
   */
  public static String encodeURL2(String url, String enc) {
    String host = "";
    String param = "";

    // Here the query is cut off before the scheme, and the whole remainder after the scheme, host
    // included, is encoded as slash-separated segments.
    int index = url.indexOf("?");
    if (index > 0) {
      host = url.substring(0, index);
      param = url.substring(index + 1);
    } else {
      host = url;
    }

    String jsessionid = "";
    index = host.indexOf(";jsessionid=");
    if (index > 0) {
      jsessionid = host.substring(index);
      host = host.substring(0, index);
    }

    String protocol = "";

    index = host.indexOf("://");
    if (index > 0) {
      protocol = host.substring(0, index);
      host = host.substring(index + 3);
    }

    try {
      StringBuffer buff = new StringBuffer();
      StringTokenizer token = new StringTokenizer(host, "/", true);
      while (token.hasMoreTokens()) {
        String elm = token.nextToken();
        if (elm.equals("/")) {
          buff.append(elm);
        } else {
          buff.append(encode(elm, enc));
        }
      }
      host = buff.toString();
      if (jsessionid.length() > 0) {
        // Only the value after ;jsessionid= is encoded; the marker itself is put back unchanged.
        jsessionid = ";jsessionid=" + encode(jsessionid.substring(";jsessionid=".length()), enc);
      }

      buff = new StringBuffer();

      token = new StringTokenizer(param, "&");
      while (token.hasMoreTokens()) {
        // トークンの取得
        String elm = token.nextToken();
        index = elm.indexOf("=");
        if (index >= 0) {
          String name = elm.substring(0, index);
          String value = elm.substring(index + 1);
          elm = new StringBuffer(encode(name, enc)).append("=").
              append(encode(value, enc)).toString();
        } else {
          elm = encode(elm, enc);
        }
        buff.append(new StringBuffer(elm).append("&").toString());
      }
      param = buff.toString();
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e.toString());
    }

    url = "";
    if (protocol.length() > 0) {
      url = new StringBuffer(protocol).append("://").toString();
    }
    if (host.length() > 0) {
      url = new StringBuffer(url).append(host).toString();
    }
    if (jsessionid.length() > 0) {
      url = new StringBuffer(url).append(jsessionid).toString();
    }
    if (param.length() > 0) {
      url = new StringBuffer(url).append("?").append(param).toString();
    }

    return (url);

  }
}
