/*
 * Shows one notice's title, formatted date and content, taken from the "info" extra of the
 * starting intent. The boolean extra "isSystemNotice", false when absent, decides whether that
 * extra is read as a SystemNoticeInfo or a NoticeDetailInfo, and the back view closes the screen.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.NoticeDetailInfo;
import com.welvoro.hicampus.entity.SystemNoticeInfo;
import com.welvoro.hicampus.util.AppUtils;

public class NoticeDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_notice_detail);
		
		TextView title = (TextView) findViewById(R.id.msgtitle);
		TextView date = (TextView) findViewById(R.id.msgdate);
		TextView content = (TextView) findViewById(R.id.msgcontent);
		// NoticeActivity sets no such flag, so notices opened from its list take the
		// NoticeDetailInfo branch.
		boolean isSystemNotice = getIntent().getBooleanExtra("isSystemNotice", false);
		if(isSystemNotice){
			SystemNoticeInfo noticeInfo = (SystemNoticeInfo) getIntent().getSerializableExtra("info");
			title.setText(noticeInfo.getMsgTitle());
			// The date is turned into a Long and formatted as a millisecond timestamp, as in the
			// notice list rows.
			date.setText(AppUtils.getSimpleDateFormat().format(Long.valueOf(noticeInfo.getMsgDate())));
			content.setText(noticeInfo.getMsgContent());
		}else{
			NoticeDetailInfo noticeInfo = (NoticeDetailInfo) getIntent().getSerializableExtra("info");
			title.setText(noticeInfo.getMsgTitle());
			date.setText(AppUtils.getSimpleDateFormat().format(Long.valueOf(noticeInfo.getMsgDate())));
			content.setText(noticeInfo.getMsgContent());
		}
		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		super.onCreate(savedInstanceState);
	}

}
