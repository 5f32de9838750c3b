/*
 * Logs in by posting the password as JSON to a sessions path for the given username, then reads
 * the JSON reply. When its state is "200", the first cookie pair from Set-Cookie is stored in
 * MyApplication.SessionID for later requests. The state string is returned in both cases.
 */
package com.open.openteach.service;

import android.net.Uri;
import android.util.Log;

import com.open.openteach.MyApplication;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UserServiceImpl implements UserService{

	@Override
	public String login(String username, String password) throws Exception {
		
		HttpClient client = new DefaultHttpClient();// 创建一个HttpClient
		
		// Uri.encode keeps spaces or slashes in the username from breaking the path; for example
		// "a b" becomes "a%20b".
		String uri = "http://" + MyApplication.Ip + ":" + MyApplication.Port + "/api/users/" + Uri.encode(username) + "/sessions";
		Log.i("TAG", "uri = " + uri);
		HttpPost post = new HttpPost(uri);

		JSONObject json = new JSONObject();
		json.put("password",password);

		byte[] bs = json.toString().getBytes("utf-8");
		HttpEntity entity = new ByteArrayEntity(bs);
		post.setEntity(entity);

		post.setHeader("Content-Type", "application/json");
		
		HttpResponse response = client.execute(post);// 执行这个http请求
		
        int resCode = response.getStatusLine().getStatusCode();
        Log.i("TAG", "resCode = " + resCode);
        
		 HttpEntity resEntity = response.getEntity(); 
		 
		// The body is read whatever the HTTP status was, and a reply that is not JSON makes the
		// parse below throw.
		String strResult = EntityUtils.toString(resEntity, "utf-8");//获取执行这个http请求后返回的字符串信息
		Log.i("TAG", "result = " + strResult);
		
		JSONObject jso = new JSONObject(strResult);

		String retValue = null;
		
		// Success is decided by the "state" field of the body, not by the logged status code, and
		// getString throws if that field is absent.
		if(jso.getString("state").equals("200")){
			
			Header firstHeader = response.getFirstHeader("Set-Cookie");
			
			String cookie = firstHeader.getValue();
			// Keeps only the text before the first ';', so "JSESSIONID=abc; Path=/" becomes
			// "JSESSIONID=abc" without its attributes.
			String[] split = cookie.split(";");
			String sessionID = split[0];
			
			MyApplication.SessionID = sessionID;
			retValue = "200";
		}else{
			retValue = jso.getString("state");
		}

		return retValue;
	}

}
