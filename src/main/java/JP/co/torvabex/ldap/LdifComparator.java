package JP.co.torvabex.ldap;

import java.util.Comparator;

/**
 * Orders LdifProperties case-insensitively, either by DN or by one attribute's comma-joined
 * values.
 */
public class LdifComparator implements Comparator {
	private String attrName = "";

	/**
	 * compare dn ignoring case.
	 */
	public LdifComparator(){
		//default: dn order
	}

	/**
	 * compare attrName values ignoring case.
	 */
	public LdifComparator(String attrName){
		this.attrName = attrName;
	}

	/**
	 * @param o1 LdifProperties
	 * @param o2 LdifProperties
	 * @return "": dn compareToIgnoreCase, other: attribute value compareToIgnoreCase
	 */
	public int compare(Object o1,Object o2){
		LdifProperties ldif1 = null;
		LdifProperties ldif2 = null;
		// Arguments that are not LdifProperties, including null, compare as an empty entry. Its DN
		// and values are "", so they sort first.
		if(o1 instanceof LdifProperties){
			ldif1 = (LdifProperties)o1;
		}else{
			ldif1 = new LdifProperties();
		}
		if(o2 instanceof LdifProperties){
			ldif2 = (LdifProperties)o2;
		}else{
			ldif2 = new LdifProperties();
		}

		if(attrName.equals("")){
			return ldif1.getDN().compareToIgnoreCase(ldif2.getDN());
		}else{
			return ldif1.getString(attrName).compareToIgnoreCase(ldif2.getString(attrName));
		}
	}
}
