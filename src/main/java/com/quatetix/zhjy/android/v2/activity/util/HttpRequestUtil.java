package com.quatetix.zhjy.android.v2.activity.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * HTTP POST to the server: a UTF-8 form, or a multipart form with an optional file.
 * Connect and read timeouts are 30 s each.
 */
public class HttpRequestUtil {

	/**
	 * POSTs values as a UTF-8 form and returns the response body, or null on any network error.
	 */
	public static String getHttpPostResult(String url, List<NameValuePair> values) {
		HttpClient httpClient = newHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			HttpResponse response = httpClient.execute(httpPost);
			return EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * POSTs a multipart form: each entry of params is a UTF-8 text part, and file (may be null)
	 * is one file part named by its parameter name. Returns the response body.
	 */
	public static String uploadFileHttp(String url, Map<String, String> params, FormFile file) throws IOException {
		HttpClient httpClient = newHttpClient();
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType textType = ContentType.create("text/plain", Consts.UTF_8);
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.addTextBody(param.getKey(), param.getValue(), textType);
		}
		if (file != null) {
			builder.addBinaryBody(file.getParameterName(), file.getFile(),
					ContentType.create(file.getContentType()), file.getFileName());
		}
		httpPost.setEntity(builder.build());
		HttpResponse response = httpClient.execute(httpPost);
		return EntityUtils.toString(response.getEntity(), "utf-8");
	}

	private static HttpClient newHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Constant.HTTP.TIMEOUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Constant.HTTP.TIMEOUT);
		return httpClient;
	}
}
