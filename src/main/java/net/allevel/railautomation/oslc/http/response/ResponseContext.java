/*
 * Bundles a response body with the request context that produced it and the HTTP connection it
 * came from, reading the status code and message from that connection on demand rather than
 * storing them.
 */
package net.allevel.railautomation.oslc.http.response;

import java.io.IOException;
import java.net.HttpURLConnection;

import net.allevel.railautomation.oslc.http.request.RequestContext;

public class ResponseContext {
	protected String _responseBody;
	protected RequestContext _reqContext;
	protected HttpURLConnection _con;
	
	public ResponseContext(String responseBody, RequestContext reqContext, HttpURLConnection con) {
		_responseBody = responseBody;
		_reqContext = reqContext;
		_con = con;
	}

	public String getResponseBody() {
		return _responseBody;
	}
	
	public RequestContext getRequestContext() {
		return _reqContext;
	}
	
	public int getResponseCode() {
		try {
			return _con.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException; 0 is not a real HTTP status, so callers can tell a
		// failed read apart.
		return 0;
	}
	
	public String getResponseMsg() {
		try {
			return _con.getResponseMessage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException the message falls back to an empty string.
		return "";
	}
}
