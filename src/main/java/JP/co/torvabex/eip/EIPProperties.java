/*
 * Extends Properties with lookups that fall back from the most specific key to the plain key. One
 * overload builds suffixes from a user's employee type, company number and uid. The other builds
 * them from a locale and then its language. Both treat an empty string as not found and use the
 * caller's default only at the final plain-key lookup.
 */
package JP.co.torvabex.eip;

import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class EIPProperties extends Properties {
	private static Logger log = Logger.getLogger(EIPProperties.class);

	public EIPProperties() {
	}
	
	public EIPProperties( Properties defaultProperties )
	{
		// Every lookup here falls back to this defaults table through Properties' own chaining.
		super( defaultProperties );
	}
	// key.従業員区分.会社番号.uid → key.従業員区分.会社番号 → key.従業員区分 → key の順に探す
	public String getProperty(Auth auth, String key, String defaultValue)
	{
		// Without a user, this is an ordinary lookup.
		if( auth == null )
		{
			return super.getProperty( key, defaultValue );
		}
		// Example: key "menu.url", type "01", company "100", uid "taro" gives
		// "menu.url.01.100.taro". Null getter values are appended as "null".
		String keyuid = new StringBuffer( String.valueOf( key )).append(".").append(auth.getEmployeeTypeNumber()).append(".").append(auth.getCompanyNumber()).append(".").append( auth.getUid()).toString();
		String prop = super.getProperty( keyuid, "");

		// An empty string counts as absent, so a key set to "" falls through to the next, less
		// specific one.
		if( prop.equals("") )
		{
			keyuid = new StringBuffer( String.valueOf( key )).append(".").append(auth.getEmployeeTypeNumber()).append(".").append(auth.getCompanyNumber()).toString();
			prop = super.getProperty( keyuid, "");
		}
		
		if( prop.equals("") )
		{
			keyuid = new StringBuffer( String.valueOf( key )).append(".").append(auth.getEmployeeTypeNumber()).toString();
			prop = super.getProperty( keyuid, "");
		}
		
		if( prop.equals("") )
		{
			// defaultValue is applied only here; the earlier steps use "" as their miss marker.
			prop = super.getProperty( key, defaultValue );
		}
		return prop;
	}
	// key.locale → key.言語 → key の順に探す
	public String getProperty(Locale locale, String key, String defaultValue)
	{
		// Without a locale, this is an ordinary lookup.
		if( locale == null )
		{
			return super.getProperty( key, defaultValue );
		}
		
		String prop = "";
		// Locale's toString gives the tag with an underscore: Locale.JAPAN tries "title.ja_JP",
		// then "title.ja", then "title". Each attempt is logged at debug level.
		String localeKey = new StringBuffer( String.valueOf( key )).append(".").append(locale ).toString();
		prop = super.getProperty( localeKey, "");
		log.debug( new StringBuffer( String.valueOf( localeKey )).append("=").append( prop ).toString());
		if( prop.equals("") )
		{
			localeKey = new StringBuffer( String.valueOf( key )).append(".").append( locale.getLanguage() ).toString();
			prop = super.getProperty( localeKey, "");
			log.debug( new StringBuffer( String.valueOf( localeKey )).append("=").append( prop ).toString());
		}
		
		if( prop.equals("") )
		{
			localeKey = key;
			prop = super.getProperty( localeKey, defaultValue );
			log.debug( new StringBuffer( String.valueOf( localeKey )).append("=").append( prop ).toString());
		}
		return prop;
	}
}
