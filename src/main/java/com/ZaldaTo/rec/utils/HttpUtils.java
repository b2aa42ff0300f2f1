/*
 * Builds form POSTs to the API host with Apache HttpClient and turns the replies into objects with
 * Gson. getHttpClient gives a fresh client with 10-second connect and read timeouts.
 * addCommonParams appends the same identifying fields, gathered by getCommonParams from saved
 * preferences, the package name and the device, to either a URL-encoded list or a multipart body.
 * fromResponse accepts only status 200 and parses the body, and requestFloatViewFlag chains these
 * steps, collapsing every failure to 0.
 */
package com.ZaldaTo.rec.utils;

import android.content.Context;
import android.os.Build;

import com.ZaldaTo.rec.Authorizer;
import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.http.Result;
import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求工具类
 */
public class HttpUtils {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;

	public static HttpClient getHttpClient() {
		// A new client on each call, so requests share no connection pool or cookie store.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return client;
	}

	public static void setHeaders(HttpPost post, Map<String, String> headers) {
		if (headers == null) {
			return;
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// setHeader replaces any header of the same name already on the request.
			post.setHeader(header.getKey(), header.getValue());
		}
	}

	public static void addCommonParams(Context context, List<NameValuePair> params) {
		// Appends to the caller's list without removing anything, so calling it twice sends each
		// common field twice.
		for (Map.Entry<String, String> param : getCommonParams(context).entrySet()) {
			params.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
	}

	public static void addCommonParams(Context context, MultipartEntity entity) throws UnsupportedEncodingException {
		for (Map.Entry<String, String> param : getCommonParams(context).entrySet()) {
			// Each value becomes a text part encoded with Constants.UTF_8.
			entity.addPart(param.getKey(), new StringBody(param.getValue(), Constants.UTF_8));
		}
	}

	/**
	 * 每个请求都带的公共参数（没有保存的值为 ""）；有登录用户时带 uid。
	 */
	private static Map<String, String> getCommonParams(Context context) {
		// LinkedHashMap keeps insertion order, so the fields go out in the order written here,
		// with uid last.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("appid", PreferencesUtils.getAppId(context));
		params.put("appkey", PreferencesUtils.getAppKey(context));
		params.put("channel_id", PreferencesUtils.getChannelId(context));
		params.put("channel_key", PreferencesUtils.getChannelKey(context));
		params.put("platform", PreferencesUtils.getString(context, "platform", ""));
		params.put("package_name", context.getPackageName());
		params.put("sdk_version", "V1.0.20_1429");
		params.put("device_model", Build.MODEL);
		// When no user is signed in, uid is left out rather than sent empty.
		Authorizer.User user = Authorizer.getInstance(context).getUser();
		if (user != null) {
			params.put("uid", String.valueOf(user.getUid()));
		}
		return params;
	}

	/**
	 * 把 200 的回复内容用 Gson 解析成 clazz；非 200 或内容不是这种 JSON 时返回 null。
	 */
	public static <T> T fromResponse(HttpResponse response, Class<T> clazz) {
		try {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LogUtils.w("http status " + response.getStatusLine().getStatusCode());
				return null;
			}
			// UTF-8 applies only when the reply names no charset of its own.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// An empty body makes Gson return null. Malformed JSON throws and lands in the catch
			// below.
			return new Gson().fromJson(body, clazz);
		} catch (Exception e) {
			LogUtils.w("fromResponse failed. " + e.getMessage());
			return null;
		}
	}

	/**
	 * 询问服务器本应用是否显示悬浮工具条：1 显示；任何失败都返回 0。
	 */
	public static int requestFloatViewFlag(Context context) {
		try {
			HttpPost post = new HttpPost(Constants.API_HOST + "/app/float_view_flag");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			addCommonParams(context, params);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// result_data is accepted only as a Number and narrowed with intValue, so a value
			// parsed as 1.0 still yields 1.
			Result<?> result = fromResponse(getHttpClient().execute(post), Result.class);
			if (result != null && result.isSuccess() && result.getResult_data() instanceof Number) {
				return ((Number) result.getResult_data()).intValue();
			}
		} catch (Exception e) {
			LogUtils.w("requestFloatViewFlag failed. " + e.getMessage());
		}
		// Reached for a null parse, a non-success result, a non-numeric result_data, or any
		// exception.
		return 0;
	}
}
