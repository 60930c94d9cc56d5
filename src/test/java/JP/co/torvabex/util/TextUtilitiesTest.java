/*
 * Checks the URL encoding and decoding helpers and the substitution of ${key} placeholders from
 * Properties.
 */
package JP.co.torvabex.util;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class TextUtilitiesTest {

	@Test
	public void encodeURLEncodesPathAndParameters() {
		// encodeURL percent-encodes path and query in the given charset but leaves the scheme,
		// host, port and the ;jsessionid segment untouched, and it rebuilds the query with & after
		// every parameter, including a bare flag.
		assertEquals("http://www.example.example:8080/a%20b/%E3%81%82;jsessionid=AB12?q=%E6%97%A5%E6%9C%AC&x%20y=1&",
				URLEncoder.encodeURL("http://www.example.example:8080/a b/あ;jsessionid=AB12?q=日本&x y=1", "UTF-8"));
		assertEquals("https://host/?flag&",
				URLEncoder.encodeURL("https://host/?flag", "UTF-8"));
		// A URL without a scheme is returned unchanged.
		assertEquals("/a b/あ?q=1", URLEncoder.encodeURL("/a b/あ?q=1", "UTF-8"));
	}

	@Test
	public void encodeURL2EncodesAllButTheScheme() {
		assertEquals("http://www.example.example/a%20b?q=%E3%81%82&",
				URLEncoder.encodeURL2("http://www.example.example/a b?q=あ", "UTF-8"));
		// encodeURL2 also encodes a path that has no scheme.
		assertEquals("/a%20b", URLEncoder.encodeURL2("/a b", "UTF-8"));
		assertEquals("http://host/a%20b;jsessionid=AB12",
				URLEncoder.encodeURL2("http://host/a b;jsessionid=AB12", "UTF-8"));
	}

	@Test
	public void decode() {
		assertEquals("a b あ", URLDecoder.decode("a+b%20%E3%81%82", "UTF-8"));
		// A malformed escape becomes a question mark, and null decodes to an empty string.
		assertEquals("a?", URLDecoder.decode("a%zz", "UTF-8"));
		assertEquals("", URLDecoder.decode(null, "UTF-8"));
	}

	@Test(timeout = 10000)
	public void replaceText() {
		Properties props = new Properties();
		props.setProperty("title", "TestTitle");
		assertEquals("text TestTitle text  end ${open",
				TextUtil.replaceText(props, "text ${title} text ${unknown} end ${open"));
		props.setProperty("self", "a ${self}");
		// A value containing its own placeholder is inserted once and not expanded again; the
		// timeout would stop the test if it were.
		assertEquals("<a ${self}>", TextUtil.replaceText(props, "<${self}>"));
	}
}
