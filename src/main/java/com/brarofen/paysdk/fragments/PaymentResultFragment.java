/*
 * Shows the outcome of a payment. showPaymentResult builds the fragment, stores the success flag,
 * message and UI Handler, then swaps it into the payment container and puts it on the back stack.
 * When its view is created, the flag picks either a success or a warning icon and title, and the
 * message is shown below them. The feedback link opens the help screen, and the back-to-game
 * button sends an empty message 0 to the stored Handler.
 */
package com.brarofen.paysdk.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.util.RR;

public class PaymentResultFragment extends Fragment implements View.OnClickListener {

  private static final String FRAGMENT_TAG = "payment_result_fragment";

  private View mRootView;
  private boolean mWasSuccessful;
  private String mContent;

  private Handler mUiHandler;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The result and handler are kept only in fields, not in an arguments bundle, so retaining the
    // instance is what keeps them across configuration changes.
    setRetainInstance(true);
    mRootView = inflater.inflate(RR.layout("wdj_payment_result_fragment_layout"), null);
    setUpPaymentResult();
    mRootView.findViewById(RR.id("payment_result_feedback_link_text")).setOnClickListener(this);
    mRootView.findViewById(RR.id("payment_result_back_to_game_button")).setOnClickListener(this);
    return mRootView;
  }

  private void setUpPaymentResult() {
    int iconId;
    int titleId;
    if (mWasSuccessful) {
      iconId = RR.drawable("wdj_payment_success_icon");
      titleId = RR.string("payment_succeed_text");
    } else {
      iconId = RR.drawable("wdj_payment_warning_icon");
      titleId = RR.string("purchase_not_to_account");
    }
    ((ImageView) mRootView.findViewById(RR.id("payment_result_icon"))).setImageResource(iconId);
    ((TextView) mRootView.findViewById(RR.id("payment_result_title"))).setText(titleId);
    ((TextView) mRootView.findViewById(RR.id("payment_result_information"))).setText(mContent);
  }

  public static void showPaymentResult(FragmentManager fragmentManager,
      Handler uiHandler,
      boolean wasSuccessful,
      String content) {
    PaymentResultFragment paymentResultFragment = new PaymentResultFragment();
    paymentResultFragment.setResult(wasSuccessful, content);

    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // Replace removes whatever fragment is in the container, and addToBackStack lets the back key
    // bring it back.
    transaction.replace(RR.id("payment_main_container"), paymentResultFragment);
    transaction.addToBackStack(null);

    // Fields are set before the commit because the view, which reads them, is created only after
    // the transaction runs.
    paymentResultFragment.setUiHandler(uiHandler);

    // commitAllowingStateLoss lets the switch go ahead even after the activity has saved its
    // state, though the change may then be lost on restore.
    transaction.commitAllowingStateLoss();
  }

  private void setResult(boolean wasSuccessful, String content) {
    mWasSuccessful = wasSuccessful;
    mContent = content;
  }

  private void setUiHandler(Handler uiHandler) {
    mUiHandler = uiHandler;
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();

    if (RR.id("payment_result_feedback_link_text") == viewId) {
      HelpActivity.callFeedbackActivity(getActivity());
    } else if (RR.id("payment_result_back_to_game_button") == viewId) {
      // Message 0 carries no data, and what it does is decided by whoever created the handler.
      mUiHandler.sendEmptyMessage(0);
    }
  }

}
