/*
 * Builds a Retrofit implementation of a service interface on an OkHttp client with 60-second
 * connect, read and write timeouts, a Gson converter and a logging interceptor. It keeps the
 * result in the instance so that repeated calls return the same object.
 */
package com.dranonia.tongpro.api.request;

import android.content.Context;

import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.Logger;

import okhttp3.OkHttpClient;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

public class ApiClientFactory<T> {

	private T service;

	/**
	 * Only the first call's baseUrl and cls take effect; later calls return the cached service and
	 * ignore them.
	 */
	public T createService(final Context context, String baseUrl, Class<? extends T> cls) {
		final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
			@Override
			public void log(String message) {
				try {
					// Escaping every "%" keeps URLDecoder from reading percent sequences, so
					// decoding only turns "+" into spaces: "a%20b+c" logs as "a%20b c".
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
		// Log detail comes from ApiConstants.certMode.
		interceptor.setLevel(ApiConstants.certMode);
		if (service == null) {
			final OkHttpClient.Builder builder = new OkHttpClient.Builder();
			{
				builder.connectTimeout(60, TimeUnit.SECONDS);
				builder.readTimeout(60, TimeUnit.SECONDS);
				builder.writeTimeout(60, TimeUnit.SECONDS);
				builder.addInterceptor(interceptor);
			}
			final OkHttpClient client = builder.build();
			final Retrofit.Builder serviceFactoryBuilder = new Retrofit.Builder();
			{
				serviceFactoryBuilder.baseUrl(baseUrl);
				serviceFactoryBuilder.client(client);
				serviceFactoryBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
			}
			final Retrofit serviceFactory = serviceFactoryBuilder.build();
			service = serviceFactory.create(cls);
		}
		return service;
	}

}
