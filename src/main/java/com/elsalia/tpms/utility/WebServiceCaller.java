package com.elsalia.tpms.utility;

import android.content.Context;
import android.os.Handler;

import com.elsalia.tpms.app.R;
import com.elsalia.tpms.utility.WebServiceDO.WebServiceFuncDO;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceCaller {
	public WebServiceCaller() {
	}
	
	public void fetchAllCarSettings(Context context, 
			Handler handler, 
			String url){
		
		WebServiceTask task = new WebServiceTask(context, handler, true, "");
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "AllCarSetting";
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_None;
		wsfdo.WebServiceUrl = url;
		wsfdo.WebServiceMethod = 0;

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
	
	public void fetchCarList(Context context, 
			Handler handler,
			String email,
			int language){
		
		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.get_data));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "CarList";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Car_List;
		wsfdo.WebServiceUrl = "http://203.0.113.10/TPMS/Service/CarList";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", String.valueOf(language)));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
	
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
		wsfdo.WebServiceUrl = "http://203.0.113.10/TPMS/Service/AllCarSetting";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("FormatVersion", "0x01"));
		wsfdo.lstParams.add(new BasicNameValuePair("DataVersion", String.valueOf(dataVersion)));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));
		wsfdo.lstParams.add(new BasicNameValuePair("AllCarJson", allCarJson));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}

	public void memberLogin(Context context,
							Handler handler,
							String memberId,
							String token){

		WebServiceTask task = new WebServiceTask(context, handler, true, context.getString(R.string.get_data));
		WebServiceFuncDO wsfdo = new WebServiceDO().new WebServiceFuncDO();

		wsfdo.FuncName = "MemberLogin";
		wsfdo.WebServiceMethod = 1;
		wsfdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
		wsfdo.WebServiceUrl = "http://203.0.113.10/TPMS/Service/MemberLogin";
		wsfdo.lstParams.add(new BasicNameValuePair("MemberId", memberId));
		wsfdo.lstParams.add(new BasicNameValuePair("Token", token));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}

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
		wsfdo.WebServiceUrl = "http://203.0.113.10/TPMS/Service/MemberRegister";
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
		wsfdo.WebServiceUrl = "http://203.0.113.10/TPMS/Service/MemberLogin";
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
		wsfdo.WebServiceUrl = "http://203.0.113.10/TPMS/Service/MemberResetPassword";
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
	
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
		wsfdo.WebServiceUrl = "http://203.0.113.10/TPMS/Service/UploadImage";
		wsfdo.lstParams.add(new BasicNameValuePair("CarId", carId));
		wsfdo.lstParams.add(new BasicNameValuePair("Email", email));
		wsfdo.lstParams.add(new BasicNameValuePair("ImageBase64", imageBase64));
		wsfdo.lstParams.add(new BasicNameValuePair("Language", language));

		task.execute(new WebServiceFuncDO[]{wsfdo});
	}
}
