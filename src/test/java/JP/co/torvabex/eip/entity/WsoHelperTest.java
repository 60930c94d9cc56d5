/*
 * Checks that WsoHelper builds the application's root URL from the request itself unless
 * wso-scheme, wso-host and wso-requesturi headers are present. When they are present it uses the
 * outer scheme, host and path.
 */
package JP.co.torvabex.eip.entity;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class WsoHelperTest {

	@Test
	public void contextRootUrlFromWsoHeadersElseFromTheRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/servlet/Menu");
		request.setContextPath("/app");
		request.setServletPath("/servlet/Menu");
		request.addHeader("Host", "app.local:8080");

		WsoHelper plain = new WsoHelper(request);
		assertFalse(plain.isWSO());
		// With no scheme header the URL uses http, the Host header, and the context path with a
		// trailing slash.
		assertEquals("http://app.local:8080/app/", plain.getContextRootURL());

		request.addHeader("wso-scheme", "https");
		request.addHeader("wso-host", "portal.example");
		request.addHeader("wso-requesturi", "/portal/app/servlet/Menu");
		WsoHelper wso = new WsoHelper(request);
		assertTrue(wso.isWSO());
		// The servlet path /servlet/Menu is cut from wso-requesturi, leaving the outer prefix plus
		// the context path.
		assertEquals("https://portal.example/portal/app/", wso.getContextRootURL());
		assertEquals("/portal/app/", wso.getContextPath());
	}
}
