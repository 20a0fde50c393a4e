/*
 * Builds a list of tappable text rows anchored to the bottom of the screen, above a fixed cancel
 * row. builder() inflates the layout and creates the Dialog, so it must run before any other
 * method, because they all use mDialog or mContentLayout. addSheetItem appends rows in call order
 * and numbers them from 1. Tapping any row or the cancel row dismisses the dialog first, and a row
 * then reports its number to its listener.
 */
package com.welvoro.hicampus.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvoro.hicampus.R;

//从屏幕底部弹出的选项列表，最下方为“取消”
public class ActionSheetDialog {

    private Context mContext;
    private Dialog mDialog;
    /**
     * Holds the item rows; its child count decides each new row's number.
     */
    private LinearLayout mContentLayout;

    public ActionSheetDialog(Context context) {
        mContext = context;
    }

    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_actionsheet, null);
        mContentLayout = (LinearLayout) view.findViewById(R.id.lLayout_content);
        TextView cancelText = (TextView) view.findViewById(R.id.txt_cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog = new Dialog(mContext, R.style.ActionSheetDialogStyle);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        // Bottom gravity with a match-parent width makes the sheet span the screen's lower edge,
        // and its height wraps the rows.
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * @param listener 点击时回调，which为该项的序号，从1开始
     */
    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        // Read before the row is added, so the first call gets 1 and the second gets 2; each row
        // captures its own number, so adding later rows does not change it.
        final int which = mContentLayout.getChildCount() + 1;
        float density = mContext.getResources().getDisplayMetrics().density;

        TextView textView = new TextView(mContext);
        textView.setText(text);
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor(color.getColor()));
        textView.setBackgroundColor(Color.WHITE);
        // Sizes are dp scaled by density: at density 2.0 a row is 96 px tall with a 2 px bottom
        // margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density));
        params.bottomMargin = (int) density;
        textView.setLayoutParams(params);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so anything the listener opens
                // appears after this sheet has closed; a null listener only dismisses.
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        mContentLayout.addView(textView);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public enum SheetItemColor {
        Blue("#037BFF"), Red("#FD4A2E");

        private String color;

        SheetItemColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }
}
