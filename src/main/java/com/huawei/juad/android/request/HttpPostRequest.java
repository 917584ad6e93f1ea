/*
 * Sends HTTP requests over HttpURLConnection and, for conversion tracking, over an Apache
 * HttpClient. The context constructor opens a connection to a given URL, going through the system
 * default proxy when the active non-Wi-Fi network's extra info equals one of the two WAP
 * constants. post then writes a byte body to that connection and returns the status code and, on
 * 200, the body text in a two-element array. The package-private constructor sets up the
 * HttpClient and HttpGet that trackConversion needs. get and convertInputStreamToString post a
 * fixed JSON body to a URL and read the reply as text.
 */
package com.huawei.juad.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.huawei.juad.android.util.JuAdLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Http Post Request
 */
public class HttpPostRequest {
    
    /**
     * Set only by the package-private constructor. The context constructor leaves this field and
     * getRequest null, so trackConversion needs an instance built the other way.
     */
    private HttpClient client;
    
    private HttpGet getRequest;
    
    private static final int REQUEST_TIMEOUT = 10*1000;
	private static final int SO_TIMEOUT = 20*1000;
	private static final String UNICOM_WAP = "3gwap";
	private static final String MOBILE_WAP = "cmwap";
	
	/**
	 * Left null when the context is null or the URL cannot be opened. In that case post sends
	 * nothing and returns null.
	 */
	private HttpURLConnection httpUrlConn = null;
	
	public static final int RESPONSE_CODE = 0;
	public static final int RESPONSE_BODY = 1;
	
	HttpPostRequest() {
        this.client = new DefaultHttpClient();
        this.getRequest = new HttpGet();
    }
    
    public InputStream get(String url)throws Exception {      
        // Init param as URL  
        URL connectURL = new URL(url);   
        // This setter is static, so it turns off automatic redirects for every HttpURLConnection
        // the process creates afterwards, not only this one.
        HttpURLConnection.setFollowRedirects(false);
        // Open connection of the URL,can used to get or set stream
        HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();  
        // Set parameter 
        conn.setDoOutput(true);  
        conn.setUseCaches(false);                
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        // The body is built before connect so that its length can go into Content-Length. With
        // doOutput set, HttpURLConnection sends the request as a POST.
        byte[] body = createRequestBody();
        conn.setRequestProperty("Content-Length", String.valueOf(body.length));
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.connect();
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.write(body);
        out.close();

        // Create stream instance for output
        InputStream is = conn.getInputStream();
        // The caller owns the returned stream and must close it. Error statuses surface as an
        // IOException from getInputStream instead of a stream.
        return is;
    }  
    
    public void trackConversion(String goalId, String auid, boolean firstLaunch) throws Exception {
        try {
            // The flag is sent as 1 for a first launch and 0 otherwise. goalId and auid are
            // concatenated as given, so they must already be URL-safe.
            int i = firstLaunch ? 1 : 0;
            String convUrl = "http://cvt.mydas.mobi/handleConversion?" + "goalId=" + goalId + 
                    "&auid=" + auid + "&firstlaunch=" + i;
            JuAdLog.v("Sending conversion tracker report: ", convUrl);
            getRequest.setURI(new URI(convUrl));
            HttpResponse response = this.client.execute(this.getRequest);
            // A non-200 status is only logged, and an IOException is logged and swallowed. Other
            // exceptions, such as URISyntaxException, propagate to the caller.
            if (response.getStatusLine().getStatusCode() ==
                HttpStatus.SC_OK) {
                Log.i("Conversion tracker reponse code: ", response.getStatusLine().getStatusCode() + "");
            } else {
                JuAdLog.e("MillennialMediaAdSDK", "Conversion tracker unable to complete report: "
                        + response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            JuAdLog.e("HttpPostRequest trackConversion", e.toString());
        }
    }
    
    
    /** 
     * convert InputStream to String 
     */  
    private String convertStreamToString(InputStream is) {
        // Uses the platform default charset and appends a newline after every line, so a non-empty
        // result always ends in a newline. The stream is closed here even if reading fails.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
        StringBuilder sb = new StringBuilder();
        String line = null;  
        try {
        	while ((line = reader.readLine()) != null) {  
        		sb.append(line + "\n");  
            }
        } catch (IOException e) {  
        	JuAdLog.e("HttpPostRequest convertStreamToString " + "IOException", e.toString());
        } finally {  
        	try {
        		is.close();  
        	} catch (IOException e) {  
        		JuAdLog.e("HttpPostRequest " + "IOException", e.toString());
        	}  
        }         
        return sb.toString();  
    } 
    
    /** 
     * convert InputStream to String(Assemble all steps) 
     *
     */  
    public String convertInputStreamToString(String url) {  
        // Returns an empty string when the request or the read fails, because every exception is
        // caught and logged.
        String str = "";        
        InputStream is = null;            
        try {
            // Get InputStream
            is = this.get(url);
            // Convert inputStream to String
            str = convertStreamToString(is);  
        } catch (IllegalStateException e) {  
        	JuAdLog.e("HttpPostRequest convertInputStreamToString " + "IllegalStateException", e.toString());  
        } catch (IOException e) {  
        	JuAdLog.e("HttpPostRequest convertInputStreamToString " + "IOException", e.toString());  
        } catch (Exception e) {
        	JuAdLog.e("HttpPostRequest convertInputStreamToString " + "Exception", e.toString());  
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                	JuAdLog.e("HttpPostRequest convertInputStreamToString " + "IOException", e.toString());
                }
            }
        }
        return str;  
    }
    
    /**
     * Http Post Parameter
     */
    private byte[] createRequestBody() {
        // The body is the JSON text {"v":"1.1.1"}, encoded with the platform default charset.
        JSONObject jsonBody = new JSONObject();
        try {            
            jsonBody.put("v", "1.1.1");
        } catch (Exception e) {
            Log.e("HttpPostRequest createRequestBody " + "Exception", e.toString());
        }
        return jsonBody.toString().getBytes();
    }
    
    /**
	 * 
	 * constructor
	 * Gets and decides whether to use proxy to access or not 
	 */
	public HttpPostRequest(Context context, String urlString) {
		// A malformed URL or a failure to open the connection is printed and leaves httpUrlConn
		// null.
		try {
			URL url = new URL(urlString);
			if (context != null) {
				String apn = getConnectAPN(context);
				if (apn != null && (apn.equals(UNICOM_WAP) || apn.equals(MOBILE_WAP))) {
					String proxy = android.net.Proxy.getDefaultHost();
					int port = android.net.Proxy.getDefaultPort();
					java.net.Proxy httpProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy, port));
					httpUrlConn = (HttpURLConnection) url.openConnection(httpProxy);
				} else {
					httpUrlConn = (HttpURLConnection) url.openConnection();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param contentBytes
	 * @return responseCode is "String[0]" and responseBody is "String[1]"
	 */
	public String[] post(byte[] contentBytes) {
		InputStream in = null;
		DataOutputStream out = null;
		String[] resArr = null;
		try {
			
			// The timeouts are set here, so proxied and direct connections both get 10 s to
			// connect and 20 s to read.
			if (httpUrlConn != null) {
				httpUrlConn.setConnectTimeout(REQUEST_TIMEOUT);
				httpUrlConn.setReadTimeout(SO_TIMEOUT);
				httpUrlConn.setUseCaches(false);
				httpUrlConn.setRequestMethod("POST");
				httpUrlConn.setDoOutput(true);
				
				
				httpUrlConn.connect();

				// A null or empty contentBytes skips writing, and the POST goes out with no body.
				if (contentBytes != null && contentBytes.length > 0) {
					out = new DataOutputStream(httpUrlConn.getOutputStream());
					out.write(contentBytes);
					out.close();
				}
				int responseCode = httpUrlConn.getResponseCode();
				// The array exists only once a status code has been read. An exception before that
				// point leaves the result null.
				resArr = new String[2];
				resArr[RESPONSE_CODE] = responseCode + "";
				
				// For any status other than 200 the body slot stays null. A 200 body is decoded as
				// UTF-8 in chunks of 2048 chars.
				if (responseCode == HttpStatus.SC_OK) {
					in = httpUrlConn.getInputStream();
					InputStreamReader insReader = new InputStreamReader(in,"UTF-8");
					char[] buf = new char[2048];
					StringBuffer buffer = new StringBuffer();
					int count;
					while ((count = insReader.read(buf, 0, buf.length)) != -1) {
						buffer.append(buf, 0, count);
					}
					resArr[RESPONSE_BODY] = buffer.toString();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Disconnecting in finally releases the connection whatever the outcome, including
			// after a failed connect.
			if (httpUrlConn != null) {
				httpUrlConn.disconnect();
			}
		}
		
		return resArr;
		
	}
	
    private String getConnectAPN(Context context) {
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (null == info) {
			return null;
		}
		if (info.isAvailable() && info.getState() == NetworkInfo.State.CONNECTED) {
			if (info.getType() != ConnectivityManager.TYPE_WIFI) {
				return info.getExtraInfo();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
