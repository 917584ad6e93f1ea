/*
 * Sends HTTP GET requests through one Apache HttpClient that the constructor sets up once. When
 * the active network is not Wi-Fi and its extra info equals one of the two WAP constants, the
 * client gets the system default proxy host and port, plus connect and read timeouts; otherwise it
 * keeps its defaults. Every get call reuses the same HttpGet, puts the new URI on it and then
 * executes it.
 */
package com.huawei.juad.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Http get Request
 */
public class HttpGetRequest {
    
    private HttpClient client = new DefaultHttpClient();
    
    private HttpGet getRequest;
        
    
    /**
     * Connect timeout is 10 000 ms and read timeout is 20 000 ms; they are applied only on the
     * proxy path.
     */
    private static final int REQUEST_TIMEOUT = 10*1000;
	private static final int SO_TIMEOUT = 20*1000;
	private static final String UNICOM_WAP = "3gwap";
	private static final String MOBILE_WAP = "cmwap";
	
    public HttpGetRequest(Context context) {
    	if (context != null) {
			String apn = getConnectAPN(context);
			// The comparison is case-sensitive, so an extra info that differs only in letter case
			// does not turn on the proxy.
			if (apn != null && (apn.equals(UNICOM_WAP) || apn.equals(MOBILE_WAP))) {
				String proxy = Proxy.getDefaultHost();
				int port = Proxy.getPort(context);
				HttpHost proxyHost = new HttpHost(proxy, port); 
				client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, SO_TIMEOUT);
				client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
			}
		}
    	getRequest = new HttpGet();
	}
    
	/**
	 * Returns the active network's extra info, which is the APN name on mobile networks. It
	 * returns null when there is no active network, when the network is not connected and
	 * available, or when it is Wi-Fi.
	 */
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
    
    /**
     * To invoke HttpClient to get HttpResponse
     * @param url
     * @return HttpResponse
     */
    public HttpResponse get(String url) {
        HttpResponse response = null;        
        try {
            // The shared request object is changed here, so calls on one instance must not
            // overlap. A malformed url raises URISyntaxException and nothing is sent.
            getRequest.setURI(new URI(url));
            response = client.execute(getRequest);
        } catch (ClientProtocolException e) {
            Log.e("JuAdUtil", "=============HttpGetRequest get============" + url, e);
        } catch (IOException e) {
        	Log.e("JuAdUtil", "=============HttpGetRequest get============" + url, e);
        } catch (URISyntaxException e) {
        	Log.e("JuAdUtil", "=============HttpGetRequest get============" + url, e);
        }
        // Null means the URI was malformed or the request failed with a protocol or I/O error.
        return response;
    }
}
