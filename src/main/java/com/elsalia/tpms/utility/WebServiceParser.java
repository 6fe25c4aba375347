/*
 * Maps JSON reply text onto the WebServiceDO response types with Gson, one method per type, chosen
 * by WebServiceTask from the request's parser type. Each method builds a fresh Gson plus a
 * throwaway instance that only supplies the target Class. Malformed JSON makes Gson throw, and
 * WebServiceTask reports that as RESULT_ERROR.
 */
package com.elsalia.tpms.utility;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elsalia.tpms.utility.WebServiceDO.BaseDO;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.LoginDO;
import com.elsalia.tpms.utility.WebServiceDO.SubmitDO;

public class WebServiceParser {
	public WebServiceParser() {
	}
	
	public BaseDO parseBaseData(String data) {
		
		 BaseDO  baseDO = null;
		 Gson mGson = new GsonBuilder().create();
		 baseDO = new WebServiceDO().new BaseDO();
		 // The instance created above is replaced by Gson's result; only its runtime class is
		 // used.
		 baseDO = mGson.fromJson(data, baseDO.getClass());
		 
		return baseDO;
	}
	
	public LoginDO parseLoginData(String data){
		
		LoginDO loginDO = null;
		Gson mGson = new GsonBuilder().create();
		loginDO = new WebServiceDO().new LoginDO();
		loginDO = mGson.fromJson(data, loginDO.getClass());
		
		return loginDO;
	}

	public CarDO parseCarData(String data){
		CarDO carDO = null;
		Gson mGson = new GsonBuilder().create();
		carDO = new WebServiceDO().new CarDO();
		carDO = mGson.fromJson(data, carDO.getClass());
		
		return carDO;
	}

	public CarElementDO parseCarElementData(String data){
		CarElementDO carElementDO = null;
		Gson mGson = new GsonBuilder().create();
		carElementDO = new WebServiceDO().new CarElementDO();
		carElementDO = mGson.fromJson(data, carElementDO.getClass());
		
		return carElementDO;
	}

	public SubmitDO parseSubmitData(String data){
		SubmitDO submitDO = null;
		Gson mGson = new GsonBuilder().create();
		submitDO = new WebServiceDO().new SubmitDO();
		submitDO = mGson.fromJson(data, submitDO.getClass());

		return submitDO;
	}
}
