/*
 * Reads W/U menu entries from the directory through the inherited LDAP manager and turns each one
 * into a Properties map whose keys (dn, id, name, uri, menu_type, wnd_type, wu, acl_time,
 * available) are filled by getPropertiesDN, which every listing method calls once per DN it finds.
 * Lookups by id search the whole subtree under getMenuBase, with the id escaped into the filter.
 * Sub-menu listings search one level under a given menu DN. The visible listings also check each
 * entry's ACL and service time, and the allow methods resolve an id to a DN before handing it to
 * the superclass checks.
 */
package JP.co.torvabex.eip.entity;

import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;
import JP.co.torvabex.util.IgnoreCaseStringComparator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class is an utility for WUEntity.
 */
public class WUEntityHelper extends MenuEntityHelper
{
    private static Logger m_log = Logger.getLogger( WUEntityHelper.class );

    /**
     * Create class instance.
     */
    public WUEntityHelper() {
        super();
    }

    /**
     * Create class instance and initialize.
     */
    public WUEntityHelper( LdapManager ldap ) {
        init( ldap );
    }


    /**
     * Set W/U properties from the W/U object dn.
     * @param wudn W/U object dn
     * @return W/U Property
     */
    public Properties getPropertiesDN( String wudn )
    {
        // Stays empty when the entry is not found, so callers get an empty map rather than null.
        Properties p = new Properties();

        String[] attrIds = new String[]{ "cn", "description", "wsoWindowType", "wsoMenuType", "wsoACLTime", "wsoAvailable", "labeledURI" };
        LdifProperties lp = m_ldap.getEntry( wudn, attrIds );
        if ( lp != null ) {
            p.setProperty( "dn", lp.getDN() );
            p.setProperty( "id", lp.getString( "cn" ) );
            p.setProperty( "name", lp.getString( "description" ) );
            p.setProperty( "uri", lp.getString( "labeledURI" ) );
            p.setProperty( "menu_type", lp.getString( "wsoMenuType" ) );
            p.setProperty( "wnd_type", lp.getString( "wsoWindowType" ) );

            // Set to TRUE for every entry read here, whatever attributes the entry holds.
            p.setProperty( "wu", "TRUE" );
            p.setProperty( "acl_time", lp.getString( "wsoACLTime" ) );
            p.setProperty( "available", lp.getString( "wsoAvailable" ) );
        }

        return p;
    }

    /**
     * Looks up a W/U by cn anywhere under the menu base, requiring both the wsoACLObject and
     * wsoMenuObject classes. When several entries match, only the first DN in the search result is
     * used, and no match yields an empty Properties.
     */
    public Properties getProperties( String wuid ) {
        Properties p = new Properties();
        String base = getMenuBase();

        String searchText;
        // The id is escaped so that characters such as * or ( in it match literally instead of
        // changing the filter.
        searchText = "(&(&(objectClass=wsoACLObject)(objectClass=wsoMenuObject))(cn="+escapeFilterValue( wuid )+"))";
        String[] dn = m_ldap.searchEntry( base, searchText, LdapManager.SUBTREE_SCOPE );
        if ( 0 < dn.length ) {
            p = getPropertiesDN( dn[0] );
        }

        return p;
    }

    /**
     * Same search as getProperties, but returns one map per matching DN in search order, and an
     * empty array when none match.
     */
    public Properties[] getPropertiesArray( String wuid ) {
        Vector vec = new Vector();
        String base = getMenuBase();

        String searchText;
        searchText = "(&(&(objectClass=wsoACLObject)(objectClass=wsoMenuObject))(cn="+escapeFilterValue( wuid )+"))";
        String[] dn = m_ldap.searchEntry( base, searchText, LdapManager.SUBTREE_SCOPE );

        for ( int i=0; i<dn.length; i++ ) {
            Properties p = getPropertiesDN( dn[i] );
            vec.add( p );
        }

        Properties[] ret = new Properties[ vec.size() ];
        return (Properties[])vec.toArray( ret );
    }


    /**
     * Return array of sub menu DN
     */
    public String[] getSubDNs( String menudn )
    {
        // Unlike getSubPropertiesArray, the DNs come back in search order and are not sorted; cn=*
        // only requires a cn attribute to be present.
        String searchText = "(&(objectClass=wsoMenuObject)(cn=*))";
        return m_ldap.searchEntry( menudn, searchText, LdapManager.ONELEVEL_SCOPE );
    }

    /**
     * Return array of sub menu properties, sorted by DN
     */
    public Properties[] getSubPropertiesArray( String menudn )
    {
        Vector vec = new Vector();
        String searchText = "(&(objectClass=wsoMenuObject)(cn=*))";
        String[] dn = m_ldap.searchEntry( menudn, searchText, LdapManager.ONELEVEL_SCOPE );
        // Case-insensitive sort, so the listing order does not depend on the order the directory
        // returns.
        Arrays.sort( dn, new IgnoreCaseStringComparator() );
        for ( int i=0; i<dn.length; i++ ) {
            Properties pp = getPropertiesDN( dn[i] );
            vec.add( pp );
        }

        Properties[] ret = new Properties[ vec.size() ];
        return (Properties[])vec.toArray( ret );
    }

    /**
     * Lists the direct children that are not HIDDEN, sorted by DN. SHOW entries are always
     * included. ACL entries are included only when the user passes the ACL filter, and their
     * available value is then recomputed. Entries of any other menu type are dropped.
     */
    public Properties[] getSubPropertiesArrayOnlyVisible( String menudn, String userdn ) {
        Vector vec = new Vector();
        String searchText = "(&(!(wsoMenuType=HIDDEN))(&(objectClass=wsoMenuObject)(cn=*)))";
        String[] dn = m_ldap.searchEntry( menudn, searchText, LdapManager.ONELEVEL_SCOPE );
        Arrays.sort( dn, new IgnoreCaseStringComparator() );

        // Built once for the user and reused for every ACL entry in the loop.
        String aclSearchText = getSearchText( userdn );
        m_log.debug("aclSearchText: "+aclSearchText);

        for( int i=0; i<dn.length; i++ ) {
        	
            Properties pp = getPropertiesDN( dn[i] );
            String menuType = pp.getProperty( "menu_type", "" );
            if ( menuType.equalsIgnoreCase( "SHOW" ) ) {
                vec.add( pp );
            } else if ( menuType.equalsIgnoreCase( "ACL" ) ) {
                // A denied entry is left out entirely rather than listed as unavailable.
                if ( ! m_ldap.isExistAttributeValue( dn[i], aclSearchText ) ) {
                    m_log.info( "not allow user."+userdn );
                    continue;
                }

                // The clock is read again for each entry, so entries checked across a minute or
                // day boundary may see different times.
                Calendar cal = Calendar.getInstance();
                // Calendar numbers days from Sunday=1 to Saturday=7, so subtracting one gives 0
                // for Sunday through 6 for Saturday; Wednesday (4) becomes "3".
                String curWeek = Integer.toString( cal.get( Calendar.DAY_OF_WEEK ) - 1 );
                String curTime = getFormatCurrentTime( cal );
                m_log.debug( "current="+curWeek+":"+curTime );
                String[] attrIds = new String[]{ "wsoACLTime", "wsoAvailable" };
                // Rereads the time window and the flag from the entry; the time check gets the
                // attribute through get, not the single string already kept in pp.
                LdifProperties lp = m_ldap.getEntry( dn[i], attrIds );
                // Service time is checked first: outside it the entry is marked FALSE even when
                // wsoAvailable is TRUE.
                if ( ! isServiceTime( lp.get( "wsoACLTime" ), curWeek, curTime ) ) {
                    m_log.info( "not service time."+dn[i] );
                    pp.setProperty( "available", "FALSE" );
                } else if ( ! lp.getString( "wsoAvailable" ).equalsIgnoreCase("TRUE") ) {
                    m_log.info( "stop service."+dn[i] );
                    pp.setProperty( "available", "FALSE" );
                } else {
                    pp.setProperty( "available", "TRUE" );
                }

                vec.add( pp );
            }
        }

        Properties[] ret = new Properties[ vec.size() ];
        return (Properties[])vec.toArray( ret );
    }

    /**
     * Same as getSubPropertiesArrayOnlyVisible, except that the caller supplies the ACL filter
     * text directly and denied entries are skipped without logging.
     */
    public Properties[] getSubPropertiesArrayOnlyVisible2( String menudn, String aclSearchText ) {
        Vector vec = new Vector();
        String searchText = "(&(!(wsoMenuType=HIDDEN))(&(objectClass=wsoMenuObject)(cn=*)))";
        String[] dn = m_ldap.searchEntry( menudn, searchText, LdapManager.ONELEVEL_SCOPE );
        Arrays.sort( dn, new IgnoreCaseStringComparator() );

        for( int i=0; i<dn.length; i++ ) {
            Properties pp = getPropertiesDN( dn[i] );
            String menuType = pp.getProperty( "menu_type", "" );
            if ( menuType.equalsIgnoreCase( "SHOW" ) ) {
                vec.add( pp );
            } else if ( menuType.equalsIgnoreCase( "ACL" ) ) {
                if ( ! m_ldap.isExistAttributeValue( dn[i], aclSearchText ) ) {
                    continue;
                }

                Calendar cal = Calendar.getInstance();
                String curWeek = Integer.toString( cal.get( Calendar.DAY_OF_WEEK ) - 1 );
                String curTime = getFormatCurrentTime( cal );
                m_log.debug( "current="+curWeek+":"+curTime );
                String[] attrIds = new String[]{ "wsoACLTime", "wsoAvailable" };
                LdifProperties lp = m_ldap.getEntry( dn[i], attrIds );
                if ( ! isServiceTime( lp.get( "wsoACLTime" ), curWeek, curTime ) ) {
                    m_log.info( "not service time."+dn[i] );
                    pp.setProperty( "available", "FALSE" );
                } else if ( ! lp.getString( "wsoAvailable" ).equalsIgnoreCase("TRUE") ) {
                    m_log.info( "stop service."+dn[i] );
                    pp.setProperty( "available", "FALSE" );
                } else {
                    pp.setProperty( "available", "TRUE" );
                }

                vec.add( pp );
            }
        }

        Properties[] ret = new Properties[ vec.size() ];
        return (Properties[])vec.toArray( ret );
    }

    /**
     * Return if user dn is allowed the W/U object.
     * @param wuid W/U id
     * @param userdn User object dn
     * @return TRUE or FALSE
     */
    public boolean isAllowUserDN( String wuid, String userdn ) {
        // This filter needs only wsoMenuObject, unlike getWUDN, which also requires wsoACLObject,
        // so it can match entries that getWUDN would not.
        String searchText = "(&(objectClass=wsoMenuObject)(cn="+escapeFilterValue( wuid )+"))";
        String base = getMenuBase();
        String[] dn = m_ldap.searchEntry( base, searchText, LdapManager.SUBTREE_SCOPE );
        // No matching W/U means deny, and the manager's last error is logged at debug level.
        if ( dn.length == 0 ) {
            m_log.debug("W/U not found");
            m_log.debug( m_ldap.getLastError() );
            return false;
        }
        String wudn = dn[0];
        m_log.debug("wudn: "+wudn);

        return super.isAllowUserDN( wudn, userdn );
    }

    public boolean isAllow( String wuid, String uid )
    {
        // Resolves the uid to a user DN, then applies the same check as isAllowUserDN.
        String userdn = getUserDN( uid );
        return isAllowUserDN( wuid, userdn );
    }

    /**
     * Return if user dn is allowed the W/U object and the W/U object is running.
     * @param wuid W/U id
     * @param userdn User object dn
     * @return TRUE or FALSE
     */
    public boolean isAllowRunningUserDN( String wuid, String userdn ) {
        // Both checks must pass, and the running check is made only after access has been granted.
        String wudn = getWUDN( wuid );
        if ( ! super.isAllowUserDN( wudn, userdn ) ) {
            return false;
        }
        if ( ! super.isRunning( wudn ) ) {
            return false;
        }
        return true;
    }

    public boolean isAllowRunning( String wuid, String uid )
    {
        String userdn = getUserDN( uid );
        return isAllowRunningUserDN( wuid, userdn );
    }

    /**
     * Finds every W/U under the menu base whose wsoUser attribute equals the given user DN,
     * escaped for the filter, and returns one map per entry.
     */
    public Properties[] getUserDNWUs( String userdn ) {
        Vector vec = new Vector();
        
        String searchText = "(wsoUser="+escapeFilterValue( userdn )+")";
        String base = getMenuBase();
        String[] dn = m_ldap.searchEntry( base, searchText, LdapManager.SUBTREE_SCOPE );
        for( int i=0; i<dn.length; i++ ) {
            Properties pp = getPropertiesDN( dn[i] );
            vec.add( pp );
        }

        Properties[] ret = new Properties[ vec.size() ];
        return (Properties[])vec.toArray( ret );
    }

    /**
     * Same as getUserDNWUs, but matches the wsoGroup attribute against a group DN.
     */
    public Properties[] getGroupDNWUs( String groupdn ) {
        Vector vec = new Vector();
        
        String searchText = "(wsoGroup="+escapeFilterValue( groupdn )+")";
        String base = getMenuBase();
        String[] dn = m_ldap.searchEntry( base, searchText, LdapManager.SUBTREE_SCOPE );
        for( int i=0; i<dn.length; i++ ) {
            Properties pp = getPropertiesDN( dn[i] );
            vec.add( pp );
        }

        Properties[] ret = new Properties[ vec.size() ];
        return (Properties[])vec.toArray( ret );
    }

    /**
     * Returns the first matching DN, or an empty string rather than null when nothing matches.
     */
    public String getWUDN( String wuid )
    {
        String base = getMenuBase();
        String searchText = "(&(&(objectClass=wsoACLObject)(objectClass=wsoMenuObject))(cn="+escapeFilterValue( wuid )+"))";
        String[] dn = m_ldap.searchEntry( base, searchText, LdapManager.SUBTREE_SCOPE );
        if ( dn.length == 0 ) {
            m_log.debug("search not found");
            m_log.debug( m_ldap.getLastError() );
            return "";
        }
        return dn[0];
    }

    /**
     * Escape the special characters of a value used in an LDAP search filter.
     */
    static String escapeFilterValue( String value ) {
        // A null value is returned unchanged.
        if ( value == null ) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<value.length(); i++ ) {
            char c = value.charAt( i );
            // Each character that is special in a search filter becomes a backslash plus its
            // two-digit hex code; for example, a*(b becomes a\2a\28b. Every other character is
            // copied as is.
            switch ( c ) {
                case '\\': sb.append( "\\5c" ); break;
                case '*': sb.append( "\\2a" ); break;
                case '(': sb.append( "\\28" ); break;
                case ')': sb.append( "\\29" ); break;
                case '\0': sb.append( "\\00" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

}
