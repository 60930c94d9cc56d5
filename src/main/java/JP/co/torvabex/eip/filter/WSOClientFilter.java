/*
 * Rebuilds the scheme, host header, remote address and remote user of each HTTP request from proxy
 * headers, then passes a KacRequestWrapper down the chain in place of the request. Non-HTTP
 * requests pass unchanged.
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
 * 特定のヘッダ（wso-base-url, wso-remote-addr, wso-user-dn）の値を HttpServletRequest に包みます。
 */
public class WSOClientFilter implements Filter {

	public void init(FilterConfig config) throws ServletException {

	}

	public void destroy() {

	}

	public void doFilter(
			ServletRequest req,
			ServletResponse res,
			FilterChain chain
			) throws IOException, ServletException {
		if(req instanceof HttpServletRequest){
			HttpServletRequest request = (HttpServletRequest)req;

			KacRequestWrapper  wrapperRequest  = new KacRequestWrapper(request);

			//  wso-base-url=scheme://host:port/... → scheme , host
			String wso_base_url = request.getHeader("wso-base-url");
			if(wso_base_url != null){
				//  wso-base-url=http://... → http
				String wso_scheme   = wso_base_url.replaceAll("^(.*?)://([^/]*).*", "$1");
				wrapperRequest.setScheme(wso_scheme);

				// wso-base-url=http://www.example.example:80/app/ → www.example.example:80
				String wso_host     = wso_base_url.replaceAll("^(.*?)://([^/]*).*", "$2");
				wrapperRequest.setHeader("host",wso_host);
			}

			// wso-remote-addr → remote address
			String wso_remote_addr = request.getHeader("wso-remote-addr");
			// A missing header sets null, which keeps the container's address.
			wrapperRequest.setRemoteAddr(wso_remote_addr);

			// wso-user-dn=uid=xxx,ou=People,... → xxx
			String wso_user_dn = request.getHeader("wso-user-dn");
			if(wso_user_dn != null){
				// The pattern is unanchored and greedy. "uid=u1,ou=People,dc=ex" gives "u1", any
				// text before "uid=" is kept, and a DN without ",ou=People," is used whole.
				wso_user_dn = wso_user_dn.replaceAll("(uid=)(.*)(,ou=People,.*)", "$2");
				wrapperRequest.setRemoteUser(wso_user_dn);
			}

			chain.doFilter(wrapperRequest, res);
		}else{
			chain.doFilter(req,res);
		}
	}

}
