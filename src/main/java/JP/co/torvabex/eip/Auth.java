/*
 * Holds one signed-in user's identity, read from an LDAP entry and cached in the HTTP session
 * under the "auth" attribute. The static getAuth builds it per request. It returns a cached
 * authenticated instance if there is one. Otherwise it takes a DN from the wso-user-dn header or,
 * failing that, from an LDAP uid search on the container's remote user, then loads the entry
 * through setLdif and sets the last-login time. When a substitute Auth is set, most getters answer
 * with the substitute's values, while getOrgUid, getOrgDN and getLogUid keep the original user
 * visible.
 */
package JP.co.torvabex.eip;

import JP.co.torvabex.ldap.LdapManager;
import JP.co.torvabex.ldap.LdifProperties;
import JP.co.torvabex.ldap.TimeUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

public class Auth implements HttpSessionBindingListener , Serializable
{
	private static final long serialVersionUID = 2514376081309075622L;
	/**
	 * Used both to parse the last-login header in getAuth and to format getWSOLastLogin, always
	 * with Locale.US so day and month names are English whatever the server default is.
	 */
	public static final String WSO_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	private String dn = "";
	private String uid = "";
	private String userName = "";
	private String userNameEn = "";
	/**
	 * Starts as the JVM default; getAuth replaces it with the request's locale, and getUserName
	 * uses it to choose between cn and sn.
	 */
	private Locale locale = Locale.getDefault();
	private String employeeNumber = "";
	private String employeeTypeNumber = "";
	private String companyNumber = "";
	private String mail = "";
	/**
	 * LDAP time string from wsoPwdExpireTime; null or empty makes isValidPassword skip the time
	 * check.
	 */
	private String passwordLimitTime = "";
	/**
	 * Neither getAuth nor setLdif sets this; only setPwdNoExpire changes it, and true makes
	 * isValidPassword pass without looking at passwordLimitTime.
	 */
	private boolean pwdNoExpire = false;
	private String lastLogin = "";
	private String sessionID = "";
	/**
	 * When non-null, most getters delegate here. getSessionID, isPwdNoExpire and isTougouUser
	 * still read this object's own fields, and every setter writes only this object.
	 */
	private Auth substituteAuth = null;
	private static Logger log = Logger.getLogger(Auth.class);


	public Auth() {
	}

	/**
	 * A null DN is replaced by an empty string so the parsing below can run; the other arguments
	 * are stored as given.
	 */
	public Auth( String userDN, String userName,String companyNumber, String employeeTypeNumber, String wsid )
	{
		super();
		this.dn = userDN;
		if( this.dn== null) this.dn = "";
		// indexOf gives -1 when "uid=" is missing (start 3) and a larger start when it appears
		// later, so start equals 4 only if the DN begins with "uid=". Example:
		// "uid=taro,ou=People" gives start 4, end 8, uid "taro".
		int start = dn.indexOf("uid=" ) + "uid=".length();
		if( start == "uid=".length() )
		{
			int end   = dn.indexOf( "," , start);
			// Rejects a DN with no comma after the value (end is -1) and an empty value such as
			// "uid=,ou=x" (end equals start); uid then stays empty.
			if( start<end )
			{
				uid = dn.substring( start , end );
			}
		}

		this.userName = userName;
		this.companyNumber = companyNumber;
		this.employeeTypeNumber = employeeTypeNumber;
		this.sessionID = wsid;
	}

	/**
	 * Reads through getDN and getUid, so with a substitute set the substitute's DN and uid decide.
	 * getAuth caches only instances that pass this.
	 */
	public boolean isAuthenticated()
	{
		if( (getDN()!= null) && ( getDN().length() > 0)
			&& (getUid()!= null) && ( getUid().length() > 0)
			 )
		{
			return true;
		}
		return false;
	}

	public String toString() {
		return   dn +", "
				+ userName +", "
				+ employeeTypeNumber+", "
				+ companyNumber +", "
				+ employeeNumber +", "
				+ mail +", "
				+ lastLogin;
	}

	public String getCompanyNumber() {
		if( isSubstitute() )
		{
			return substituteAuth.getCompanyNumber();
		}
		return companyNumber;
	}

	public String getDN() {
		if( isSubstitute() )
		{
			return substituteAuth.getDN();
		}
		return dn;
	}

	public String getEmployeeNumber() {
		if( isSubstitute() )
		{
			return substituteAuth.getEmployeeNumber();
		}
		return employeeNumber;
	}

	public String getEmployeeTypeNumber() {
		if( isSubstitute() )
		{
			return substituteAuth.getEmployeeTypeNumber();
		}
		return employeeTypeNumber;
	}

	public String getUserName() {
		if( isSubstitute() )
		{
			// Passes this object's locale, not the substitute's, so the substitute's name is shown
			// in the current viewer's language.
			return substituteAuth.getUserName(locale);
		}
		// Only an exact match with Locale.JAPANESE ("ja") or Locale.JAPAN ("ja_JP") returns cn;
		// any other locale, including other Japanese variants, returns sn.
		if (locale.equals(Locale.JAPANESE) )
		{
			return userName;
		}
		else if (locale.equals(Locale.JAPAN) )
		{
			return userName;
		}
		else
		{
			return userNameEn;
		}
	}

	public String getUserName(Locale locale) {
		if( isSubstitute() )
		{
			return substituteAuth.getUserName(locale );
		}
		if (locale.equals(Locale.JAPANESE) )
		{
			return userName;
		}
		else if (locale.equals(Locale.JAPAN) )
		{
			return userName;
		}
		else
		{
			return userNameEn;
		}
	}

	public String getUid() {
		if( isSubstitute() )
		{
			return substituteAuth.getUid();
		}
		return uid;
	}
	public boolean isValidPassword()
	{
		if( isSubstitute() )
		{
			return substituteAuth.isValidPassword();
		}
		if( isPwdNoExpire() == true )
		{
			return true;
		}
		if( (passwordLimitTime== null) || ( passwordLimitTime.equals("") ))
		{
			return true;
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			String str = TimeUtil.Calendar2LdapTime(cal);
			// The current time from TimeUtil.Calendar2LdapTime is compared as a string, so the
			// password stays valid up to and including the limit. The ordering holds only while
			// passwordLimitTime uses that same fixed-width format.
			if( str.compareTo(passwordLimitTime) <=0 )
			{
				return true;
			}
			return false;
		}
	}

	public boolean isFirstLogin()
	{
		if( isSubstitute() )
		{
			return substituteAuth.isFirstLogin();
		}
		// Any missing or empty cn, last login or mail, or a cn of the literal "none", counts as a
		// first login.
		if( userName== null)
		{
			return true;
		}
		if( userName.equals(""))
		{
			return true;
		}
		if( userName.equals("none"))
		{
			return true;
		}
		if( lastLogin== null)
		{
			return true;
		}
		if( lastLogin.equals(""))
		{
			return true;
		}
		if( mail== null)
		{
			return true;
		}
		if( mail.equals(""))
		{
			return true;
		}
		return false;
	}
	/**
	 * True when employeeNumber is non-empty. Unlike most getters, it reads this object's own field
	 * even when a substitute is set.
	 */
	public boolean isTougouUser()
	{
		if( employeeNumber== null)
		{
			return false;
		}
		if( employeeNumber.equals(""))
		{
			return false;
		}
		return true;
	}

	public String getPasswordLimitTime() {
		if( isSubstitute() )
		{
			return substituteAuth.getPasswordLimitTime();
		}
		return passwordLimitTime;
	}

	public void setPasswordLimitTime(String passwordLimitTime) {
		this.passwordLimitTime = passwordLimitTime;
	}

	public String getDn() {
		if( isSubstitute() )
		{
			return substituteAuth.getDn();
		}
		return dn;
	}

	/**
	 * Setters store values as given, with no null-to-empty conversion; setDn does not re-derive
	 * uid the way the constructor does.
	 */
	public void setDn(String string) {
		dn = string;
	}

	public String getLastLogin() {
		if( isSubstitute() )
		{
			return substituteAuth.getLastLogin();
		}
		return lastLogin;
	}

	public void setLastLogin(String string) {
		lastLogin = string;
	}

	public String getMail() {
		if( isSubstitute() )
		{
			return substituteAuth.getMail();
		}
		return mail;
	}

	public void setMail(String string) {
		mail = string;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sid) {
		sessionID = sid;
	}

	public void setCompanyNumber(String string) {
		companyNumber = string;
	}

	public void setEmployeeNumber(String string) {
		employeeNumber = string;
	}

	public void setEmployeeTypeNumber(String string) {
		employeeTypeNumber = string;
	}

	public void setUid(String string) {
		uid = string;
	}

	public void setUserName(String string) {
		userName = string;
	}

	public void setUserNameEn(String string) {
		userNameEn = string;
	}

	/**
	 * 認証に必要な情報をEIPが求める形で返す
	 */
	public static Auth getAuth(HttpServletRequest request, Properties prop )
	{
		// session bean
		HttpSession session = request.getSession();
		// A cached instance that passes isAuthenticated ends the lookup without touching LDAP; an
		// unauthenticated one is rebuilt below.
		Auth auth = (Auth) session.getAttribute("auth");
		if( (auth!=null) && (auth.isAuthenticated()==true ))
		{
			return auth;
		}

		LdapManager ldap = null;
		try
		{
			ldap = new LdapManager( prop );
		}
		catch( Exception e )
		{
			log.error("ldap init error. ", e );
			// Returns the session value unchanged, which may be null or unauthenticated, so
			// callers have to check both.
			return auth;
		}

		String dn = request.getHeader(ConstEIP.WSO_USER_DN);
		log.debug(new StringBuffer(ConstEIP.WSO_USER_DN).append("=").append( dn ).toString());
		// A header DN is taken without any directory check; only when it is absent or empty is the
		// container's remote user searched for.
		if( (dn == null) || ( dn.equals("") ) )
		{
			String remoteUser = request.getRemoteUser();
			log.debug(new StringBuffer("remoteUser=").append(remoteUser).toString());
			if( (remoteUser != null) && ( ! remoteUser.equals("")) )
			{
				String base = prop.getProperty("eip-ldap.userBase","ou=People,ou=Master,o=WebSignOn,c=JP" );
				// The base falls back to the literal when the property is missing. Escaping keeps
				// filter characters in the name from changing the search: "a*" becomes
				// "(uid=a\2a)".
				String filter = new StringBuffer("(uid=").append( escapeFilterValue( remoteUser ) ).append(")").toString();
				String [] users = ldap.searchEntry( base, filter, LdapManager.SUBTREE_SCOPE );
				// Zero or several matches leave dn empty, so no Auth is built and the method
				// returns what the session held.
				if( users.length == 1 )
				{
					dn = users[0];
					log.info( new StringBuffer("trusted remoteUser.[").append(remoteUser).append("]" ).toString());
				}
				if( log.isDebugEnabled() == true )
				{
					log.debug(new StringBuffer("user found=").append( users.length ).toString());
					for( int i = 0; i < users.length; i++ )
					{
						log.debug( users[i]);
					}
				}
			}
		}
		else
		{
			String remoteAddr = request.getHeader( ConstEIP.WSO_REMOTE_ADDR );
			// The address only feeds the log line; a header value wins over the socket address.
			if( (remoteAddr == null) || (remoteAddr.equals(""))){ remoteAddr = request.getRemoteAddr();}
			log.info( new StringBuffer("trusted ").append(ConstEIP.WSO_USER_DN).append(".[")
				.append(dn).append("] ").append(remoteAddr).toString());
		}
		if( (dn != null) && ( ! dn.equals("") ) )
		{
			auth = new Auth();
			auth.setSessionID(request.getHeader(ConstEIP.WSO_SESSION_ID));
			auth.setLocale(request.getLocale());
			// setLdif fills every identity field from the entry, so uid here comes from the
			// entry's uid attribute, not from parsing the DN.
			LdifProperties ldif = ldap.getEntry( dn, ConstEIP.LDAP_USER_ATTRS);
			auth.setLdif( ldif );

			String wsoLastLogin = request.getHeader(ConstEIP.WSO_LAST_LOGIN);
			if( (wsoLastLogin!= null) && ( ! wsoLastLogin.equals("") ) )
			{
				// The Calendar starts at the current time; if parsing fails, the error is logged
				// and that current time becomes the stored last login.
				Calendar lastLogin = Calendar.getInstance();
				SimpleDateFormat wsoTime = new SimpleDateFormat( Auth.WSO_DATE_FORMAT, Locale.US);
				try
				{
					java.util.Date date = wsoTime.parse( wsoLastLogin);
					lastLogin.setTime( date);
				}
				catch (java.text.ParseException e)
				{
					log.error( new StringBuffer("wsoLastLogin=").append(wsoLastLogin).toString(), e);
				}
				log.debug(new StringBuffer("lastLogin=").append( TimeUtil.Calendar2String(lastLogin )).toString());

				auth.setLastLogin(TimeUtil.Calendar2LdapTime( lastLogin ));
			}
			else
			{
				// Without the header, the directory's wsoLastLogin is kept, which is the same
				// value setLdif already set.
				auth.setLastLogin( ldif.getString("wsoLastLogin"));
			}
			// Only authenticated instances are cached, so an entry with no uid is looked up again
			// on every request.
			if( auth.isAuthenticated() == true )
			{
				session.setAttribute("auth", auth );
			}
		}
		if( ldap != null ){ ldap.close();}
		return auth;
	}

	// LDAP フィルタの特殊文字をエスケープする
	private static String escapeFilterValue( String value )
	{
		// Each backslash, asterisk, parenthesis and NUL becomes a backslash plus two hex digits,
		// and other characters are copied; "a(b)" becomes "a\28b\29". The value must be non-null.
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			switch( c )
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	public String getWSOLastLogin()
	{
		if( isSubstitute() )
		{
			return substituteAuth.getWSOLastLogin();
		}
		// Turns the stored LDAP time back into header format; when the conversion yields null, the
		// method returns an empty string.
		Calendar cal = TimeUtil.LdapTime2Calendar( getLastLogin() );
		if( cal == null){ return "";}

		SimpleDateFormat df = new SimpleDateFormat( WSO_DATE_FORMAT, Locale.US);
		return df.format(cal.getTime());
	}

	public void setLdif(LdifProperties ldif)
	{
		// Overwrites dn, uid, names, numbers, mail, last login and password expiry. Locale,
		// sessionID, pwdNoExpire and the substitute are left alone. Each attribute read here has
		// to be among those requested in ConstEIP.LDAP_USER_ATTRS.
		setDn( ldif.getDN());
		setUid( ldif.getString("uid"));
		setUserName(ldif.getString("cn"));
		setUserNameEn(ldif.getString("sn"));
		setEmployeeNumber(ldif.getString("employeeNumber"));
		setMail(ldif.getString("mail"));

		setCompanyNumber(ldif.getString("kscmCompanyNumber"));
		setEmployeeTypeNumber(ldif.getString("kscmEmployeeTypeNumber"));

		setLastLogin(ldif.getString("wsoLastLogin"));
		setPasswordLimitTime( ldif.getString("wsoPwdExpireTime"));
	}

   /**
   * The Servlet API invokes this method on attribute corresponding an instance
   * of this class to a HttpSession.
   */
   public void valueBound (HttpSessionBindingEvent event)
   {
		log.info(event);
   }

  /**
  * The Servlet API invokes this method on attribute corresponding an instance
  * of this class to a HttpSession.
  */
  public void valueUnbound (HttpSessionBindingEvent event)
  {
		log.info(event );
  }

	public Locale getLocale()
	{
		if( isSubstitute() )
		{
			return substituteAuth.getLocale();
		}
		return locale;
	}
	public void setLocale( Locale locale)
	{
		this.locale = locale;
	}
	public Properties getProperties()
	{
		Properties prop = new Properties();
		// Keys mirror the LDAP attribute names. Values come through the delegating getters, so
		// with a substitute they describe the substitute, except "sid". The null checks matter
		// because Properties, a Hashtable, rejects null values.
		if( getUid()!= null ){ prop.setProperty( "uid", getUid()); }
		if( getDN()!= null ){ prop.setProperty( "dn", getDN());}
		if( getEmployeeTypeNumber()!= null ){ prop.setProperty( "kscmEmployeeTypeNumber", getEmployeeTypeNumber());}
		if( getCompanyNumber()!= null ){ prop.setProperty( "kscmCompanyNumber", getCompanyNumber());}
		if( getMail()!= null ){ prop.setProperty( "mail", getMail());}
		if( getLastLogin()!= null ){ prop.setProperty( "wsoLastLogin", getLastLogin());}
		if( getPasswordLimitTime()!= null ){ prop.setProperty( "wsoPwdExpireTime", getPasswordLimitTime());}
		if( getUserName()!= null ){ prop.setProperty( "cn", getUserName());}
		// Stores the locale's display name in the JVM default language, not its tag.
		if( getLocale()!= null ){ prop.setProperty( "locale", getLocale().getDisplayName());}
		if( getSessionID()!= null ){ prop.setProperty( "sid", getSessionID());}
		return prop;
	}
	public boolean isSubstitute()
	{
		if( substituteAuth != null )
		{
			return true;
		}
		return false;
	}
	public void setSubstitute( Auth auth )
	{
		// Passing null switches every delegating getter back to this object's own fields.
		this.substituteAuth = auth;
	}
	public boolean isPwdNoExpire()
	{
		return pwdNoExpire;
	}
	public void setPwdNoExpire( boolean noExpire )
	{
		this.pwdNoExpire = noExpire;
	}
	/**
	 * Returns this object's own uid, and the next method its own DN, ignoring any substitute.
	 */
	public String getOrgUid()
	{
		return uid;
	}
	public String getOrgDN()
	{
		return dn;
	}
	public String getLogUid()
	{
		// Example: own uid "taro" substituting for "hanako" gives "taro(hanako)", and without a
		// substitute just "taro"; a null uid prints as "null".
		return new StringBuffer( String.valueOf( uid ) ).append( (isSubstitute()==true)?new StringBuffer("(").append( substituteAuth.getUid() ).append(")" ).toString():"").toString();
	}
}
