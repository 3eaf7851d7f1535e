/*
 * Neither check method throws, so no chain is ever rejected, and `getAcceptedIssuers` reports an
 * empty array rather than null.
 */
package net.allevel.railautomation.oslc.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate chain; used by Requester.disableSSLCertCheck()
 */
public class NoCertCheckTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
