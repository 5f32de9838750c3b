/*
 * Asks the server whether a device id is accepted for a user, by posting a JSON body with the
 * stored user id and the given uuid to a users path built from the host and port held in
 * MyApplication. Each call makes its own client, and only the HTTP status code of the reply is
 * read.
 */
package com.open.openteach.service;

import android.util.Log;

import com.open.openteach.MyApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CheckDeviceService {

	public boolean checkDevice(String uid, String uuid) throws Exception {
		HttpClient client = new DefaultHttpClient();// 创建一个HttpClient
		
		// The path carries the uid argument while the body carries MyApplication.UserId, so the
		// two values come from different sources.
		String uri = "http://" + MyApplication.Ip + ":" + MyApplication.Port + "/api/users/" + uid + "/uuid/" + uuid;
		Log.i("TAG", "uri = " + uri);
		HttpPost post = new HttpPost(uri);
		
		JSONObject json = new JSONObject();
		json.put("id",MyApplication.UserId);
		json.put("uuid",uuid);
		
		byte[] bs = json.toString().getBytes("utf-8");
		HttpEntity entity = new ByteArrayEntity(bs);
		post.setEntity(entity);
		post.setHeader("Content-Type", "application/json");
		
		HttpResponse response = client.execute(post);
		
		int resCode = response.getStatusLine().getStatusCode();
		// Only an exact 400 gives true; every other code, 200 included, gives false, and network
		// failures leave as exceptions.
		if(resCode == 400){
			return true;
		}
		
		return false;
	}

}
