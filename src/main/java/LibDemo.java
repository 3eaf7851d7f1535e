/*
 * Sends one synchronous GET through a Requester and prints its id, code, message, remaining
 * retries and body. It then queues `_requests` more GETs of the same URL on the requester's thread
 * pool and calls `shutdown(true)`. Each threaded answer comes back through `responseReceived`,
 * which runs on pool threads. There a fair one-permit semaphore keeps the printing and the
 * decrement of the shared counter to one thread at a time.
 */
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.Semaphore;

import net.allevel.railautomation.oslc.enums.Format;
import net.allevel.railautomation.oslc.enums.HTTPMethod;
import net.allevel.railautomation.oslc.http.request.RequestContext;
import net.allevel.railautomation.oslc.http.request.Requester;
import net.allevel.railautomation.oslc.http.response.IResponseReceiver;
import net.allevel.railautomation.oslc.http.response.ResponseContext;

/**
 * The class is its own receiver, so it passes `this` to every threaded request.
 */
public class LibDemo implements IResponseReceiver {

	/**
	 * This is static so LibDemoTest can read how many threaded requests were queued and match it
	 * against the printed "Running Querys" lines.
	 */
	protected static int _requests = 10;
	/**
	 * This is the default target; `main` replaces it when a first command-line argument is given.
	 */
	protected static String _url = "https://clm-test.example/ccm/rootservices";
	protected Requester _requester = new Requester();
	/**
	 * A single fair permit acts as a lock, so the answer blocks printed by different pool threads
	 * do not interleave and `counter` is not decremented concurrently.
	 */
	protected Semaphore _sema = new Semaphore(1, true);
	/**
	 * The counter is set to `_requests` before any threaded request is queued and decremented once
	 * per answer, so the last answer prints 0.
	 */
	protected int counter = 0;
	/**
	 * The start time is set before any request is sent; `responseReceived` measures elapsed
	 * seconds against it.
	 */
	protected Date _start = null;
	
	public static void main(String[] args) {
		if (args.length > 0) {
			_url = args[0];
		}
		new LibDemo();
	}
	
	/**
	 * The constructor does all the work; `main` only creates the instance.
	 */
	public LibDemo() {
		//Setze Threads
		_requester.setNumberOfParallelThreads(5);
		
		//Deaktiviere SSL Zertifikatprüfung
		_requester.disableSSLCertCheck();
		
		//Starttime
		_start = new Date();
		System.out.println("Starttime: " + _start.toString());
		
		
		// The id can be any Object; the threaded requests below use the loop index instead, so
		// their answers can be told apart.
		RequestContext reqContext = _requester.createRequestContext("Blub", _url, Format.XML, HTTPMethod.GET);
		reqContext.addHeader("test", "test");
		ResponseContext response = _requester.doRequest(reqContext); 
		
		// Only exactly 200 prints this line; other 2xx codes such as 201 or 204 do not.
		if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
			//HTTP_ACCEPTED > 200 != 202
			System.out.println("HTTPCODE 200 => HTTP_OK");
		}
		
		System.out.println("Request ID: " + response.getRequestContext().getId());
		System.out.println("ResponseCode: " + response.getResponseCode());
		System.out.println("ResponseMSG: " + response.getResponseMsg());
		System.out.println("Available retries: " + response.getRequestContext().getAvailableRetries());
		System.out.println("Response length: " + response.getResponseBody().length());
		System.out.println("Response body: " + response.getResponseBody());
		
		//Threaded Requests, counter zählt die laufenden
		counter = _requests;
		// `counter` was set on the line above, before this loop, so an answer arriving while
		// requests are still being queued already finds the full count.
		for (int i = 0; i < _requests; i++) {
			reqContext = _requester.createRequestContext(i, _url, Format.XML, HTTPMethod.GET);
			_requester.doThreadedRequest(reqContext, this);
		}
		// This is called only after all requests are queued.
		_requester.shutdown(true);
	}

	/**
	 * This may be entered by several pool threads at once; the semaphore orders them.
	 */
	@Override
	public void responseReceived(ResponseContext response) {
		try {
			_sema.acquire();
			Date currentDate = new Date();
			// The elapsed time is a millisecond difference divided by 1000.0. For example, 1500 ms
			// gives 1.5 s; integer division would have truncated it to 1.
			double time = (currentDate.getTime() - _start.getTime()) / 1000.0D;
			
			System.out.println("----------------------------------------------");
			// Pre-decrement means the first answer prints 9 and the tenth prints 0 when
			// `_requests` is 10.
			System.out.println("Running Querys: " + --counter);
			System.out.println("Request ID: " + response.getRequestContext().getId());
			System.out.println("ResponseCode: " + response.getResponseCode());
			System.out.println("ResponseMSG: " + response.getResponseMsg());
			System.out.println("Available retries: " + response.getRequestContext().getAvailableRetries());
			System.out.println("Response length: " + response.getResponseBody().length());
			System.out.println("Elapsed time: " + time + "s");
			_sema.release();
		} catch (InterruptedException e) {
			// If the thread is interrupted while waiting for the permit, nothing is printed for
			// that answer.
			e.printStackTrace();
		}
		
	}
}
