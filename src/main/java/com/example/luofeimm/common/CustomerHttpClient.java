/*
 * Creates a shared Apache HttpClient on the first call and returns the same instance afterwards.
 * The getter is synchronized, so threads racing on the first call still produce only one client.
 * Connections come from a thread-safe pool, so concurrent requests can share the client.
 */
package com.example.luofeimm.common;

import java.net.ProxySelector;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One thread-safe HTTP client for the whole process. It follows the system's proxy setting.
 */
public class CustomerHttpClient {
	private static HttpClient client;

	public static synchronized HttpClient getHttpClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// Waits at most 10 s for a free connection from the pool.
			ConnManagerParams.setTimeout(params, 10000);
			// Pool limits: 20 connections in total and 10 to any one route.
			ConnManagerParams.setMaxTotalConnections(params, 20);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
			// 10 s to connect, then 30 s without data on the socket before a read fails.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			DefaultHttpClient http = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
			// Each request is routed through whatever proxy the JVM's default ProxySelector
			// chooses for its URL.
			http.setRoutePlanner(new ProxySelectorRoutePlanner(schemes, ProxySelector.getDefault()));
			client = http;
		}
		return client;
	}
}
