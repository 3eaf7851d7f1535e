/*
 * Holds the settings for one HTTP request and turns them into a configured URL connection, then
 * writes an optional body into it. The chained constructors fill in the id, the URL, the format
 * and the method. The header, upload and authentication setters then adjust the request.
 * getHttpConnection copies the format into an Accept header, copies every stored header, and turns
 * on output only when a body has been set. For that reason the body setters, which add their own
 * Content-Type header, must run before it. writeRequestBody then streams the body, and
 * getUploadState reports how far a stream upload has got from the counter that writing updates.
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
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.allevel.railautomation.oslc.enums.Format;
import net.allevel.railautomation.oslc.enums.HTTPMethod;
import net.allevel.railautomation.oslc.http.response.IResponseReceiver;

public class RequestContext
{

	protected Object						_id						= 0;
	protected String						_url					= "";
	protected int							_availableRetries		= 0;
	protected IResponseReceiver				_receiver				= null;
	protected Format						_format					= Format.XML;
	protected HTTPMethod					_method					= HTTPMethod.GET;

	protected UploadObject					_requestBody;
	
	protected String _username	= null;
	protected String _password = null;
	
	// Headers
	protected HashMap<String, String>	_headers;

	public RequestContext(Object id, String url, Format format, HTTPMethod method)
	{
		this(id, url, format);
		setMethod(method);
	}

	public RequestContext(Object id, String url, Format format)
	{
		this(id, url);
		setFormat(format);
	}

	/**
	 * Every constructor path ends here, so each context gets its own header map, while the format
	 * and method keep their field defaults of XML and GET unless a longer constructor overrides
	 * them.
	 */
	public RequestContext(Object id_, String url_)
	{
		setUrl(url_);
		setId(id_);
		
		_headers = new HashMap<String, String>();
	}

	public HttpURLConnection getHttpConnection() throws MalformedURLException, IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(_url).openConnection();
		// Builds the media type from the enum name: XML gives "application/xml", and any
		// underscore in a constant name becomes a plus sign.
		con.setRequestProperty("Accept", "application/" + _format.toString().toLowerCase().replace("_", "+"));
		con.setRequestMethod(_method.toString());
		// Output is enabled only for a body, so a plain GET never opens a request stream.
		if(_requestBody!=null)
		{
			con.setDoOutput(true);
		}
		for (Map.Entry<String, String> entry : _headers.entrySet())
		{
			con.setRequestProperty(entry.getKey(), entry.getValue());
		}
		
		return con;
	}
	
	public HttpsURLConnection getHttpsConnection() throws MalformedURLException, IOException
	{
		// The cast holds when the URL uses https, where openConnection returns an
		// HttpsURLConnection.
		return (HttpsURLConnection)getHttpConnection();
	}

	public Object getId()
	{
		return _id;
	}

	public void setId(Object id)
	{
		_id = id;
	}

	public String getUrl()
	{
		return _url;
	}

	public void setUrl(String url)
	{
		_url = url;
	}

	public IResponseReceiver getReceiver()
	{
		return _receiver;
	}

	public void setReceiver(IResponseReceiver receiver)
	{
		_receiver = receiver;
	}

	public int getAvailableRetries()
	{
		return _availableRetries;
	}

	public void setAvailableRetries(int availableRetries)
	{
		_availableRetries = availableRetries;
	}

	public void decreaseAvailableRetries()
	{
		// Stops at zero, so with 2 retries two calls reach 0, isRetryAvailable turns false, and
		// further calls change nothing.
		if (_availableRetries > 0) _availableRetries--;
	}

	public boolean isRetryAvailable()
	{
		if (_availableRetries > 0) return true;
		return false;
	}

	public Format getFormat()
	{
		return _format;
	}

	public void setFormat(Format format)
	{
		this._format = format;
	}

	public HTTPMethod getMethod()
	{
		return _method;
	}

	public void setMethod(HTTPMethod method)
	{
		this._method = method;
	}


	public void setHTTPAuthentication(String username, String password)
	{
		_username = username;
		_password = password;
	}
	
	public void addHeader(String key, String value){
		_headers.put(key, value);
	}
	
	public void removeHeader(String key)
	{
		_headers.remove(key);
	}
	
	public void setFileToUpload(File file, String filename, String description) throws FileNotFoundException
	{
		// The boundary goes into both the header and the UploadObject, so writeRequestBody
		// separates parts with the same string the header announces.
		String unique = "UdCwYxcWhVYyLPJCRxQTEowAxgcepp";
		addHeader("Content-Type", "multipart/form-data;boundary="+unique);
		// The file length caps how many bytes writeRequestBody copies and is the divisor for
		// getUploadState.
		_requestBody = new UploadObject(new FileInputStream(file), filename, file.length(), description, unique);
	}
	
	public void setStreamToUpload(InputStream stream, String filename, long length, String description) throws FileNotFoundException
	{
		String unique = "UdCwYxcWhVYyLPJCRxQTEowAxgcepp";
		addHeader("Content-Type", "multipart/form-data;boundary=" + unique);
		_requestBody = new UploadObject(stream,filename, length, description, unique);
	}
	
	public void setTextToUpload(String text, Format contentTyp)
	{
		// Falls back to the request format when no content type is given
		Format bodyFormat = contentTyp != null ? contentTyp : _format;
		addHeader("Content-Type", "application/" + bodyFormat.toString().toLowerCase().replace("_", "+"));
		// Text bodies carry no size or boundary, so writeRequestBody sends them unchanged through
		// its String branch, and getUploadState reports 0 for them.
		_requestBody = new UploadObject(text, "", 0, "", "");
	}
	
	
	public void writeRequestBody(OutputStream writer)
	{
		if(_requestBody==null){ return; }
		
		// A stream body is written as multipart: a plain-text description part, then the file
		// part, then the closing delimiter.
		if(_requestBody.obj instanceof InputStream)
		{		
			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(_requestBody.unique);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"description\"\r\n");
			sb.append("Content-Type: text/plain; charset=US-ASCII\r\n");
			sb.append("Content-Transfer-Encoding: 8bit\r\n");
			sb.append("\r\n");
			sb.append(_requestBody.description);
			sb.append("\r\n");
			sb.append("--");
			sb.append(_requestBody.unique);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"file\";");
			sb.append(" filename=\"");
			sb.append(_requestBody.filename);
			sb.append("\"\r\n");
			sb.append("Content-Transfer-Encoding: 8bit\r\n");
			sb.append("\r\n");
			try
			{
				// getBytes without a charset uses the platform default encoding for the part
				// headers and the description.
				writer.write(sb.toString().getBytes());
				
				InputStream is = (InputStream) _requestBody.obj;
				
				// Copies up to fileSize bytes, one byte at a time, and stops where the stream ends.
				// state ends at the number of bytes written.
				for(int i= 0; i<_requestBody.fileSize; i++)
				{
					int b = is.read();
					if(b == -1){ break; }
					writer.write(b);
					_requestBody.state = i + 1;
				}
				is.close();
				
				// The closing delimiter is the boundary wrapped as "--boundary--", which ends the
				// multipart body.
				writer.write(("\r\n--"+_requestBody.unique+"--").getBytes());
				
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if(_requestBody.obj instanceof String)
		{
			try
			{
				writer.write(((String)_requestBody.obj).getBytes());
			} catch (IOException e)
			{
				e.printStackTrace();
			} 
		}

	}
	
	public double getUploadState()
	{
		if(_requestBody != null && _requestBody.obj instanceof InputStream)
		{
			// With 250 of 1000 bytes written this returns 25.0; a zero fileSize makes it 0.0/0,
			// which is NaN.
			return 100.0*_requestBody.state/_requestBody.fileSize;
		}
		else
		{
			return 0.0;
		}
	}

}
