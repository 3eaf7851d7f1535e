/*
 * Holds everything needed to send one HTTP request: URL, method, wanted response format,
 * credentials, extra headers, retry budget, receiver and an optional body. `getHttpConnection`
 * turns these into a configured but not yet connected HttpURLConnection. A body is set by one of
 * three setters (file, stream, text), each of which also sets a Content-Type header.
 * `writeRequestBody` later writes that body to the connection's output stream, and
 * `getUploadState` reports how far a stream upload got. The retry count is only counted down by
 * callers through `decreaseAvailableRetries`.
 */
package net.allevel.railautomation.oslc.http.request;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.allevel.railautomation.oslc.enums.Format;
import net.allevel.railautomation.oslc.enums.HTTPMethod;
import net.allevel.railautomation.oslc.http.response.IResponseReceiver;

public class RequestContext {
	
	protected Object _id = 0; //Default
	protected String _url = "";
	/**
	 * With 0 retries, a failed request is sent once and not repeated.
	 */
	protected int _availableRetries = 0;
	protected IResponseReceiver _receiver = null;
	protected Format _format = Format.XML;
	protected HTTPMethod _method = HTTPMethod.GET;
	/**
	 * Null means no body; `getHttpConnection` then leaves doOutput off, so no body is written.
	 */
	protected UploadObject _requestBody;
	protected String _username = null;
	protected String _password = null;
	/**
	 * The map is created in the (id, url) constructor, which every other constructor reaches, so
	 * it is never null.
	 */
	protected HashMap<String, String> _headers;
	
	/**
	 * Constructors chain downward: (id, url) sets the URL, id and header map, then format and
	 * method are set on top of that.
	 */
	public RequestContext(Object id, String url, Format format, HTTPMethod method) {
		this(id, url, format);
		this.setMethod(method);
	}
	
	public RequestContext(Object id, String url, Format format) {
		this(id, url);
		this.setFormat(format);
	}
	
	public RequestContext(Object id, String url) {
		this.setUrl(url);
		this.setId(id);
		_headers = new HashMap<String, String>();
	}
	
	public HttpURLConnection getHttpConnection() throws MalformedURLException, IOException {
		// `openConnection` does not contact the server; headers can still be set until the caller
		// connects or opens the output stream.
		HttpURLConnection con = (HttpURLConnection) new URL(_url).openConnection();
    	//Setze HTTP Header
    	if (_username != null && _password != null) {
    		//Setze Authentifizierung
    		String encodedAuthorization = Base64.getEncoder().encodeToString((_username + ":" + _password).getBytes());
    		con.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
    	}
    	//Setze Format der Antwort
    	con.setRequestProperty("Accept", "application/" + _format.toString().toLowerCase().replace("_", "+"));
    	//Setze Methode
    	con.setRequestMethod(_method.toString());
    	// doOutput is the flag RequestPerfomer checks to decide whether to write a body.
    	if (_requestBody != null) {
    		con.setDoOutput(true);
    	}
    	// Custom headers are applied last, so an added "Accept" or "Authorization" replaces the
    	// one set above. Removing it brings the derived value back on the next call.
    	for (Map.Entry<String, String> entry : _headers.entrySet()){
    		con.setRequestProperty(entry.getKey(), entry.getValue());
    	}
    	
    	
    	return con;
	}
	
	public HttpsURLConnection getHttpsConnection() throws MalformedURLException, IOException {
		// The cast throws ClassCastException for a plain http URL, so this is only usable for
		// https URLs.
		return (HttpsURLConnection) getHttpConnection();
	}

	//Gets und Sets
	
	public Object getId() {
		return _id;
	}

	public void setId(Object id) {
		this._id = id;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	public IResponseReceiver getReceiver() {
		return _receiver;
	}

	public void setReceiver(IResponseReceiver receiver) {
		this._receiver = receiver;
	}

	public int getAvailableRetries() {
		return _availableRetries;
	}

	public void setAvailableRetries(int availableRetries) {
		this._availableRetries = availableRetries;
	}
	
	/**
	 * The count never goes below zero, so extra calls are harmless.
	 */
	public void decreaseAvailableRetries() {
		if (_availableRetries > 0) {
			_availableRetries--;
		}
	}
	
	/**
	 * Returns true while at least one retry is left.
	 */
	public boolean isRetryAvailable() {
		if (_availableRetries > 0) {
			return true;
		}
		
		return false;
	}

	public Format getFormat() {
		return _format;
	}

	public void setFormat(Format format) {
		this._format = format;
	}

	public HTTPMethod getMethod() {
		return _method;
	}

	public void setMethod(HTTPMethod method) {
		this._method = method;
	}
	
	/**
	 * Passing null for either value turns authentication off for connections built afterwards.
	 */
	public void setHTTPAuthentication(String username, String password) {
		_username = username;
		_password = password;
	}
	
	public void addHeader(String key, String value) {
		// This is a HashMap, so a repeated key replaces the earlier value. This includes the
		// Content-Type set by the upload setters.
		_headers.put(key, value);
	}
	
	public void removeHeader(String key) {
		_headers.remove(key);
	}
	
	public void setFileToUpload(File file, String filename, String description) throws FileNotFoundException {
		// This fixed boundary goes both into the Content-Type header and, through
		// `UploadObject.unique`, into the separators written by `writeRequestBody`.
		String unique = "UdCwYxcWhVYyLPJCRxQTEowAxgcepp";
		addHeader("Content-Type", "multipart/form-data;boundary=" + unique);
		// `file.length()` becomes the byte count to copy. The FileInputStream is opened here and
		// closed by `writeRequestBody` after copying.
		_requestBody = new UploadObject(new FileInputStream(file), filename, file.length(), description, unique);
	}
	
	public void setStreamToUpload(InputStream stream, String filename, long length, String description) throws FileNotFoundException {
		String unique = "UdCwYxcWhVYyLPJCRxQTEowAxgcepp";
		addHeader("Content-Type", "multipart/form-data;boundary=" + unique);
		_requestBody = new UploadObject(stream, filename, length, description, unique);
	}
	
	public void setTextToUpload(String text, Format contentTyp) {
		//Ohne Angabe wird das Antwortformat verwendet
		Format type = contentTyp != null ? contentTyp : _format;
		addHeader("Content-Type", "application/" + type.toString().toLowerCase().replace("_", "+"));
		// A String body carries no file name, size or boundary; `writeRequestBody` chooses the
		// text branch by the object's type.
		_requestBody = new UploadObject(text, "", 0, "", "");
	}
	
	/**
	 * Writes nothing when no body was set.
	 */
	public void writeRequestBody(OutputStream writer) {
		if (_requestBody == null) {
			return;
		}
		
		
		// A stream body is sent as multipart/form-data with two parts: a plain-text "description"
		// part, then a "file" part carrying the filename and the raw bytes. Parts start with
		// "--boundary" and CRLF, and headers end with an empty line.
		if (_requestBody.obj instanceof InputStream) {
			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(_requestBody.unique);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"description\"");
			sb.append("\r\n");
			sb.append("Content-Type: text/plain; charset=US-ASCII");
		    sb.append("\r\n");
		    sb.append("Content-Transfer-Encoding: 8bit");
		    sb.append("\r\n");
		    sb.append("\r\n");
		    sb.append(_requestBody.description);
		    sb.append("\r\n");
		    sb.append("--");
		    sb.append(_requestBody.unique);
		    sb.append("\r\n");
		    sb.append("Content-Disposition: form-data; name=\"file\";");
		    sb.append(" filename=\"");
		    sb.append(_requestBody.filename);
		    sb.append("\"");
		    sb.append("\r\n");
		    sb.append("Content-Transfer-Encoding: 8bit");
		    sb.append("\r\n");
		    sb.append("\r\n");
		    
		    try {
				writer.write(sb.toString().getBytes());
				InputStream is = (InputStream) _requestBody.obj;
				// Copies at most `fileSize` bytes, one at a time, recording after each byte how
				// many were written. For example, after all 256 bytes of a 256-byte file, `state`
				// is 256.
				for (int i = 0; i < _requestBody.fileSize; i++) {
					//Stream endet vor fileSize => abbrechen, -1 nicht als Byte schreiben
					int b = is.read();
					// If the stream ends before `fileSize`, copying stops, so `state` stays below
					// `fileSize`.
					if (b == -1) {
						break;
					}
					writer.write(b);
					_requestBody.state = i + 1;
				}
				is.close();
				
				// The closing delimiter is CRLF followed by "--boundary--".
				writer.write(("\r\n--" + _requestBody.unique + "--").getBytes());
			} catch (FileNotFoundException e) {
				// Errors are printed, not rethrown; the caller goes on to read the response to
				// whatever was written.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (_requestBody.obj instanceof String) {
			try {
				// The text is encoded with the platform default charset.
				writer.write(((String) _requestBody.obj).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public double getUploadState() {
		if (_requestBody != null && _requestBody.obj instanceof InputStream) {
			// This is a percentage of bytes written. For example, 128 of 256 gives 50.0. Text
			// bodies and no body give 0, and a stream body with `fileSize` 0 gives NaN from the
			// 0/0 division.
			return (100D * _requestBody.state) / _requestBody.fileSize;
		} else {
			return 0D;
		}
	}
}
