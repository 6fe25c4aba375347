package com.elsalia.tpms.utility;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Get方式上传数据字符到WebServer
 */

public class UrlGetRequest {

    private List<NameValuePair> params;
    private String url;

    public UrlGetRequest(String url, List<NameValuePair> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * 开始执行请求
     */
    public String fetch() throws IOException {

        // Parameters are form-encoded as UTF-8. An empty list leaves a trailing "?".
        String paramsString = URLEncodedUtils.format(params, "utf-8");

        // Appends "?" directly, so url is expected to carry no query string.
        HttpGet httpRequest = new HttpGet(this.url + "?" + paramsString);

        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        /**
         * 使用DefaultHttpClient对象执，并返回HttpResponse对象
         */
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        // Blocking call: it must not run on the main thread. Network failures and the 30 s
        // timeouts surface as IOException.
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        String result = null;
        // 判断请求是否成功，如果成功，则返回StatusCode值应该为200
        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // 调用getEntity()方法获取返回的HttpEntity对象，调用EntityUtils.toString()解析返回结果
            result = EntityUtils.toString(httpResponse.getEntity());
        }
        // Any status other than 200, including other 2xx codes, returns null. The connection is
        // closed either way.
        httpClient.getConnectionManager().shutdown();
        return result;
    }

}
