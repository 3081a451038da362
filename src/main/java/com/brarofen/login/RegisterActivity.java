/*
 * Runs an account sign-up screen that switches between a registration form and a scrolling
 * agreement text. It records which of the two is showing in an AppConf store, so that onCreate and
 * the back key can restore the right one. Pressing register checks the fields locally, then doReg
 * posts the email, nickname, MD5 of the password and captcha code from a worker thread;
 * showCheckCodeImg fetches a captcha bitmap off the main thread in the same way. Both threads
 * report only through registerHandler on the main thread. It re-enables the buttons, then either
 * returns the username and password to the caller with RESULT_OK or shows the server's message and
 * logs a failure event.
 */
package com.brarofen.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paysdkimpl.LogEvent;
import com.brarofen.util.AppConf;
import com.brarofen.util.HttpUtil;
import com.brarofen.util.MD5;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

    private static final String TAG = "RegisterActivity";

    public final String url_register = "https://account.login.example/v1/account/register.json";

    public final String url_codeImg = "http://account-http.login.example/v1/seccode/";
    
    /**
     * Static, so once the server asks for a captcha, every later instance of this screen in the
     * same process shows the captcha row until a registration succeeds and clears it.
     */
    private static boolean need_captcha = false;
    /**
     * Values for Message.what: doReg and showCheckCodeImg set one of these, and registerHandler
     * branches on it.
     */
    public final int MSG_ERROR = -1;
    public final int MSG_REGISTER = 1;
    public final int MSG_GETIMG = 2;

    private Activity activity = this;
    /**
     * Form values are copied out of the views before the layout is replaced, so reg_layout can
     * refill the fields afterwards; username and password also go back in the result intent.
     */
    private String username, seccode, nick, password;
    
    /**
     * Called on the main thread by registerHandler after the loader thread stored the bitmap
     * through setCodeImg; both accessors lock the activity while passing the bitmap between
     * threads.
     */
    private synchronized Bitmap getCodeImg() {
        return codeImage;
    }
    
    private synchronized void setCodeImg(Bitmap codeImg) {
        codeImage = codeImg;
    }
    
    /**
     * Toggles the register and cancel buttons, skipping any that the current layout lacks, as on
     * the agreement screen.
     */
    public void buttons(boolean enabled) {
        View v = findViewById(RR.getItemId("register"));
        if (v != null) {
            v.setEnabled(enabled);
        }
        v = findViewById(RR.getItemId("reg_cancel"));
        if (v != null) {
            v.setEnabled(enabled);
        }
    }
    
    private Bitmap codeImage;

    /**
     * The value stored under layout_key is non-null while the agreement text is the current screen
     * and null while the form is.
     */
    private static final String layout_key = "layout";
    private static final String layout_agreement = "note_layout";

    private AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);

    /**
     * Set in onCreate; success and failure events report costtime as milliseconds since then, e.g.
     * a reply at 12500 after a start of 10000 gives 2500.
     */
    private long log_start_time = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SLog.i(TAG, "start onCreate~~~");
        log_start_time = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Picks the screen from the stored flag, so an activity created again while the agreement
        // was open comes back to it.
        if (conf.get(this, layout_key) == null) {
            reg_layout();
        } else {
            agreement_layout();
        }
    }

    /**
     * Returns null when the password passes, or else the message to toast. A null or a password
     * under six characters fails first; then any char above 127 fails, so "abc12!" passes while a
     * password with an accented letter is rejected.
     */
    public String checkPwd(String pwd) {
        if (pwd == null || pwd.length() < 6)
            return "请输入至少六位密码";

        for (char ch : pwd.toCharArray()) {
            if (ch > 127 || ch < 0) {
                return "密码必须为字母或数字或字符";
            }
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SLog.i(TAG, "onKeyDown " + keyCode+","+event);
        // Only a first back press (repeat count 0) while the agreement shows is handled here: it
        // clears the flag and rebuilds the form instead of closing; anything else gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (conf.get(this, layout_key) != null) {
                conf.put(this, layout_key, null);
                reg_layout();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void agreement_layout() {
        // The flag is written before the layout is set, so onCreate and onKeyDown both treat the
        // agreement as current.
        conf.put(this, layout_key, layout_agreement);
        setContentView(RR.getLayoutId("note_layout"));
        TextView tv = (TextView) findViewById(RR.getItemId("note"));
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        int id = RR.getIdentifier("agreement_detail", "string");
        SLog.w(TAG, "string:" + id);
        // The agreement is a string resource parsed as HTML; the scrolling movement method lets
        // the long text scroll inside its TextView.
        tv.setText(Html.fromHtml(getString(id)));
        View v = findViewById(RR.getItemId("back"));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reg_layout();
            }
        });
    }

    private void reg_layout() {
        // setContentView drops every old view, which is why all fields are refilled and all
        // listeners below are attached again on each call.
        conf.put(this, layout_key, null);
        setContentView(RR.getLayoutId("mini_register_layout"));

        // nick is read back from the store, which the agreement link writes, so it replaces the
        // value held in memory.
        nick = conf.get(activity, "nick");

        setTextString(RR.getItemId("email"), username);
        setTextString(RR.getItemId("nick"), nick);
        setTextString(RR.getItemId("password"), password);

        TextView tv = (TextView) findViewById(RR.getItemId("user_agreement"));
        int id = RR.getIdentifier("user_agreement_title", "string");
        tv.setText(Html.fromHtml(getString(id)));
        View v = tv;
        // Before leaving for the agreement, the email and nick are saved to the store and all
        // three fields are copied into members so that reg_layout can restore them.
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                /* 保存刚输入的内容 */
                TextView tv = (TextView) findViewById(RR.getItemId("email"));
                conf.put(activity, "username", tv.getText().toString());
                tv = (TextView) findViewById(RR.getItemId("nick"));
                conf.put(activity, "nick", tv.getText().toString());
                username = textString(RR.getItemId("email"));
                nick = textString(RR.getItemId("nick"));
                password = textString(RR.getItemId("password"));
                agreement_layout();
            }
        });

        v = findViewById(RR.getItemId("register"));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are read afresh on each press. Checks run in the order password,
                // agreement box, then captcha (only once the server has asked for one), so the
                // first failing check's message is the one shown.
                username = textString(RR.getItemId("email"));
                nick = textString(RR.getItemId("nick"));
                password = textString(RR.getItemId("password"));
                seccode = textString(RR.getItemId("checkCode"));
                String info = checkPwd(password);
                if (info != null) {
                    setToast(info);
                    return;
                }
                CheckBox cb = (CheckBox) findViewById(RR.getItemId("user_agreement_ok"));
                if (!cb.isChecked()) {
                    setToast("请勾选同意最终用户条款");
                    return;
                }
                if (need_captcha) {
                    // A captcha shorter than two characters, such as a single digit, is rejected
                    // before any request is made.
                    if (seccode == null || seccode.length() < 2) {
                        setToast("请输入图形验证码");
                        return;
                    }
                }
                // Keeps a second request from starting until registerHandler enables the buttons
                // again.
                v.setEnabled(false);
                doReg(username, nick, password, seccode);
            }
        });

        v = findViewById(RR.getItemId("reg_cancel"));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // When a captcha is already required, the row and a fresh image appear straight away.
        if (need_captcha) {
            showCheckCodeImg();

        }

        v = findViewById(RR.getItemId("checkCodeImg"));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setToast("正在切换图形验证码");
                showCheckCodeImg();
            }
        });

        // The checkbox state is applied now as well as in the listener, because the box may
        // already be checked when the form is rebuilt.
        CheckBox cb = (CheckBox) findViewById(RR.getItemId("show_password"));
        if (cb.isChecked()) {
            EditText ev = (EditText) findViewById(RR.getItemId("password"));
            ev.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                EditText tv = (EditText) findViewById(RR
                        .getItemId("password"));
                if (isChecked) {
                    tv.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    tv.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
            }
        });

        v = findViewById(RR.getItemId("show_password_text"));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) findViewById(RR
                        .getItemId("show_password"));
                cb.setChecked(!cb.isChecked());
            }
        });

        // The agreement box starts checked on every rebuild; tapping the text beside each checkbox
        // toggles it as well.
        cb = (CheckBox) findViewById(RR.getItemId("user_agreement_ok"));
        cb.setChecked(true);
        v = findViewById(RR.getItemId("user_agreement_text"));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) findViewById(RR
                        .getItemId("user_agreement_ok"));
                cb.setChecked(!cb.isChecked());
            }
        });
    }

    /**
     * Created on the main thread with the no-argument constructor, so it runs on that thread's
     * looper and may touch views; every reply from both worker threads arrives here.
     */
    Handler registerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Enables the buttons again for every reply, including captcha image replies.
            buttons(true);
            View v = findViewById(RR.getItemId("register"));
            v.setEnabled(true);
            try {
                SLog.i("register", msg.obj + "");
                if (msg.what == MSG_REGISTER) {
                    // msg.obj holds the response body; it must parse as a JSON object with an
                    // integer "error" and a string "msg", or the JSONException path turns the
                    // reply into an error.
                    JSONObject json = new JSONObject(msg.obj + "");
                    // error 0 means success: the username and plain password go back in the
                    // launching intent with RESULT_OK, need_captcha is reset for later instances,
                    // and a success event is logged before finishing.
                    if (json.getInt("error") == 0) {
                        setToast("注册成功：" + json.getString("msg"));
                        Intent it = activity.getIntent();
                        it.putExtra("username", username);
                        it.putExtra("password", password);
                        need_captcha = false;
                        HashMap<String, String> infos = new HashMap<String, String>();
                        infos.put("costtime", ""
                                + (System.currentTimeMillis() - log_start_time));
                        infos.put("email", username);
                        LogEvent.upload(activity,
                                "paysdk.user.register_success", infos);

                        activity.setResult(Activity.RESULT_OK, it);
                        activity.finish();
                        return;
                    } else if (json.getInt("error") == 10001
                            || json.getInt("error") == 10004) {
                        SLog.i(TAG, "need_captcha");
                        need_captcha = true;
                        setToast(json.getString("msg"));
                        showCheckCodeImg();
                    } else {
                        setToast("注册失败 " + json.getString("msg"));
                    }
                    HashMap<String, String> infos = new HashMap<String, String>();
                    infos.put("costtime", ""
                            + (System.currentTimeMillis() - log_start_time));
                    infos.put("reason", json.getInt("error") + ":"
                            + json.getString("msg"));
                    LogEvent.fillPhoneInfo(activity, infos);
                    LogEvent.upload(activity,
                            "paysdk.user.register_fail", infos);
                } else if (msg.what == MSG_GETIMG) {
                    ImageView imageView = (ImageView) activity
                            .findViewById(RR.getItemId("checkCodeImg"));
                    imageView.setImageBitmap(getCodeImg());
                    return;
                }
            } catch (JSONException e) {
                msg.what = MSG_ERROR;
                msg.obj = "JSONException:" + msg.obj;
            }
            // MSG_ERROR comes from either thread's exception path or from the JSON catch.
            // MSG.trans receives its text, for example "NETWORK_ERROR" after a failed image load.
            if (msg.what == MSG_ERROR) {
                setToast("注册失败 " + MSG.trans(msg.obj.toString()));
                return;
            }
        }
    };

    /**
     * The parameters shadow the fields, so the thread sends the values read at click time. The
     * password is sent as MD5.get of the plain text with passmode md5, and the result of
     * HttpUtil.post becomes msg.obj. Any exception becomes MSG_ERROR carrying the exception's
     * text, and each call sends exactly one message.
     */
    private void doReg(final String username, final String nick, final String password, final String seccode) {
        buttons(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = registerHandler.obtainMessage();
                msg.what = MSG_REGISTER;
                try {

                    Map<String, String> par = new HashMap<String, String>();
                    par.put("email", username);
                    par.put("username", nick);
                    par.put("password", MD5.get(password));
                    par.put("passmode", "md5");
                    par.put("seccode", seccode);
                    msg.obj = HttpUtil.post(url_register, par, null);
                } catch (Exception e) {
                    SLog.e("doReg", e);
                    msg.what = MSG_ERROR;
                    msg.obj = e.toString();
                }
                registerHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Shows the captcha row at once, then loads the image from url_codeImg on a new thread. Each
     * tap starts another thread, and the handler always displays whichever bitmap was stored last.
     */
    private void showCheckCodeImg() {
        findViewById(RR.getItemId("checkCodeLine")).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = registerHandler.obtainMessage();
                msg.what = MSG_GETIMG;
                try {
                    setCodeImg(LoginUtil.urlBitMap(url_codeImg));
                    msg.obj = "";
                } catch (Exception e) {
                    SLog.e("showImg", e);
                    msg.what = MSG_ERROR;
                    msg.obj = "NETWORK_ERROR";
                }
                registerHandler.sendMessage(msg);
            }
        }).start();
    }

    private Toast toast = null;

    /**
     * A null message only cancels the current toast. Otherwise a new short toast is built on the
     * application context and placed at the top centre, 50 pixels down; the field keeps only the
     * latest one.
     */
    private void setToast(String message) {
        if (message == null) {
            if (toast != null)
                toast.cancel();
            return;
        }
        toast = Toast.makeText(activity.getApplicationContext(), message,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 50);
        toast.show();
    }

    /**
     * The id must name a TextView in the layout currently set; the text is returned as a plain
     * String.
     */
    private String textString(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    private void setTextString(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onDestroy() {
        SLog.i(TAG, "start onDestroy~~~");
        super.onDestroy();
    }
}
