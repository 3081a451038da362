/*
 * Takes the raw answer string, cuts out the signed part and the sign value by searching for fixed
 * markers, and verifies them through Rsa.doCheck, mapping the outcome onto the three RESULT_
 * codes.
 */
package com.brarofen.alipay;

import com.brarofen.util.Rsa;

/**
 * Checks the signature of the plugin's answer,
 * resultStatus={..};memo={..};result={<order info>&success="true"&sign_type="RSA"&sign="..."},
 * with Alipay's public key, a placeholder for the integrator like the merchant's keys.
 */
public class ResultChecker {
	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;
	static final String ALIPAY_PUBLIC_KEY = "YOUR_ALIPAY_RSA_PUBLIC_KEY";

	private final String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	/**
	 * 2 for a verified result, 1 for a bad signature or a success (9000) without one, 0 when an
	 * unsuccessful answer carries nothing signed.
	 */
	public int checkSign() {
		int start = content.indexOf("result={");
		int signAt = content.indexOf("&sign_type=", start);
		// Searched from the &sign_type= match, whose own text sign_type= does not match sign=".
		int signValue = content.indexOf("sign=\"", signAt);
		if (start < 0 || signAt < 0 || signValue < 0) {
			return content.contains("resultStatus={9000}") ? RESULT_CHECK_SIGN_FAILED : RESULT_INVALID_PARAM;
		}
		// For result={partner="1"&success="true"&sign_type="RSA"&sign="abc"}, signed is
		// partner="1"&success="true" and sign is abc, cut at the next quote.
		String signed = content.substring(start + "result={".length(), signAt);
		signValue += "sign=\"".length();
		String sign = content.substring(signValue, content.indexOf('"', signValue));
		return Rsa.doCheck(signed, sign, ALIPAY_PUBLIC_KEY) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
	}
}
