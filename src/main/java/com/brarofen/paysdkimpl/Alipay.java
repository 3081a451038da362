/*
 * Builds a signed Alipay order string from the saved order, passes it to the secure-pay plugin,
 * and turns the plugin's reply into a success or failure message for the caller's handler. Call
 * set before pay or the button listener: both read the activity reference, and every reply is
 * forwarded to the static payHandler. pay and alipayButton run the same steps. They check that the
 * plugin is installed, build the order info, sign it, append sign and sign_type, then call
 * MobileSecurePayer.pay with mHandler and request code 1. mHandler parses the reply, checks its
 * signature, posts a result message, and on success calls WandouPayImpl.finishOrder.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.brarofen.alipay.BaseHelper;
import com.brarofen.alipay.MobileSecurePayHelper;
import com.brarofen.alipay.MobileSecurePayer;
import com.brarofen.alipay.ResultChecker;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;

public class Alipay {

    final String TAG = "Alipay";
    /**
     * Static, so it is shared by every instance; the last set call decides where all replies go.
     */
    private static Handler payHandler = null;
    /**
     * Held weakly so this object does not keep the activity alive; get() returns null once the
     * activity has been collected.
     */
    WeakReference<Activity> act;
    String appkey;
    String seckey;
    /**
     * Preferences named "wdjLogin" that supply the current order and the appkey and secretkey read
     * after a reply.
     */
    AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);

    Alipay() {
        // The no-argument Handler binds to the Looper of the constructing thread, so construct
        // this on a thread that has one, usually the main thread.
        mHandler = mHandlerCreate();
    }

    void set(final Activity activity, Handler payHandler) {
        act = new WeakReference<Activity>(activity);
        Alipay.payHandler = payHandler;
    }

    ProgressDialog mProgress = null;
    Handler mHandler ;

    /**
     * Written only by the reply handler; it picks the message code and whether finishOrder runs.
     */
    boolean success = false;


    void closeProgress() {
        // Exceptions from dismiss are only printed, so a failed dismiss cannot interrupt the
        // payment flow.
        try {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pay(Context context) {

        // 检测安全支付服务是否被安装
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(context);
        boolean isMobile_spExist = mspHelper.detectMobile_sp();
        SLog.w(TAG,"alipay_install=" + isMobile_spExist);

        // When the plugin is missing, pay returns quietly and payHandler gets no message.
        if (!isMobile_spExist)
            return;

        if (!checkInfo()) {
            BaseHelper.showDialog(context, "提示",
                    "缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
                    RR.getDrawableId("infoIcon"));
            return;
        }
        try {
            String orderInfo = getOrderInfo(conf.getOrder(context));

            String signType = getSignType();
            // The signature covers the string before sign and sign_type are added; appending them
            // first would sign different content.
            String sign = sign(signType, orderInfo);
            // Encoded so the signature's characters survive as a parameter value inside the order
            // string.
            sign = URLEncoder.encode(sign);
            orderInfo += "&sign=" + "\"" + sign + "\"" + "&"
                    + getSignType();

            SLog.i("orderInfo:", orderInfo);

            MobileSecurePayer msp = new MobileSecurePayer();
            // Request code 1 is the only msg.what value mHandler acts on.
            boolean bRet = msp.pay(orderInfo, mHandler,
                    1, act.get());

            // When bRet is false, nothing is shown and no message is posted.
            if (bRet) {
                closeProgress();
                if (context != null)
                    Toast.makeText(context, "正在启动支付宝", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            SLog.e(TAG, "msg.pay", ex);
            Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repeats pay's steps but takes its Context from the clicked view.
     */
    public View.OnClickListener alipayButton() {
        return new View.OnClickListener() {
            public void onClick(View v) {

                Context activity = v.getContext();

                // 检测安全支付服务是否被安装
                MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(activity);
                boolean isMobile_spExist = mspHelper.detectMobile_sp();
                SLog.w(TAG,"alipay_install=" + isMobile_spExist);

                if (!isMobile_spExist)
                    return;

                if (!checkInfo()) {
                    BaseHelper.showDialog(activity, "提示",
                            "缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
                            RR.getDrawableId("infoIcon"));
                    return;
                }
                try {
                    String orderInfo = getOrderInfo(conf.getOrder(activity));

                    String signType = getSignType();
                    String sign = sign(signType, orderInfo);
                    sign = URLEncoder.encode(sign);
                    orderInfo += "&sign=" + "\"" + sign + "\"" + "&"
                            + getSignType();

                    SLog.i("orderInfo:", orderInfo);

                    MobileSecurePayer msp = new MobileSecurePayer();
                    boolean bRet = msp.pay(orderInfo, mHandler,
                            1, act.get());

                    if (bRet) {
                        closeProgress();
                        if (activity != null)
                            Toast.makeText(activity, "正在启动支付宝", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    SLog.e(TAG, "msg.pay", ex);
                    Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }};}
    public Handler mHandlerCreate() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Throws if set was never called; the outer catch only logs, so no result message
                // is sent.
                Message newmsg = payHandler.obtainMessage();
                Long order_no = null;

                try {
                    String strRet = (String) msg.obj;
                    SLog.i(TAG, strRet);
                    switch (msg.what) {
                        case 1: {
                            Activity activity = act.get();
                            closeProgress();

                            BaseHelper.log(TAG, strRet);
                            SLog.i(TAG, "AliRQF:" + strRet);
                            String tradeStatus = "resultStatus={";
                            try {
                                // Example: for a reply beginning "resultStatus={9000};memo=", the
                                // start is 0 + 14 and the end is 18, giving "9000".
                                int imemoStart = strRet.indexOf("resultStatus=");
                                imemoStart += tradeStatus.length();
                                int imemoEnd = strRet.indexOf("};memo=");
                                // If a marker is absent, substring may throw; tradeStatus then
                                // keeps "resultStatus={" and the failure text becomes
                                // "ALIPAY_FAILED,resultStatus={".
                                tradeStatus = strRet.substring(imemoStart, imemoEnd);
                                //获取订单号信息
                                String out_trade_no = "out_trade_no=\"";
                                int start = strRet.indexOf("out_trade_no=\"");
                                start += out_trade_no.length();
                                // Relies on subject directly following out_trade_no, the order
                                // getOrderInfo writes.
                                int end = strRet.indexOf("\"&subject");
                                out_trade_no = strRet.substring(start, end);
                                // A non-numeric order number throws here and is reported as a
                                // failure.
                                order_no = Long.valueOf(out_trade_no);

                                // 验签
                                ResultChecker resultChecker = new ResultChecker(strRet);
                                int retVal = resultChecker.checkSign();
                                // 验签失败
                                if (retVal == ResultChecker.RESULT_CHECK_SIGN_FAILED) {
                                    BaseHelper.showDialog(activity, "提示", "签名验证失败",
                                            android.R.drawable.ic_dialog_alert);
                                    success = false;
                                    newmsg.obj = "ALIPAY_RSA_ERROR";
                                } else { //验签成功
                                    // "9000" is the only status treated as paid; any other value
                                    // goes back to the caller inside the failure text.
                                    if (tradeStatus.equals("9000")) {

                                        // On success, obj carries only the order number as a
                                        // string.
                                        newmsg.obj = order_no.toString();
                                        success = true;
                                    } else {
                                        newmsg.obj = "ALIPAY_FAILED," + tradeStatus;
                                        success = false;
                                    }
                                }
                            } catch (Exception e) {
                                success = false;
                                newmsg.obj = "ALIPAY_FAILED," + tradeStatus;
                            }

                            if (success) {
                                newmsg.what = PayActivity.MSG_ALIPAY_PAY_SUCCESS;
                            } else {
                                newmsg.what = PayActivity.MSG_ALIPAY_PAY_FAILED;
                            }
                            SLog.i("check",payHandler+":"+activity);
                            // The result is posted before finishOrder runs, so the caller learns
                            // the outcome even if finishing the order fails later.
                            newmsg.sendToTarget();

                            String appkey = conf.get(activity, "appkey");
                            String seckey = conf.get(activity, "secretkey");
                            // finishOrder runs only for a verified "9000" reply, with the order
                            // number parsed from the reply, not the saved order.
                            if (success)
                                WandouPayImpl.finishOrder(payHandler, order_no, WandouPayImpl.chargeType.ALIPAY, appkey, seckey);

                            break;
                        }
                        default:
                            break;
                    }

                } catch (Exception e) {
                    SLog.e(TAG, "UpdateOrder", e);
                }
            }
        };
    }


    /**
     * get the order info string
     *
     * @return the order info string
     */
    private String getOrderInfo(WandouOrder order) {
        // Every field is written as key="value" and joined with &; the reply parser depends on
        // this field order.
        String strOrderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
        strOrderInfo += "&";
        strOrderInfo += "seller=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
        strOrderInfo += "&";
        strOrderInfo += "out_trade_no=" + "\"" + order.order_no + "\"";
        strOrderInfo += "&";
        strOrderInfo += "subject=" + "\""
                + order.subject + "\"";
        strOrderInfo += "&";
        strOrderInfo += "body=" + "\"" + order.desc
                + "\"";
        //商品金额 单位为分，（8=0.08）
        BigDecimal d = new BigDecimal(order.money.longValue());
        d=d.divide(new BigDecimal("100"));
        strOrderInfo += "&";
        strOrderInfo += "total_fee=" + "\""
                + d
                + "\"";
        strOrderInfo += "&";
        strOrderInfo += "notify_url=" + "\""
                + WandouPayImpl.alipay_notify_url
                + "\"";
        return strOrderInfo;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param signType 签名方式
     * @param content  待签名订单信息
     */
    String sign(String signType, String content) {
        // signType is not passed on; Rsa.sign alone decides the algorithm.
        return Rsa.sign(content, "YOUR_ALIPAY_RSA_PRIVATE_KEY");
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    String getSignType() {
        // Returns the whole key="value" fragment, ready to append after "&".
        String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
        return getSignType;
    }

    /**
     * get the characset we use. 获取字符集
     */
    String getCharset() {
        String charset = "charset=" + "\"" + "utf-8" + "\"";
        return charset;
    }

    /**
     * Returns false if partner or seller is empty; pay and the button listener then show a dialog
     * and stop.
     */
    private boolean checkInfo() {
        String partner = "YOUR_ALIPAY_PARTNER_ID";
        String seller = "YOUR_ALIPAY_PARTNER_ID";
        if (partner == null || partner.length() <= 0
                || seller == null || seller.length() <= 0)
            return false;

        return true;
    }
}
