/*
 * Custom body tag that captures its evaluated body, passes it through HtmlFilter.parseTag and
 * writes the result to the enclosing page writer in place of the raw body.
 */
package JP.co.torvabex.taglib;

import JP.co.torvabex.util.HtmlFilter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p>Title: JSP </p>
 * <p>Description: JspFilter</p>
 */

public class FilterTag extends BodyTagSupport {
  public FilterTag() {
  }

  public int doStartTag() throws JspException {
    // Buffers the body so doAfterBody can read it as a string.
    return EVAL_BODY_TAG;
  }

  public int doAfterBody() throws JspException {
    BodyContent bc = getBodyContent();
    try {
      // ボディをフィルタして出力
      getPreviousOut().print(HtmlFilter.parseTag(bc.getString()));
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
}
