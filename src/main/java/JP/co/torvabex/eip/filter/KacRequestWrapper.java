/*
 * Wraps a request so filters can override headers, remote user, remote address, remote host and
 * scheme for later code. Any override that is null or was never set falls back to the wrapped
 * request.
 */
package JP.co.torvabex.eip.filter;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class KacRequestWrapper extends HttpServletRequestWrapper{

	/**
	 * Holds copies of the incoming headers under the container's own spelling, plus overrides
	 * stored under lower-case names.
	 */
	private Properties headers = new Properties();
	private Vector setNames = new Vector();
	private String remoteUser;
	private String remoteAddr;
	private String remoteHost;
	private String scheme;

	public KacRequestWrapper(HttpServletRequest request){
		super(request);

		// copy the original request headers
		Enumeration headerNames = super.getHeaderNames();
		while(headerNames.hasMoreElements()){
			String key = (String)headerNames.nextElement();
			String value = super.getHeader(key);
			headers.setProperty(key,value);
		}
	}

	public void setHeader(String name, String value) {
		// A null value is ignored, so an absent source header leaves the original value in place.
		if (value != null) {
			headers.setProperty(name.toLowerCase(), value);
			setNames.add(name.toLowerCase());
		}
	}

	public void setRemoteUser(String userId){
		this.remoteUser = userId;
	}

	public void setRemoteAddr(String remoteAddr){
		this.remoteAddr = remoteAddr;
	}

	public void setRemoteHost(String remoteHost){
		this.remoteHost = remoteHost;
	}

	public void setScheme(String schemeName){
		this.scheme = schemeName;
	}

	public String getHeader(String name) {
		// Lookup uses only the lower-case name. A copied key in another case, such as "Host",
		// misses here, and the call then goes to the wrapped request.
		name = name.toLowerCase();
		if (headers.containsKey(name)) {
			return headers.getProperty(name);
		}
		return super.getHeader(name);
	}

	public Enumeration getHeaders(String name) {
		name = name.toLowerCase();
		if (setNames.contains(name)) {
			Vector vec = new Vector();
			vec.add(headers.getProperty(name));
			return vec.elements();
		}
		return super.getHeaders(name);
	}

	public Enumeration getHeaderNames() {
		// Lists both the copied names and the set names. If the container spells a name in another
		// case, the same header can appear twice.
		return headers.keys();
	}

    public String getRemoteUser(){
		if(remoteUser!=null){
			return remoteUser;
		}else{
			return super.getRemoteUser();
		}
    }

    public String getRemoteAddr(){
		if(remoteAddr!=null){
			return remoteAddr;
		}else{
			return super.getRemoteAddr();
		}
    }

    public String getRemoteHost(){
		if(remoteHost!=null){
			return remoteHost;
		}else{
			return super.getRemoteHost();
		}
    }

    public String getScheme(){
		if(scheme!=null){
			return scheme;
		}else{
			return super.getScheme();
		}
    }
}
