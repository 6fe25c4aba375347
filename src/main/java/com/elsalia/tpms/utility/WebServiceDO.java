/*
 * Groups the web service data objects: WebServiceFuncDO describes one call, with its URL, function
 * name, method, parameters and parser type, and the other classes hold replies built as BaseDO's
 * ResponseCode and Message plus a ResponseData payload. Every nested class is an inner class, not
 * static, so each instance needs an enclosing WebServiceDO, and serializing a Serializable one
 * writes that enclosing object too.
 */
package com.elsalia.tpms.utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class WebServiceDO implements Serializable {

    public enum PARSER_TYPE {
        parser_Member_Login, parser_Car_List, parser_Car_Setting, parser_Upload_Image,
        parser_Member_Reset_Password, parser_Member_Register, parser_All_Car_Setting, parser_None
    }

    public class WebServiceFuncDO {
        public String WebServiceUrl;

        public String FuncName;

        public int WebServiceMethod = 0;

        public List<NameValuePair> lstParams = new ArrayList<NameValuePair>();

        public PARSER_TYPE ParserType;

    }

    public class BaseDO implements Serializable {

        public int ResponseCode;

        public String Message;

    }

    public class LoginDO extends BaseDO implements Serializable {
        public class LoginSubDO {

            public String MemberId;

            public String Email;

            public String Token;

            public int LoginStatus;
        }

        public LoginSubDO ResponseData;

    }

    public class CarDO extends BaseDO implements Serializable {

        public class CarSubDO implements Serializable {

            public long DataVersion;

            /**
             * Starts as an empty list, so it stays non-null unless something assigns null.
             */
            public List<CarElementDO> CarList = new ArrayList();
        }

        public CarSubDO ResponseData;
    }

    public class CarElementDO implements Serializable {
        public String CarId;

        public String DeviceId;

        public String Marque;

        public String Ring;

        public String Brand;

        /**
         * These defaults stay in any CarElementDO whose fields are not set afterward; the pressure
         * limits start at 180 and 300 and the temperatures at 80.
         */
        public int TemperatureUnit = 1;

        public int TirePressureUnit = 2;

        public boolean AlertStatus = false;

        public double CarType;

        public String Picture;

        public float FrontTireMinPressure = 180.0F;

        public float FrontTireMaxPressure = 300.0F;

        public float FrontTemperature = 80.0F;

        public float RearTireMinPressure = 180.0F;

        public float RearTireMaxPressure = 300.0F;

        public float RearTemperature = 80.0F;

        public List<WebServiceDO.TireElementDO> TireList = new ArrayList();

    }

    public class TireElementDO implements Serializable {

        public String SerialNumber;

        public int Location;

        public long TimeInMillion;

        public int TireType = 1;

        public boolean IsStatusNormal = false;
    }

    public class SubmitDO extends WebServiceDO.BaseDO implements Serializable {
        public class SubmitSubDO implements Serializable {

            public int RegisterStatus;
        }

        public SubmitDO.SubmitSubDO ResponseData;

    }


}
