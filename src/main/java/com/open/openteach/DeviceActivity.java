/*
 * Lets the user bind this device to the logged-in user's account on the server. onCreate sizes the
 * caption field and button from the screen size, and a tap shows a progress dialog and starts
 * BindThread off the UI thread. BindThread gathers the fields, calls bindDevice to POST them,
 * reads the JSON reply that bindDevice leaves in the json field, and sends a Message to handler.
 * The handler then closes the dialog and either opens MyShelfActivityNew or shows the failure text
 * in an alert.
 */
package com.open.openteach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeviceActivity extends Activity {
	private  Button   btnBind;
	private  TextView textBind;
	/**
	 * Body of the last HTTP 200 reply. bindDevice writes it on the worker thread and BindThread
	 * reads it right afterwards on that same thread.
	 */
	private  String   json;
	private  int  pxWidth, pxHeight;
	/**
	 * Recreated on every click, so the handler always cancels the dialog from the most recent bind
	 * attempt.
	 */
	private ProgressDialog mDialog;    //等待线程完成的动画
	
	/*创建一个handler监听从线程中发回的状态码*/
	Handler handler = new Handler()
	{
	  	public void handleMessage (Message msg)
	  	{  
			// what 0 means the server accepted the binding. what 1 means failure, with the text to
			// show carried in msg.obj.
			switch (msg.what) {  
			//绑定成功
			case 0:   
				  mDialog.cancel();
				  Toast.makeText(getApplicationContext(), "绑定成功！", Toast.LENGTH_SHORT).show();//Toast提示绑定成功   
			 	  // 转到书架
			      Intent intent=new Intent();
		     	  intent.setClass(DeviceActivity.this, MyShelfActivityNew.class);
				  startActivity(intent);
				  break;
			//绑定失败
			case 1:
				mDialog.cancel();
				// msg.obj holds either the net_connection_error string or the server's "message"
				// field, whichever BindThread chose.
				bind(msg.obj);
				break;	
			}
	  	}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device);
		
		//布局界面
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		float scale = mDisplayMetrics.density;
		pxWidth = mDisplayMetrics.widthPixels;
	    pxHeight =mDisplayMetrics.heightPixels;
	    System.out.println("scale="+scale);
	    // The text field and the button share one size of 75% of screen width and 6% of height.
	    // For example, a 720x1280 screen gives 540x76 px.
	    int btnWidth  = (int)(0.75*pxWidth);
	    int btnHeight = (int)(0.06*pxHeight);
	    LinearLayout.LayoutParams Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    Lp.width = btnWidth;
	    Lp.height = btnHeight;
	    
	    textBind = (TextView)findViewById(R.id.bindtext);
		btnBind  = (Button)findViewById(R.id.bindBtn);
	    
		//设置button和textView的布局
		textBind.setLayoutParams(Lp);
		btnBind.setLayoutParams(Lp);
		
		//绑定设备开线程，绑定输出对话框处理或绑定成功处理
		btnBind.setOnClickListener(
				new View.OnClickListener() {
					//绑定响应事件，包括成功和失败两种情况
					@Override
					public void onClick(View v) {
						mDialog = new ProgressDialog(DeviceActivity.this);
						mDialog.setTitle("绑定");
						mDialog.setMessage("正在绑定，请稍后...");
						mDialog.show();
						// The request blocks, so it runs on its own thread, and its result comes
						// back only through handler.
						Thread bindThread = new Thread(new BindThread());
						bindThread.start();
					}
				}
		);
		
	}
	
	//应用HttpPost，将需要传递的参数提交给API完成绑定操作
	private boolean bindDevice(String id,String caption,String devType,String uuid,String SessionID)
	{
		//设备绑定路由
		boolean bindSuccess = false;//检查绑定是否成功
	    
	    // Host, port and user id come from MyApplication, so they must already be set before a
	    // bind is attempted. The user is identified by this path rather than by the id parameter.
	    final String uri = "http://" + MyApplication.Ip + ":" + MyApplication.Port + "/api/users/" + MyApplication.UserId+"/devices";
	    Log.i("TAG","device-uri = "+uri);
		HttpPost post = new HttpPost(uri);	
		try
		{
			 HttpClient client = new DefaultHttpClient();
			
			 //需要提交给服务器的设备信息
			 //信息：id设备所有者id，caption设备名，devType设备类型，uuid设备序列号
			 JSONObject deviceInfo = new JSONObject();
		     deviceInfo.put("caption", caption);
		     deviceInfo.put("devType", devType);
		     deviceInfo.put("uuid",uuid);
		     
		     // The body is the UTF-8 JSON text holding caption, devType and uuid.
		     final byte[] entity = deviceInfo.toString().getBytes("utf-8");
		     HttpEntity bae = new ByteArrayEntity(entity);
		     post.setEntity(bae);
		     
		     // The session id travels as a cookie alongside a fixed token value.
		     String text = "token=11111" + ";sessionId=" + SessionID;
		     post.setHeader("Cookie", text);
		     post.setHeader("Content-Type", "application/json");
		     
		     //执行绑定操作
		     HttpResponse resp= client.execute(post);
		     
		     Log.i("TAG","device-post = "+EntityUtils.toString(bae, "utf-8"));
		     Log.i("TAG","device-resCode = "+resp.getStatusLine().getStatusCode());
		     
		     // Only HTTP 200 counts as success and fills json. Any other status, or any exception,
		     // returns false and leaves json unchanged.
		     if(resp.getStatusLine().getStatusCode() == 200 )
		     {
		    	 bindSuccess = true;
		    	 json = EntityUtils.toString(resp.getEntity());
		    	 Log.i("LH","json "+json);
		     }
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return bindSuccess;   
	}
	
	private void bind(Object msg)    
    {   
        // 自定义一个弹出框对象   
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);   
           
        // 让弹出框显示   
        builder.setMessage(msg.toString())    
        .setTitle("绑定失败")    
        .show();   
         
    }      
	
	/**
	 * Builds a UUID whose high 64 bits are the Android ID's hash, with the device id hash shifted
	 * into the top half of the low 64 bits and ORed with the SIM serial hash. Concatenating with
	 * "" turns a null value into the text "null", so every hash is still defined.
	 */
	public String getUUID(){   
	     
			TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);    
		      
			String tmDevice = "" + tm.getDeviceId();   
			   
			String tmSerial = "" + tm.getSimSerialNumber();   
			   
			String androidId = "" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);   
			   
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());   
			  
			String uniqueId = deviceUuid.toString(); 
			
			return uniqueId;
	}
	
	// 绑定设备线程
	class BindThread implements Runnable
	{
		public void run()
		{
			//设置bindDevice(String id,String caption,String devType,String uuid,String SessionID)各项参数
	    	String id = MyApplication.UserId;
	    	// The caption is whatever text the user typed into the bind field.
	    	String caption = textBind.getText().toString();
	    	String devType = "26";
	    	String uuid = getUUID();
	    	String sessionID = MyApplication.SessionID;
			
	    	//检查绑定是否成功
	    	boolean bindSuccess = bindDevice(id,caption,devType,uuid,sessionID);
	    	
	    	Message msg = handler.obtainMessage();
	    	//请求失败、应答无效或其他状态时也要关闭进度框并提示
	    	msg.what = 1;
	    	msg.obj = getString(R.string.net_connection_error);
	    	if(bindSuccess)
	    	{
		        try
		    	{
		    		JSONObject jsonObj = new JSONObject(json);
		    		// The JSON "state" decides the outcome. "200" is success. "500" swaps in the
		    		// server's message. Any other state, or JSON that fails to parse, keeps the
		    		// default failure with the network-error text.
		    		if(jsonObj.getString("state").equals("200"))
		    		{
		    			msg.what = 0;
		    		}
		    		else if(jsonObj.getString("state").equals("500"))
		    		{
		    			String result = jsonObj.getString("message");
		    			msg.what = 1;
		    			msg.obj = result;
		    		}
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
	    	}
	    	handler.sendMessage(msg);  //发送从线程至主线程的更新信息
		}
	}
	
}
