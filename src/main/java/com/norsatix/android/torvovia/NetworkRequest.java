/*
 * Describes a network request as getters over its URL, method, parameters, query parameters,
 * headers, body, status code and retry flag, on top of ServiceDescriptor. RequestListener receives
 * a Message2 per response, ResultCallback adds success, error and done hooks, and RequestHolder
 * keeps an Ion request builder alongside a Future.
 */
package com.norsatix.android.torvovia;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.builder.Builders;

import java.util.Map;

public interface NetworkRequest extends ServiceDescriptor {
	abstract public Boolean isRetryable();
	abstract public String getUrl();
	abstract public String getMethod();
	abstract public Map getParams();
	abstract public Map getQueryParams();
	abstract public Map getRequestHeaders();
	abstract public String getBody();
	abstract public Integer getStatusCode();

	interface RequestListener {
		void onResponse(Message2 resultLog);
	}

	interface ResultCallback extends RequestListener {
		void onSuccess(Object result);
		void onError(Message2 resultLog, Exception ex);
		void onDone(Object result);
	}

	class RequestHolder {
		public Future future;
		public Builders.Any.B builder;
	}
}
