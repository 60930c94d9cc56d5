package JP.co.torvabex.ldap;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.rules.ExternalResource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Test helper: UnboundID's in-memory directory server, the stand-in for the WebSignOn directory,
 * loaded from stubs/directory.ldif without schema checking on a free localhost port, and an
 * LdapManager connected to it as TreeMenuHelper.main connects (JNDI properties).
 */
public class DirectoryRule extends ExternalResource {
	public static final String SAMPLEUSER = "uid=sampleuser,ou=People,ou=Master,o=WebSignOn,c=JP";
	public static final String OTHERUSER = "uid=otheruser,ou=People,ou=Master,o=WebSignOn,c=JP";
	public static final String MENU = "ou=Menu,ou=Master,o=WebSignOn,c=JP";

	private InMemoryDirectoryServer server;
	private LdapManager ldap;

	protected void before() throws Throwable {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=WebSignOn,c=JP");
		// A null schema turns off schema checking, so the test data can use directory attributes
		// no built-in schema defines.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		// true clears any existing entries before the import.
		server.importFromLDIF(true, "stubs/directory.ldif");
		server.startListening();
		// Built after startListening, since props needs the listen port.
		ldap = new LdapManager(props());
	}

	protected void after() {
		// The client is closed before the server; shutDown(true) also closes any connections still
		// open.
		ldap.close();
		server.shutDown(true);
	}

	public Properties props() {
		Properties props = new Properties();
		props.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		props.setProperty("java.naming.provider.url",
				"ldap://localhost:" + server.getListenPort() + "/ou=Master,o=WebSignOn,c=JP");
		return props;
	}

	public LdapManager ldap() {
		return ldap;
	}
}
