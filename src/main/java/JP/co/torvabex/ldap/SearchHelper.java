/*
 * Runs a directory search through LdapManager and turns it into one page of ResultLdifArray.
 * Matching DNs are sorted case-insensitively and excluded DNs are dropped; only the page's own
 * entries are then fetched one by one. The second search reruns the parameters stored in an
 * earlier result for another page.
 */
package JP.co.torvabex.ldap;

import JP.co.torvabex.util.IgnoreCaseStringComparator;

import java.util.Arrays;
import java.util.Vector;

public class SearchHelper
{
	private LdapManager ldap;
	
	public SearchHelper()
	{
	}
	
	public SearchHelper( LdapManager ldap )
	{
		this.ldap = ldap;
	}
	
	public void init( LdapManager ldap )
	{
		this.ldap = ldap;
	}

	public ResultLdifArray search(String base, String searchText, int level, int startIndex, int maxCount, String exclude[]) {
		String[] dn = ldap.searchEntry(base, searchText, level);
		Arrays.sort(dn, new IgnoreCaseStringComparator());
		
		ResultLdifArray array = new ResultLdifArray();
		Vector vec = new Vector();
		for (int i = 0 ; i < dn.length ; ++i) {
			// binarySearch needs exclude sorted in its natural case-sensitive order, and a DN that
			// differs only in case is not excluded.
			if (Arrays.binarySearch(exclude, dn[i]) < 0) {
				vec.add(dn[i]);
			}
		}
		// An offset past the end restarts at 0, e.g. 5 DNs with startIndex 7 give entries 0 to 4;
		// startIndex equal to the size gives an empty page.
		if (startIndex > vec.size()) {
			startIndex = 0;
		}
		for (int i = startIndex ; i < vec.size() ; ++i) {
			LdifProperties ldif = ldap.getEntry((String) vec.get(i));
			array.add( ldif );
			// The check comes after the add, so a maxCount of 0 or less still yields one entry.
			if (array.size() >= maxCount) break;
		}		
		array.setSearchBase( base );
		array.setSearchText( searchText );
		array.setSearchLevel( level );
		array.setStartIndex( startIndex );
		array.setMaxCount( maxCount );
		array.setTotal(vec.size());
				
		return array;
	}

	public ResultLdifArray search(ResultLdifArray result, int startIndex, int maxCount, String exclude[]) {
		return search(result.getSearchBase(), result.getSearchText(), result.getSearchLevel(), startIndex, maxCount, exclude);
	}
}
