/*
 * Tests three servlet filters on mock requests. AuthorizationFilter demands HTTP Basic credentials
 * and passes on the user name; WSOFilter rewrites host, scheme, client address and user from wso-
 * headers; WSOClientFilter takes scheme and host from one wso-base-url header. Each test reads the
 * request the filter handed to MockFilterChain, so the assertions see the wrapped request.
 */
package JP.co.torvabex.eip.filter;

import static org.junit.Assert.*;

import java.util.Base64;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FiltersTest {

	/**
	 * The filters turn the uid in this DN into the remote user name.
	 */
	private static final String TARO = "uid=taro,ou=People,ou=Master,o=WebSignOn,c=JP";

	@Test
	public void authorizationFilterAsksForBasicCredentials() throws Exception {
		AuthorizationFilter filter = new AuthorizationFilter();
		// With no init parameters, the challenge names the realm "realm".
		filter.init(new MockFilterConfig("auth"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		// A request without Authorization gets 401 and a Basic challenge, and the chain is never
		// called, so its request stays null.
		filter.doFilter(new MockHttpServletRequest("GET", "/app/"), response, chain);
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, response.getStatus());
		assertEquals("Basic realm=\"realm\"", response.getHeader("WWW-Authenticate"));
		assertNull(chain.getRequest());

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/");
		// The decoded name before the colon replaces the remote user the container set.
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("taro:secret".getBytes()));
		request.setRemoteUser("container");
		chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertEquals("taro", ((HttpServletRequest) chain.getRequest()).getRemoteUser());

		request = new MockHttpServletRequest("GET", "/app/");
		// An empty name before the colon still passes the request on, with an empty remote user.
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(":secret".getBytes()));
		chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertEquals("", ((HttpServletRequest) chain.getRequest()).getRemoteUser());

		request = new MockHttpServletRequest("GET", "/app/");
		// A non-Basic scheme is not rejected either; it passes through with an empty remote user.
		request.addHeader("Authorization", "Digest username=\"taro\"");
		chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertEquals("", ((HttpServletRequest) chain.getRequest()).getRemoteUser());
	}

	@Test
	public void wsoFilterTakesTheWsoHeaders() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/");
		request.addHeader("Host", "app.local:8080");
		request.addHeader("wso-host", "portal.example:8443");
		request.addHeader("wso-scheme", "https");
		request.addHeader("wso-remote-addr", "172.16.140.99");
		request.addHeader("wso-user-dn", TARO);
		request.addHeader("Accept", "text/html");
		MockFilterChain chain = new MockFilterChain();
		new WSOFilter().doFilter(request, new MockHttpServletResponse(), chain);
		HttpServletRequest next = (HttpServletRequest) chain.getRequest();
		// wso-host replaces Host for both getHeader and getHeaders, including under a lower-case
		// name.
		assertEquals("portal.example:8443", next.getHeader("Host"));
		assertEquals("portal.example:8443", next.getHeaders("host").nextElement());
		assertEquals("https", next.getScheme());
		// wso-remote-addr becomes the client address, and the uid from wso-user-dn becomes the
		// remote user.
		assertEquals("172.16.140.99", next.getRemoteAddr());
		assertEquals("taro", next.getRemoteUser());
		// Unrelated headers and the wso- headers themselves stay readable on the wrapped request.
		assertEquals("text/html", next.getHeader("Accept"));
		assertTrue(Collections.list(next.getHeaderNames()).contains("wso-user-dn"));

		MockHttpServletRequest plain = new MockHttpServletRequest("GET", "/app/");
		plain.addHeader("Host", "app.local:8080");
		plain.setRemoteUser("hanako");
		chain = new MockFilterChain();
		new WSOFilter().doFilter(plain, new MockHttpServletResponse(), chain);
		next = (HttpServletRequest) chain.getRequest();
		// Without wso- headers the request keeps its own host, scheme, mock default address and
		// remote user.
		assertEquals("app.local:8080", next.getHeader("Host"));
		assertEquals("http", next.getScheme());
		assertEquals("127.0.0.1", next.getRemoteAddr());
		assertEquals("hanako", next.getRemoteUser());
	}

	@Test
	public void wsoClientFilterTakesTheBaseUrl() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/");
		// wso-base-url is split into scheme and host with port.
		request.addHeader("wso-base-url", "https://portal.example:8443/app/");
		request.addHeader("wso-remote-addr", "172.16.140.99");
		request.addHeader("wso-user-dn", TARO);
		MockFilterChain chain = new MockFilterChain();
		new WSOClientFilter().doFilter(request, new MockHttpServletResponse(), chain);
		HttpServletRequest next = (HttpServletRequest) chain.getRequest();
		assertEquals("https", next.getScheme());
		assertEquals("portal.example:8443", next.getHeader("host"));
		assertEquals("172.16.140.99", next.getRemoteAddr());
		assertEquals("taro", next.getRemoteUser());

		request = new MockHttpServletRequest("GET", "/app/");
		// A base URL without a path yields the same scheme and host, so the path part is not
		// required.
		request.addHeader("wso-base-url", "https://portal.example:8443");
		chain = new MockFilterChain();
		new WSOClientFilter().doFilter(request, new MockHttpServletResponse(), chain);
		next = (HttpServletRequest) chain.getRequest();
		assertEquals("https", next.getScheme());
		assertEquals("portal.example:8443", next.getHeader("host"));
	}
}
