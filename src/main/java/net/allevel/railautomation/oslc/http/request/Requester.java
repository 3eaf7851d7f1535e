/*
 * Builds request contexts that carry the stored HTTP credentials and runs them either on the
 * calling thread or through this instance's RequestPool. doRequest returns the response from a
 * RequestPerfomer directly. doThreadedRequest attaches a receiver to the context and hands a
 * performer to the pool, so results go to that receiver instead. The static certificate-check
 * switch swaps the JVM-wide default HttpsURLConnection socket factory, so it affects every
 * Requester at once.
 */
package net.allevel.railautomation.oslc.http.request;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.allevel.railautomation.oslc.enums.Format;
import net.allevel.railautomation.oslc.enums.HTTPMethod;
import net.allevel.railautomation.oslc.http.response.IResponseReceiver;
import net.allevel.railautomation.oslc.http.response.ResponseContext;
import net.allevel.railautomation.oslc.ssl.NoCertCheckTrustManager;

public class Requester {
	
	//Faktisches deaktivieren der SSL Zertifikatsprüfung
	protected static boolean SSLCertCheckEnabled = true;
	/**
	 * Captured when the class loads, before disableSSLCertCheck can replace the default, so that
	 * enableSSLCertCheck can put the original back.
	 */
	protected final static SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	protected String _HTTPUser = null;
	protected String _HTTPPass = null;
	protected RequestPool _requestPool = null;
	
	
	public Requester(String _HTTPUser, String _HTTPPass) {
		this();
		this.setHTTPAuth(_HTTPUser, _HTTPPass);
	}

	public Requester() {
		_requestPool = new RequestPool();
	}
	
	public ResponseContext doRequest(RequestContext requestContext) {
		RequestPerfomer reqPerformer = new RequestPerfomer(requestContext);
		return reqPerformer.getResponse();
	}
	
	protected void doThreadedRequest(RequestContext requestContext) {
		_requestPool.execute(new RequestPerfomer(requestContext, _requestPool));
	}
	
	/**
	 * Stores the receiver on the caller's context before submitting it, so the same context object
	 * is changed.
	 */
	public void doThreadedRequest(RequestContext requestContext, IResponseReceiver receiver) {
		requestContext.setReceiver(receiver);
		doThreadedRequest(requestContext);
	}
	
	public void shutdown(boolean wait) {
		_requestPool.shutdown(wait);
	}
	
	public static void enableSSLCertCheck() {
		SSLCertCheckEnabled = true;
		
		// Restore default SSLSocketFactory
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
	}

	public static void disableSSLCertCheck() {
		try {
			// The flag is set only after the new factory is installed. If getInstance or init
			// throws, the stack trace is printed and both the flag and the default factory stay
			// unchanged.
			SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null, new TrustManager[] {new NoCertCheckTrustManager()}, null);
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        
	        SSLCertCheckEnabled = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isSSLCertCheckEnabled() {
		return SSLCertCheckEnabled;
	}
	
    public String getHTTPUser() {
		return _HTTPUser;
	}

	public void setHTTPAuth(String _HTTPUser, String _HTTPPass) {
		this._HTTPPass = _HTTPPass;
		this._HTTPUser = _HTTPUser;
	}
	
	public void setNumberOfParallelThreads(int number) {
		_requestPool.setThreadPoolSize(number);
	}
	
	/**
	 * The overloads chain downward: this one sets the method on top of the format and credentials
	 * applied by the shorter variants.
	 */
	public RequestContext createRequestContext(Object id, String url, Format format, HTTPMethod method) {
		RequestContext rc = createRequestContext(id, url, format);
		rc.setMethod(method);
		return rc;
	}
	
	public RequestContext createRequestContext(Object id, String url, Format format) {
		RequestContext rc = createRequestContext(id, url);
		rc.setFormat(format);
		return rc;
	}
	
	public RequestContext createRequestContext(Object id, String url) {
		RequestContext rc = new RequestContext(id, url);
		// Credentials are copied into the context only when both user and password are non-null. A
		// context created before setHTTPAuth keeps none.
		if (_HTTPUser != null && _HTTPPass != null) {
			rc.setHTTPAuthentication(_HTTPUser, _HTTPPass);
		}
		return rc;
	}
}
