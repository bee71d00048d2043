package com.melmelor.beacon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmelor.module.R;

/**
 * Custom dialog with style
 */
public class DialogCustom extends AlertDialog {
    private TextView mButtonCancel;
    private TextView mButtonOk;
    private boolean mSingleButton;

    private String mText;
    private TextView mTextView;
    // Container that receives the custom view
    private RelativeLayout layoutContainer;
    // Custom view shown instead of the text field
    private View mCustomView = null;
    private String mTextPositive = "", mTextNegative = "";

    //hold listeners
    private OnClickListener listenerPositive, listenerNegative;

    private boolean cancelable = false;

    public DialogCustom(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mSingleButton = true;
        mText = "";
        mTextPositive = "";
        mTextNegative = "";
    }

    public DialogCustom(Context context, boolean singleButton, String text) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mSingleButton = singleButton;
        mText = text;

        mTextPositive = context.getResources().getString(R.string.ok);
        mTextNegative = context.getResources().getString(R.string.cancel);
    }

    /**
     * A null button label falls back to the ok or cancel string resource.
     */
    public DialogCustom(Context context, boolean singleButton, String text, String textPositive, String textNegative) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mSingleButton = singleButton;
        mText = text;
        mTextPositive = textPositive;
        mTextNegative = textNegative;
        if (mTextPositive == null) {
            mTextPositive = context.getResources().getString(R.string.ok);
        }
        if (mTextNegative == null) {
            mTextNegative = context.getResources().getString(R.string.cancel);
        }
    }

    /**
     * The views exist only after setContentView. getViews must therefore run before init, and
     * setMode, setText and the button text setters need onCreate to have run.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        getViews();
        init();


        //Let the dialog take focus and show the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Only stores the view. init adds it when the dialog is created, so call this before showing.
     */
    public void setView(View view) {
        mCustomView = view;


    }


    private void getViews() {
        mTextView = findViewById(R.id.dialog_custom_text);
        mButtonCancel = findViewById(R.id.dialog_custom_button_cancel);
        mButtonOk = findViewById(R.id.dialog_custom_button_ok);

        layoutContainer = findViewById(R.id.dialog_custom_layout_text);
    }

    private void init() {
        // Reapplies the flag kept by the override below, so a value set before creation is applied
        // again when the dialog is created.
        setCancelable(cancelable);
        if (mCustomView != null) {
            mTextView.setVisibility(View.GONE);
            layoutContainer.addView(mCustomView);
        } else {

            mTextView.setVisibility(View.VISIBLE);
        }


        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog is not dismissed here; the listener has to dismiss
                // it.
                if (listenerPositive != null) {
                    listenerPositive.onClick(DialogCustom.this, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerNegative != null) {
                    listenerNegative.onClick(DialogCustom.this, DialogInterface.BUTTON_NEGATIVE);

                } else {
                    dismiss();
                }
            }
        });

        setMode(mSingleButton);
        setText(mText);
        setTextPositiveButton(mTextPositive);
        setTextNegativeButton(mTextNegative);
    }


    public void setMode(boolean singleButton) {
        if (singleButton) {
            mButtonCancel.setVisibility(View.GONE);
        } else {

            mButtonCancel.setVisibility(View.VISIBLE);
        }
    }

    public void setTextPositiveButton(String text) {
        if (text != null) {

            mButtonOk.setText(text);
        }
    }

    public void setTextNegativeButton(String text) {
        if (text != null) {

            mButtonCancel.setText(text);
        }
    }


    public void setText(String text) {
        if (text != null) {
            mTextView.setText(text);
        }
    }


    /**
     * Positive and negative buttons only record the listener and label. The labels are applied in
     * init, so set them before showing. Other buttons go to AlertDialog.
     */
    @Override
    public void setButton(int which, CharSequence text, OnClickListener listener) {
        if (which == BUTTON_POSITIVE) {
            listenerPositive = listener;
            if (text != null)
                mTextPositive = text.toString();
        } else if (which == BUTTON_NEGATIVE) {
            listenerNegative = listener;
            if (text != null)
                mTextNegative = text.toString();
        } else
            super.setButton(which, text, listener);

    }

    /**
     * The copy lets init reapply the same flag when the dialog is created.
     */
    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }


}
