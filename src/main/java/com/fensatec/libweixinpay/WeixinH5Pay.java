package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.fensatec.FNContext;
import com.fensatec.IFNHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.pay.FNOrderInfo;
import com.fensatec.pay.FNOrderMgr;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信H5支付
 * 先后端下单，获取mweb_url并打开。
 */
public class WeixinH5Pay extends Activity implements IFNHandler{
	private static String Tag = WeixinH5Pay.class.getSimpleName();
	/**
	 * Points to the live activity from onCreate until finish, and is null otherwise.
	 */
	static WeixinH5Pay instance = null;
	private WebView webview;
	/**
	 * Only read on Android 4.4.3 and 4.4.4, so the script redirect to a tenpay URL is injected
	 * once. Nothing resets it, so later tenpay loads in the same activity skip the redirect and
	 * just return false.
	 */
	private boolean firstVisitWXH5PayUrl = true;
	private ImageView yesBtn;
	
	//超时
	private int maxRetryTimes = 3;	//最多尝试3次
	/**
	 * Connect and read timeout for each attempt, indexed by attempt number: the first attempt gets
	 * 2 s, the second 5 s, the third 9 s. An attempt past the end of the array falls back to 5 s.
	 */
	private int[] ConnectionTimeoutConfigs = {2 , 5, 9};	//设置连接超时 单位:秒
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		this.setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_h5pay"));
		 webview = (WebView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "webview"));
		 WebSettings webSettings = webview.getSettings();
		 // The 4.4.3/4.4.4 branch below loads a page whose only content is a script redirect, so
		 // it needs JavaScript.
		 webSettings.setJavaScriptEnabled(true);
		 
		 webview.setWebViewClient(new WebViewClient(){
			 @Override 
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 Log.d(Tag, "shouldOverrideUrlLoading:" + url);
				 if (url.startsWith("weixin://")) {
					try {
						Log.d(Tag, "start_weixin:" + url);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						ToastUtil.toast("手机没安装微信");
					}
					return true;
				} else if(url.startsWith("http") || url.startsWith("https")) {
					String HOST = FNUtils.getApplicationMetaData("FN_CGI_PREFIX");
					// Tenpay pages are reloaded with a Referer header set to the FN_CGI_PREFIX
					// value. Any other http(s) URL is reloaded in the same WebView without extra
					// headers.
					if(url.contains("wx.tenpay.com")){
						// 打开微信支付页面时带上Referer

						/***4.4.3 和 4.4.4 下通过脚本跳转，以 HOST 作为 base URL**/
						if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)){
							if(firstVisitWXH5PayUrl){
								// On these releases the Referer header is not added. Instead, a
								// small page with HOST as its base URL redirects to the tenpay
								// URL, so the request starts from a page at HOST.
								view.loadDataWithBaseURL(HOST, "<script>window.location.href=\""+url+"\";</script>", "text/html", "utf-8", null);
								firstVisitWXH5PayUrl = false;
							}
							Log.d(Tag, "Build.VERSION.RELEASE:"+Build.VERSION.RELEASE);
							// Returning false lets the WebView go on loading the URL itself. After
							// the first visit this is the only thing the branch does.
							return false;
						}
						HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
						extraHeaders.put("Referer", HOST);
						Log.d(Tag, "set refer:"+HOST);
						view.loadUrl(url, extraHeaders);
					}else {
						Log.d(Tag, "load:" + url);
						view.loadUrl(url);
					}
					// The load has already been started above, so true keeps the WebView from
					// loading the URL a second time.
					return true;
				}else{
					Log.d(Tag, "other_schema");
					// Any other scheme is swallowed: it is neither opened nor loaded.
					return true;
				}
			 }
             @Override
             public void onPageStarted(WebView view, String url, Bitmap favicon){
            	 Log.d(Tag, "onPageStarted:"+ url);
            	 
             }
		 });

		 // findViewById returns null if the layout lacks this view, which is why enableYes and
		 // disableYes check for null.
		 yesBtn = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "confirm_yes_mask"));
	}
	
	/**
	 * Builds an x-www-form-urlencoded body. For example, {"a":"1 2","b":null} becomes "a=1+2":
	 * null keys and null values are skipped, and URLEncoder turns a space into "+". Field order
	 * follows HashMap iteration. Any failure is wrapped in a RuntimeException, which the request
	 * loops catch as a failed attempt.
	 */
	private byte[] encodePostParam(Map<String, String> parameters) {
		String encoding = "UTF-8";
		try {
			StringBuilder sb = new StringBuilder();
			for (String key : parameters.keySet()) {
				if (key == null) {
					continue;
				}

				String param = parameters.get(key);

				if (param == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
			}
			String params = sb.toString();
			Log.d(Tag, "post params: " + params);
			return params.getBytes(encoding);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * The button stays disabled until onFail, a refused order or a status check without a
	 * transaction id turns it back on, so a second tap cannot place a second order.
	 */
	public void onClickYes(View view) {
		disableYes();
		// Passing the activity as handler sends the result to this class's onSuccess and onFail.
		order(this);
	}
	
	public void disableYes(){
		if(yesBtn != null){
			yesBtn.setClickable(false);
		}
	}
	
	public void enableYes(){
		if(yesBtn != null){
			yesBtn.setClickable(true);
		}
	}
	
	/**
	 * Runs the request on a new thread and delivers the result on the UI thread. The handler gets
	 * onFail(-1) when no attempt returns 200 or the body is not valid JSON, and onSuccess with the
	 * parsed body otherwise.
	 */
	public void order(final IFNHandler handler) {		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// 游戏id号
				Map<String, String> paraMap = new HashMap<String,String>();
				paraMap.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
				// Reads the shared order and role singletons. If either is null, the worker thread
				// ends with an uncaught exception before any request is made, and no callback
				// runs.
				FNOrderInfo order = FNOrderResult.getInstance().info;
				FNRoleinfo role = FNUserinfo.getRoleinfo();
				paraMap.put("game_openid", FNUserinfo.getInstance().FnUid);
				paraMap.put("zone_id", role.ZoneId + "");
				paraMap.put("role_id", role.RoleId + "");
				paraMap.put("model_id", order.MoldelId);
		
				paraMap.put("price", order.Amount+"");
				paraMap.put("params", order.Params);
				paraMap.put("title", order.Title);
				paraMap.put("desc", order.Desc );
				paraMap.put("pid", order.Pid);
				paraMap.put("trade_type", "MWEB");
				// These come from the previous onSuccess. Before the first order they may be null,
				// and then encodePostParam leaves them out.
				paraMap.put("pay_id", FNOrderResult.getInstance().payId);
				paraMap.put("order_id", FNOrderResult.getInstance().orderid);
				
				// Base fields are merged last, so they override any order field with the same key.
				Map<String ,String> baseParam = FNMissions.createBaseParaMap();
				for (Map.Entry<String, String> entry : baseParam.entrySet()) {
					paraMap.put(entry.getKey(), entry.getValue());
				}
				
				String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/v2/app_order";
				Log.d(Tag, "[FN][HTTP]post -> " + url);
				// 发送post请求
				String receiveData = null;
				boolean success_flag = false;
				// The first 200 response ends the loop. A non-200 status or an exception moves on
				// to the next attempt with a longer timeout. For example, a 2 s timeout followed
				// by a 200 on the second try stops after two attempts.
				for (int retryTimes = 0; retryTimes < maxRetryTimes; retryTimes++) {
					try {
						URL callUrl = new URL(url);
						//打开和url之间的链接
						HttpURLConnection conn = (HttpURLConnection) callUrl.openConnection();
						conn.setRequestMethod("POST");
						conn.setConnectTimeout((retryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[retryTimes] : 5)*1000);
						conn.setReadTimeout((retryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[retryTimes] : 5)*1000);
						
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-type",
								"application/x-www-form-urlencoded");
						conn.setRequestProperty("Cache-Control", "no-cache");
						conn.setInstanceFollowRedirects(true);
						// Opening the output stream sends the request headers, so every property
						// must be set before this line.
						OutputStream outputStream = conn.getOutputStream();
						outputStream.write(encodePostParam(paraMap));
						outputStream.flush();
						int status = conn.getResponseCode();
						if(status == HttpURLConnection.HTTP_OK){
							StringBuffer sb = new StringBuffer();
							InputStream is = conn.getInputStream();
							BufferedReader buffer = new BufferedReader( new InputStreamReader(is));
							String line = null;
							// readLine strips line breaks, so a multi-line body is joined without
							// newlines. This is harmless for JSON.
							while ((line = buffer.readLine()) != null) {
								sb.append(line);
							}
							success_flag = true;
							receiveData = sb.toString();
							Log.d(Tag, "received: " + receiveData);
							break;
						} else {
							Log.d(Tag, "http request status code: " + status);
							conn.disconnect();
						}
						
					} catch (Exception e) {
						//Connection time out OR SocketTimeoutException
						Log.d(Tag, e.getMessage(), e);
					}
				}
				
				if(handler != null){
					// success_flag and receiveData are set together, so ret is -1 exactly when
					// respTxt is null.
					int ret = success_flag ? 0 : -1;
					// receiveData is assigned more than once, so it cannot be captured directly.
					// This effectively final copy can be used by the inner Runnable.
					String respTxt = receiveData; 
					// Callbacks run on the UI thread because they touch views, such as
					// webview.loadUrl and the button's clickable state.
					FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								// 请求失败时没有响应内容
								if (respTxt == null) {
									handler.onFail(ret, "request failed", null);
									return;
								}
								JSONObject jsonObject = new JSONObject(respTxt);
								handler.onSuccess(jsonObject);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.onFail(-1, e.getMessage(), null);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Sends the same fields as order to qr_status. Like order, the handler gets onFail(-1) when no
	 * attempt returns 200 or the body is not valid JSON, and onSuccess otherwise.
	 */
	public void orderStatus(final IFNHandler handler) {		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// 游戏id号
				Map<String, String> paraMap = new HashMap<String,String>();
				paraMap.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
				FNOrderInfo order = FNOrderResult.getInstance().info;
				FNRoleinfo role = FNUserinfo.getRoleinfo();
				paraMap.put("game_openid", FNUserinfo.getInstance().FnUid);
				paraMap.put("zone_id", role.ZoneId + "");
				paraMap.put("role_id", role.RoleId + "");
				paraMap.put("model_id", order.MoldelId);
		
				paraMap.put("price", order.Amount+"");
				paraMap.put("params", order.Params);
				paraMap.put("title", order.Title);
				paraMap.put("desc", order.Desc );
				paraMap.put("pid", order.Pid);
				paraMap.put("trade_type", "MWEB");
				paraMap.put("pay_id", FNOrderResult.getInstance().payId);
				paraMap.put("order_id", FNOrderResult.getInstance().orderid);
				
				Map<String ,String> baseParam = FNMissions.createBaseParaMap();
				for (Map.Entry<String, String> entry : baseParam.entrySet()) {
					paraMap.put(entry.getKey(), entry.getValue());
				}
				
				// Differs from order only in this endpoint and in always passing -1 on failure.
				String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/site/qr_status";
				Log.d(Tag, "[FN][HTTP]post -> " + url);
				// 发送post请求
				String receiveData = null;
				boolean success_flag = false;
				for (int retryTimes = 0; retryTimes < maxRetryTimes; retryTimes++) {
					try {
						URL callUrl = new URL(url);
						//打开和url之间的链接
						HttpURLConnection conn = (HttpURLConnection) callUrl.openConnection();
						conn.setRequestMethod("POST");
						conn.setConnectTimeout((retryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[retryTimes] : 5)*1000);
						conn.setReadTimeout((retryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[retryTimes] : 5)*1000);
						
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-type",
								"application/x-www-form-urlencoded");
						conn.setRequestProperty("Cache-Control", "no-cache");
						conn.setInstanceFollowRedirects(true);
						OutputStream outputStream = conn.getOutputStream();
						outputStream.write(encodePostParam(paraMap));
						outputStream.flush();
						int status = conn.getResponseCode();
						if(status == HttpURLConnection.HTTP_OK){
							StringBuffer sb = new StringBuffer();
							InputStream is = conn.getInputStream();
							BufferedReader buffer = new BufferedReader( new InputStreamReader(is));
							String line = null;
							while ((line = buffer.readLine()) != null) {
								sb.append(line);
							}
							success_flag = true;
							receiveData = sb.toString();
							Log.d(Tag, "received: " + receiveData);
							break;
						} else {
							Log.d(Tag, "http request status code: " + status);
							conn.disconnect();
						}
						
					} catch (Exception e) {
						//Connection time out OR SocketTimeoutException
						Log.d(Tag, e.getMessage(), e);
					}
				}
				
				if(handler != null){
					String respTxt = receiveData; 
					FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								// 请求失败时没有响应内容
								if (respTxt == null) {
									handler.onFail(-1, "request failed", null);
									return;
								}
								JSONObject jsonObject = new JSONObject(respTxt);
								handler.onSuccess(jsonObject);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.onFail(-1, e.getMessage(), null);
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onFail(int errorCode, String errorMsg, JSONObject result) {
		Log.d(Tag, "onFail:" + errorCode + ", msg:" + errorMsg);

		// Reports the failed order and re-enables the button so the user can try again.
		FNOrderMgr.OrderStatus(false);
		enableYes();
	}

	@Override
	public void onSuccess(JSONObject result) {
		try {
			// If "ret" is missing, getInt throws. The catch below only logs it, so the button
			// stays disabled.
			int ret = result.getInt("ret");
			if(0 == ret){
				JSONObject data = result.getJSONObject("data");
				Log.d(Tag, "onSuccess:" + data.getString("mweb_url"));
				
				// Stored so that the status check in onResume and any later order send these ids.
				FNOrderResult.getInstance().setOrderid(data.getString("order_id"));
				FNOrderResult.getInstance().setPayId(data.getString("pay_id"));
				
				Map<String, String> extraHeaders = new HashMap<String, String>(1);
			    // The same Referer the WebViewClient adds for tenpay pages.
			    extraHeaders.put("Referer", FNUtils.getApplicationMetaData("FN_CGI_PREFIX"));
				FNOrderMgr.OrderStatus(0 == ret);
				// Navigations from this page go through the WebViewClient set in onCreate.
				webview.loadUrl(data.getString("mweb_url"), extraHeaders);
			}else{
				// A nonzero ret is reported as a failed order, and the button is enabled for
				// another try.
				FNOrderMgr.OrderStatus(0 == ret);
				enableYes();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onClose(View view) {
		finish();
	}
	
	@Override
	public void finish(){
		// Clears the static reference before finishing. overridePendingTransition(0,0) removes the
		// exit animation.
		instance = null;
		super.finish();
		overridePendingTransition(0,0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including the first start before any order. At
		// that point pay_id and order_id may still be null, and the reply usually has no
		// transaction_id, so the button ends up enabled.
		orderStatus(new IFNHandler() {
			
			@Override
			public void onSuccess(JSONObject result) {
				Log.d(Tag, "onResume->onSuccess:" + result.toString());
				
				try {
					// If the key is missing, getString throws and the catch below re-enables the
					// button.
					String transaction_id = result.getString("transaction_id");
					if(TextUtils.isEmpty(transaction_id)){
						Log.d(Tag, "onResume->onSuccess is not pay Suc");
						enableYes();
					}else{
						Log.d(Tag, "pay_success");
						// On success this activity finishes, the payment result is reported, and
						// FNPayActivity is closed too.
						finish();
						FNOrderMgr.PayResult(true, "");
						FNPayActivity.close();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					enableYes();
				}
			}
			
			@Override
			public void onFail(int errorCode, String errorMsg, JSONObject result) {
				enableYes();
				Log.d(Tag, "onResume->onFail:" + errorCode + ", msg:" + errorMsg);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		
		// super is not called, so the back key does nothing. Only onClose leaves the screen.
		Log.d(Tag, "onBackPressed");
	}
}
