/*
 * Wraps each web-service call in a request descriptor and hands it to a new WebServiceTask. The
 * task runs it off the main thread and delivers the outcome as a Message to the given Handler.
 * Every method fills the same fields: function name, and a method code where 0 goes through
 * UrlGetRequest and anything else posts the parameters as a UTF-8 form. The other fields are the
 * parser that turns the JSON reply into an object, the URL (SERVICE_URL plus an endpoint name) and
 * the form parameters. A new task is built per call because an AsyncTask can run only once.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.os.Handler;

import com.elsalia.tpms.app.R;
import com.elsalia.tpms.utility.WebServiceDO.WebServiceFuncDO;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceCaller {
	// The web service's base address; the system property tpms.service.url points it elsewhere.
	private static final String SERVICE_URL = System.getProperty("tpms.service.url", "https://203.0.113.10/TPMS/Service/");

	public WebServiceCaller() {
	}
	
	/**
	 * Takes a full URL from the caller and uses method 0 with parser_None, so the Handler gets a
	 * Message whose obj is null even on success; the dialog shows with an empty message.
	 */
	public void fetchAllCarSettings(Context context, 
			Handler handler, 
			String url){
		
		WebServiceTask task = new WebServiceTask(context, handler, true, "");
		// WebServiceFuncDO is an inner class, so an enclosing WebServiceDO instance is created
		// just to construct it.
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "AllCarSetting";
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_None;
		wsfdo.WebServiceUrl = url;
		wsfdo.WebServiceMethod = 0;

		// The descriptor goes in a WebServiceFuncDO array because WebServiceTask casts its
		// parameter array to that type.
		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
	
	/**
	 * The reply is parsed into a CarDO; with no network the task still attaches an empty car list
	 * and reports RESULT_NO_DATA.
	 */
	public void fetchCarList(Context context, 
			Handler handler,
			String email,
			int language){
		
		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.get_data));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "CarList";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Car_List;
		wsfdo.WebServiceUrl = SERVICE_URL + "CarList";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", String.valueOf(language)));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
	
	/**
	 * Runs with no progress dialog (third argument false); FormatVersion is always the fixed text
	 * shown, and DataVersion is the decimal text of dataVersion.
	 */
	public void uploadAllCarSettings(Context context, 
			Handler handler,
			String email,
			long dataVersion,
			String language,
			String allCarJson){
		
		WebServiceTask task = new WebServiceTask(context, handler, false, context.getString(R.string.upload_photo));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "AllCarSetting";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_All_Car_Setting;
		wsfdo.WebServiceUrl = SERVICE_URL + "AllCarSetting";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("FormatVersion", "0x01"));
		wsfdo.lstParams.add(new BasicNameValuePair("DataVersion", String.valueOf(dataVersion)));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));
		wsfdo.lstParams.add(new BasicNameValuePair("AllCarJson", allCarJson));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}

	/**
	 * Sends member id and token; memberLoginWithRegisterFrom reaches the same endpoint and parser
	 * with email, password and registration source instead.
	 */
	public void memberLogin(Context context,
							Handler handler,
							String memberId,
							String token){

		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.get_data));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "MemberLogin";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
		wsfdo.WebServiceUrl = SERVICE_URL + "MemberLogin";
		wsfdo.lstParams.add(new BasicNameValuePair("MemberId", memberId));
		wsfdo.lstParams.add(new BasicNameValuePair("Token", token));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}

	/**
	 * The reply is parsed into a SubmitDO rather than a plain BaseDO.
	 */
	public void memberRegister(Context context,
							   Handler handler,
							   String email,
							   String password,
							   String language){

		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.upload_photo));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "MemberRegister";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Register;
		wsfdo.WebServiceUrl = SERVICE_URL + "MemberRegister";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("Password", password));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}

	public void memberLoginWithRegisterFrom(Context context,
							Handler handler,
							String email,
							String password,
							String registerFrom,
							String language){
		
		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.get_data));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "MemberLogin";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
		wsfdo.WebServiceUrl = SERVICE_URL + "MemberLogin";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("Password", password));
		wsfdo.lstParams.add(new BasicNameValuePair("RegisterFrom", registerFrom));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
	
	public void resetPassword(Context context, 
			Handler handler,
			String email,
			String language){
		
		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.upload_photo));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "MemberResetPassord";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Reset_Password;
		wsfdo.WebServiceUrl = SERVICE_URL + "MemberResetPassword";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
	
	/**
	 * imageBase64 is sent as an ordinary form field, so the whole encoded image travels in the
	 * POST body.
	 */
	public void uploadImage(Context context, 
			Handler handler,
			String carId,
			String imageBase64,
			String language,
			String email){
		
		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.upload_photo));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "UploadImage";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Upload_Image;
		wsfdo.WebServiceUrl = SERVICE_URL + "UploadImage";
		wsfdo.lstParams.add(new BasicNameValuePair("CarId", carId));
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("ImageBase64", imageBase64));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
}
