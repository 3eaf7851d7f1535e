/*
 * Against an https StandIn server, checks that a request gives code 0 while certificate checking
 * is on and 200 after `Requester.disableSSLCertCheck`, and 0 again once it is re-enabled. The
 * setting is static on Requester, so the @AfterClass method turns checking back on for later test
 * classes.
 */
package net.allevel.railautomation.oslc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import net.allevel.railautomation.oslc.StandIn;
import net.allevel.railautomation.oslc.http.request.RequestContext;
import net.allevel.railautomation.oslc.http.request.Requester;

public class SSLCertCheckTest {

	@ClassRule
	public static StandIn server = new StandIn("https", null);

	@AfterClass
	public static void restoreCheck() {
		Requester.enableSSLCertCheck();
	}

	@Test
	public void selfSignedServerAnswersOnlyWithCheckDisabled() throws Exception {
		Requester requester = new Requester();
		RequestContext context = requester.createRequestContext(1, server.url + "/ccm/rootservices");
		Requester.enableSSLCertCheck();
		assertTrue(Requester.isSSLCertCheckEnabled());
		// With checking on, the handshake fails and the response code is 0.
		assertEquals(0, requester.doRequest(context).getResponseCode());

		Requester.disableSSLCertCheck();
		assertFalse(Requester.isSSLCertCheckEnabled());
		assertEquals(200, requester.doRequest(context).getResponseCode());
		// A connection built straight from the context, outside `doRequest`, also succeeds while
		// checking is off.
		assertEquals(200, context.getHttpsConnection().getResponseCode());

		Requester.enableSSLCertCheck();
		assertEquals(0, requester.doRequest(context).getResponseCode());
	}
}
