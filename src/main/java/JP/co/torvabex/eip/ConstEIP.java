/*
 * Shared string constants: configuration keys for LDAP base DNs, names of request headers, a
 * regular expression, and the attribute list requested when a user entry is read. Auth.getAuth
 * reads the wso-user-dn, wso-remote-addr, wso-session-id and wso-last-login headers and passes
 * LDAP_USER_ATTRS to LdapManager.getEntry.
 */
package JP.co.torvabex.eip;

public class ConstEIP {

	// LDAP properies Key
	// configs
	// eip-ldap
	public static final String CONFIG_KEY_LDAP_USER_BASE = "eip-ldap.userBase"; 
	/**
	 * These keys, like eip-ldap.userBase above, name base DNs in the configuration Properties;
	 * Auth.getAuth spells the user-base key as its own literal with a built-in default.
	 */
	public static final String CONFIG_KEY_LDAP_GROUP_BASE = "eip-ldap.groupBase";
	public static final String CONFIG_KEY_LDAP_MENU_BASE = "eip-ldap.menuBase";
	public static final String CONFIG_KEY_LDAP_ACL_BASE = "eip-ldap.aclBase";
	public static final String CONFIG_KEY_LDAP_SESSION_BASE = "eip-ldap.sessionBase";
	
	/**
	 * With String.matches, the leading and trailing ".*" let the pattern span the whole input, so
	 * it matches any string containing a dollar sign.
	 */
	public static final String WUID_BAD_PATTERN = ".*\\$.*";

	// ------------ WSO Header 認証関連情報 --------------
	public static final String WSO_HOST = "wso-host";
	public static final String WSO_SCHEME = "wso-scheme";
	public static final String WSO_REMOTE_ADDR = "wso-remote-addr";
	/**
	 * Auth.getAuth accepts a non-empty value of this header as the user's DN with no directory
	 * search.
	 */
	public static final String WSO_USER_DN = "wso-user-dn";
	public static final String WSO_SESSION_ID = "wso-session-id";
	public static final String WSO_USER_MAIL = "wso-user-mail";
	/**
	 * Its value is parsed with Auth.WSO_DATE_FORMAT in Locale.US.
	 */
	public static final String WSO_LAST_LOGIN = "wso-last-login";
	public static final String WSO_BASE_URL = "wso-base-url";
	public static final String WSO_TOP_URI = "wso-top-uri";
 
	public static final String WSO_USER_NAME_JP = "wso-user-name-jp";
	public static final String WSO_USER_NAME_US = "wso-user-name-us";
	public static final String WSO_USER_NAME_KANA = "wso-user-name-kana";
	public static final String WSO_USER_EMPLOYEE_NUMBER = "wso-user-employee-number";
	public static final String WSO_USER_EMPLOYEE_TYPER = "wso-user-employee-type-number";
	public static final String WSO_USER_OFFICE_CODE = "wso-user-office-code";

	/**
	 * Passed to LdapManager.getEntry in Auth.getAuth. Auth.setLdif reads nine of these (uid, cn,
	 * sn, employeeNumber, mail, kscmCompanyNumber, kscmEmployeeTypeNumber, wsoLastLogin,
	 * wsoPwdExpireTime), so dropping one stops that value being requested.
	 */
	public static final String[] LDAP_USER_ATTRS = 
	{	"uid"	,
		"languageCode"	,
		"c"	,
		"kscmCompanyNumber"	,
		"kscmHeadquarterNumber"	,
		"kscmHeadquarterName"	,
		"kscmOfficeNumber"	,
		"kscmOfficeName"	,
		"kscmDepartmentNumber"	,
		"kscmDepartmentName"	,
		"kscmDepartmentBranch"	,	//:: 代表部署を識別するフラグ
		"kscmDepartmentLevel",	// 部署の階層
		"employeeNumber"	,
		"kscmEmployeeTypeNumber"	,
		"kscmEmployeeTypeName"	,
		"cn"	,
		"sn"	,
		"kscmUserKanaName"	,
		"telephoneNumber"	,	
		"internalTelephoneNumber"	,	
		"facsimileTelephoneNumber"	,	
		"mobile"	,
		"mail"	,
		"email"	,
		"wsoLastLogin",
		"wsoPwdExpireTime",	
		"wsoPwdChangedTime",	
		"wsoPwdHistory"	};

}
