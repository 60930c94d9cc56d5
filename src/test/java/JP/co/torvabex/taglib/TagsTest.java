/*
 * Drives the JSP tags through Spring's mock page context. FilterTag escapes its body as HTML, the
 * attribute property tags print one property of a page or request attribute, and URLTag
 * percent-encodes a URL in a chosen charset and passes it through the response's encodeURL. The
 * tag library descriptor must name four tags whose attributes all have String setters. Body tags
 * go through doStartTag, setBodyContent, doAfterBody and doEndTag in that order, and the other
 * tags through doEndTag alone.
 */
package JP.co.torvabex.taglib;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class TagsTest {

	/**
	 * Runs a body tag the way a container does and returns what it wrote to the writer enclosing
	 * the body content; the body content is set after doStartTag, so it is in place for
	 * doAfterBody.
	 */
	private static String body(BodyTagSupport tag, MockPageContext page, String content) throws Exception {
		StringWriter out = new StringWriter();
		tag.setPageContext(page);
		assertEquals(BodyTagSupport.EVAL_BODY_BUFFERED, tag.doStartTag());
		tag.setBodyContent(new MockBodyContent(content, (MockHttpServletResponse) page.getResponse(), new PrintWriter(out)));
		assertEquals(BodyTagSupport.SKIP_BODY, tag.doAfterBody());
		assertEquals(BodyTagSupport.EVAL_PAGE, tag.doEndTag());
		return out.toString();
	}

	/**
	 * Runs a tag that acts only in doEndTag and returns what it wrote to the response.
	 */
	private static String end(TagSupport tag, MockPageContext page) throws Exception {
		tag.setPageContext(page);
		assertEquals(TagSupport.EVAL_PAGE, tag.doEndTag());
		return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
	}

	@Test
	public void filterTagEscapesItsBody() throws Exception {
		// Angle brackets, quotes and the ampersand become entities, while non-ASCII text passes
		// through unchanged.
		assertEquals("&lt;b&gt;&quot;A&amp;B&quot;&lt;/b&gt; 日本",
				body(new FilterTag(), new MockPageContext(), "<b>\"A&B\"</b> 日本"));
	}

	@Test
	public void attributePropertyTagsWriteAPropertyEscaped() throws Exception {
		Properties user = new Properties();
		user.setProperty("cn", "<Yamada & Co>");

		MockPageContext page = new MockPageContext();
		page.setAttribute("user", user);
		PageAttributePropertyTag pageTag = new PageAttributePropertyTag();
		pageTag.setAttribute("user");
		pageTag.setName("cn");
		assertEquals("&lt;Yamada &amp; Co&gt;", end(pageTag, page));

		page = new MockPageContext();
		page.setAttribute("user", "a&b");
		// When the attribute is a plain string, the tag prints name=value of the attribute itself,
		// escaped; when the attribute is missing, it prints name=null.
		assertEquals("user=a&amp;b", end(pageTag, page));
		assertEquals("user=null", end(pageTag, new MockPageContext()));

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("user", user);
		page = new MockPageContext(new MockServletContext(), request);
		RequestAttributePropertyTag requestTag = new RequestAttributePropertyTag();
		requestTag.setAttribute("user");
		requestTag.setName("cn");
		assertEquals("&lt;Yamada &amp; Co&gt;", end(requestTag, page));
		requestTag.setName("mail");
		// A property missing from an existing Properties prints nothing.
		assertEquals("", end(requestTag, new MockPageContext(new MockServletContext(), request)));
		assertEquals("user=null", end(requestTag, new MockPageContext()));
	}

	@Test
	public void urlTagEncodesPathAndParameters() throws Exception {
		// encodeURL is overridden to append a fixed session id, so the output shows whether the
		// tag called it.
		MockHttpServletResponse response = new MockHttpServletResponse() {
			public String encodeURL(String url) {
				return url + ";jsessionid=S1";
			}
		};
		response.setCharacterEncoding("UTF-8");
		MockPageContext page = new MockPageContext(new MockServletContext(), new MockHttpServletRequest(), response);

		// With no charset set, the space and あ are encoded as UTF-8 here, and the session id is
		// added after the path.
		assertEquals("http://host/a%20b/%E3%81%82;jsessionid=S1",
				body(new URLTag(), page, "http://host/a b/あ"));

		URLTag tag = new URLTag();
		tag.setCharset("Shift_JIS");
		tag.setType("off");
		// Shift_JIS gives different bytes for the same characters, the type "off" leaves out the
		// session id, and the query gains a trailing ampersand.
		assertEquals("http://host/%82%A0?q=%93%FA&", body(tag, page, "http://host/あ?q=日"));
	}

	@Test
	public void tldNamesTheTagsAndTheirSetters() throws Exception {
		Element taglib = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/META-INF/torvabex.tld")).getDocumentElement();
		assertEquals("http://www.torvabex.co.jp/taglib", taglib.getElementsByTagName("uri").item(0).getTextContent());
		NodeList tags = taglib.getElementsByTagName("tag");
		// There are four tags, and each tag-class must implement Tag.
		assertEquals(4, tags.getLength());
		for (int i = 0; i < tags.getLength(); i++) {
			Element tag = (Element) tags.item(i);
			Class clazz = Class.forName(tag.getElementsByTagName("tag-class").item(0).getTextContent());
			assertTrue(Tag.class.isAssignableFrom(clazz));
			NodeList names = tag.getElementsByTagName("name");
			// The first name element is taken as the tag's own name, so attribute names start at
			// index 1; getMethod throws if a String setter is missing, which fails the test.
			for (int j = 1; j < names.getLength(); j++) {
				String name = names.item(j).getTextContent();
				clazz.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
			}
		}
	}
}
