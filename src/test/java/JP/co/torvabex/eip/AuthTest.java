/*
 * Checks how Auth.getAuth builds a login from request headers or the remote user plus the
 * directory served by DirectoryRule, and how an Auth object answers questions about password
 * expiry, first login and substitution. The rule wraps each test, so every directory-backed test
 * starts from a freshly loaded in-memory server. The last two tests build Auth through its
 * constructor and need no directory lookups.
 */
package JP.co.torvabex.eip;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import JP.co.torvabex.ldap.DirectoryRule;

public class AuthTest {
	@Rule
	public DirectoryRule directory = new DirectoryRule();

	@Test
	public void authFromTheWsoUserDnHeaderIsKeptInTheSession() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The wso-user-dn header supplies the DN directly, and the session-id and last-login
		// headers are carried into the Auth.
		request.addHeader("wso-user-dn", DirectoryRule.SAMPLEUSER);
		request.addHeader("wso-session-id", "WS123");
		request.addHeader("wso-last-login", "Thu, 10 Dec 2026 09:00:00 +0900");
		request.addPreferredLocale(Locale.JAPANESE);

		Auth auth = Auth.getAuth(request, directory.props());
		assertTrue(auth.isAuthenticated());
		// A second getAuth on the same request returns the object already stored in the session,
		// so no new Auth is built within one session.
		assertSame(auth, request.getSession().getAttribute("auth"));
		assertSame(auth, Auth.getAuth(request, directory.props()));
		assertEquals("sampleuser", auth.getUid());
		assertEquals(DirectoryRule.SAMPLEUSER, auth.getDN());
		// Without a locale argument the name follows the request's preferred Japanese locale,
		// while Locale.US selects the English name.
		assertEquals("見本 太郎", auth.getUserName());
		assertEquals("Taro Mihon", auth.getUserName(Locale.US));
		// The header's +0900 time is turned into the UTC generalized-time form, so 09:00 local
		// becomes 000000Z on the same day.
		assertEquals("20261210000000Z", auth.getLastLogin());
		// The round trip is checked by parsing rather than by string comparison, so the text only
		// has to denote the same instant.
		assertEquals(new Date(1796860800000L),
				new SimpleDateFormat(Auth.WSO_DATE_FORMAT, Locale.US).parse(auth.getWSOLastLogin()));
		assertTrue(auth.isValidPassword());
		assertFalse(auth.isFirstLogin());

		// The properties view exposes the session id as sid, along with the company and employee
		// type numbers.
		assertEquals("WS123", auth.getProperties().getProperty("sid"));
		assertEquals("100", auth.getProperties().getProperty("kscmCompanyNumber"));
		assertEquals("01", auth.getProperties().getProperty("kscmEmployeeTypeNumber"));
	}

	@Test
	public void authFromTheRemoteUser() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With only a remote user, the uid is looked up to find the DN, and the last login then
		// comes from the directory entry instead of a header.
		request.setRemoteUser("sampleuser");
		Auth auth = Auth.getAuth(request, directory.props());
		assertTrue(auth.isAuthenticated());
		assertEquals(DirectoryRule.SAMPLEUSER, auth.getDN());
		assertEquals("20261201093000Z", auth.getLastLogin());

		MockHttpServletRequest unknown = new MockHttpServletRequest();
		unknown.setRemoteUser("nobody*");
		// A uid containing a filter wildcard finds no entry and yields null, as does a request
		// carrying no user at all.
		assertNull(Auth.getAuth(unknown, directory.props()));
		assertNull(Auth.getAuth(new MockHttpServletRequest(), directory.props()));
	}

	@Test
	public void passwordExpiryAndFirstLogin() {
		// The arguments are DN, display name, company number, employee type number and session id,
		// as the getters in substituteUser show.
		Auth auth = new Auth(DirectoryRule.SAMPLEUSER, "見本 太郎", "100", "01", "WS1");
		assertTrue(auth.isValidPassword());
		auth.setPasswordLimitTime("20000101000000Z");
		// A limit time in the past makes the password invalid until setPwdNoExpire overrides the
		// limit.
		assertFalse(auth.isValidPassword());
		auth.setPwdNoExpire(true);
		assertTrue(auth.isValidPassword());

		assertTrue(auth.isFirstLogin());
		auth.setLastLogin("20261201093000Z");
		// A last login alone keeps isFirstLogin true; adding a mail address clears it, and a user
		// name of none sets it again.
		assertTrue(auth.isFirstLogin());
		auth.setMail("sampleuser@example.example");
		assertFalse(auth.isFirstLogin());
		auth.setUserName("none");
		assertTrue(auth.isFirstLogin());
	}

	@Test
	public void substituteUser() {
		Auth auth = new Auth(DirectoryRule.SAMPLEUSER, "見本 太郎", "100", "01", "WS1");
		Auth other = new Auth(DirectoryRule.OTHERUSER, "他 花子", "200", "02", "WS2");
		auth.setSubstitute(other);
		// After setSubstitute the identity getters report the substitute, getOrgUid keeps the
		// original uid, and getLogUid joins both as original(substitute).
		assertTrue(auth.isSubstitute());
		assertEquals("otheruser", auth.getUid());
		assertEquals("200", auth.getCompanyNumber());
		assertEquals("sampleuser", auth.getOrgUid());
		assertEquals("sampleuser(otheruser)", auth.getLogUid());
		assertEquals("otheruser", auth.getProperties().getProperty("uid"));
		// The session id stays the original user's even though uid switches.
		assertEquals("WS1", auth.getProperties().getProperty("sid"));
	}
}
