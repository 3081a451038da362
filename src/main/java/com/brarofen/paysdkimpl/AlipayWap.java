/*
 * getToken posts a signed alipay.wap.trade.create.direct request carrying the XML from req_data,
 * checks the answer's signature and pulls out the request token. payUrl then builds a signed
 * alipay.wap.auth.authAndExecute URL for that token, which a browser can open. request and sign
 * share one parameter layout, and doCheck reuses sign on the answer, so both directions agree on
 * what is signed. str2map reads the gateway's form-encoded answers.
 */
package com.brarofen.paysdkimpl;

import com.brarofen.util.HttpUtil;
import com.brarofen.util.MD5;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Alipay wap payment: a request token from the wap gateway for the trade, then the gateway's pay
 * page for that token. Requests and answers are signed with MD5 over their sorted parameters
 * and the merchant key. Partner and key are placeholders for the integrator, like Alipay's.
 */
public class AlipayWap {
    static final String gateway = "http://wappaygw.alipay.com/service/rest.htm";
    static final String partner = "YOUR_ALIPAY_PARTNER_ID";
    static final String key = "YOUR_ALIPAY_MD5_KEY";
    static final String callback_url = "http://callback.example/alipaywap/callback";
    static final String merchant_url = "http://callback.example/alipaywap/cancel";

    /**
     * Escapes only the subject; the other fields go into the XML unescaped, so they must hold no
     * markup characters.
     */
    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String req_data(String subject, String out_trade_no, String total_fee) {
        return "<direct_trade_create_req><subject>" + xml(subject) + "</subject><out_trade_no>"
            + out_trade_no + "</out_trade_no><total_fee>" + total_fee
            + "</total_fee><seller_account_name>" + partner + "</seller_account_name><call_back_url>"
            + callback_url + "</call_back_url><notify_url>" + WandouPayImpl.alipaywap_notify_url
            + "</notify_url><merchant_url>" + merchant_url + "</merchant_url></direct_trade_create_req>";
    }

    private static Map<String, String> request(String service, String req_data) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("service", service);
        params.put("format", "xml");
        params.put("v", "2.0");
        params.put("partner", partner);
        // The millisecond clock gives each request its own id.
        params.put("req_id", System.currentTimeMillis() + "");
        params.put("sec_id", "MD5");
        params.put("req_data", req_data);
        // Signed after every other field is in place; sign itself is left out of the signed text.
        params.put("sign", sign(params));
        return params;
    }

    /**
     * Asks the gateway for the trade's request token; an error answer or a bad signature throws.
     */
    public String getToken(String req_data) throws Exception {
        String res = HttpUtil.post(gateway, request("alipay.wap.trade.create.direct", req_data), null);
        Map<String, String> answer = str2map(res);
        // An error answer is thrown with its text before any signature check.
        if (answer.containsKey("res_error")) {
            throw new Exception(answer.get("res_error"));
        }
        if (!doCheck(answer)) {
            throw new Exception("ALIPAY_RSA_ERROR");
        }
        String data = answer.get("res_data");
        // For res_data containing <request_token>T1</request_token>, this returns T1.
        return data.substring(data.indexOf("<request_token>") + "<request_token>".length(),
            data.indexOf("</request_token>"));
    }

    public static String payUrl(String token) throws Exception {
        Map<String, String> params = request("alipay.wap.auth.authAndExecute",
            "<auth_and_execute_req><request_token>" + token + "</request_token></auth_and_execute_req>");
        StringBuilder url = new StringBuilder(gateway).append("?");
        // HashMap order, so the parameter order varies; only the values are URL-encoded, and the
        // keys are used as they are.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
        }
        // Drops the trailing &.
        return url.substring(0, url.length() - 1);
    }

    /**
     * The MD5 signature of every parameter but sign and sign_type, sorted by name.
     */
    static String sign(Map<String, String> params) {
        StringBuilder content = new StringBuilder();
        // TreeMap sorts by name: {v=2.0, format=xml, sign=x} gives format=xml&v=2.0, which goes to
        // MD5.sign with the key.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (!entry.getKey().equals("sign") && !entry.getKey().equals("sign_type")) {
                content.append(content.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return MD5.sign(content.toString(), key);
    }

    public static boolean doCheck(Map<String, String> params) {
        // A missing sign fails; otherwise the answer's own fields are signed again and compared.
        return params.get("sign") != null && params.get("sign").equals(sign(params));
    }

    /**
     * Splits "a=1&b=2" into its URL-decoded parameters.
     */
    public static Map<String, String> str2map(String params) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : params.split("&")) {
            // Split at the first =, so values may contain more; a pair without = or with an empty
            // name is skipped, and a later duplicate overwrites an earlier one. a=1&b=x%3D2 gives
            // a=1 and b=x=2.
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
