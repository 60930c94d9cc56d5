/*
 * Tag that looks up a page-scope attribute named by the attribute property and writes it through
 * HtmlFilter.parseTag. A Properties value yields only the entry named by the name property, or an
 * empty string if that entry is absent. A null attribute prints as attr=null, and any other object
 * as attr=toString().
 */
package JP.co.torvabex.taglib;

import JP.co.torvabex.util.HtmlFilter;

import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <P>JSPから指定した Page Context の Attribute を出力するカスタムタグです。
 */
public class PageAttributePropertyTag extends TagSupport {

  // 属性名
  private String attribute = null;
  private String name = null;

  /**
   * コンストラクタ
   */
  public PageAttributePropertyTag() {
    super();
  }

  /**
   * 処理終了タグの処理
   */
  public final int doEndTag() throws JspException {
    // Attributeを取得
    String value = "";
    Object obj = pageContext.getAttribute(attribute);
    if (obj == null) {
      value = new StringBuffer(String.valueOf(attribute)).append("=null").toString();
    } else if (obj instanceof Properties) {
      Properties props = (Properties) obj;
      // name is used only in this branch; with name=title and props holding title=Top, the output
      // is Top.
      value = props.getProperty(name, "");
    } else {
      value = new StringBuffer(String.valueOf(attribute)).append("=")
          .append(obj.toString()).toString();
    }

    try {
      // 結果出力
      pageContext.getOut().write(HtmlFilter.parseTag(value));
    } catch (Exception e) {
      throw new JspException(e.getMessage());
    }

    // 後処理を続行
    return EVAL_PAGE;
  }

  /**
   * 属性名の設定
   */
  public final void setAttribute(String attributeName) {
    this.attribute = attributeName;
  }

  /**
   * プロパティ名の設定
   */
  public final void setName(String propertyName) {
    this.name = propertyName;
  }
}
