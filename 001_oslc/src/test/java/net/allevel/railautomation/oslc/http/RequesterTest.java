package net.allevel.railautomation.oslc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.allevel.railautomation.oslc.StandIn;
import net.allevel.railautomation.oslc.enums.Format;
import net.allevel.railautomation.oslc.enums.HTTPMethod;
import net.allevel.railautomation.oslc.http.request.RequestContext;
import net.allevel.railautomation.oslc.http.request.Requester;
import net.allevel.railautomation.oslc.http.response.IResponseReceiver;
import net.allevel.railautomation.oslc.http.response.ResponseContext;

public class RequesterTest {

	static StandIn server;
	Requester requester = new Requester();
	List<ResponseContext> answers = new ArrayList<>();
	IResponseReceiver receiver = response -> {
		synchronized (answers) {
			answers.add(response);
			answers.notifyAll();
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		server = new StandIn("http", null);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void synchronousRequestGivesBodyCodeMessageAndContext() throws Exception {
		RequestContext context = requester.createRequestContext("id", server.url + "/ccm/rootservices", Format.RDF_XML, HTTPMethod.GET);
		ResponseContext response = requester.doRequest(context);
		assertEquals(200, response.getResponseCode());
		assertEquals("OK", response.getResponseMsg());
		assertTrue(response.getResponseBody().contains("<dc:title>Change Management</dc:title>"));
		assertSame(context, response.getRequestContext());

		for (HTTPMethod method : HTTPMethod.values()) {
			requester.doRequest(requester.createRequestContext(method, server.url + "/methods", Format.XML, method));
			assertTrue(method.toString(), server.log().contains(method + " /methods "));
		}
	}

	@Test
	public void missingPathGives404AndNoServerGivesCode0() throws Exception {
		ResponseContext response = requester.doRequest(requester.createRequestContext(1, server.url + "/missing"));
		assertEquals(404, response.getResponseCode());
		assertEquals("", response.getResponseBody());

		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		response = requester.doRequest(requester.createRequestContext(2, "http://localhost:" + port + "/"));
		assertEquals(0, response.getResponseCode());
	}

	@Test
	public void formatGivesAcceptAndHeadersAddOverrideAndRemove() throws Exception {
		RequestContext context = requester.createRequestContext(1, server.url + "/", Format.XML);
		assertEquals("application/xml", context.getHttpConnection().getRequestProperty("Accept"));
		context.setFormat(Format.JSON);
		assertEquals("application/json", context.getHttpConnection().getRequestProperty("Accept"));
		context.setFormat(Format.RDF_XML);
		assertEquals("application/rdf+xml", context.getHttpConnection().getRequestProperty("Accept"));

		context.addHeader("test", "value");
		context.addHeader("Accept", "text/plain");
		assertEquals("value", context.getHttpConnection().getRequestProperty("test"));
		assertEquals("text/plain", context.getHttpConnection().getRequestProperty("Accept"));
		context.removeHeader("Accept");
		assertEquals("application/rdf+xml", context.getHttpConnection().getRequestProperty("Accept"));
	}

	@Test(timeout = 30000)
	public void threadedAnswersReachReceiverThroughResizedPool() {
		requester.setNumberOfParallelThreads(8);
		for (int i = 0; i < 3; i++) {
			requester.doThreadedRequest(requester.createRequestContext(i, server.url + "/ccm/rootservices"), receiver);
		}
		requester.setNumberOfParallelThreads(2);
		for (int i = 3; i < 6; i++) {
			requester.doThreadedRequest(requester.createRequestContext(i, server.url + "/ccm/rootservices"), receiver);
		}
		requester.shutdown(true);
		assertEquals(6, answers.size());
		for (ResponseContext answer : answers) {
			assertEquals(200, answer.getResponseCode());
		}
	}

	@Test(timeout = 30000)
	public void retriesSendAgainUntilNoneAreLeft() throws Exception {
		RequestContext context = requester.createRequestContext(1, server.url + "/missing-sync");
		context.setAvailableRetries(2);
		assertEquals(404, requester.doRequest(context).getResponseCode());
		assertEquals(0, context.getAvailableRetries());
		assertEquals(3, server.count("GET /missing-sync 404"));

		context = requester.createRequestContext(2, server.url + "/missing-pool");
		context.setAvailableRetries(2);
		requester.doThreadedRequest(context, receiver);
		synchronized (answers) {
			while (answers.isEmpty()) {
				answers.wait();
			}
		}
		assertEquals(404, answers.get(0).getResponseCode());
		assertEquals(0, context.getAvailableRetries());
		assertEquals(3, server.count("GET /missing-pool 404"));

		context = requester.createRequestContext(3, server.url + "/missing-shutdown");
		context.setAvailableRetries(2);
		requester.doThreadedRequest(context, receiver);
		requester.shutdown(true);
		assertEquals(2, answers.size());
		assertEquals(404, answers.get(1).getResponseCode());
	}
}
