/*
 * Wraps a Dialog with a title, a password field and two buttons, set up by chained calls after
 * builder(). builder() must run first because it creates the dialog and finds the views. Both
 * buttons dismiss the dialog before calling back, and the positive one also hands over the field's
 * text.
 */
package com.welvoro.hicampus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvoro.hicampus.R;

//带密码输入框的对话框，确定时把输入的密码交给回调
public class PasswordDialog {

    private Context mContext;
    private Dialog mDialog;
    private TextView mTitleText;
    private EditText mPasswdEdit;
    private Button mNegButton;
    private Button mPosButton;

    public PasswordDialog(Context context) {
        mContext = context;
    }

    public PasswordDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_edit_dialog, null);
        mTitleText = (TextView) view.findViewById(R.id.txt_title);
        mPasswdEdit = (EditText) view.findViewById(R.id.edit_passwd);
        mNegButton = (Button) view.findViewById(R.id.btn_neg);
        mPosButton = (Button) view.findViewById(R.id.btn_pos);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);
        return this;
    }

    public PasswordDialog setTitle(String title) {
        // Only the text changes; the title view keeps whatever visibility the layout gives it.
        mTitleText.setText(title);
        return this;
    }

    public PasswordDialog setHint(String hint) {
        mPasswdEdit.setHint(hint);
        return this;
    }

    public PasswordDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public PasswordDialog setPositiveButton(String text, final OnPasswdClickListener listener) {
        mPosButton.setText(text);
        mPosButton.setVisibility(View.VISIBLE);
        // Replaces any earlier listener; a null listener makes the button only close the dialog.
        mPosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    // The password is read at tap time, after dismissing, so it holds whatever was
                    // typed by then.
                    listener.onClick(v, mPasswdEdit.getText().toString());
                }
            }
        });
        return this;
    }

    public PasswordDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mNegButton.setText(text);
        mNegButton.setVisibility(View.VISIBLE);
        mNegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Callback for the positive button: v is the tapped button and passwd is the field's text at
     * that moment.
     */
    public interface OnPasswdClickListener {
        void onClick(View v, String passwd);
    }
}
