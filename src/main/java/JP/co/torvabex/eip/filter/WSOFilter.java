/*
 * Replaces the host header, remote address, scheme and remote user of each HTTP request with
 * values from wso-* headers, passing a KacRequestWrapper down the chain. Non-HTTP requests pass
 * unchanged.
 */
package JP.co.torvabex.eip.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 特定のヘッダ（wso-host, wso-remote-addr, wso-scheme, wso-user-dn）の値を HttpServletRequest に包みます。
 */
public class WSOFilter implements Filter {

	public void init(FilterConfig config) throws ServletException {

	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		if(req instanceof HttpServletRequest){
			HttpServletRequest request = (HttpServletRequest)req;

			KacRequestWrapper  wrapperRequest  = new KacRequestWrapper(request);

			// wso-host=host:port → host:port
			String wso_header = request.getHeader("wso-host");
			// setHeader ignores a missing wso-host, so the original host stays.
			wrapperRequest.setHeader("host",wso_header);

			// wso-remote-addr → remote address
			String wso_remote_addr = request.getHeader("wso-remote-addr");
			wrapperRequest.setRemoteAddr(wso_remote_addr);

			wso_header = request.getHeader("wso-scheme");
			// A null value here keeps the container's scheme.
			wrapperRequest.setScheme(wso_header);

			String wso_user_dn = request.getHeader("wso-user-dn");
			if(wso_user_dn != null){
				// uid=xxx,ou=People,... → xxx
				wso_user_dn = wso_user_dn.replaceAll("(uid=)(.*)(,ou=People,.*)", "$2");
				wrapperRequest.setRemoteUser(wso_user_dn);
			}

			chain.doFilter(wrapperRequest, res);
		}else{
			chain.doFilter(req,res);
		}
	}
}
