/*
 * Wraps a Dialog that shows a title, a message and up to two buttons, configured by chained
 * setters. builder() inflates the layout and creates the Dialog, and it must run first because
 * each setter writes to the views it finds. Setting a title, message or button also makes that
 * view visible. Both buttons share one click path that dismisses the dialog and then calls the
 * caller's listener.
 */
package com.welvoro.hicampus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvoro.hicampus.R;

//带标题、内容与确定/取消按钮的提示框，用法：new AlertDialog(context).builder().setTitle(..).setMsg(..).setPositiveButton(..).show()
public class AlertDialog {

    private Context mContext;
    private Dialog mDialog;
    private TextView mTitleText;
    private TextView mMsgText;
    private Button mNegButton;
    private Button mPosButton;

    public AlertDialog(Context context) {
        mContext = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_alertdialog, null);
        mTitleText = (TextView) view.findViewById(R.id.txt_title);
        mMsgText = (TextView) view.findViewById(R.id.txt_msg);
        mNegButton = (Button) view.findViewById(R.id.btn_neg);
        mPosButton = (Button) view.findViewById(R.id.btn_pos);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);
        return this;
    }

    public AlertDialog setTitle(String title) {
        mTitleText.setText(title);
        mTitleText.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        mMsgText.setText(msg);
        mMsgText.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Gravity takes android.view.Gravity constants and is applied before delegating, so the text
     * lands in a view that is already aligned.
     */
    public AlertDialog setMsg(String msg, int gravity) {
        mMsgText.setGravity(gravity);
        return setMsg(msg);
    }

    public AlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        setButton(mPosButton, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(mNegButton, text, listener);
        return this;
    }

    /**
     * Each call replaces the button's earlier click listener. The dialog is dismissed before the
     * caller's listener runs, and that listener receives the tapped button as its view. A null
     * listener makes the button only close the dialog.
     */
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void show() {
        mDialog.show();
    }
}
