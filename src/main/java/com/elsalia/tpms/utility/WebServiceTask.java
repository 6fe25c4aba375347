/*
 * Runs one web-service request in the background and reports the outcome to a Handler on the main
 * thread. The constructor checks the network once, and onPreExecute shows the optional progress
 * dialog. doInBackground sends the first descriptor and parses the reply into a Message, with one
 * RESULT code in what and the parsed object in obj. onPostExecute dismisses the dialog and hands
 * the Message over.
 */
package com.elsalia.tpms.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.elsalia.tpms.app.R;
import com.elsalia.tpms.utility.WebServiceDO.BaseDO;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.WebServiceFuncDO;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebServiceTask extends AsyncTask {
	public static int RESULT_NO_DATA = 1;
	public static int RESULT_ERROR = 2;
	public static int RESULT_SUCCESS = 3;
	public static int RESULT_CANCELLED = 4;

	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog;
	private View progressView;
	private String dataLabel = "JSON's Data";
	private boolean networkAvailable = false;
	private boolean showDialog = true;
	private String dialogMessage = "取得資料中...";

	public WebServiceTask() {
	}

	/**
	 * Must be called where a Toast can be shown, since the network check may show one. In offline
	 * login mode the check is skipped, networkAvailable stays false, and every request takes the
	 * no-network path.
	 */
	public WebServiceTask(Context context, Handler handler, boolean showDialog, String dialogMessage) {
		this.context = context;
		this.handler = handler;
		this.showDialog = showDialog;
		this.dialogMessage = dialogMessage;

		//if this is offline mode, do not have to check the network connect
		if(!PreferenceStore.getInstance(this.context).getLoginMode().equals("offline")) {
			networkAvailable = isNetworkAvailable();
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			Toast.makeText(context, R.string.network_service_hint, Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Only the first descriptor is used. A null reply gives RESULT_NO_DATA, and so does having no
	 * network. Success gives RESULT_SUCCESS with the parsed object, which is null for parser_None.
	 * Any exception, such as a timeout or a Gson parse failure, gives RESULT_ERROR with obj null.
	 */
	protected Message requestData(WebServiceFuncDO... wsfdoList) {
		Message msg = new Message();

		try {
			BaseDO baseDO = null;

			if (networkAvailable) {

				HttpPost request = new HttpPost(wsfdoList[0].WebServiceUrl);
				if (wsfdoList[0].lstParams != null) {
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							wsfdoList[0].lstParams, "UTF-8");
					request.setEntity(entity);
				}

				BasicHttpParams basicHttpParams = new BasicHttpParams();
				// 30-second limits for connecting and for waiting on data, set on the client used
				// for POST.
				HttpConnectionParams.setConnectionTimeout(basicHttpParams, 30000);
				HttpConnectionParams.setSoTimeout(basicHttpParams, 30000);
				DefaultHttpClient httpClient = new DefaultHttpClient(basicHttpParams);;

				String json = "";

				// Code 0 goes through UrlGetRequest with the same URL and parameters; any other
				// code posts the form.
				if(wsfdoList[0].WebServiceMethod == 0){
					UrlGetRequest urlGetRequest = new UrlGetRequest(wsfdoList[0].WebServiceUrl, wsfdoList[0].lstParams);
					json = urlGetRequest.fetch();
				}
				else {
					BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(request);
					HttpEntity httpEntity = response.getEntity();
					json = EntityUtils.toString(httpEntity, "UTF-8");
					httpClient.getConnectionManager().shutdown();
				}


				if (json == null) {
					msg.what = RESULT_NO_DATA;
					return msg;
				} else {
					msg.what = RESULT_SUCCESS;
					WebServiceParser wsp = new WebServiceParser();
					switch (wsfdoList[0].ParserType) {
						case parser_None:
							break;
						case parser_Member_Login:
							baseDO = wsp.parseLoginData(json);
							break;
						case parser_Car_List:
							baseDO = wsp.parseCarData(json);
							break;
						case parser_Car_Setting:
							baseDO = wsp.parseBaseData(json);
							break;
						case parser_All_Car_Setting:
							baseDO = wsp.parseBaseData(json);
							break;
						case parser_Member_Register:
							baseDO = wsp.parseSubmitData(json);
							break;
						case parser_Member_Reset_Password:
							baseDO = wsp.parseBaseData(json);
							break;
						case parser_Upload_Image:
							baseDO = wsp.parseBaseData(json);
							break;
					}
					msg.obj = baseDO;
				}
			} else {
				// without network, a car list request gets an empty list
				switch(wsfdoList[0].ParserType) {
					case parser_Car_List:
						CarDO carDO;
						WebServiceParser wsp = new WebServiceParser();
						String json = "{'ResponseCode':200,'Message':'OK','ResponseData':{'CarList':[],'DataVersion':0}}";
						carDO = wsp.parseCarData(json);
						msg.obj = carDO;
						break;
					default:
						break;
				}

				// Every no-network outcome reports RESULT_NO_DATA, even when an empty car list is
				// attached.
				msg.what = RESULT_NO_DATA;
				return msg;
			}
		} catch (Exception e) {
			msg.what = RESULT_ERROR;
		}

		return msg;
	}

	/**
	 * Runs on the main thread through onPostExecute; dispatchMessage calls the Handler's handling
	 * directly instead of queuing, so the Handler sees the Message before this returns.
	 */
	protected void handleResult(Message msg) {
		super.onPostExecute(msg);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if(handler != null)
			handler.dispatchMessage(msg);
	}

	@Override
	protected Object doInBackground(Object[] wsfdo) {
		// The cast works because callers pass a real WebServiceFuncDO array as execute's
		// parameters; a plain Object array would throw ClassCastException here.
		return requestData((WebServiceFuncDO[])wsfdo);
	}

	@Override
	protected void onPostExecute(Object msg) {
		handleResult((Message)msg);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		try {
			// The dialog is created at most once, only when showDialog is set and a context
			// exists; a failure while showing it is printed and ignored, so the request still
			// runs.
			if (progressDialog == null && showDialog && context != null) {
				progressDialog = ProgressDialog.show(context,
						context.getString(R.string.process_dialog_title), dialogMessage);
			}

			if(progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
