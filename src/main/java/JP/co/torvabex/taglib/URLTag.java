/*
 * Body tag that treats its body as a URL and optionally adds session encoding through the servlet
 * response. It then percent-encodes the path and query with URLEncoder.encodeURL in the chosen
 * charset and prints the result in place of the body.
 */
package JP.co.torvabex.taglib;

import JP.co.torvabex.util.URLEncoder;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p>Title: JSP </p>
 * <p>Description: JspFilter</p>
 */

public class URLTag extends BodyTagSupport {
  private String charset = "";
  private String type = "";

  public URLTag() {
  }

  public int doStartTag() throws JspException {
    return EVAL_BODY_TAG;
  }

  public int doAfterBody() throws JspException {
    HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
    // An unset or empty charset falls back to the response's character encoding.
    if (charset == null || charset.equals("")) {
      charset = response.getCharacterEncoding();
    }
    BodyContent bc = getBodyContent();
    String url = bc.getString();
    // type off skips session encoding, redirect uses the redirect variant, and any other value
    // uses encodeURL.
    if (!type.equalsIgnoreCase("off")) {
      if (type.equalsIgnoreCase("redirect")) {
        url = response.encodeRedirectURL(url);
      } else {
        url = response.encodeURL(url);
      }
    }

    try {
      url = URLEncoder.encodeURL(url, charset);
      // エンコードしたURLを出力
      getPreviousOut().print(url);
    } catch (Exception e) {
      throw new JspException(e.getMessage());
    }
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  public void release() {
    super.release();
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void setType(String type) {
    this.type = type;
  }
}
