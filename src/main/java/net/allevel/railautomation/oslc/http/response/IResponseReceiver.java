package net.allevel.railautomation.oslc.http.response;

/**
 * The main application needs to implement this interface to receive the response back from
 * the request
 * 
 *
 *
 */

public interface IResponseReceiver {
	
	/**
	 * Called once a request has a response; the context also carries the originating request.
	 */
	public void responseReceived(ResponseContext context);
	
	
}
