/*
 * Against an http StandIn server that demands user:secret, checks the three ways credentials can
 * be supplied: the Requester constructor, `setHTTPAuthentication` on one context, and
 * `setHTTPAuth` before creating a context.
 */
package net.allevel.railautomation.oslc.http;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

import net.allevel.railautomation.oslc.StandIn;
import net.allevel.railautomation.oslc.http.request.RequestContext;
import net.allevel.railautomation.oslc.http.request.Requester;

public class AuthenticationTest {

	@ClassRule
	public static StandIn server = new StandIn("http", "user:secret");

	@Test
	public void basicAuthenticationIsSentByRequesterAndContext() {
		String url = server.url + "/ccm/rootservices";
		Requester requester = new Requester("user", "secret");
		assertEquals(200, requester.doRequest(requester.createRequestContext(1, url)).getResponseCode());

		requester = new Requester();
		RequestContext context = requester.createRequestContext(2, url);
		// Without credentials the server answers 401.
		assertEquals(401, requester.doRequest(context).getResponseCode());
		context.setHTTPAuthentication("user", "wrong");
		// The same context is reused; the credentials are read again each time a connection is
		// built, so changing them takes effect on the next request.
		assertEquals(401, requester.doRequest(context).getResponseCode());
		context.setHTTPAuthentication("user", "secret");
		assertEquals(200, requester.doRequest(context).getResponseCode());

		requester.setHTTPAuth("user", "secret");
		assertEquals(200, requester.doRequest(requester.createRequestContext(3, url)).getResponseCode());
	}
}
