/*
 * Tests LdifProperties, which holds a DN together with multi-valued attributes whose names ignore
 * case. It covers reading and writing LDIF text, lookups of language-tagged attributes by Locale,
 * and ordering with LdifComparator. Reading goes through load, which stops at a blank line, so one
 * reader can yield several records in turn.
 */
package JP.co.torvabex.ldap;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class LdifPropertiesTest {

	/**
	 * One record with a comment line, a repeated mail attribute and a cn with a lang-ja subtype,
	 * so a single load covers comments, multiple values and subtypes.
	 */
	private static final String RECORD = "# a comment\n"
			+ "dn: uid=taro,ou=People,o=WebSignOn,c=JP\n"
			+ "objectClass: inetOrgPerson\n"
			+ "uid: taro\n"
			+ "mail: taro@example.example\n"
			+ "mail: yamada@example.example\n"
			+ "cn;lang-ja: 山田 太郎\n"
			+ "cn: Taro Yamada\n";

	private static LdifProperties load(String text) throws IOException {
		LdifProperties ldif = new LdifProperties();
		// The text is encoded and decoded as UTF-8, so the Japanese values survive the byte round
		// trip.
		ldif.load(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
		return ldif;
	}

	@Test
	public void loadsAndStoresARecord() throws IOException {
		LdifProperties ldif = load(RECORD);
		assertEquals("uid=taro,ou=People,o=WebSignOn,c=JP", ldif.getDN());
		assertArrayEquals(new String[] {"taro@example.example", "yamada@example.example"}, ldif.get("MAIL"));
		// getString joins multiple values with a comma, in the order they were read.
		assertEquals("taro@example.example,yamada@example.example", ldif.getString("mail"));
		assertEquals("inetOrgPerson", ldif.getString("objectclass"));
		// An absent attribute gives an empty array, not null.
		assertEquals(0, ldif.get("sn").length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ldif.store(out, "UTF-8", "header");
		LdifProperties again = load(out.toString("UTF-8"));
		// The round trip is judged by comparing the toString of the original with that of the
		// reloaded record.
		assertEquals(ldif.toString(), again.toString());
		assertEquals("山田 太郎", again.getString("cn;lang-ja"));

		// one name in two cases is one attribute
		ldif.put("CN", "Taro");
		// Putting under upper-case CN adds a second value to the existing cn; the copy constructor
		// and a store/load round trip both keep that count at two.
		assertEquals(2, ldif.get("cn").length);
		assertEquals(2, new LdifProperties(ldif).get("cn").length);
		out = new ByteArrayOutputStream();
		ldif.store(out, "UTF-8", "header");
		assertEquals(2, load(out.toString("UTF-8")).get("cn").length);
	}

	@Test
	public void langSubtypesFallBack() throws IOException {
		LdifProperties ldif = load(RECORD + "cn;lang-ja-JP: ヤマダ\n");
		// A Locale lookup tries language with country (lang-ja-JP) first, then the language alone
		// (lang-ja), then the untagged attribute, so US English gets the plain cn.
		assertEquals("ヤマダ", ldif.getString("cn", Locale.JAPAN));
		assertEquals("山田 太郎", ldif.getString("cn", Locale.JAPANESE));
		assertEquals("Taro Yamada", ldif.getString("cn", Locale.US));
		// An unknown country still falls back to the language subtype.
		assertArrayEquals(new String[] {"山田 太郎"}, ldif.get("cn", new Locale("ja", "XX")));
		assertArrayEquals(new String[] {"Taro Yamada"}, ldif.get("cn", Locale.ENGLISH));
	}

	@Test
	public void readsOneRecordUpToABlankLine() throws IOException {
		LdifProperties ldif = new LdifProperties();
		BufferedReader reader = new BufferedReader(new StringReader("dn: cn=a\ncn: a\n\ndn: cn=b\ncn: b\n"));
		// load returns true for the first record, which a blank line ends, and false for the last,
		// which ends at end of input; the second call replaces the record instead of merging into
		// it.
		assertTrue(ldif.load(reader));
		assertEquals("cn=a", ldif.getDN());
		assertFalse(ldif.load(reader));
		assertEquals("b", ldif.getString("cn"));
	}

	@Test(expected = IOException.class)
	public void aLineWithoutColonIsRefused() throws IOException {
		// A non-empty line with no colon is neither an attribute nor a comment, so load throws
		// IOException.
		load("dn: cn=a\nnot an attribute\n");
	}

	@Test
	public void comparatorOrdersByDnOrAttributeIgnoringCase() {
		LdifProperties a = new LdifProperties();
		a.setDN("cn=b,o=x");
		a.put("sn", "Zeta");
		LdifProperties b = new LdifProperties();
		b.setDN("CN=A,o=x");
		b.put("sn", "alpha");

		LdifProperties[] byDn = {a, b};
		// With no attribute name the comparator orders by DN, ignoring case, so CN=A sorts before
		// cn=b.
		Arrays.sort(byDn, new LdifComparator());
		assertSame(b, byDn[0]);

		LdifProperties[] bySn = {a, b};
		// Given an attribute name in any case, it compares that attribute's values ignoring case,
		// which puts alpha before Zeta.
		Arrays.sort(bySn, new LdifComparator("SN"));
		assertSame(b, bySn[0]);

		a.setDN("cn=a,o=x");
		// DNs that differ only in case compare as zero.
		assertEquals(0, new LdifComparator().compare(a, b));
	}
}
