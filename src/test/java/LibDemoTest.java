/*
 * Runs `LibDemo.main` against an https StandIn server with System.out captured. The finally block
 * restores the stream and re-enables certificate checking even if `main` throws. The test then
 * checks the printed text: the 200 line, a body snippet, one "Running Querys" line per threaded
 * request with the last at 0, and `_requests` + 1 successful GETs in the server log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;

import net.allevel.railautomation.oslc.StandIn;
import net.allevel.railautomation.oslc.http.request.Requester;

public class LibDemoTest {

	@Rule
	public StandIn server = new StandIn("https", null);

	@Test(timeout = 60000)
	public void demoPrintsSynchronousAndThreadedAnswersAndEnds() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			LibDemo.main(new String[] { server.url + "/ccm/rootservices" });
		} finally {
			System.setOut(out);
			Requester.enableSSLCertCheck();
		}
		String text = printed.toString();
		assertTrue(text.contains("HTTPCODE 200 => HTTP_OK"));
		assertTrue(text.contains("<dc:title>Change Management</dc:title>"));
		// `split` with limit -1 keeps a trailing empty piece, so pieces minus one equals the
		// number of occurrences.
		assertEquals(LibDemo._requests, text.split("Running Querys: ", -1).length - 1);
		assertTrue(text.contains("Running Querys: 0"));
		assertEquals(LibDemo._requests + 1, server.count("GET /ccm/rootservices 200"));
	}
}
