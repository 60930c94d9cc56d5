/*
 * Wraps one JNDI LDAP context to read, create, change, delete and search directory entries, with
 * callers always giving absolute DNs. Each operation turns its DN into a name relative to the
 * context with abs2rel and escape, then calls the context; search results come back relative to
 * the search base and are rebuilt into absolute DNs by appending the caller's base. Apart from the
 * Properties constructor, failures do not propagate: methods catch the exception, store its text
 * in m_lastError, log it, and return false, an empty or partial array, or an object holding only
 * the DN. The context is the shared state, set by a constructor or init and released by close. The
 * sorted searches put a sort control on it and clear it again when they finish.
 */
package JP.co.torvabex.ldap;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.SortKey;

import org.apache.log4j.Logger;

/**
 * LDAPを操作するクラス。<br>
 */
public class LdapManager {
    /**
	 * LDAPコンテキスト。<br>
	 * names of attributes are case insensitive.<br>
	 * Property<br>
	 * java.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory<br>
	 * java.naming.provider.url=ldap://Host:Port/BaseDN
	 */
    private LdapContext m_ctx = null;

    /**
     * Text of the latest caught exception; successful operations leave it as it is, so it
     * describes the most recent failure rather than the most recent call, and only a successful
     * close() resets it to empty.
     */
    private String m_lastError = "";

    /** Logger */
    static Logger m_log = Logger.getLogger(LdapManager.class);

    /** 検索範囲 */
    public static final int OBJECT_SCOPE = 0;
    /**
     * OBJECT_SCOPE, ONELEVEL_SCOPE and SUBTREE_SCOPE hold the same values as the SearchControls
     * constants of those names, so the scope arguments of the search methods are passed straight
     * to setSearchScope.
     */
    public static final int ONELEVEL_SCOPE = 1;
    public static final int SUBTREE_SCOPE = 2;

    /**
     * デフォルト構造のインスタンスを生成する。<br>
     * 
     * @see LdapManager#init(Properties)
     */
    public LdapManager() {
    }

    /**
     * デフォルト構造のインスタンスを生成し、接続する。<br>
     * 
     * @param props
     *            パラメータ
     * @throws Exception
     *             接続失敗時
     * @see LdapManager#init(Properties)
     */
    public LdapManager(Properties props) throws Exception {
        // init reports failure only through its return value and m_lastError, so the constructor
        // turns a false result into an Exception carrying that message.
        if (init(props) == false)
            throw new Exception(m_lastError);
    }

    /**
     * 初期化済みのLdapContextによるインスタンスを生成する。<br>
     * 
     * @param ctx
     *            LdapContext
     */
    public LdapManager(LdapContext ctx) {
        // The given context becomes this instance's context as is; a later close() or init()
        // closes it, so the caller hands over its lifetime.
        m_ctx = ctx;
    }

    /**
     * インスタンスを初期化する。<br>
     * 
     * @param props
     *            パラメータ
     * @return 成功時はtrue
     */
    public boolean init(Properties props) {
        boolean ret = false;

        // Closing first means re-initialising an instance replaces its previous connection instead
        // of leaving it open.
        close();

        try {
            // No connection controls are passed; everything the connection needs, such as the
            // provider URL and factory, comes from the Properties used as the JNDI environment.
            Control[] ctls = new Control[0];

            m_ctx = new InitialLdapContext(props, ctls);

            m_log.debug("connected. "
                    + props.getProperty("java.naming.provider.url"));

            ret = true;

        } catch (Exception e) {
            // If close() above had cleared m_ctx, a failure here leaves it null, and later
            // operations fail until init succeeds.
            m_lastError = e.toString();
            m_log.fatal("LdapManagerの初期化に失敗しました");
            m_log.fatal(m_lastError);
        }

        return ret;
    }

    /**
     * LdapContextを取得する。<br>
     * 
     * @return LdapContext
     */
    public DirContext getContext() {
        // Returns the shared context itself, so anything a caller does to it, such as setting
        // request controls, affects this instance too; it is null before init or after a
        // successful close.
        return m_ctx;
    }

    /**
     * 終了処理を行う。<br>
     */
    public void close() {
        // Closing an instance with no context, or one already closed, does nothing and keeps
        // m_lastError as it was.
        if (m_ctx == null)
            return;

        try {
            m_ctx.close();
            // m_ctx is cleared only when close succeeds; if close throws, the field keeps the old
            // context and m_lastError holds the failure.
            m_ctx = null;
            m_lastError = "";

            m_log.debug("closed.");
        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.fatal(m_lastError, e);
        }
    }

    /**
     * 最後に発生した例外のメッセージを取得する。<br>
     * 
     * @return 最後に発生した例外のメッセージ
     */
    public String getLastError() {
        return m_lastError;
    }

    /**
     * 本インスタンスのベースDNを取得する。<br>
     * ベースDNとは本ldapManagerによる操作のルートとなるDNのことをいう。<br>
     * 
     * @return ベースDN
     * @see DirContext#getNameInNamespace
     */
    public String getBaseDN() {
        try {
            // getNameInNamespace gives the full DN of the context, which abs2rel strips from
            // incoming DNs; on failure, for example with no context, the empty result leaves
            // abs2rel with only a bare comma to strip.
            return m_ctx.getNameInNamespace();
        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.fatal(m_lastError);
            return "";
        }
    }

    /**
     * 本インスタンスの名前を取得する。<br>
     * 
     * @return 名前
     * @see DirContext#getNameInNamespace
     */
    public String getName() {
        try {
            // Same call and same empty-string result on failure as getBaseDN.
            return m_ctx.getNameInNamespace();
        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.fatal(m_lastError);
            return "";
        }
    }

    /**
     * 指定されたDNを持つオブジェクトがLDAP上に存在するか確認する。<br>
     * 
     * @param dn
     *            DN(絶対)
     * @return 存在した場合はtrue
     */
    public boolean isExistEntry(String dn) {
        boolean ret = false;

        // Callers pass absolute DNs while the context resolves names relative to its own base DN,
        // so the base suffix is removed first; escape then keeps any '/' from being read as a JNDI
        // composite-name separator.
        dn = abs2rel(dn);
        dn = escape(dn);

        try {
            Attributes attrs = m_ctx.getAttributes(dn);

            NamingEnumeration enumAttr = attrs.getAll();

            // A missing entry makes getAttributes throw, which ends in the catch; an entry that
            // exists yields a non-null enumeration, so reaching this line means true.
            ret = (enumAttr != null);

        } catch (Exception e) {
            // Any lookup failure, not only a missing entry, reads as false, and m_lastError is not
            // updated here.
            ret = false;
        }

        return ret;
    }

    /**
     * 指定されたDNのオブジェクトの全てのAttributeを取得する。<br>
     * 
     * @param dn
     *            DN(絶対)
     * @return 属性値
     */
    public LdifProperties getEntry(String dn) {
        m_log.debug("(all attrs) dn=" + dn);

        // The relative form is used only for the lookup; the caller's absolute dn is what gets
        // stored on the result.
        String dnRel = abs2rel(dn);

        LdifProperties ldif = new LdifProperties();

        try {
            Attributes attrs = m_ctx.getAttributes(escape(dnRel));

            ldif = getLdifProperties(attrs);

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.info("dn=[" + dn + "]" + m_lastError);
            m_log.debug(m_lastError);
        }

        // The DN is set even when the lookup failed, so a failed lookup still returns a non-null
        // object holding just the DN and no attributes.
        ldif.setDN(dn);

        return ldif;
    }

    /**
     * 指定されたDNの指定されたAttributeを取得する。<br>
     * 
     * @param dn
     *            DN
     * @param attrIds
     *            attribute strings
     * @return 属性そのもの
     */
    public LdifProperties getEntry(String dn, String[] attrIds) {
        m_log.debug("dn=" + dn);

        LdifProperties ldif = new LdifProperties();

        String dnRel = abs2rel(dn);

        try {
            // Only the listed attribute ids are requested; ids the entry lacks are simply absent
            // from the result rather than causing an error.
            Attributes attrs = m_ctx.getAttributes(escape(dnRel), attrIds);

            ldif = getLdifProperties(attrs);

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.info("dn=[" + dn + "]" + m_lastError);
            m_log.debug(m_lastError, e);
        }

        ldif.setDN(dn);

        return ldif;
    }

    /**
     * 指定されたDNを新規に登録する。<br>
     * 値が空文字列のみの属性は登録しない。
     * 
     * @param ldif
     *            LdifProperties
     * @return 成功した場合はtrue
     */
    public boolean createEntry(LdifProperties ldif) {
        boolean ret = false;

        String dn = ldif.getDN();

        try {
            Attributes attrs = new BasicAttributes();

            for (Enumeration enumeration = ldif.keys(); enumeration
                    .hasMoreElements();) {
                String name = (String) enumeration.nextElement();
                String[] values = ldif.get(name);

                Attribute attr = new BasicAttribute(name);

                // valid records whether any value was non-empty, so an attribute whose values are
                // all empty strings is left out of the new entry. For example values {"", "x"} add
                // only "x", while {""} adds no attribute at all.
                boolean valid = false;
                for (int i = 0; i < values.length; i++) {
                    if (values[i].length() > 0) {
                        attr.add(values[i]);
                        valid = true;
                    }

                }

                if (valid) {
                    attrs.put(attr);
                }

            }

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            // createSubcontext adds the entry under the relative, escaped DN; an entry that
            // already exists, or attributes the server's schema rejects, make it throw and the
            // method returns false.
            m_ctx.createSubcontext(dnRel, attrs);

            ret = true;

            m_log.info("dn=[" + dn + "] " + " created.");

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.error("dn=[" + dn + "] " + m_lastError);
            // At debug level every attribute of the rejected set is written out, one line each via
            // getString, to show what the server refused.
            if (m_log.isDebugEnabled() == true) {
                for (Enumeration enumeration = ldif.keys(); enumeration
                        .hasMoreElements();) {
                    String name = (String) enumeration.nextElement();

                    m_log.debug(name + ": " + ldif.getString(name));
                }
            }

            m_log.debug(m_lastError, e);

        }

        return ret;
    }

    /**
     * 指定されたDNの指定されたLdifPropertiesによりAttributeを更新する。<br>
     * DirContext.modifyAttributes(DN,DirContext.REPLACE_ATTRIBUTE,Attributes)<br>
     * 全てのAttributeが有効なものとして扱う。
     * 
     * @param ldif
     *            LdifProperties
     * @return 成功した場合はtrue
     */
    public boolean modifyEntry(LdifProperties ldif) {
        boolean ret = false;

        String dn = ldif.getDN();

        try {
            Attributes attrs = new BasicAttributes();

            for (Enumeration enumeration = ldif.keys(); enumeration
                    .hasMoreElements();) {
                String name = (String) enumeration.nextElement();
                String[] values = ldif.get(name);

                Attribute attr = new BasicAttribute(name);

                // Empty strings are dropped as in createEntry, but the attribute is still put
                // below even when no values remain.
                for (int i = 0; i < values.length; i++) {
                    if (values[i].length() > 0) {
                        attr.add(values[i]);
                        m_log.debug(name + ": " + values[i]);
                    }

                }

                // With REPLACE_ATTRIBUTE an attribute with no values is removed from the entry, so
                // a key whose values are all empty clears that attribute on the server; attributes
                // not named in the LdifProperties are left untouched.
                attrs.put(attr);

            }

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            // All attributes go in one modifyAttributes call, which the server applies as a single
            // modify operation: one rejected attribute fails the whole change and the method
            // returns false.
            m_ctx.modifyAttributes(dnRel, DirContext.REPLACE_ATTRIBUTE, attrs);

            ret = true;

            m_log.info("dn=[" + dn + "]" + " modified.");

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.error("dn=[" + dn + "]" + m_lastError + " " + m_lastError);
            m_log.debug(m_lastError, e);

        }

        return ret;
    }

    /**
     * 指定されたDNのオブジェクトを削除する。<br>
     * 指定したDNをブランチとして最下層まで削除する。
     * 
     * @param dn
     *            DN(絶対)
     * @return 成功した場合はtrue
     * 
     * @see DirContext#destroySubcontext (String)
     */
    public boolean deleteEntry(String dn) {
        boolean ret = false;

        try {
            // Children are found with a one-level search and deleted first, recursively, because
            // an LDAP entry that still has children cannot be deleted. For "ou=a,dc=x" with child
            // "cn=b,ou=a,dc=x", which has child "cn=c,cn=b,ou=a,dc=x", the order is c, then b,
            // then a.
            String[] sub = searchEntry(dn, "(objectclass=*)", ONELEVEL_SCOPE);
            for (int i = 0; i < sub.length; i++) {
                // The first child that fails stops the whole delete with false, leaving this entry
                // and the siblings not yet visited in place; children already deleted stay
                // deleted.
                ret = deleteEntry(sub[i]);
                if (!ret)
                    return ret;
            }

            // If the child search itself failed it returned an empty array, so no children are
            // tried and the method goes straight to this entry.
            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            // Reached only after every child was deleted successfully.
            m_ctx.destroySubcontext(dnRel);

            ret = true;

            m_log.info("dn=[" + dn + "]" + " deleted.");

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.error("dn=[" + dn + "]" + m_lastError + " " + m_lastError);
            m_log.debug(m_lastError, e);

        }

        return ret;
    }

    /**
     * 指定したDNの指定した属性の値を全て取得する。<br>
     * 
     * @param dn
     *            DN(絶対)
     * @param name
     *            属性名
     * @return String[]
     */
    public String[] getAttributeValues(String dn, String name) {
        m_log.debug("dn=" + dn);

        Vector vec = new Vector();

        try {
            // Only this one attribute is requested from the entry.
            String[] attrIds = { name };

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            Attributes attrs = m_ctx.getAttributes(dnRel, attrIds);

            Attribute attr = attrs.get(name);
            // A missing attribute gives an empty array; a missing entry throws and also ends as an
            // empty array through the catch.
            if (attr == null) {
                return new String[0];
            }

            for (NamingEnumeration enumValue = attr.getAll(); enumValue
                    .hasMore();) {
                Object obj = enumValue.next();
                String value = "";

                // Each value becomes one element: strings as they are, byte arrays from binary
                // attributes decoded with the platform default charset, and null or any other type
                // as an empty string, so every value read adds exactly one element.
                if (obj == null) {
                    value = "";

                } else if (obj instanceof String) {
                    value = (String) obj;

                } else if (obj.getClass().isArray()) {
                    value = new String((byte[]) obj);

                } else {
                    value = "";

                }

                vec.add(value);

            }

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.info(m_lastError + " dn=[" + dn + "]" + ",name=" + name
                    + " " + m_lastError);
            m_log.debug(m_lastError, e);

        }

        // If an exception occurs partway through, the values read before it are still returned.
        String[] ret = new String[vec.size()];

        return (String[]) vec.toArray(ret);
    }

    /**
     * 指定されたDNの新しいAttribute(both key, value)に値を追加する。<br>
     * 
     * @param dn
     *            DN(絶対)
     * @param name
     *            追加する属性のキー名
     * @param value
     *            追加する属性の値
     * @return 成功した場合はtrue
     */
    public boolean addAttributeValue(String dn, String name, String value) {
        boolean ret = false;

        try {
            Attributes attrs = new BasicAttributes();

            Attribute attr = new BasicAttribute(name);
            attr.add(value);
            attrs.put(attr);

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            // ADD_ATTRIBUTE adds this single value to the attribute, creating the attribute if it
            // is absent; a value that is already present is refused by the server and the method
            // returns false.
            m_ctx.modifyAttributes(dnRel, DirContext.ADD_ATTRIBUTE, attrs);

            ret = true;

            m_log.info("dn=[" + dn + "]" + name + "=" + value);

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.error("dn=[" + dn + "]" + name + "=" + value + " "
                    + m_lastError);
            m_log.debug(m_lastError, e);
        }

        return ret;
    }

    /**
     * 指定されたDNの既存Attribute(both key, value)を削除する。<br>
     * 
     * @param dn
     *            DN(絶対)
     * @param name
     *            削除する属性のキー名
     * @param value
     *            削除する属性の値
     * @return 削除に成功した場合はtrue
     */
    public boolean removeAttributeValue(String dn, String name, String value) {
        boolean ret = false;

        try {
            Attributes attrs = new BasicAttributes();

            Attribute attr = new BasicAttribute(name);
            attr.add(value);
            attrs.put(attr);

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            // REMOVE_ATTRIBUTE with one value removes only that value and keeps the attribute's
            // other values; a value that is not present is reported as an error by the server and
            // the method returns false.
            m_ctx.modifyAttributes(dnRel, DirContext.REMOVE_ATTRIBUTE, attrs);

            ret = true;

            m_log.info("dn=[" + dn + "]" + name + "=" + value);

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.error("dn=[" + dn + "]" + name + "=" + value + " "
                    + m_lastError);
            m_log.debug(m_lastError, e);
        }

        return ret;
    }

    /**
     * 指定されたDNのAttributeの値を置き換える。<br>
     * 値が空文字列の場合は値なしで置き換える。
     * 
     * @param dn
     *            DN(絶対)
     * @param name
     *            属性のキー名
     * @param value
     *            属性の値
     * @return 成功した場合はtrue
     */
    public boolean modifyAttributeValue(String dn, String name, String value) {
        boolean ret = false;

        try {
            Attributes attrs = new BasicAttributes();

            Attribute attr = new BasicAttribute(name);			
            // An empty value leaves the attribute with no values, which REPLACE_ATTRIBUTE treats
            // as removing it; otherwise all existing values are replaced. For example "" clears
            // the attribute and "x" leaves exactly {"x"}.
            if (value.length() > 0) {
                attr.add(value);
            }

            attrs.put(attr);

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            m_ctx.modifyAttributes(dnRel, DirContext.REPLACE_ATTRIBUTE, attrs);

            ret = true;

            m_log.info("dn=[" + dn + "]" + name + "=" + value);

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.error("dn=[" + dn + "]" + name + "=" + value + " "
                    + m_lastError);
            m_log.debug(m_lastError, e);
        }

        return ret;
    }

    /**
     * 指定されたname, valueがLDAP上に存在するか確認する。<b> 既存Attribute(both key,
     * value)からの検索
     * 
     * @param dn
     *            DN(絶対)
     * @param name
     *            属性のキー名
     * @param value
     *            属性の値
     * @return 存在した場合はtrue
     */
    public boolean isExistAttributeValue(String dn, String name, String value) {
        m_log.debug(dn + " " + name + "=" + value);

        boolean ret = false;

        // searchText is used only in the log; the real filter takes the value as argument {0},
        // which JNDI encodes, so characters such as '*' or '(' in the value are matched literally
        // instead of acting as filter syntax.
        String searchText = "(" + name + "=" + value + ")";
        String filterExpr = "(" + name + "={0})";
        Object[] filterArgs = { value };

        try {
            SearchControls constraints = new SearchControls();
            // Object scope tests only the entry named by dn, so the result is true only when that
            // entry exists and its attribute matches the value.
            constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
            // The single empty attribute id asks for no real attribute, since only whether a
            // result comes back matters.
            String[] attrs = { "" };
            constraints.setReturningAttributes(attrs);

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            NamingEnumeration enumResult = m_ctx
                    .search(dnRel, filterExpr, filterArgs, constraints);

            if (enumResult == null) {
                m_log.debug("  " + searchText + " No Search Result.");
                return ret;
            }

            // One result is enough; the enumeration is not read further.
            if (enumResult.hasMore()) {
                SearchResult sr = (SearchResult) enumResult.next();

                ret = (sr != null);
            }

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.info("dn=[" + dn + "]" + name + "=" + value + " "
                    + m_lastError);
            m_log.debug(m_lastError, e);
        }

        return ret;
    }

    /**
     * Same existence test as the overload above, but searchText is used as the complete filter
     * with no argument substitution, so any value inside it must already be escaped by the caller,
     * for example with encodeSearchText.
     */
    public boolean isExistAttributeValue(String dn, String searchText) {
        m_log.debug(dn + " " + searchText);

        boolean ret = false;

        try {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
            String[] attrs = { "" };
            constraints.setReturningAttributes(attrs);

            String dnRel = abs2rel(dn);
            dnRel = escape(dnRel);

            NamingEnumeration enumResult = m_ctx
                    .search(dnRel, searchText, constraints);

            if (enumResult == null) {
                m_log.info("searchText=[" + searchText + "] No Search Result.");
                return ret;
            }

            if (enumResult.hasMore()) {
                SearchResult sr = (SearchResult) enumResult.next();
                ret = (sr != null);
            }

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.info("dn=[" + dn + "]" + searchText + " " + m_lastError);
            m_log.debug(m_lastError, e);
        }

        return ret;
    }

    /**
     * LDAPを検索し、該当するエントリのDN(絶対)を返す。<br>
     * 
     * @param base
     *            DN(絶対)
     * @param searchText
     *            検索文字列
     * @param scope
     *            検索範囲
     * @return DN
     */
    public String[] searchEntry(String base, String searchText, int scope) {
        m_log.debug(base + " " + searchText);

        Vector vec = new Vector();

        String baseRel = abs2rel(base);
        baseRel = escape(baseRel);

        try {
            SearchControls constraints = new SearchControls();
            // With object scope, or with subtree scope when the base itself matches, the base
            // entry comes back with an empty relative name.
            constraints.setSearchScope(scope);
            String[] attrs = { "dn" };
            constraints.setReturningAttributes(attrs);

            NamingEnumeration enumResult = m_ctx.search(baseRel, searchText,
                    constraints);

            if (enumResult == null) {
                m_log.debug("  " + searchText + " No Search Result.");
                return new String[0];
            }

            while (enumResult.hasMore()) {
                SearchResult sr = (SearchResult) enumResult.next();

                // getName is relative to the search base, so the absolute DN is rebuilt by
                // appending the caller's base as given: base "ou=people,dc=x" and name "uid=a"
                // give "uid=a,ou=people,dc=x".
                String dn = sr.getName();

                // An empty name is the base entry itself, which this method leaves out of its
                // result.
                if (dn.length() == 0)
                    continue;

                // Every double quote and backslash is removed from the returned name, so quoting
                // in the name's string form does not reach the caller.
                dn = removeDoubleQuote(dn);

                dn += "," + base;

                vec.add(dn);
            }

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.info("base=[" + base + "] " + m_lastError);
            m_log.debug(m_lastError, e);
        }

        // On error the DNs collected before it are returned.
        String[] ret = new String[vec.size()];

        return (String[]) vec.toArray(ret);
    }

    /**
     * LDAPを検索し、該当するエントリのDN(絶対)をソートして返す。<br>
     * 
     * @param base
     *            DN(絶対)
     * @param searchText
     *            検索文字列
     * @param scope
     *            検索範囲
     * @param sortKey
     * @param ascending
     * @return DN
     */
    public String[] searchEntry(String base, String searchText, int scope,
            String sortKey, boolean ascending) {
        m_log.debug(base + " " + searchText);

        Vector vec = new Vector();

        String baseRel = abs2rel(base);
        baseRel = escape(baseRel);

        try {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(scope);
            String[] attrs = { "dn" };
            constraints.setReturningAttributes(attrs);

            // One sort key asks the server to order the results by sortKey; because the control is
            // critical, a server that cannot sort makes the search fail, and the method ends in
            // the catch.
            Control[] requestControls = new Control[1];
            SortKey[] sortKeys = new SortKey[1];
            sortKeys[0] = new SortKey(sortKey, ascending, null);
            requestControls[0] = new SortControl(sortKeys, Control.CRITICAL);
            // Request controls live on the shared context and apply to every later request on it
            // until cleared.
            m_ctx.setRequestControls(requestControls);

            NamingEnumeration enumResult = m_ctx.search(baseRel, searchText,
                    constraints);

            if (enumResult == null) {
                m_log.debug("  " + searchText + " No Search Result.");
                return new String[0];
            }

            while (enumResult.hasMore()) {
                SearchResult sr = (SearchResult) enumResult.next();

                String dn = sr.getName();

                if (dn.length() == 0)
                    continue;

                dn = removeDoubleQuote(dn);

                dn += "," + base;

                vec.add(dn);
            }

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.info("base=[" + base + "] " + m_lastError);
            m_log.debug(m_lastError, e);
        } finally {
            try {
                // The finally block clears the sort control on every exit, including the early
                // return and the catch path, so later operations on this context are not sorted or
                // failed by it.
                m_ctx.setRequestControls(null);
            } catch (Exception e) {
                m_log.debug(e.toString(), e);
            }
        }

        String[] ret = new String[vec.size()];

        return (String[]) vec.toArray(ret);
    }

    /**
     * LDAPを検索し、文字列Attributeの一覧を返す。<br>
     * 戻り値には、検索されたDNにおける指定のAttributeに関して、全てのValue<br>
     * 指定されたnameが""の場合は、DNが返される。<br>
     * 
     * @param base
     *            DN(絶対)
     * @param searchText
     *            検索文字列
     * @param name
     *            Attribute名
     * @param scope
     *            検索範囲
     * @return Attribute中の文字列
     */
    public String[] searchAttribute(String base, String searchText,
            String name, int scope) {
        m_log.debug(base + " " + searchText);

        ArrayList list = new ArrayList();

        String baseRel = abs2rel(base);
        baseRel = escape(baseRel);

        try {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(scope);
            // When name is "" the single empty attribute id asks for no attribute values, since
            // only the DNs are used.
            String[] attrs = { name };
            constraints.setReturningAttributes(attrs);

            NamingEnumeration enumResult = m_ctx.search(baseRel, searchText,
                    constraints);

            if (enumResult == null) {
                m_log.debug("  " + searchText + " No Search Result.");
                return new String[0];
            }

            while (enumResult.hasMore() == true) {
                SearchResult sr = (SearchResult) enumResult.next();

                // An empty name switches the method to returning absolute DNs, built and filtered
                // the same way as in searchEntry, instead of attribute values.
                if (name.equals("")) {
                    String dn = sr.getName();

                    if (dn.length() == 0)
                        continue;

                    dn = removeDoubleQuote(dn);

                    dn += "," + base;

                    list.add(dn);

                } else {
                    Attributes attributes = sr.getAttributes();

                    // Entries without the attribute add nothing; values from all matching entries
                    // go into one flat list, which does not record which entry each value came
                    // from.
                    Attribute attr = attributes.get(name);

                    if (attr == null)
                        continue;

                    for (NamingEnumeration enumValue = attr.getAll(); enumValue
                            .hasMore();) {
                        Object obj = enumValue.next();

                        // Unlike getAttributeValues, null values and values of other types are
                        // skipped rather than turned into empty strings; byte arrays are decoded
                        // with the platform default charset.
                        if (obj == null) {
                        } else if (obj instanceof String) {
                            list.add((String) obj);

                        } else if (obj.getClass().isArray()) {
                            list.add(new String((byte[]) obj));

                        } else {
                        }

                    }

                }

            }

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.info("base=[" + base + "] " + m_lastError);
            m_log.debug(m_lastError, e);
        }

        String[] ret = new String[list.size()];

        return (String[]) list.toArray(ret);
    }

    /**
     * LDAPを検索する。<br>
     * 戻り値はLdifPropertyの配列であり、戻り値の指定された属性のみが取得できる。<br>
     * 検索結果を取得できなかった場合はnullを返す。
     * 
     * @param base
     *            スコープとなるエントリのDN
     * @param searchText
     *            検索文字列
     * @param attrIds
     *            検索結果で戻り値に取りたい属性群
     * @param scope
     *            SearchControls 検索範囲
     * @return LdifPropertyの配列
     */
    public LdifProperties[] searchEntry(String base, String searchText,
            String[] attrIds, int scope) {
        m_log.debug(base + " " + searchText);

        ArrayList list = new ArrayList();

        String baseRel = abs2rel(base);
        baseRel = escape(baseRel);

        try {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(scope);
            // attrIds limits which attributes each result carries; null asks for all of them.
            constraints.setReturningAttributes(attrIds);

            NamingEnumeration enumResult = m_ctx.search(baseRel, searchText,
                    constraints);

            if (enumResult == null) {
                m_log.info("base=[" + base + "] " + "No Search Result."
                        + searchText);
                // Only a null enumeration gives null; no matches give an empty array, and an
                // exception gives the entries read before it.
                return null;
            }

            while (enumResult.hasMore() == true) {
                SearchResult sr = (SearchResult) enumResult.next();

                String dn = sr.getName();

                dn = removeDoubleQuote(dn);

                // Here the base entry is kept: an empty relative name maps to base itself, and any
                // other name to name plus "," plus base.
                dn = (dn.length() == 0) ? base : dn + "," + base;

                Attributes attrs = sr.getAttributes();

                LdifProperties ldif = getLdifProperties(attrs);

                ldif.setDN(dn);

                list.add(ldif);

            } // while

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.info("base=[" + base + "] ");
            m_log.info("searchText=[" + searchText + "] ");
            // The requested ids are logged each followed by a comma, so {"cn","mail"} appears as
            // "cn,mail,".
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < attrIds.length; i++) {
                buf.append(attrIds[i] + ",");

            }

            m_log.info("attrIds=[" + buf + "] ", e);
        }

        LdifProperties[] ret = new LdifProperties[list.size()];

        return (LdifProperties[]) list.toArray(ret);

    }

    /**
     * LDAPを検索し、ソートして返す。<br>
     * 戻り値はLdifPropertyの配列であり、戻り値の指定された属性のみが取得できる。<br>
     * 検索結果を取得できなかった場合はnullを返す。
     * 
     * @param base
     *            スコープとなるエントリのDN
     * @param searchText
     *            検索文字列
     * @param attrIds
     *            検索結果で戻り値に取りたい属性群
     * @param scope
     *            SearchControls 検索範囲
     * @param sortKey
     * @param ascending
     * @return LdifPropertyの配列
     */
    public LdifProperties[] searchEntry(String base, String searchText,
            String[] attrIds, int scope, String sortKey, boolean ascending) {
        m_log.debug(base + " " + searchText);

        ArrayList list = new ArrayList();

        String baseRel = abs2rel(base);
        baseRel = escape(baseRel);

        try {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(scope);
            constraints.setReturningAttributes(attrIds);

            Control[] requestControls = new Control[1];
            SortKey[] sortKeys = new SortKey[1];
            // Same sort setup as the sorted DN search: one critical key, set on the shared context
            // and cleared again in finally.
            sortKeys[0] = new SortKey(sortKey, ascending, null);
            requestControls[0] = new SortControl(sortKeys, Control.CRITICAL);
            m_ctx.setRequestControls(requestControls);

            NamingEnumeration enumResult = m_ctx.search(baseRel, searchText,
                    constraints);

            if (enumResult == null) {
                m_log.info("base=[" + base + "] " + "No Search Result."
                        + searchText);
                return null;
            }

            while (enumResult.hasMore() == true) {
                SearchResult sr = (SearchResult) enumResult.next();

                String dn = sr.getName();

                dn = removeDoubleQuote(dn);

                dn = (dn.length() == 0) ? base : dn + "," + base;

                Attributes attrs = sr.getAttributes();

                LdifProperties ldif = getLdifProperties(attrs);

                ldif.setDN(dn);

                list.add(ldif);

            } // while

        } catch (Exception e) {
            m_lastError = e.toString();

            m_log.info("base=[" + base + "] ");
            m_log.info("searchText=[" + searchText + "] ");
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < attrIds.length; i++) {
                buf.append(attrIds[i] + ",");

            }

            m_log.info("attrIds=[" + buf + "] ", e);
        } finally {
            try {
                // Clears the controls on every exit, including the null return above.
                m_ctx.setRequestControls(null);
            } catch (Exception e) {
                m_log.debug(e.toString(), e);
            }
        }

        LdifProperties[] ret = new LdifProperties[list.size()];

        return (LdifProperties[]) list.toArray(ret);

    }

    /**
     * PrivateMethodです.<br>
     * DN内の / をエスケープする。<br>
     * 
     * @param text
     *            変換対象となる文字列
     * @return 変換された文字列
     */
    private String escape(String text) {
        // A backslash is put before each '/', so "ou=a/b,dc=x" becomes ou=a\/b,dc=x; in the string
        // form of a JNDI composite name '/' separates components, and the escaped form keeps the
        // DN as one LDAP name. All other characters, existing backslashes included, are copied
        // unchanged.
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '/') {
                buff.append("\\");
            }

            buff.append(c);
        }

        return buff.toString();
    }

    /**
     * PrivateMethodです.<br>
     * DN内の " と \ を削除する<br>
     * 
     * @param text
     *            DN
     * @return 文字列
     */
    private String removeDoubleQuote(String text) {
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Both characters are dropped wherever they occur, so a name written with surrounding
            // double quotes, such as "cn=a", becomes cn=a.
            if ((c == '\"') || (c == '\\')) {

            } else {
                buff.append(c);
            }

        }

        return buff.toString();
    }

    /**
     * 指定したAttributesからLdifPropertiesを作成する。<br>
     * 
     * @param attrs
     *            Attributes
     * @return hashtable of attribute.
     */
    private LdifProperties getLdifProperties(Attributes attrs) {
        LdifProperties ldif = new LdifProperties();

        try {
            NamingEnumeration enumAttr = attrs.getAll();

            while (enumAttr.hasMore() == true) {
                Attribute attr = (Attribute) enumAttr.next();

                String name = attr.getID();
                String value = "";

				// put is called once per value under the attribute id, so how several values of
				// one attribute combine is decided by LdifProperties.put. Strings go in as they
				// are, byte arrays are decoded with the platform default charset, and null or
				// other types become empty strings.
				for (NamingEnumeration enumValue = attr.getAll(); enumValue
						.hasMore() == true;) {
					Object obj = enumValue.next();

					if (obj == null) {
						value = "";

					} else if (obj instanceof String) {
						value = (String) obj;

					} else if (obj.getClass().isArray()) {
						value = new String((byte[]) obj);

					} else {
						value = "";

					}

					ldif.put(name, value);
				}
            }

            return ldif;

        } catch (Exception e) {
            m_lastError = e.toString();
            m_log.info(m_lastError);
        }

        // If reading fails partway, the attributes read so far are returned with m_lastError set.
        return ldif;
    }

    /**
     * DNからベースDNを削除して相対DNを取得<br>
     */
    public String abs2rel(String dn) {
        // The base DN is fetched from the context again on each call.
        String base = getBaseDN();
        m_log.debug(dn + " - " + base);

        StringBuffer buff = new StringBuffer();

        // Tokenising with the commas returned as tokens and trimming every token removes spaces
        // around commas, so "cn=a, ou=b" becomes "cn=a,ou=b"; spaces inside a value, as in
        // "cn=John Smith", stay.
        for (StringTokenizer token = new StringTokenizer(dn, ",", true); token
                .hasMoreTokens();) {
            buff.append(token.nextToken().trim());

        }

        dn = buff.toString();

        // The base is normalised the same way and given a leading comma, so only a whole trailing
        // ",base" is stripped, never a match that starts partway through a component.
        buff = new StringBuffer(",");

        for (StringTokenizer token = new StringTokenizer(base, ",", true); token
                .hasMoreTokens();) {
            buff.append(token.nextToken().trim());

        }

        base = buff.toString();

        m_log.debug(dn + " - " + base);

        // The quoted base, anchored at the end, is removed ignoring case: dn "cn=a, OU=b,dc=x"
        // with base "ou=b,dc=x" becomes "cn=a,OU=b,dc=x", the pattern ",ou=b,dc=x$" matches, and
        // "cn=a" is returned. A dn that does not end in the comma and base comes back only
        // normalised.
        Pattern p = Pattern.compile(Pattern.quote(base) + "$", Pattern.CASE_INSENSITIVE);
        dn = p.matcher(dn).replaceAll("");

        return dn;
    }

    /**
     * DNにベースDNを付加<br>
     */
    public String rel2abs(String dn) {
        String base = getBaseDN();
        // With no base DN, from an empty name or a failed lookup, the dn is returned as is;
        // otherwise "," and the base are appended without normalising spaces, so "cn=a" with base
        // "dc=x" becomes "cn=a,dc=x".
        if (base.equals(""))
            return dn;

        dn += "," + base;
        return dn;
    }

    /**
     * Escape for search text function. * ( ) \
     */
    public static String encodeSearchText(String value) {
        // Each '*', '(', ')' and backslash becomes a backslash followed by its character code in
        // lower-case hex, as LDAP filter syntax expects: '*' (0x2A) gives \2a, '(' gives \28, ')'
        // gives \29 and a backslash gives \5c; every other character is copied. For example a*(b)
        // becomes a\2a\28b\29. Each of the four codes is at least 0x10, so toHexString always
        // yields exactly two digits.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*') {
                buf.append("\\" + Integer.toHexString(c));
            } else if (c == '(') {
                buf.append("\\" + Integer.toHexString(c));
            } else if (c == ')') {
                buf.append("\\" + Integer.toHexString(c));
            } else if (c == '\\') {
                buf.append("\\" + Integer.toHexString(c));
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

}
