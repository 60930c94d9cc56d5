/*
 * Keeps a per-user list of recent ids as one '$'-joined attribute value on the child entry
 * "cn=History,<userdn>". getHistoryDN reads that value and splits it into an array. addHistoryDN
 * creates the child entry if it is absent. It then rebuilds the list with the new id first and the
 * old ones after it without case-insensitive duplicates, capped at ten ids, and writes it back
 * over the stored value.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class HistoryEntityHelper extends EntityHelper {
	private static Logger log = Logger.getLogger(HistoryEntityHelper.class);

	/*************************************************************************************************
	 * public
	 *************************************************************************************************/
	/**
	 * constructor
	 */
	public HistoryEntityHelper() {

	}
	/**
	 * constructor
	 * @param ldap
	 */
	public HistoryEntityHelper(LdapManager ldap) {
		this.init(ldap);
	}

	/**
	 * 
	 * @param userdn user id dn
	 * @return string of history wu dn
	 */
	@SuppressWarnings("unchecked")
	public String[] getHistoryDN(String userdn) {
		Vector vec = new Vector();
		String dn = new StringBuffer()
		.append("cn=History,")
		.append(userdn).toString();
		
		// Only the first attribute value is read; any further values are ignored.
		String[] history = m_ldap.getAttributeValues(dn, "wsohistory");
		
		// With no value the method returns an empty array rather than null.
		if (history.length > 0) {
			// StringTokenizer skips empty tokens, so "a$$b" yields two ids, "a" and "b".
			StringTokenizer token =  new StringTokenizer(history[0], "$");
			while (token.hasMoreTokens()) {
				vec.add(token.nextToken());
			}
		}
		String[] wuids = new String[vec.size()];
		wuids = (String[])vec.toArray(wuids);

		return wuids;
	}
	/**
	 * add wu dn to history
	 * @param userdn userid dn
	 * @param wuid
	 * @return
	 */
	public boolean addHistoryDN(String userdn, String wuid) {
		// '$' is the stored separator, so an id containing it would later be read back as two ids.
		if (wuid.matches(".*\\$.*")) {
			log.error(new StringBuffer()
			.append("wuid invalid.[")
			.append(wuid)
			.append("]").toString());
			return false;
		}
		String dn = new StringBuffer()
		.append("cn=History,")
		.append(userdn).toString();
		
		if (!m_ldap.isExistEntry(dn)) {
			log.warn(new StringBuffer()
			.append("History not found.")
			.append(dn).toString());
			// A failed create is only logged; the method still goes on to read and modify the
			// entry below.
			try {
				LdifProperties ldif = new LdifProperties();
				ldif.setDN(dn);
				ldif.put("objectClass", "wsoHistoryObject");
				ldif.put("cn", "History");
				ldif.put("description", "WebSignOn User History");

				m_ldap.createEntry(ldif);
			} catch (Exception e) {
				log.error(new StringBuffer()
				.append("History create failed.")
				.append(dn).toString());
				log.error(e.toString());
			}
		}
		String[] wuids = getHistoryDN(userdn);
		StringBuffer buff = new StringBuffer();
		buff.append(wuid);
		// count includes the new id, so at most nine old ids follow it; a stored "x$a$b" plus a
		// new "A" gives "A$x$b".
		int count = 1;
		for (int i = 0; i < wuids.length; i++) {
			if (!wuid.equalsIgnoreCase(wuids[i])) {
				buff.append(new StringBuffer()
				.append("$")
				.append(wuids[i]).toString());
				count++;
				if (count >= 10) {
					break;
				}
			}
		}
		// Replaces the whole stored value with the rebuilt string.
		return m_ldap.modifyAttributeValue(dn, "wsoHistory", buff.toString());
	}
}
