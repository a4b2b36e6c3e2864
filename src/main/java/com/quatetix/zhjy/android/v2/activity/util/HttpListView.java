package com.quatetix.zhjy.android.v2.activity.util;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * POSTs a form to url in the background and hands the response body (null on a network error)
 * with the request code to the calling activity's callBackFunction on the UI thread.
 * The request code is the string given to execute(), e.g. execute("1").
 */
public class HttpListView extends AsyncTask<String, Void, String> {
	private HttpHandler handler;
	private String url;
	private List<NameValuePair> params;
	private int requestCode;

	/**
	 * @param activity 调用的界面，须实现HttpHandler
	 */
	public HttpListView(Activity activity, String url, List<NameValuePair> params) {
		this.handler = (HttpHandler) activity;
		this.url = url;
		this.params = params;
	}

	@Override
	protected String doInBackground(String... codes) {
		requestCode = Integer.parseInt(codes[0]);
		return HttpRequestUtil.getHttpPostResult(url, params);
	}

	@Override
	protected void onPostExecute(String result) {
		handler.callBackFunction(result, requestCode);
	}

	/**
	 * 接收请求结果的界面
	 */
	public interface HttpHandler {
		public Object callBackFunction(String result, int requestCode);
	}
}
