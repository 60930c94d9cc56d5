/*
 * Requires an HTTP Basic authorization header and passes the user name from it down the chain. A
 * missing header ends the request with 401. Otherwise the Base64 credentials are decoded and cut
 * at the first colon, and the user part is set on a RemoteUserWrapper that replaces the request.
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
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import java.util.Base64;

public class AuthorizationFilter implements Filter{
	protected String filterName = "";
	private static Logger log = Logger.getLogger(AuthorizationFilter.class);

	public void init(FilterConfig filterConfig)
		throws ServletException {
		this.filterName = filterConfig.getFilterName();
		log.info(this.filterName + " initialized. ");
	}

	public void destroy() {
	}

	public void doFilter(
		ServletRequest req,
		ServletResponse res,
		FilterChain chain
	) throws IOException, ServletException {

		if (!(req instanceof HttpServletRequest)){
			chain.doFilter(req,res);
			return;
		}
		HttpServletRequest request = (HttpServletRequest)req;

		if (!(res instanceof HttpServletResponse)){
			chain.doFilter(req,res);
			return;
		}
		HttpServletResponse response = (HttpServletResponse)res;

		String authorization = request.getHeader("authorization");
		log.debug("authorization header present=[" + (authorization != null) + "]");

		// The chain is not called here; the challenge header asks clients to resend with
		// credentials.
		if (authorization == null){
			response.setHeader("WWW-Authenticate", "Basic realm=\"realm\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authorization Required");
			return;
		}

		String base64 = "";
		String remoteUser = "";
		// The prefix must be case-sensitive and at position 0. Any other scheme leaves base64
		// empty, which decodes to no bytes and so to an empty user name.
		int index = authorization.indexOf("Basic ");
		if (index == 0){
			base64 = authorization.substring("Basic ".length());
		}
		log.debug("base64 length=[" + base64.length() + "]");

		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			// user:password -> user
			byte[] b = decoder.decode(base64);
			remoteUser = new String(b);
			// "user1:pw:x" gives "user1", since only the first colon splits; text with no colon is
			// used whole.
			index = remoteUser.indexOf(":");
			if (index >= 0){
				remoteUser = remoteUser.substring(0,index);
			}
		} catch (Exception e) {
			log.warn(e.toString());
			log.debug("base64 decode failed",e);
			// Null makes the wrapper fall back to the container's own remote user.
			remoteUser = null;
		}

		log.info(this.filterName + " [" + remoteUser + "] " + request.getRequestURI());

		//wrapper
		RemoteUserWrapper wrapper = new RemoteUserWrapper(request);
        wrapper.setRemoteUser(remoteUser);
		chain.doFilter(wrapper,res);
	}
}
