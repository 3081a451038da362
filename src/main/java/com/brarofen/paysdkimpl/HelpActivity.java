/*
 * Shows the help and feedback screen. onCreate widens the window, fills in the contact lines and a
 * version label, and wires the submit button. Submit checks the three input fields; doSubmit then
 * shows a progress dialog and, from a worker thread, posts a JSON report carrying the stored user,
 * app key and order. The outcome returns through handler on the main thread, which dismisses the
 * dialog and either thanks the user and closes or shows the error.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 获扶与反馈
 * 
 */
public class HelpActivity extends Activity {
  private static final String TAG = "Help";
  public static final int MSG_OK = 1;
  public static final int MSG_ERROR = -1;

  
  private Activity activity = this;
  private ProgressDialog progressDialog; //进度条
  private AppConf conf = new  AppConf("wdjLogin",Context.MODE_PRIVATE); //本地登录信息

  private ConnectivityManager  manager;
  
  /**
   * No new-task flag is set, so the context should be an Activity.
   */
  public static void callFeedbackActivity(Context context){
    Intent intent =new Intent();
    intent.setClass(context, HelpActivity.class);
    context.startActivity(intent);
  }
  
  @Override
  public void onDestroy(){
    SLog.e(TAG,"start onDestroy~~~");
    if(progressDialog !=null && progressDialog.isShowing() ){
      progressDialog.dismiss();
    }
    super.onDestroy();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    SLog.e(TAG,"start onCreate~~~");
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉程序自带界面
    
    // Kept so doSubmit can report the network type; both uses skip it when there is no active
    // network.
    manager= ( ConnectivityManager )activity.getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );
    if( manager!=null && manager.getActiveNetworkInfo()!=null ){
      SLog.e(TAG,"net:"+manager.getActiveNetworkInfo().getTypeName() +",mobile:"+android.os.Build.MODEL);
    }
    setContentView(RR.getLayoutId("feedback_layout")); //设置视图
    
    //动态更改弹出对画框的大小
    Resources resources = getResources();
    int screenWidth = resources.getDisplayMetrics().widthPixels;
    float density = resources.getDisplayMetrics().density;
    
    // Portrait uses 98% of the screen width, e.g. 1058 px on a 1080 px screen; landscape uses a
    // fixed 420 dp, e.g. 1260 px at density 3.
    int defaultWindowWidth = screenWidth * 98 / 100; // 默认98%的宽度
    if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏时,宽度处理
      defaultWindowWidth = (int) (420 * density);
    }
    WindowManager.LayoutParams layout = getWindow().getAttributes();
    // A MATCH_PARENT or WRAP_CONTENT width is negative, so the computed width wins; a larger
    // explicit width is kept.
    layout.width = Math.max(layout.width, defaultWindowWidth); //强制设置最小宽度
    getWindow().setAttributes(layout);
    
    View v = findViewById(RR.getItemId("feedback_back_to_button"));
    v.setOnClickListener(new View.OnClickListener() { //返回按钮
      public void onClick(View v) {
        activity.finish();
      }
    });
    
    
    TextView tv =(TextView)findViewById(RR.getItemId("customer_service_contact_information_mobile")); //拨号
    tv.setText(Html.fromHtml( "电话："+"<font color=\"blue\"><u>"+"400 555 0100"+ "</u></font>") );
    tv.setOnClickListener( new View.OnClickListener(){
      public void onClick(View v) {
          Intent dial = new Intent();
          dial.setAction(Intent.ACTION_DIAL) ;
          dial.setData( Uri.parse("tel:4005550100") );
          startActivity(dial);
      }});
    TextView email =(TextView)findViewById(RR.getItemId("customer_service_contact_information_email")); //邮箱
    email.setText( Html.fromHtml( "邮件：payment@pay.example" ) );
    
    boolean alipay_plugin = false;
    InputStream is;
    // open throws when the asset is not packaged, and the catch turns that into false; the two
    // labels below differ only in the colon, which marks whether the asset was found.
    try {
      is = getAssets().open("alipay_plugin_20130412msp.apk");
      if(is != null){
        alipay_plugin = true;
        is.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
      alipay_plugin=false;
    }
    tv = (TextView) findViewById(RR.getItemId("sdk_version_in_feedback")); //版本提示
    if(alipay_plugin)
      tv.setText("SDK版本：1.5.2");
    else
      tv.setText("SDK版本 1.5.2");
    
    // Created once here and reused by doSubmit for every submission.
    progressDialog = new ProgressDialog(activity); //进度条

    View submit = findViewById(RR.getItemId("feed_back_submit_button"));
    submit.setOnClickListener( new View.OnClickListener(){ //提交按钮
      public void onClick(View v) {
        final String problem = textString(RR.getItemId("payment_problem_description")); 
        final String mobile = textString(RR.getItemId("customer_contact_information_mobile")); 
        final String qq = textString(RR.getItemId("customer_contact_information_qq"));
        final String username = conf.get(activity, "username");
        final String wdj_auth = conf.get( activity , "wdj_auth" );
        // The problem text and QQ need at least three characters as typed. The mobile must be
        // exactly 11 characters after trimming, though the untrimmed text is what gets sent.
        if (problem.length() < 3) { //验证输入信息
          showToast( "请填写完整的问题信息" );
          return;
        }
        if(mobile.trim().length() != 11){
          showToast( "请填写正确的手机号" );
          return;          
        }
        if (qq.length() < 3 ) {
          showToast( "请填写正确的QQ号" );
          return;          
        }
        doSubmit(problem, mobile, qq, username, wdj_auth); //提交数据
      }});
  }

  /**
   * Created with the activity on the main thread, so results from doSubmit's worker are handled
   * here; the dialog is dismissed for every outcome before the toast.
   */
  private final  Handler handler = new Handler(){
    public void handleMessage(Message msg) {
      if(progressDialog !=null && progressDialog.isShowing() ){
        progressDialog.dismiss();
      }
      switch( msg.what ){
      case MSG_OK:
        showToast( "您的反馈已经成功提交，谢谢！" );
        activity.finish();
        return;
      case MSG_ERROR:
        // Appending "" turns a null exception message into the text "null" before it goes to
        // MSG.trans.
        showToast( "提交失败" +"：" + MSG.trans(msg.obj + "") );
        return;
      default:
      }
    }
  };

  private Toast mToast = null;
  
  /**
   * Empty or null text is ignored; the previous toast is cancelled, so quick messages replace each
   * other instead of queuing.
   */
  private void showToast(String str) {
    if (TextUtils.isEmpty(str))
      return;
    if (mToast != null) {
      mToast.cancel();
    }
    mToast = Toast.makeText(
        activity.getApplicationContext(),
        str, Toast.LENGTH_SHORT);
    mToast.show();
  }
  
  protected void doSubmit(final String problem, final String mobile, final String qq, final String username, final String wdj_auth) {
    progressDialog.setMessage("正在连接服务器，请稍后");
    progressDialog.setCancelable(false);
    progressDialog.show();

    new Thread(new Runnable() {
      public void run() {
        Message msg = handler.obtainMessage();
        // The message starts as success, and only an exception switches it to MSG_ERROR; the
        // post's return value is not inspected.
        msg.what = MSG_OK;
        try {
            
          JSONObject content= new JSONObject();
          JSONObject user = new JSONObject();
          // Concatenation writes "null" for a missing username, here and in buyerEmail; the user
          // object is nested as a JSON string, not as an object.
          user.put("username", ""+username );
          user.put("cookie", "wdj_auth="+ wdj_auth );
          
          content.put("payAccountInfo", user.toString());
          content.put( "appkey_id",conf.get(activity, "appkey" ));
          // a feedback with no stored order, e.g. from the login screen, goes out without one
          WandouOrder order = conf.getOrder(activity);
          // org.json's put with a null value removes the key, so with no stored order, order_id is
          // absent and the log line below prints an empty string.
          content.put("order_id", order == null ? null : order.order_no );

          content.put( "problem",problem );
          content.put( "mobile",mobile );
          content.put( "qq",qq );
          
          if(manager!= null && manager.getActiveNetworkInfo()!=null ){
            content.put("network", manager.getActiveNetworkInfo().getTypeName() );
          }
          content.put("model", android.os.Build.MODEL);
          content.put("brand", android.os.Build.BRAND);
          content.put("android", android.os.Build.VERSION.RELEASE);
          
          content.put("buyerEmail", username+""); 
          
          // the payload carries the auth cookie, so only the order id is logged
          SLog.i(TAG, "help:"+content.optString("order_id") );
          String feedBackUrl = "https://pay.example/pay/help/feedback"; 
          // Signed or keyed with the stored secret key; reaching the next line without an
          // exception is what counts as a successful submit.
          WandouPayImpl.post(feedBackUrl ,content.toString() , conf.get(activity, "secretkey"));
        } catch ( Exception e ) {
          msg.what = MSG_ERROR;
          msg.obj = e.getMessage();
          SLog.e(TAG, "MSG_ERROR", e );
        }
        msg.sendToTarget();
      }
    }).start();
  }

  /**
   * Reads the current text of the view with the given id, which must be a TextView.
   */
  public String textString(int id) {
    return ((TextView)findViewById(id)).getText().toString();
  }

}
