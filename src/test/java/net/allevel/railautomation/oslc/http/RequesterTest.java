/*
 * Exercises Requester and RequestContext against a plain-http StandIn server started once for the
 * whole class. It covers synchronous answers, error codes, Accept and custom headers, threaded
 * delivery to a receiver, retry counts in both modes, and multipart and text uploads. Threaded
 * answers are collected by a receiver lambda that appends under a lock on the list and wakes any
 * test waiting on it.
 */
package net.allevel.railautomation.oslc.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import net.allevel.railautomation.oslc.StandIn;
import net.allevel.railautomation.oslc.enums.Format;
import net.allevel.railautomation.oslc.enums.HTTPMethod;
import net.allevel.railautomation.oslc.http.request.RequestContext;
import net.allevel.railautomation.oslc.http.request.Requester;
import net.allevel.railautomation.oslc.http.response.IResponseReceiver;
import net.allevel.railautomation.oslc.http.response.ResponseContext;

public class RequesterTest {

	@ClassRule
	public static StandIn server = new StandIn("http", null);
	/**
	 * JUnit builds a new test instance per method, so each test gets its own Requester and answer
	 * list.
	 */
	Requester requester = new Requester();
	List<ResponseContext> answers = new ArrayList<>();
	/**
	 * This runs on pool threads. Synchronizing on the list plus `notifyAll` lets the retry test
	 * wait until an answer arrives.
	 */
	IResponseReceiver receiver = response -> {
		synchronized (answers) {
			answers.add(response);
			answers.notifyAll();
		}
	};

	@Test
	public void synchronousRequestGivesBodyCodeMessageAndContext() throws Exception {
		RequestContext context = requester.createRequestContext("id", server.url + "/ccm/rootservices", Format.RDF_XML, HTTPMethod.GET);
		ResponseContext response = requester.doRequest(context);
		assertEquals(200, response.getResponseCode());
		assertEquals("OK", response.getResponseMsg());
		assertTrue(response.getResponseBody().contains("<dc:title>Change Management</dc:title>"));
		assertSame(context, response.getRequestContext());

		for (HTTPMethod method : HTTPMethod.values()) {
			// Each HTTPMethod constant doubles as the request id. The check is only that the
			// server logged the method and path; the status may differ per method, and the
			// trailing space keeps the path exact.
			requester.doRequest(requester.createRequestContext(method, server.url + "/methods", Format.XML, method));
			assertTrue(method.toString(), server.log().contains(method + " /methods "));
		}
	}

	@Test
	public void missingPathGives404AndNoServerGivesCode0() throws Exception {
		// A 404 leaves the body empty because only 2xx bodies are read.
		ResponseContext response = requester.doRequest(requester.createRequestContext(1, server.url + "/missing"));
		assertEquals(404, response.getResponseCode());
		assertEquals("", response.getResponseBody());

		// Nothing listens on a fresh `freePort()` port, so the connection fails and the response
		// code is 0.
		response = requester.doRequest(requester.createRequestContext(2, "http://localhost:" + StandIn.freePort() + "/"));
		assertEquals(0, response.getResponseCode());
	}

	@Test
	public void formatGivesAcceptAndHeadersAddOverrideAndRemove() throws Exception {
		RequestContext context = requester.createRequestContext(1, server.url + "/", Format.XML);
		// `getHttpConnection` only builds the connection, so its request headers can be inspected
		// without sending anything.
		assertEquals("application/xml", context.getHttpConnection().getRequestProperty("Accept"));
		context.setFormat(Format.JSON);
		assertEquals("application/json", context.getHttpConnection().getRequestProperty("Accept"));
		context.setFormat(Format.RDF_XML);
		assertEquals("application/rdf+xml", context.getHttpConnection().getRequestProperty("Accept"));

		context.addHeader("test", "value");
		// Custom headers are applied after the format-derived Accept, so this one wins until it is
		// removed.
		context.addHeader("Accept", "text/plain");
		assertEquals("value", context.getHttpConnection().getRequestProperty("test"));
		assertEquals("text/plain", context.getHttpConnection().getRequestProperty("Accept"));
		context.removeHeader("Accept");
		assertEquals("application/rdf+xml", context.getHttpConnection().getRequestProperty("Accept"));
	}

	@Test(timeout = 30000)
	public void threadedAnswersReachReceiverThroughResizedPool() {
		// The pool is grown to 8 and then shrunk to 2 while requests may still be queued; all six
		// answers must still arrive.
		requester.setNumberOfParallelThreads(8);
		for (int i = 0; i < 3; i++) {
			requester.doThreadedRequest(requester.createRequestContext(i, server.url + "/ccm/rootservices"), receiver);
		}
		requester.setNumberOfParallelThreads(2);
		for (int i = 3; i < 6; i++) {
			requester.doThreadedRequest(requester.createRequestContext(i, server.url + "/ccm/rootservices"), receiver);
		}
		// The assertions after this rely on `shutdown(true)` returning only after the queued
		// requests finished.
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
		// Two retries mean three sends. The context ends with 0 retries and the final 404 is
		// returned.
		assertEquals(404, requester.doRequest(context).getResponseCode());
		assertEquals(0, context.getAvailableRetries());
		assertEquals(3, server.count("GET /missing-sync 404"));

		context = requester.createRequestContext(2, server.url + "/missing-pool");
		context.setAvailableRetries(2);
		requester.doThreadedRequest(context, receiver);
		synchronized (answers) {
			// Looping on `isEmpty` covers an answer that arrived before the wait started, and
			// spurious wakeups.
			while (answers.isEmpty()) {
				answers.wait();
			}
		}
		assertEquals(404, answers.get(0).getResponseCode());
		assertEquals(0, context.getAvailableRetries());
		// The pool path also sends three times, yet the receiver got exactly one answer, the final
		// one.
		assertEquals(3, server.count("GET /missing-pool 404"));

		context = requester.createRequestContext(3, server.url + "/missing-shutdown");
		context.setAvailableRetries(2);
		requester.doThreadedRequest(context, receiver);
		// Shutting down right after queuing makes any later retry refused by the pool. Exactly one
		// 404 answer is still delivered, but the number of sends depends on timing and is not
		// checked.
		requester.shutdown(true);
		assertEquals(2, answers.size());
		assertEquals(404, answers.get(1).getResponseCode());
	}

	@Test
	public void fileAndStreamUploadsAreStoredIntactWithStateAndCreatedIsNotRetried() throws Exception {
		// The values 0 to 255 cover every byte value, so any character conversion during upload
		// would change the stored file.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), bytes);

		RequestContext context = requester.createRequestContext(1, server.url + "/uploads", Format.XML, HTTPMethod.POST);
		context.setFileToUpload(file, "file.bin", "every byte");
		// One retry is allowed, but 201 is 2xx, so the server must log exactly one POST.
		context.setAvailableRetries(1);
		assertEquals(0, context.getUploadState(), 0);
		ResponseContext response = requester.doRequest(context);
		assertEquals(100, context.getUploadState(), 0);
		assertEquals(201, response.getResponseCode());
		// The server's reply names the stored path, the byte count and the description part.
		assertEquals("/uploads/file.bin 256 bytes: every byte\n", response.getResponseBody());
		assertEquals(1, server.count("POST /uploads 201"));
		assertArrayEquals(bytes, new URL(server.url + "/uploads/file.bin").openStream().readAllBytes());

		// A path ending in "/" is joined with the filename without a doubled slash, giving
		// /uploads/stream.bin.
		context = requester.createRequestContext(2, server.url + "/uploads/", Format.XML, HTTPMethod.PUT);
		context.setStreamToUpload(new ByteArrayInputStream(bytes), "stream.bin", bytes.length, "a stream");
		assertEquals(200, requester.doRequest(context).getResponseCode());
		assertEquals(100, context.getUploadState(), 0);
		assertArrayEquals(bytes, new URL(server.url + "/uploads/stream.bin").openStream().readAllBytes());
	}

	@Test
	public void textUploadTakesGivenOrRequestFormat() throws Exception {
		RequestContext context = requester.createRequestContext(1, server.url + "/text", Format.RDF_XML, HTTPMethod.PUT);
		// An explicit JSON type overrides the context's RDF_XML format for Content-Type; the
		// server keeps that type and returns it on GET.
		context.setTextToUpload("{\"a\":1}", Format.JSON);
		assertEquals(200, requester.doRequest(context).getResponseCode());
		URLConnection stored = new URL(server.url + "/text").openConnection();
		assertEquals("application/json", stored.getContentType());
		assertEquals("{\"a\":1}", new String(stored.getInputStream().readAllBytes()));

		// Reusing the context replaces both body and Content-Type. Null falls back to the
		// context's RDF_XML format.
		context.setTextToUpload("<a/>", null);
		assertEquals(200, requester.doRequest(context).getResponseCode());
		assertEquals("application/rdf+xml", new URL(server.url + "/text").openConnection().getContentType());
	}
}
