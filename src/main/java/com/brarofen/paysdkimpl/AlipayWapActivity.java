/*
 * Runs an Alipay wap payment inside a WebView for the order stored in the "wdjLogin" preferences.
 * onCreate builds the page and calls doStart, which turns the order amount into yuan. On a worker
 * thread, doStart reuses a token cached for the order number or fetches a new one, then posts it
 * to the handler. On the main thread the handler caches the token and loads either the last page
 * cached for that order or AlipayWap.payUrl(token). MyWebViewClient keeps every navigation in the
 * WebView, rewrites login pages to the cashier gateway and caches each finished page URL; on the
 * callback URL it ends the activity, first checking the signature of a success callback.
 */
package com.brarofen.paysdkimpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.math.BigDecimal;

/**
 * 支付宝wap版支付
 *
 */

public class AlipayWapActivity extends Activity {
  public static final String TAG = "AlipayWapActivity";
  public static final int MSG_OK = 1;
  public static final int MSG_ERROR = -1;
  
  /**
   * Either value reaches MyWebViewClient as channelType and is put into the cashier gateway URL
   * built for login pages; CREDIT_CARD is the fallback when the intent has no cardType.
   */
  public static final String BANK_CARD = "DEBIT_EXPRESS";
  public static final String CREDIT_CARD = "OPTIMIZED_MOTO";
  
  private Activity activity = this;

  private WebView webView;
  /**
   * Suffixes appended to the order number to form preference keys, so each order keeps its own
   * cached token and its own last loaded page URL.
   */
  private static final String cache_url = "cache_url";
  private static final String cache_token = "cache_token";
  private ProgressDialog progressDialog;
    
  private AppConf conf = new  AppConf("wdjLogin",Context.MODE_PRIVATE);
  @Override
  public void onConfigurationChanged(Configuration newConfig) {   
    super.onConfigurationChanged(newConfig);
    SLog.w(TAG, "onChange");
  }

  @Override
  public void onDestroy(){
    SLog.e(TAG,"start onDestroy~~~");
    if(progressDialog !=null && progressDialog.isShowing() ){
      progressDialog.dismiss();
    }
    super.onDestroy();
  }
  
  
  @SuppressLint("SetJavaScriptEnabled") @Override
  public void onCreate(Bundle savedInstanceState) {
    SLog.e(TAG,"start onCreate~~~");
    super.onCreate(savedInstanceState);
    // The intent must carry an extras bundle, since getString is called on it without a null
    // check; a missing cardType inside it falls back to CREDIT_CARD below.
    Bundle extras = getIntent().getExtras();

    String cardType = extras.getString("cardType");//网银or信用卡 
    
    requestWindowFeature(Window.FEATURE_NO_TITLE); 
    setContentView(RR.getLayoutId("alipaywap_layout"));
    
    // The handler must exist before doStart runs, because the worker thread calls
    // handler.obtainMessage; since it is created here on the main thread, results arrive on that
    // thread, where the WebView can be used.
    setHandler();
    
    View helpview = findViewById(RR.getItemId("help_textview"));
    helpview.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
          Intent intent = new Intent();
          intent.setClass(activity, HelpActivity.class);
          activity.startActivity(intent);        
      }
      });
    webView = (WebView) findViewById(RR.getItemId("alipaywap_webview"));
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.getSettings().setAllowFileAccess(true);//能够访问文件系统
    webView.requestFocus(View.FOCUS_DOWN);
    // Taps give the WebView focus if it lacks it; returning false leaves the event to the
    // WebView's own handling.
    webView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
            }
            return false;
        }
      });
    if(cardType ==null) cardType = CREDIT_CARD;
    webView.setWebViewClient(new MyWebViewClient(cardType) );
    
    SLog.w(TAG, "doStart");
    // The dialog is null in a fresh instance, so the token request starts once per created
    // activity; the dialog is dismissed on the first finished page or on an error.
    if( progressDialog == null){
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage("正在连接服务器，请稍后");
      progressDialog.setCancelable(false);
      progressDialog.show();
      
      doStart(conf.getOrder(activity));
    }
  }

  private void closeDlg(){
    if(progressDialog!=null && progressDialog.isShowing()){
      progressDialog.dismiss();
    }
  }
  /**
   * 设置Handler
   */
  private void setHandler() {
    if (handler == null)
      handler = new Handler() {
        public void handleMessage(Message msg) {
          switch (msg.what) {
          case MSG_ERROR:
            closeDlg();
            setToast("失败：" + MSG.trans(msg.obj.toString()));
            break;
          case MSG_OK:
            WandouOrder cur_order = conf.getOrder(activity);
            // The token is stored before anything loads, so a retry for the same order number
            // skips the network request in doStart.
            conf.put(activity, cur_order.order_no+cache_token , msg.obj.toString());//缓存token,注意一个订单号会尝试多次

            // A URL cached by onPageFinished resumes the payment at the page the user last
            // reached; the back key and callback handling clear it, and then a fresh pay URL is
            // built from the token.
            String curl = conf.get(activity,cur_order.order_no+cache_url);
            if(curl != null){
              SLog.i(TAG,"hitcache:"+curl);
              webView.loadUrl(curl);
              break;
            }
            
            try {
              webView.loadUrl(AlipayWap.payUrl(msg.obj.toString()));
              
            } catch (Exception e1) {
              setToast( "失败：" + MSG.trans(msg.obj.toString()) );
              SLog.e(TAG,e1);
            }
            break;
          default:
            break;
          }
        }
      };
  }
  
  private Toast toast = null;
  /**
   * A null text only cancels the last toast; any other text shows a new short toast without
   * cancelling the previous one.
   */
  private void setToast( String text ){
    if( text == null ){
      if( toast!=null ) toast.cancel(); 
      return;
    }
    toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
    toast.show();
    
  }
  

  
  
  /**
   * 获取token
   */
  public void doStart(WandouOrder order) {
    // Needs a stored order, because its money, subject and order_no are read without a null check.
    final AlipayWap wap = new AlipayWap();
    BigDecimal amount = BigDecimal.valueOf(order.money.longValue());//分
    // Dividing by 100 always terminates, so this exact divide never throws. For 1999 fen the
    // result is 19.99; for 1000 it is 1E+1, which toPlainString below prints as "10".
    amount = amount.divide( new BigDecimal("100.00") );//元
    String fee = amount.toPlainString();
    final String req_str = wap.req_data(order.subject, order.order_no.toString(), fee);//重复下单，用同一个order_no请求
    
    // 以 order_no作为 key进行缓存
    WandouOrder cur_order = conf.getOrder(activity);
    final String ctoken = conf.get(activity , cur_order.order_no+cache_token);

    new Thread(new Runnable() {
      public void run() {
        Message msg = handler.obtainMessage();
        try {
          String token = ctoken;
          if(token!=null &&  token.length()!=0){
            SLog.i(TAG,"hitCache");
          }else{
            token = wap.getToken(req_str);
          }
          msg.obj = token;
          msg.what = MSG_OK;
        } catch (Exception e) {
          // Any failure from getToken becomes MSG_ERROR carrying the exception's toString, which
          // the handler passes to MSG.trans for the toast.
          msg.what = MSG_ERROR;
          msg.obj = e.toString();
          SLog.e(TAG, e);
        }
        msg.sendToTarget();
      }
    }).start();
  }

  private Handler handler;
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back clears the cached page, so the next start for this order loads a new pay URL. If the
    // WebView then goes back, onPageFinished caches the earlier page again. Without history, the
    // default handling closes the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      WandouOrder cur_order = conf.getOrder(activity);
      conf.put(activity,cur_order.order_no +cache_url, null);
      
      if (webView.canGoBack()) {       
        webView.goBack();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }


  /**
   * 如果没有设置 WebViewClient，请求会跳转到系统的浏览器中去，setWebViewClient 让我们可以处理一些事件
   */
  public class MyWebViewClient extends WebViewClient {
    String cur_url;
    /**
     * Set on the first finished page; from then on onPageStarted no longer calls the superclass.
     */
    boolean cur_url_finish = false;
    boolean firstPage = true;
    String channelType;
    MyWebViewClient(String channelType){
      this.channelType = channelType;
    }

    public boolean shouldOverrideUrlLoading( final WebView view, String url) {
      WandouOrder cur_order = conf.getOrder(activity);
      SLog.i("WebView","url:"+url);
      // Login pages are replaced by the cashier gateway with the chosen channelType, keeping the
      // URL's tail from "awid" onward, which must be present. For example,
      // ".../x_login?a=1&awid=K" becomes a gateway URL ending in
      // "?channelType=OPTIMIZED_MOTO&awid=K".
      if( url.contains("_login") ){
        String awid = url.substring( url.indexOf("awid") );
        url = "http://wappaygw.alipay.com/cashier/cashier_gateway_pay.htm?channelType="
            +channelType+"&"+awid;
        SLog.i("WebView","newurl:"+url);
      }
      if ( url.contains("http://callback.example") && url.contains("out_trade_no")&& url.contains("result=success") ) { //交易成功回调的URL
        String params = url.split("\\?")[1];
        SLog.w(TAG, params);
        
        // RESULT_OK is set first and replaced by RESULT_CANCELED when doCheck on the query after
        // the first "?" returns false or throws, so the caller sees OK only for a verified
        // callback.
        activity.setResult(RESULT_OK);
        try{
          boolean ck = AlipayWap.doCheck(AlipayWap.str2map(params));
          if(!ck) {
            setToast( MSG.trans("ALIPAY_RSA_ERROR") );
            activity.setResult(RESULT_CANCELED);
          }
          SLog.w(TAG, "doCheck="+ck );
        }catch(Exception e){
          SLog.e(TAG, "doCheck:"+url , e );
          setToast( MSG.trans("ALIPAY_RSA_ERROR") );
          activity.setResult(RESULT_CANCELED);
        }
        
        activity.finish();
        
        // Clearing the cached page stops a later start for this order from resuming the old
        // cashier page; returning true keeps the callback itself from loading.
        conf.put(activity, cur_order.order_no +cache_url, null);
        return true;
      }
      
      // Any other callback URL, such as one without result=success, closes the activity without
      // setting a result, so the caller gets the default RESULT_CANCELED.
      if ( url.contains("http://callback.example") ) {
          SLog.i(TAG, "callback_url finish();");
          activity.finish();
          conf.put(activity, cur_order.order_no +cache_url, null);
        return true;
      }
      // Every other URL loads in this same WebView instead of an external browser.
      view.loadUrl(url);
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      SLog.i("WebView","onPageStarted "+url);
      // Shows the loading dialog again for gateway pages, meaning URLs that carry channelType
      // (such as a rewritten login URL) or ex_gateway.
      if ( firstPage && !progressDialog.isShowing()
           && (url.contains("channelType") || url.contains("ex_gateway")) 
          ){
        progressDialog.setMessage( "正在加载，请稍候");
        progressDialog.show();
      }
      if(!url.equals(cur_url) && !cur_url_finish){
        super.onPageStarted(view, url, favicon);
      }
      cur_url = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      SLog.i("WebView","onPageFinished "+url);
      closeDlg();
      //缓存成功加载的URL
      WandouOrder cur_order = conf.getOrder(activity);
      // Each finished page becomes the resume point for this order, read back by the handler on
      // the next MSG_OK.
      conf.put(activity, cur_order.order_no +cache_url, url);
      cur_url_finish=true;
      super.onPageFinished(view, url);
    }
  }
  
}
