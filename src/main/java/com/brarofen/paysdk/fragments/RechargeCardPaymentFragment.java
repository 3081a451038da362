/*
 * Collects a recharge card's number, password and face value for the order kept in AppConf. On
 * purchase it passes them, with the order's price, to the RechargePaymentWrapper supplied by the
 * caller. The back button cancels through the same wrapper, so setRechargePaymentWrapper must be
 * called before any button can be used. The purchase goes ahead only when the agreement box is
 * checked; otherwise a short toast asks the user to accept the terms.
 */
package com.brarofen.paysdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.widget.ToggleButtonGroupTableLayout;
import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.ShenzhouActivity;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;

public class RechargeCardPaymentFragment extends Fragment implements View.OnClickListener {

  public static final String FRAGMENT_TAG = "recharge_card_payment_fragment";

  private Context mContext;

  private View mRootView;

  private AppConf mAppConf;

  private WandouOrder mOrder;

  private EditText mRechargeCardNoInput;

  private EditText mRechargeCardSecretInput;

  private ToggleButtonGroupTableLayout mRechargeCardSelector;

  private CheckBox mAgreementCheck;

  private ShenzhouActivity.RechargePaymentWrapper mRechargePaymentWrapper;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mContext = getActivity();
    setRetainInstance(true);
    mAppConf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
    // The order is read once, when the view is created, and its money field is what the purchase
    // charges.
    mOrder = mAppConf.getOrder(mContext);
    mRootView = inflater
        .inflate(RR.layout("wdj_recharge_card_purchase_fragment_layout"), null);

    mAgreementCheck =
        (CheckBox) mRootView.findViewById(RR.id("recharge_card_payment_agreement_check"));
    mRechargeCardNoInput = (EditText) mRootView.findViewById(RR.id("recharge_card_no_input"));
    mRechargeCardSecretInput =
        (EditText) mRootView.findViewById(RR.id("recharge_card_password_input"));

    mRechargeCardSelector =
        (ToggleButtonGroupTableLayout) mRootView.findViewById(RR.id("recharge_card_selector"));

    ((Button) mRootView.findViewById(RR.id("recharge_card_back_to_button")))
        .setOnClickListener(this);
    ((Button) mRootView.findViewById(RR.id("recharge_card_purchase_at_once_button")))
        .setOnClickListener(this);

    return mRootView;
  }

  public void setRechargePaymentWrapper(
      ShenzhouActivity.RechargePaymentWrapper rechargePaymentWrapper) {
    this.mRechargePaymentWrapper = rechargePaymentWrapper;
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();

    if (RR.id("payment_help") == viewId) {
      HelpActivity.callFeedbackActivity(mContext);
    } else if (RR.id("recharge_card_back_to_button") == viewId) {
      mRechargePaymentWrapper.cancelPayment();
    } else {
      // Any click that is neither help nor back is treated as the purchase button.
      if (!mAgreementCheck.isChecked()) {
        Toast.makeText(mContext, "请同意并勾选条款协议", Toast.LENGTH_SHORT).show();
      } else {
        long purchaseItemPriceInLong = mOrder.money;
        // The long amount is narrowed to int, so any amount above Integer.MAX_VALUE would wrap
        // around.
        int purchaseItemPrice = (int) purchaseItemPriceInLong;
        // Arguments go in this order: card number, card password, the constant 1, the selected
        // face value and the order price.
        mRechargePaymentWrapper.pay(mRechargeCardNoInput.getText().toString(),
            mRechargeCardSecretInput.getText().toString(),
            1,
            getSelectedRechargeCardValue(), purchaseItemPrice);
      }
    }
  }

  private int getSelectedRechargeCardValue() {
    // The selector reports which toggle is checked by its view id, and that id is mapped to a face
    // value below.
    int selectedViewId = mRechargeCardSelector.getCheckedRadioButtonId();

    int selectedValue = -1;
    // For example, if the recharge_card_fifty toggle is checked the result is 50. Any id outside
    // the five listed falls through to 200, so the initial -1 is never returned.
    if (RR.id("recharge_card_ten") == selectedViewId) {
      selectedValue = 10;
    } else if (RR.id("recharge_card_twenty") == selectedViewId) {
      selectedValue = 20;
    } else if (RR.id("recharge_card_thirty") == selectedViewId) {
      selectedValue = 30;
    } else if (RR.id("recharge_card_fifty") == selectedViewId) {
      selectedValue = 50;
    } else if (RR.id("recharge_card_one_hundred") == selectedViewId) {
      selectedValue = 100;
    } else {
      selectedValue = 200;
    }
    return selectedValue;
  }

}
