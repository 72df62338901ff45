package com.dranonia.tongpro.api.request;

import android.content.Context;

import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.Logger;

import f.x;

import f.h0.a_2;

import g.m;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

public class ApiClientFactory<T> {

	private T service;

	/**
	 * The service is built once per factory instance; later calls return it unchanged and ignore
	 * their baseUrl and cls.
	 */
	public T createService(final Context context, String baseUrl, Class<? extends T> cls) {
		final a_2 interceptor = new a_2(new a_2.b_2() {
			@Override
			public void a(String message) {
				try {
					// Escaping "%" first lets URLDecoder decode the logged text without throwing
					// on stray percent signs, while still decoding the encoded sequences.
					message = message.replace("%", "%25");
					if (message.contains("404 Not Found") || message.contains("500 Internal Server Error")) {
						Logger.logErrorDetail("Retrofit", "DefaultRestClient :: " + URLDecoder.decode(message, "UTF-8"));
					} else {
						Logger.logLongInfo("Retrofit", "DefaultRestClient :: " + URLDecoder.decode(message, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		interceptor.d(ApiConstants.certMode);
		if (service == null) {
			final x.b_2 builder = new x.b_2();
			{
				// Three 60-second timeouts are applied to the client builder.
				builder.d(60, TimeUnit.SECONDS);
				builder.e(60, TimeUnit.SECONDS);
				builder.f(60, TimeUnit.SECONDS);
				builder.a(interceptor);
			}
			final x client = builder.b();
			final m.b_2 serviceFactoryBuilder = new m.b_2();
			{
				serviceFactoryBuilder.b(baseUrl);
				serviceFactoryBuilder.f(client);
				serviceFactoryBuilder.a(g.p.a.a_2.d());
			}
			final m serviceFactory = serviceFactoryBuilder.d();
			service = serviceFactory.d(cls);
		}
		return service;
	}

}
