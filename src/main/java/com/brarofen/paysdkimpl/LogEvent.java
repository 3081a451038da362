/*
 * Builds and sends analytics events for the payment SDK. upload adds the SDK version, stored app
 * key, timestamp, uid and network type to a caller's map, looks up the device udid into shared
 * static state, and passes the event to LogReporter in real time. Init events also trigger a
 * first-seen-device event through isNewUdid, and login-success events pass stored keys and the uid
 * to WandouPayImpl.notifyLogin. isNewUser and isNewUdid keep comma-joined MD5 lists in AppConf to
 * detect first sightings, and isNewUdid depends on upload having set user_udid first.
 * fillPhoneInfo adds device and screen fields to a caller's map.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.brarofen.log.LogReporter;
import com.brarofen.phoenix2.utils.UDIDUtil;
import com.brarofen.util.AppConf;
import com.brarofen.util.MD5;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LogEvent {
    /**
     * Reported under the sdk_version key on every event that upload sends.
     */
    public final static  String sdk_value  = "1.5.2";
    
    public final static  String sdk_version = "sdk_version";
    public final static  String appkey = "appkey";
    
    /**
     * Keys used in event maps; upload fills uid, network and time itself.
     */
    public final static  String oid = "oid";
    public final static  String uid = "uid";
    public final static  String email = "email";
    public final static  String network = "network";
    public final static  String time = "time";
    public final static  String costtime = "costtime";
    public final static  String looptime = "looptime";
    
    
    
    public final static  String brand = "brand";        //Build.BRAND
    public final static  String model = "model";        //Build.MODEL
    public final static  String release = "release";    //Build.VERSION.RELEASE
    public final static  String screen_height = "screen_height";
    public final static  String screen_width  = "screen_width";
    
    public final static  String alipay_plugin = "alipay_plugin";
    public final static  String need_install_apk = "need_install_apk";
    public final static  String installed =  "installed";
    public final static  String need_download_apk  = "need_download_apk"; 
     
    public final static  String login_type = "login_type"; 
    public final static  String   normal = "normal";
    public final static  String   auth = "auth";
    public final static  String   register = "register";
     
    public final static  String order_type = "order_type"; 
    public final static  String balance = "balance"; 
    public final static  String alipay = "alipay";
    public final static  String cardpay = "cardpay"; 
    public final static  String cardpay_pending = "cardpay_pending";
    public final static  String debitcard = "debitcard";   
    public final static  String creditcard = "creditcard";
    public final static  String gamecard_type = "gamecard_type";
    
    
    public final static  String message = "message";
    public final static  String stack = "stack";
    public final static  String tag = "tag";
    public final static  String reason = "reason";

    
    
    /**
     * Event names passed to upload as event_name.
     */
    public final static  String EVENT_CREATE = "paysdk.order.create";
    public final static  String EVENT_CREATE_SUCCESS = "paysdk.order.create_success";
    
    public final static  String EVENT_ORDER_CANCEL = "paysdk.order.cancel";
    public final static  String EVENT_ORDER_SUCCESS = "paysdk.order.success"; 
    
    public final static  String EVENT_BALANCE_SUCCESS = "paysdk.order.balance_success"; 
    public final static  String EVENT_BALANCE_FAIL = "paysdk.order.balance_fail";
    public final static  String EVENT_CARDPAY_SUCCESS = "paysdk.order.cardpay_success"; 
    public final static  String EVENT_CARDPAY_FAIL = "paysdk.order.cardpay_fail";
    public final static  String EVENT_GAMECARDPAY_SUCCESS = "paysdk.order.gamecardpay_success"; 
    public final static  String EVENT_GAMECARDPAY_FAIL = "paysdk.order.gamecardpay_fail";
    public final static  String EVENT_ALIPAY_SUCCESS = "paysdk.order.alipay_success"; 
    public final static  String EVENT_ALIPAY_FAIL = "paysdk.order.alipay_fail";
    public final static  String EVENT_DEBIT_SUCCESS = "paysdk.order.alipay_debit_success"; 
    public final static  String EVENT_DEBIT_FAIL = "paysdk.order.alipay_debit_fail";
    public final static  String EVENT_CREDIT_SUCCESS = "paysdk.order.alipay_credit_success"; 
    public final static  String EVENT_CREDIT_FAIL = "paysdk.order.alipay_credit_fail";
    
    
    public final static  String EVENT_USER_LOGIN_SUCCESS = "paysdk.user.login_success";
    public final static  String EVENT_USER_LOGIN_FAIL = "paysdk.user.login_fail";
    public final static  String EVENT_USER_REGISTER_SUCCESS = "paysdk.user.register_success";
    public final static  String EVENT_USER_REGISTER_FAIL = "paysdk.user.register_fail";
    public final static  String EVENT_USER_NEW = "paysdk.user.new";
    
    /**
     * upload tests names with contains, so any name that includes this text also runs the new-udid
     * check.
     */
    public final static  String EVENT_SDK_INIT = "paysdk.init";
    public final static  String EVENT_SDK_NEW = "paysdk.new";          //sent along with init when the udid has not been seen before
    public final static  String EVENT_SDK_EXCEPTION = "paysdk.exception";
    public final static  String EVENT_SDK_CHECKOUT = "paysdk.checkout";
    
    
    /**
     * Looked up by upload and then reused for the process; stays null until a udid longer than one
     * character is found, or becomes Default if the lookup throws, and isNewUdid returns false
     * while it is null.
     */
    private static String user_udid = null;
    
    /**
     * Replaced on every upload call; a weak reference, so holding it does not keep the Context
     * alive.
     */
    public static WeakReference<Context> cur_context;
     //upload immediately
    public static void upload(Context context,String event_name, HashMap<String,String> map ){
             
        cur_context = new WeakReference<Context>(context); 
        try{
            
            // Config store read for the app key, the current user and the login credentials.
            AppConf appConf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
  
            
            //fill sdk version   
            if(map == null){
                // A null map is replaced so callers may pass none; otherwise the caller's own map
                // is changed in place.
                map = new HashMap<String, String>();
            }
            
            map.put(sdk_version, sdk_value); 
            // Appending an empty string turns a missing value into the text null instead of
            // throwing.
            map.put(appkey, appConf.get(context, appkey) +"");
            
            // Seconds since the epoch, set only when the caller gave no time; for example 1234567
            // ms becomes 1234.
            if(map.get(time) == null)
                map.put(time, System.currentTimeMillis()/1000 +"");
           
            
            //get network
            ConnectivityManager connectivityManager;
            // Stays empty when there is no connectivity service or active network; otherwise it
            // holds type and subtype names such as MOBILE:LTE.
            String netWorkStr = "";
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
            if(connectivityManager != null){
                if(connectivityManager.getActiveNetworkInfo() != null)
                netWorkStr = connectivityManager.getActiveNetworkInfo().getTypeName()+":"+connectivityManager.getActiveNetworkInfo().getSubtypeName();
            }
            
            
            // uid is set only when a user is stored; the login-success branch below parses it as a
            // long.
            if(appConf.getUser(context) !=null)
                map.put(uid, appConf.getUser(context).getUid() +"");
            
            map.put(network , netWorkStr);
            
            SLog.w("LogEvent", event_name +":"+map.toString());
          
   
            if(context != null){
                // Set before the reporter is called below.
                com.brarofen.log.Config.setContext(context);    //set context
                
                // The udid is looked up only while none is cached; a result that is null or one
                // character long leaves it null, so the next upload tries again.
                if(user_udid == null){
                    try{
                        String udid = UDIDUtil.getUDID(context);
                        
                        if(udid != null && udid.length() > 1){
                            user_udid =  udid;               
                            LogReporter.setUDID(user_udid);
                        }
                                  
                    }catch(Exception e){
                        // A failed lookup caches Default, which isNewUdid then hashes like any
                        // other udid; LogReporter is not given this value.
                        user_udid = "Default";
                    }
                    
                }            
                
                SLog.i("udid", user_udid);        
                // Sent before the follow-ups below, so an init event goes out ahead of paysdk.new.
                LogReporter.onEventRealTime(context, event_name, map);   
                
                
                if(event_name.contains(EVENT_SDK_INIT)){             //check udid.
                    // isNewUdid records the udid hash, so paysdk.new is sent only the first time
                    // this udid is checked against the stored list.
                    if(isNewUdid(context)){                
                        SLog.i("LogEvent", EVENT_SDK_NEW +":"+map.toString());
                        // Reuses the same map, so paysdk.new carries all the init fields.
                        LogReporter.onEventRealTime(context, EVENT_SDK_NEW, map);                 
                    }
                }
                
                if(event_name.contains(EVENT_USER_LOGIN_SUCCESS)){
                    String  wdjAppKey = appConf.get(context, "appkey");
                    String wdjSecretKey = appConf.get(context, "secretkey");
                    String wdjAuth = appConf.get(context, "wdj_auth");
                    // Long.valueOf fails if uid was never set or holds the text null; the
                    // exception is logged below, after the event has already been sent.
                    WandouPayImpl.notifyLogin(wdjAppKey, wdjSecretKey, Long.valueOf(map.get(uid)), wdjAuth);  
                }
                
                
            }else{
                Log.e("LogEvent", "context is null!");
            }
        }catch(Exception e){
            // Exceptions are logged and not rethrown to the caller.
            Log.e("LogEvent", "warn",e);
        }
        
    }
    
    
    
    /**
     * Adds brand, model, OS release and the default display's width and height in pixels; the map
     * must be non-null and is changed in place.
     */
    public static void fillPhoneInfo(Context context,HashMap<String,String> map){
        
        map.put(brand, Build.BRAND);     //Build.BRAND
        map.put(model, Build.MODEL);     //Build.MODEL
        map.put(release, Build.VERSION.RELEASE);      //Build.VERSION.RELEASE
         
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
        int width = wm.getDefaultDisplay().getWidth(); 
        int height = wm.getDefaultDisplay().getHeight(); 
        map.put(screen_height, height+"");
        map.put(screen_width, width+"");
    }

    
    
    /**
     * Hashes the uid with MD5 and checks it against a comma-joined list stored in AppConf. A
     * missing list, or a hash not yet in it, is saved and returns true; for example, list a,b with
     * new hash c becomes a,b,c.
     */
    public static boolean isNewUser(Activity activity , Long uid){
        
        //keep a comma-separated list of uid md5s; return true if this uid was not in it yet
        AppConf instance = new AppConf("logevent");
        String tbname = "logevent";
        
        String newmd5 = MD5.get(uid.toString()); 
        String md5list = instance.get(activity, tbname); 
        SLog.i("isNewUser",newmd5+"?"+md5list);
        if( md5list == null){
            instance.put(activity, tbname, newmd5);
            return true;
        }else{
            // Matching is substring containment on the whole stored string, not a per-entry
            // comparison.
            if(md5list.contains(newmd5))
                return false;
            else{
                instance.put(activity, tbname, md5list+","+newmd5);
                return true;
            }
        }
         
    }
    
    /**
     * Uses the same scheme as isNewUser, but keyed on the cached udid under logsdknew; with no
     * udid cached it returns false and stores nothing.
     */
    public static boolean isNewUdid(Context activity){    
        String tbname = "logsdknew";  
        if(user_udid == null)
            return false;
        
        AppConf instance = new AppConf("logsdknew");
        
        String newmd5 = MD5.get(user_udid); 
        String md5list = instance.get(activity, tbname); 
        SLog.i("SdkNew",newmd5+"?"+md5list);
        if( md5list == null){
            instance.put(activity, tbname, newmd5);
            return true;
        }else{
            if(md5list.contains(newmd5))
                return false;
            else{
                instance.put(activity, tbname, md5list+","+newmd5);
                return true;
            }
        }
    }
    
    

}
