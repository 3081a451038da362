/*
 * Initialises the pay SDK. init first confirms that the UDID native library loads, then keeps the
 * application context and saves the app key and secret to preferences. It also logs a device-info
 * event and fetches the server config asynchronously; the response sets isDebug. check later
 * reports whether init has stored an app key.
 */
package com.brarofen.paysdkimpl;

import android.content.Context;
import android.os.Handler;

import com.brarofen.phoenix2.utils.UDIDUtil;
import com.brarofen.util.AppConf;
import com.brarofen.util.SDKConf;
import com.brarofen.util.SLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设置
 *
 */


public class Config {
    public static final String serverPath = "https://pay.example";
    public static final String serverInnerPath = "http://innerpay.example";
    public static boolean isDebug = false;
    private static Context sApplicationContext;

    
    public static Context getApplicationContext() {
      return sApplicationContext; 
    }

    /**
     * 初始化
     */
    public static String init(Context context, Long appkey_id, String seckey) {
      boolean udidso = false;
      SLog.w("init", serverPath);
      
      // check package
      try {
        // Only whether this call throws matters. Throwable is caught so that a missing native
        // library, which raises an Error rather than an Exception, still leads to the
        // RuntimeException below.
        String udidValid = UDIDUtil.isUDIDValid("a05eb0353d4040158d3b0fff2eb90a1c99930a65") + "";
        SLog.i("udid", udidValid);
        udidso = true;
      } catch (Throwable e) {
        udidso = false;
      }
      if (!udidso) {
        throw new RuntimeException(
            "Make sure libudid.so is in your project libs path and packaged."); 
      }
      
      sApplicationContext = context.getApplicationContext();
      AppConf conf= new AppConf("paysdk.init");
      // check reads this entry as its marker; the "wdjLogin" entries below are what the payment
      // and help screens read back.
      conf.put( context , "paysdk.init" , appkey_id.toString() );
      AppConf login = new AppConf("wdjLogin", Context.MODE_PRIVATE);
      login.put(context, AppConf.appkey, appkey_id.toString());
      login.put(context, AppConf.secretkey, seckey);
      
      
      HashMap<String,String> infos = new HashMap<String,String>();
      LogEvent.fillPhoneInfo(context, infos);
      LogEvent.upload( context, "paysdk.init", infos);
      try {
        JSONObject content = new JSONObject();
        content.put("appkey_id", appkey_id);
        
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one, such as the main thread. Otherwise it throws, and the catch below only logs it
        // and skips the config fetch.
        WandouPayImpl.netPost( 
            new Handler(),
            WandouPayImpl.configUrl,
            content.toString(),
            seckey,
         new NetCallBack(){
          public void onSuccess(String response) {
           
            AppConf conf= new AppConf("paysdk.init");
            if(sApplicationContext!=null){
              conf.put(sApplicationContext, "sdk_config" , response);
              SLog.i("init", response);
              SDKConf sdkConf =  new SDKConf( response );
              // isDebug stays false until this response arrives and is parsed.
              isDebug = sdkConf.isDebug();
            }
          }

          public void onError(Exception e) {
            SLog.w("init", e.toString() );
          }
        }
       );
      } catch (Exception e) {
        SLog.e("init", e);
      }

      return "1.5.2";      
    }


    /**
     * Returns true once any init call has stored a non-empty app key under "paysdk.init".
     */
    public static boolean check(Context ctx) {
      AppConf conf= new AppConf("paysdk.init");
      String appkey = conf.get(ctx, "paysdk.init");
      if(appkey != null && appkey.length()>0){
        return true;
      }
      return false;
    }



}
