/*
 * Counts down on a TextView, showing the whole seconds left and disabling clicks while it runs; at
 * the end it shrinks the text, shows the finish tip and makes the view clickable again.
 */
package com.fensatec.libweixinpay;

import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

public class CountDownTimerUtil extends CountDownTimer {
    private TextView mTextView;
    private String mFinishTips;
    private static String Tag = CountDownTimerUtil.class.getSimpleName();

    public CountDownTimerUtil(TextView textView, long millisInFuture, long countDownInterval, String finishTips) {
        super(millisInFuture, countDownInterval);
        Log.d(Tag, "new :" + millisInFuture + "," + countDownInterval);
        mTextView = textView;
        mFinishTips = finishTips;
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextView.setClickable(false);
        // The starting text is "60s" whatever millisInFuture is.
        mTextView.setText("60s");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Log.d(Tag, "onTick :" + millisUntilFinished + "," + millisUntilFinished/1000 + "s");
        // Integer division drops the remainder, so 59,500 ms shows "59s".
        mTextView.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        Log.d(Tag, "onFinish ");
        if(mTextView == null){
            return;
        }
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mTextView.setText(mFinishTips);
        mTextView.setClickable(true);
    }
}
