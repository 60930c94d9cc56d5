/*
 * Checks both lookup chains of EIPProperties.getProperty. By Auth, keys are tried from most to
 * least specific as key.type.company.uid, key.type.company, key.type, key. By Locale, the order is
 * key.lang_COUNTRY, key.lang, key. The supplied default is used only when none of them exists.
 */
package JP.co.torvabex.eip;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class EIPPropertiesTest {

	@Test
	public void propertyByUserFallsBackFromUidToKey() {
		// Employee type 01, company 100 and uid taro give the candidates top.01.100.taro,
		// top.01.100, top.01 and top.
		Auth auth = new Auth("uid=taro,ou=People,o=WebSignOn,c=JP", "太郎", "100", "01", "wsid");
		EIPProperties props = new EIPProperties();
		props.setProperty("top", "default.jsp");
		assertEquals("default.jsp", props.getProperty(auth, "top", "none"));
		props.setProperty("top.01", "type.jsp");
		assertEquals("type.jsp", props.getProperty(auth, "top", "none"));
		props.setProperty("top.01.100", "company.jsp");
		assertEquals("company.jsp", props.getProperty(auth, "top", "none"));
		props.setProperty("top.01.100.taro", "taro.jsp");
		assertEquals("taro.jsp", props.getProperty(auth, "top", "none"));
		assertEquals("none", props.getProperty(auth, "other", "none"));
		// A null Auth skips every suffix and reads the bare key.
		assertEquals("default.jsp", props.getProperty((Auth) null, "top", "none"));
	}

	@Test
	public void propertyByLocaleFallsBackToLanguageAndKey() {
		EIPProperties props = new EIPProperties();
		props.setProperty("title", "Portal");
		assertEquals("Portal", props.getProperty(Locale.JAPAN, "title", "none"));
		props.setProperty("title.ja", "ポータル");
		assertEquals("ポータル", props.getProperty(Locale.JAPAN, "title", "none"));
		props.setProperty("title.ja_JP", "日本のポータル");
		assertEquals("日本のポータル", props.getProperty(Locale.JAPAN, "title", "none"));
		// Locale.US matches neither ja suffix, so it falls back to the bare key.
		assertEquals("Portal", props.getProperty(Locale.US, "title", "none"));
		assertEquals("none", props.getProperty(Locale.US, "other", "none"));
	}
}
