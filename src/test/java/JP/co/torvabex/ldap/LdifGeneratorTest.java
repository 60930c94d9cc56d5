/*
 * Checks that LdifGenerator fills a template LdifProperties from a Properties map, replacing
 * %name% placeholders in the DN and in values, and then encodes each value through an Encoder
 * chosen by the value's {Type} prefix. The encoder for a type can be replaced through Properties
 * whose keys are the generator's class name, a dot and the type; keys under any other prefix are
 * ignored.
 */
package JP.co.torvabex.ldap;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

import JP.co.torvabex.ldap.coder.CryptEncoder;
import JP.co.torvabex.ldap.coder.DummyEncoder;
import JP.co.torvabex.ldap.coder.SHA256Encoder;
import JP.co.torvabex.ldap.coder.SHAEncoder;

public class LdifGeneratorTest {

	/**
	 * The template mixes a plain value, a value with two placeholders, and values tagged {Text},
	 * {SHA} and {Base64}, so one generate call takes each path.
	 */
	private static LdifProperties template() {
		LdifProperties template = new LdifProperties();
		template.setDN("uid=%uid%,ou=X%orgCode%,ou=People,dc=example");
		template.put("objectClass", "inetOrgPerson");
		template.put("cn", "%surName% %namae%");
		template.put("mail", "{Text}%mail%");
		template.put("userPassword", "{SHA}%password%");
		template.put("description", "{Base64}%surName%");
		return template;
	}

	private static Properties params() {
		Properties params = new Properties();
		params.setProperty("uid", "taro");
		params.setProperty("orgCode", "01");
		params.setProperty("surName", "山田");
		params.setProperty("namae", "太郎");
		params.setProperty("mail", "taro@example.example");
		params.setProperty("password", "secret");
		return params;
	}

	@Test
	public void fillsTheTemplateAndEncodesValues() {
		LdifProperties ldif = new LdifGenerator().generate(template(), params());
		assertEquals("uid=taro,ou=X01,ou=People,dc=example", ldif.getDN());
		assertEquals("inetOrgPerson", ldif.getString("objectClass"));
		assertEquals("山田 太郎", ldif.getString("cn"));
		// {Text} keeps both its prefix and the filled text unchanged.
		assertEquals("{Text}taro@example.example", ldif.getString("mail"));
		assertEquals("{SHA}5en6G6MezRroT3XKqkdPOmY/BfQ=", ldif.getString("userPassword"));
		// Removing the five characters of '{SHA}' leaves the encoded digest, which SHAEncoder
		// accepts for the clear text.
		assertTrue(new SHAEncoder().equals("secret", ldif.getString("userPassword").substring(5)));
		// a type with no Encoder loses its value
		assertEquals("{Base64}", ldif.getString("description"));
	}

	@Test
	public void encodesByType() {
		LdifGenerator generator = new LdifGenerator();
		String crypt = generator.encode("secret", "CRYPT");
		assertTrue(crypt.startsWith("{CRYPT}"));
		// The crypt result depends on a random salt, so it is checked with equals rather than
		// against a fixed string; substring(7) strips '{CRYPT}'.
		assertTrue(new CryptEncoder().equals("secret", crypt.substring(7)));
		assertEquals("{SHA256}K7gNU3sdo+OL0wNhqoVWhr3g6s1xYv72ol/pe/Unols=", generator.encode("secret", "SHA256"));
		// An empty type returns the text with no prefix and no encoding.
		assertEquals("plain", generator.encode("plain", ""));
		assertEquals("SHA", LdifGenerator.getEncodeType("{SHA}x"));
		// getEncodeType reads a braced name only at the very start, so empty braces or braces
		// later in the string give an empty type.
		assertEquals("", LdifGenerator.getEncodeType("{}x"));
		assertEquals("", LdifGenerator.getEncodeType("x{SHA}"));

		assertTrue(generator.getEncoder("SHA256") instanceof SHA256Encoder);
		// An unknown type falls back to DummyEncoder instead of failing.
		assertTrue(generator.getEncoder("Unknown") instanceof DummyEncoder);
	}

	@Test
	public void propertiesOfTheClassNameOverTheFile() {
		Properties props = new Properties();
		props.setProperty("JP.co.torvabex.ldap.LdifGenerator.SHA", "JP.co.torvabex.ldap.coder.DummyEncoder");
		props.setProperty("JP.co.torvabex.ldap.LdifGenerator.Base64", "JP.co.torvabex.ldap.coder.DummyEncoder");
		// This key does not start with the generator's class name, so SHA256 keeps its usual
		// encoder.
		props.setProperty("other.SHA256", "JP.co.torvabex.ldap.coder.DummyEncoder");
		LdifGenerator generator = new LdifGenerator(props);
		// With SHA mapped to DummyEncoder the text stays as it is, but the prefix is still added.
		assertEquals("{SHA}secret", generator.encode("secret", "SHA"));
		assertEquals("{Base64}x", generator.encode("x", "Base64"));
		assertTrue(generator.getEncoder("SHA256") instanceof SHA256Encoder);
	}
}
