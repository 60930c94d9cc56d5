/*
 * Overrides only the remote user of a wrapped request.
 */
package JP.co.torvabex.eip.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoteUserWrapper extends HttpServletRequestWrapper{
	/**
	 * Starts as "", so a wrapper whose user is never set reports an empty user; only setting null
	 * restores the wrapped request's value.
	 */
	private String remoteUser = "";

	public RemoteUserWrapper(HttpServletRequest request){
		super(request);
	}

    public String getRemoteUser(){
		if(remoteUser!=null){
			return remoteUser;
		}else{
			return super.getRemoteUser();
		}
    }

	public void setRemoteUser(String userId){
		this.remoteUser = userId;
	}
}
