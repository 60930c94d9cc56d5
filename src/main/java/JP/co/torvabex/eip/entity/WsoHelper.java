/*
 * Works out the scheme, host and context path a client used to reach the application. It prefers
 * the wso-scheme, wso-host and wso-requesturi headers over the request's own values, and records
 * in a flag whether any of them supplied a value. init must run, directly or through the request
 * constructor, before the getters return request data.
 */
package JP.co.torvabex.eip.entity;

import javax.servlet.http.HttpServletRequest;

public class WsoHelper
{
    private String m_scheme = "";
    private String m_host = "";
    private String m_context = "";
    /**
     * True when any wso header supplied a value; reset at the start of each init.
     */
    private boolean m_flgWSO = false;

    private static final String WSO_SCHEME = "wso-scheme";
    private static final String WSO_HOST = "wso-host";
    private static final String WSO_REQUESTURI = "wso-requesturi";
    private static final String HOST = "host";

    public WsoHelper() {
    }

    public WsoHelper( HttpServletRequest request ) {
        init( request );
    }

    public void init( HttpServletRequest request ) {
        m_flgWSO = false;
        if ( request == null ) {
            // A null request leaves scheme, host and context as they were.
            return;
        }
        m_scheme = request.getHeader( WSO_SCHEME );
        if ( m_scheme == null ) {
            m_scheme = request.getScheme();
        } else {
            m_flgWSO = true;
        }

        m_host = request.getHeader( WSO_HOST );
        if ( m_host == null ) {
            m_host = request.getHeader( HOST );
        } else {
            m_flgWSO = true;
        }

        String wsoReqUri = request.getHeader( WSO_REQUESTURI );
        if ( wsoReqUri == null ) {
            m_context = request.getContextPath();
        } else {
            // The context is the part of wso-requesturi before the servlet path; for example,
            // /proxy/app/servlet/x with servlet path /servlet gives /proxy/app. An index of 0
            // leaves m_context unchanged.
            int index = wsoReqUri.indexOf( request.getServletPath() );
            if ( index > 0 ) {
                m_context = wsoReqUri.substring( 0, index );
                m_flgWSO = true;
            } else if ( index < 0 ) {
                m_context = request.getContextPath();
            }
        }

        // Ensures a trailing slash, so an empty context becomes / and /app becomes /app/.
        if ( m_context.length() == 0 || m_context.charAt( m_context.length() - 1 ) != '/' ) {
            m_context = m_context.concat( "/" );
        }
    }

    public boolean isWSO() {
        return m_flgWSO;
    }

    public String getContextRootURL() {
        return new StringBuffer( String.valueOf( m_scheme ) )
                .append( "://" )
                .append( m_host )
                .append( m_context )
                .toString();
    }

    public String getContextPath() {
        return m_context;
    }

    public String getScheme() {
        return m_scheme;
    }

    public String getHost() {
        return m_host;
    }

}
