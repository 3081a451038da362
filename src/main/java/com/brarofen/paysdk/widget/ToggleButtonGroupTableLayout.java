/*
 * After inflation it walks all nested rows, makes itself the click listener of every RadioButton
 * it finds and remembers the one checked in the layout. Each click then unchecks the remembered
 * button and checks the clicked one.
 */
package com.brarofen.paysdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * A TableLayout whose RadioButtons, in whichever rows they stand, form one group: checking one
 * unchecks the others.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {
  private RadioButton checked;

  public ToggleButtonGroupTableLayout(Context context) {
    super(context);
  }

  public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Runs once the children are inflated; buttons added later do not join the group.
    join(this);
  }

  private void join(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof RadioButton) {
        // Replaces any click listener the button already had.
        child.setOnClickListener(this);
        if (((RadioButton) child).isChecked()) {
          // When several are checked in the layout, the last one found is remembered and the
          // others stay checked until a click.
          checked = (RadioButton) child;
        }
      } else if (child instanceof ViewGroup) {
        join((ViewGroup) child);
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Clicking the checked button again leaves it checked.
    if (checked != null && checked != v) {
      checked.setChecked(false);
    }
    // The cast holds because only RadioButtons get this listener.
    checked = (RadioButton) v;
    checked.setChecked(true);
  }

  /**
   * The id of the checked button, or -1 when none is checked.
   */
  public int getCheckedRadioButtonId() {
    return checked == null ? -1 : checked.getId();
  }
}
