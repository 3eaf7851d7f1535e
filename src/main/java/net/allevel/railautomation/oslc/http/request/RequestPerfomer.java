/*
 * Sends the request described by one RequestContext and builds a ResponseContext from the reply.
 * It is either called directly or run on a pool thread through `run`. The connection is built, its
 * request headers printed, the body written when doOutput is set, then the response headers
 * printed and, for 2xx codes only, the body read as UTF-8. With a RequestPool, a non-2xx answer is
 * handed to `retryRequest`, which queues a fresh performer. Without a pool the method calls itself
 * while retries remain.
 */
package net.allevel.railautomation.oslc.http.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.allevel.railautomation.oslc.http.response.ResponseContext;

public class RequestPerfomer implements Runnable {
	
	/**
	 * The context is shared with any retry, so the retry count decreased there is seen here.
	 */
	protected RequestContext _reqContext = null;
	/**
	 * Null means synchronous use: retries happen by recursion here instead of through the pool.
	 */
	protected RequestPool _reqPool = null;
	
	
	public RequestPerfomer(RequestContext requestContext, RequestPool requestPool) {
		this(requestContext);
		_reqPool = requestPool;
	}
	
	public RequestPerfomer(RequestContext requestContext) {
		_reqContext = requestContext;
	}
	
	@Override
	public void run() {
		getResponse();
	}
	
	public ResponseContext getResponse() {
		// A null context returns null without opening any connection.
		if (_reqContext == null) {
			return null;
		}
		
        //Lese Antwort
		StringBuilder responseBody = new StringBuilder();
		BufferedReader reader = null;
		HttpURLConnection con = null;
		OutputStream writer = null;
    	
      try {
        //Setze Connection
    	con = _reqContext.getHttpConnection();
    	con.setUseCaches(false);
    	
    	System.out.println("Method: " + con.getRequestMethod());
    	Iterator<Map.Entry<String, List<String>>> it = con.getRequestProperties().entrySet().iterator();
    	while (it.hasNext()) {
    	    Map.Entry<String, List<String>> pairs = it.next();
    	    
    	    System.out.println("Property: " + pairs.getKey());
    	    System.out.println(pairs.getValue());
    	    System.out.println();
    	}
    	
        //Schreibe Nutzdaten
    	if (con.getDoOutput()) {    		
    		// Opening the output stream sends the request headers, so all headers must already be
    		// set by `getHttpConnection`.
    		writer = con.getOutputStream();

            _reqContext.writeRequestBody(writer);
            

    		writer.flush();
    		writer.close();
    	}
    	
    	//Sende Request
      	con.connect();
      	
      	//Gebe Header aus
    	it = con.getHeaderFields().entrySet().iterator();
    	// Reading the header fields makes the connection send the request and read the status line
    	// and headers.
    	while (it.hasNext()) {
    	    Map.Entry<String, List<String>> pairs = it.next();
    	    System.out.println("Header: " + pairs.getKey());
    	    System.out.println(pairs.getValue());
    	    System.out.println();
    	}
    	
    	//Prüfe Antwortcode
    	if (con.getResponseCode() / 100 == 2) {
    		//HTTP Erfolg => 2xx (200 OK, 201 Created, 204 No Content ...)
    		reader =
    				new BufferedReader(
    						//Konvertiere InputStream in String mit UTF-8
    						new InputStreamReader(con.getInputStream(), "UTF-8")
    						);
    		
    		//Zeichenweise lesen, damit Zeilenumbrüche erhalten bleiben
    		int tmp = reader.read();
    		// Non-2xx answers skip this loop, so their body stays empty; RequesterTest expects ""
    		// for a 404.
    		while (tmp != -1) {
    			responseBody.append((char) tmp);
    			
    			tmp = reader.read();
    		}
    	}
      } catch (IOException e) {
    	  // Failures such as a refused connection are only printed. A ResponseContext is still
    	  // built below from what was gathered.
    	  e.printStackTrace();
      }
    	
        //Scließe Stream und Verbindung
		try { if (writer != null) writer.close(); } catch (IOException ioException) { }
		// Close errors are ignored, so cleanup always reaches `disconnect`.
		try { if (reader != null) reader.close(); } catch (IOException ioException) { }
		if (con != null) con.disconnect();
		
		//Speichere das Ergebnis
		ResponseContext response = new ResponseContext(responseBody.toString(), _reqContext, con);
		
		// In pool mode the receiver gets the answer when it is 2xx, or when `retryRequest` returns
		// false (no retries left or pool shut down). When a retry is queued instead, that new
		// performer delivers the answer later.
		if (_reqPool != null) {
			//Entscheidung Pool: Wiederhole Anfrage, sonst (keine Wiederholung oder Pool geschlossen) Antwort zurück
			if (response.getResponseCode() / 100 == 2 || !_reqPool.retryRequest(_reqContext)) {
				//Prüfe ob Receiver gesetzt ist und schicke Antwort zurück
				if (_reqContext.getReceiver() != null) {
					// This runs on the pool thread that performed the request.
					_reqContext.getReceiver().responseReceived(response);
				}
			}
		} else {
			//Entscheidung innerhalb Perform
			if (response.getResponseCode() / 100 != 2 && _reqContext.isRetryAvailable()) {
				//Wiederhole Anfrage
				_reqContext.decreaseAvailableRetries();
				// Each recursion builds a fresh connection. With 2 retries and a server that keeps
				// answering 404, the request is sent 3 times and the last response is returned.
				return getResponse();
			}
		}
		
		// In pool mode `run` discards this return value; answers reach callers only through the
		// receiver.
		return response;
	}
}
