/*
 * Shows the details of one course, read from the CourseInfo passed as the serializable extra
 * "course". It fills the name, teacher, room, section range, weeks, period and credit views, and
 * the back view closes the screen.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.CourseInfo;

public class CourseDetailInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_course_detail);
        Intent intent = getIntent();
        // The extra must be present. A null courseInfo fails at the first getter call below.
        CourseInfo courseInfo = (CourseInfo)intent.getSerializableExtra("course");
        TextView name=(TextView)findViewById(R.id.name);
        name.setText(courseInfo.getCourseName());
        TextView teacher=(TextView)findViewById(R.id.teacher);
        teacher.setText(courseInfo.getTeacher());
        TextView room=(TextView)findViewById(R.id.room);
        room.setText(courseInfo.getCLassRoom());
        TextView section=(TextView)findViewById(R.id.section);
        // A span of one shows a single section number. Longer spans show an inclusive range, for
        // example start 3 with span 2 gives 3-4.
        if(1==courseInfo.getSpan()){
            section.setText(""+courseInfo.getStart());
        }else{
            section.setText(courseInfo.getStart()+"-"+(courseInfo.getStart()+courseInfo.getSpan()-1));
        }

        TextView week=(TextView)findViewById(R.id.study_week);
        week.setText(courseInfo.getStudyWeek());
        TextView period=(TextView)findViewById(R.id.period);
        period.setText(courseInfo.getPeriod());
        TextView credit=(TextView)findViewById(R.id.credit);
        credit.setText(courseInfo.getCredit());
        View view=findViewById(R.id.back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });
        super.onCreate(savedInstanceState);
    }
}
