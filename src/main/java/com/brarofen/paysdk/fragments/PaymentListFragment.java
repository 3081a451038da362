/*
 * Builds the payment-choice screen for an order. Once a handler is set, refreshMainUI either shows
 * a balance-payment panel with a password field or lists each enabled payment method. Every list
 * row, the balance button and the expand button share one onClick, which passes the chosen method
 * or the typed password to the handler. The Alipay row is kept apart from the other rows, so that
 * when a saved Alipay account passes validation the others can be folded behind a "show more"
 * button until the user expands them once. setPaymentHandler must be called before onCreateView,
 * or be followed by a call to refreshMainUI, because nothing is drawn while the handler is null.
 */
package com.brarofen.paysdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.WandoujiaPayment;
import com.brarofen.paysdk.WandoujiaPaymentHandler;
import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.PayActivity;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.util.ArrayList;
import java.util.List;

public class PaymentListFragment extends Fragment implements View.OnClickListener {

  public static final String FRAGMENT_TAG = "wandoujia_payment_list_fragment";

  private View mRootView;

  private Context mContext;

  private EditText mPasswordInput;

  private WandoujiaPaymentHandler mPaymentHandler;

  private WandouOrder mOrder;

  private AppConf mAppConf;

  /**
   * Set to true only by showMorePaymentList. Once it is true, later rebuilds of the list no longer
   * fold the other methods away.
   */
  private boolean hadBeenExpandedAlready;

  private View mAlipayItemView;

  /**
   * Rows of the enabled methods other than Alipay. The list is emptied and refilled by every
   * inflatePaymentsList call, and its rows are hidden or shown together.
   */
  private List<View> mOtherPaymentItemViews = new ArrayList<View>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mContext = getActivity();
    // A retained instance keeps the handler, the row list and the expansion flag across
    // configuration changes, so the rebuilt view is drawn again from that same state.
    setRetainInstance(true);
    mAppConf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
    mRootView = inflater.inflate(RR.getLayoutId("payment_list_layout"), null);
    refreshMainUI();
    return mRootView;
  }

  /**
   * Does nothing while no handler is set. Otherwise the handler's doBalancePurchaseOrNot decides
   * between the balance panel and the method list.
   */
  public void refreshMainUI() {
    if (mPaymentHandler == null) {
      return;
    }

    if (mPaymentHandler.doBalancePurchaseOrNot()) {
      showBalancePurchaseView();
    } else {
      inflatePaymentsList();
    }
  }

  /**
   * 在余额足够的情况下显示余额支付界面
   */
  private void showBalancePurchaseView() {
    ViewStub balancePaymentStubView =
        (ViewStub) mRootView.findViewById(RR.id("stub_balance_payment"));
    // findViewById finds the ViewStub only until it is inflated, because making it visible
    // replaces it with its layout. On a later call the result is null and this step is skipped.
    if (balancePaymentStubView != null) {
      balancePaymentStubView.setVisibility(View.VISIBLE);
    }
    mRootView.findViewById(RR.id("payment_scroll_list")).setVisibility(View.GONE);
    ((TextView) mRootView.findViewById(RR.id("account_balance_view"))).setText(mContext.getString(
        RR.string("balance_value_view_text"), mPaymentHandler.getBalance()));
    mPasswordInput =
        (EditText) mRootView.findViewById(RR.id("balance_payment_password_input"));
    final CheckBox showPasswordCheck =
        (CheckBox) mRootView.findViewById(RR.id("show_passowrd_check"));
    showPasswordCheck.setOnCheckedChangeListener(mShowPasswordCheckListener);
    // Setting a listener does not fire it, so it is invoked once here to make the password masking
    // match the checkbox's current state right away.
    mShowPasswordCheckListener.onCheckedChanged(showPasswordCheck, showPasswordCheck.isChecked());

    mRootView.findViewById(RR.id("balance_payment_button")).setOnClickListener(this);
  }

  private void initPaymentItemView(int layoutId, WandoujiaPayment paymentType,
      View.OnClickListener onClickListener) {

    View itemView = mRootView.findViewById(layoutId);
    // Disabled methods are hidden and kept out of both collections, so folding and expanding never
    // touch them.
    if (!paymentType.isEnable()) {
      itemView.setVisibility(View.GONE);
    } else {
      if (paymentType == WandoujiaPayment.Alipay) {
        // 支付宝单独保存，其余放入更多支付方式
        mAlipayItemView = itemView;
      } else {
        mOtherPaymentItemViews.add(itemView);
      }
      ((ImageView) itemView.findViewById(RR.id("payment_icon"))).setImageResource(paymentType.iconId());
      ((TextView) itemView.findViewById(RR.id("payment_title"))).setText(paymentType.titleId());
      ((TextView) itemView.findViewById(RR.id("payment_description")))
          .setText(paymentType.descriptionId());
      // With a null listener, the row keeps whatever click handling it already had.
      if (onClickListener != null) {
        itemView.setOnClickListener(onClickListener);
      }
      itemView.setVisibility(View.VISIBLE);
    }
  }

  private void inflatePaymentsList() {
    mRootView.findViewById(RR.id("payment_scroll_list")).setVisibility(View.VISIBLE);

    // 余额不足提示
    String balance = mPaymentHandler.getBalance();
    TextView balanceNotEnoughView =
        ((TextView) mRootView.findViewById(RR.id("balance_not_enough_prompt")));
    // The prompt is shown only when the handler returns a non-empty balance, and that same balance
    // text fills two places in the format string.
    if (!TextUtils.isEmpty(balance)) {
      balanceNotEnoughView.setText(mContext.getString(RR.string("balance_not_enough_prompt"),
          balance, balance));
      balanceNotEnoughView.setVisibility(View.VISIBLE);
    } else {
      balanceNotEnoughView.setVisibility(View.GONE);
    }

    // 支付列表
    mOtherPaymentItemViews.clear();
    WandoujiaPayment.getEnablePaymentList();
    // The list of other rows was emptied just above, so these calls refill it without duplicates
    // on each rebuild. Each row gets this fragment as its listener, and onClick maps the row id
    // back to its method.
    initPaymentItemView(RR.id("alipay_in_wandoujia_payment"),
        WandoujiaPayment.Alipay, this);
    initPaymentItemView(RR.id("union_pay_in_wandoujia_payment"),
        WandoujiaPayment.Union_Pay, this);
    initPaymentItemView(RR.id("credit_card_in_wandoujia_payment"),
        WandoujiaPayment.Credit_Card, this);
    initPaymentItemView(RR.id("recharge_card_in_wandoujia_payment"),
        WandoujiaPayment.Recharge_Card, this);
    initPaymentItemView(RR.id("game_card_in_wandoujia_payment"),
        WandoujiaPayment.Game_Card, this);

    // 有已保存的支付宝账号时优先显示支付宝
    showPreferredPaymentOrNot();
  }

  /**
   * Acts only when Alipay is enabled and a saved Alipay account passes validation. It shows the
   * masked account on the Alipay item and may collapse the other methods behind a button.
   */
  private void showPreferredPaymentOrNot() {
    String alipayAccount = mAppConf.get(mContext, "account_alipay");
    SLog.w("alipay", alipayAccount + "");
    // The enabled check also guards the row lookup below, since mAlipayItemView is assigned only
    // when Alipay is enabled.
    if (WandoujiaPayment.Alipay.isEnable() && PayActivity.isValidAlipayAccount(alipayAccount)) {
      alipayAccount = PayActivity.hideAlipayAccount(alipayAccount);
      ((TextView) mAlipayItemView.findViewById(RR.getItemId("payment_description")))
          .setText("正在使用：" + alipayAccount);
      // 更多的支付方式没有主动展开过时，收起其他支付方式并显示展开按钮
      if (!hadBeenExpandedAlready) {
        Button showMorePaymentList =
            (Button) mRootView.findViewById(RR.id("show_the_other_payment_view"));
        showMorePaymentList.setOnClickListener(this);
        // Shows the expand button and hides every other enabled row, leaving only the Alipay row
        // in view.
        initWithOtherPaymentItemsInVisible(showMorePaymentList);
      }
    }
  }

  /**
   * 使得更多支付方式的部分不可见
   */
  private void initWithOtherPaymentItemsInVisible(View viewToBeVisible) {
    viewToBeVisible.setVisibility(View.VISIBLE);
    for (View view : mOtherPaymentItemViews) {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * 显示更多的支付方式。
   */

  private void showMorePaymentList(View triggerView) {
    triggerView.setVisibility(View.GONE);
    for (View view : mOtherPaymentItemViews) {
      view.setVisibility(View.VISIBLE);
    }
    // Recorded so that later refreshes keep the full list open instead of folding it again.
    hadBeenExpandedAlready = true;
  }

  /**
   * 设置支付列表的交互事件处理函数。
   */
  public void setPaymentHandler(WandoujiaPaymentHandler paymentItemClickListener) {
    mPaymentHandler = paymentItemClickListener;
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();

    if (RR.getItemId("show_the_other_payment_view") == viewId) {
      showMorePaymentList(v);
    } else if (RR.getItemId("payment_help") == viewId) {
      HelpActivity.callFeedbackActivity(mContext);
    } else if (RR.getItemId("balance_payment_button") == viewId) {
      // mPasswordInput is assigned only in showBalancePurchaseView, which is also the only place
      // that gives this button its listener.
      mPaymentHandler.doBalancePurchase(mPasswordInput.getText().toString());
    } else if (RR.getItemId("alipay_in_wandoujia_payment") == viewId) {
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Alipay);
    } else if (RR.getItemId("union_pay_in_wandoujia_payment") == viewId) {
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Union_Pay);
    } else if (RR.getItemId("credit_card_in_wandoujia_payment") == viewId) {
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Credit_Card);
    } else if (RR.getItemId("recharge_card_in_wandoujia_payment") == viewId) {
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Recharge_Card);
    } else {
      // Any id not matched above, including the game card row, is handled as a game card choice.
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Game_Card);
    }
  }

  /**
   * 设置余额支付密码输入框是否明文的监听器。
   */
  private CompoundButton.OnCheckedChangeListener mShowPasswordCheckListener =
      new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // When checked, HideReturnsTransformationMethod shows the password as plain text; when
      // unchecked, PasswordTransformationMethod masks it.
      mPasswordInput.setTransformationMethod(
          isChecked ? HideReturnsTransformationMethod.getInstance()
              : PasswordTransformationMethod.getInstance());
    }
  };

}
