/*
 * Renders a scrollable week-by-week calendar. Each list row is one Monday-to-Sunday week, and each
 * of its seven cells shows a day number or month label plus the title of an event on that day. The
 * arguments built by newInstance are read in onActivityCreated. It first expands each event into
 * one map entry per day it covers, then fixes the first Monday, the week count and today before
 * attaching the adapter. The adapter computes each row's dates from that Monday and passes every
 * cell to setDate, which looks the day up in the map, colours it and sends taps to the activity's
 * event popup.
 */
package com.welvoro.hicampus.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarGridFragment extends Fragment {

    /**
     * Overrides the other text colours for the cell matching mCurrentDate; setDate applies it
     * last.
     */
    private static final int TEXT_COLOR_CURRENT_DATE = Color.parseColor("#ee2c2c");

    /**
     * Colour of both the date and the title text for a day that has an event.
     */
    private static final int TEXT_COLOR_HAS_EVENT = Color.parseColor("#139814");
    /**
     * Date colour for an ordinary day in a valid week that has no event.
     */
    private static final int TEXT_COLOR_NO_EVENT = Color.parseColor("#31739e");
    /**
     * Date colour for the first of a month with no event, where the cell shows the month name
     * instead of a number.
     */
    private static final int TEXT_COLOR_NO_EVENT_MONTH = Color.parseColor("#e67d8a");

    /**
     * Greys out the padding weeks before and after the valid range.
     */
    private static final int TEXT_COLOR_INVALID = Color.parseColor("#cccccc");

    private ListView mListView;

    /**
     * Monday of the first row, two weeks before the requested start. Every row's dates are offsets
     * from it, so it must be set before the adapter is attached.
     */
    private Calendar mStartDate;
    /**
     * Number of real weeks; the adapter adds two padding rows on each side.
     */
    private int mWeeks;
    /**
     * Day highlighted as today; it falls back to the device's current time when the argument is
     * missing or cannot be parsed.
     */
    private Calendar mCurrentDate;

    /**
     * Keyed by the same yyyy-MM-dd string that getCalendarEvent uses for lookup. A day covered by
     * several events keeps only the last one put.
     */
    private Map<String, CalendarEvent> mCalendarEventMap = new HashMap<String, CalendarEvent>();
    /**
     * Shared by map building and lookup so the keys match; it formats in the device's default time
     * zone.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * startDate is in epoch milliseconds and currentDate is a yyyy-MM-dd string. The bundle keys
     * must match those read back in onActivityCreated.
     */
    public static CalendarGridFragment newInstance(ArrayList<CalendarEvent> calendarEventList,
                                                   long startDate, int weeks, String currentDate) {
        CalendarGridFragment fragment = new CalendarGridFragment();

        Bundle args = new Bundle();
        args.putSerializable("calendarEventList", calendarEventList);
        args.putLong("startDate", startDate);
        args.putInt("weeks", weeks);
        args.putString("currentDate", currentDate);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Empty public constructor so the framework can recreate the fragment; all state arrives
     * through the arguments bundle.
     */
    public CalendarGridFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar_grid, container, false);
        initComponents(rootView);

        return rootView;
    }

    private void initComponents(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.list_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayList<CalendarEvent> calendarEventList = (ArrayList<CalendarEvent>) getArguments().getSerializable("calendarEventList");
        // The map must be filled before initData, because initData attaches the adapter that reads
        // it when drawing rows.
        initCalendarEventMap(calendarEventList);

        long startDate = getArguments().getLong("startDate");
        int weeks = getArguments().getInt("weeks");
        String currentDate = getArguments().getString("currentDate");
        initData(startDate, weeks, currentDate);
    }

    /**
     * Expands each event into one entry per calendar day, from its start day through its end
     * instant. Example: an event from 15:00 on one day to 09:00 two days later steps through
     * midnight of days one, two and three, all at or before the end, so three keys are stored. A
     * null list leaves the map empty, and a parse failure stops processing of all remaining
     * events.
     */
    private void initCalendarEventMap(ArrayList<CalendarEvent> calendarEventList) {
        if (calendarEventList != null) {
            try {
                for (CalendarEvent calendarEvent : calendarEventList) {
                    // 从开始日的零点逐天推进，结束时刻早于开始时刻时结束日也被标记
                    long startTime = mSimpleDateFormat.parse(mSimpleDateFormat.format(new Date(calendarEvent.getStartDate()))).getTime();
                    long endTime = calendarEvent.getEndDate();

                    while (startTime <= endTime) {

                        Date date = new Date(startTime);
                        String dateKey = mSimpleDateFormat.format(date);
                        mCalendarEventMap.put(dateKey, calendarEvent);

                        // Advances by a fixed 86,400,000 ms, so the next key formats as the
                        // following day.
                        startTime += (24 * 3600 * 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the first-row Monday from startDate, stores the week count, resolves today, and only
     * then attaches the adapter, which depends on all three.
     */
    private void initData(long startDate, int weeks, String currentDate) {
        Date date = null;

        try {
            date = new Date(startDate);
        } catch (Exception e) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 前两周
        calendar.add(Calendar.DAY_OF_YEAR, -14);
        // 调整到星期一（一周从星期一算起，不随区域设置）
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // Moves to the Monday of the same Monday-first week. A Sunday start, for example, goes
        // back six days, because Sunday is the last day of that week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        mStartDate = calendar;
        mWeeks = weeks;

        // Starts as now, so a null or badly formatted currentDate leaves today as the device date.
        mCurrentDate = Calendar.getInstance();
        if (currentDate != null) {
            try {
                Date today = mSimpleDateFormat.parse(currentDate);
                mCurrentDate.setTime(today);
            }
            catch (Exception e) {
            }
        }

        // Attached last because getView reads mStartDate, mWeeks and mCurrentDate.
        mListView.setAdapter(new DataAdapter());
    }

    /**
     * Fills one day cell in one of three styles: a padding week (grey, no title, not clickable), a
     * valid day without an event (plain, with the first of a month in its own colour), or a day
     * with an event (title shown, tap opens the popup). The today check runs afterwards and
     * changes only the text colours, so the background and click handling from the earlier branch
     * stay.
     */
    private void setDate(final Calendar calendar, boolean isValidWeek, View clickableLayout, TextView dateView, TextView descView) {
        if (!isValidWeek) {
            // 日期视窗区域
            dateView.setTextColor(TEXT_COLOR_INVALID);
            dateView.setText(getDateText(calendar));
            descView.setTextColor(TEXT_COLOR_INVALID);
            descView.setText("");
            // Cells are recycled, so the listener, clickability and background are reset
            // explicitly; otherwise a reused cell would keep an earlier event's tap handler.
            clickableLayout.setOnClickListener(null);
            clickableLayout.setClickable(false);
            clickableLayout.setBackgroundColor(Color.WHITE);
        }
        else {
            final CalendarEvent calendarEvent = getCalendarEvent(calendar);
            if (calendarEvent == null) {
                dateView.setTextColor(calendar.get(Calendar.DAY_OF_MONTH) == 1 ? TEXT_COLOR_NO_EVENT_MONTH : TEXT_COLOR_NO_EVENT);
                dateView.setText(getDateText(calendar));
                descView.setTextColor(TEXT_COLOR_NO_EVENT);
                descView.setText("");
                clickableLayout.setOnClickListener(null);
                clickableLayout.setClickable(false);
                clickableLayout.setBackgroundColor(Color.WHITE);
            }
            else {
                dateView.setTextColor(TEXT_COLOR_HAS_EVENT);
                dateView.setText(getDateText(calendar));
                descView.setTextColor(TEXT_COLOR_HAS_EVENT);
                descView.setText(calendarEvent.getTitle());
                clickableLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Assumes the host activity is a CalendarActivity; the cast throws
                        // otherwise.
                        CalendarActivity activity = (CalendarActivity) getActivity();
                        activity.showCalendarEventPopup(calendarEvent);
                    }
                });
                // The selector background gives tap feedback, and only event cells get it.
                clickableLayout.setBackgroundResource(R.drawable.common_item_selector);
            }
        }

        if (isCurrentDate(calendar)) {
            dateView.setTextColor(TEXT_COLOR_CURRENT_DATE);
            descView.setTextColor(TEXT_COLOR_CURRENT_DATE);
        }
    }

    /**
     * The first of a month shows the month name and later days show their number. For example, the
     * 1st of March shows the March label and the 2nd shows "2".
     */
    private String getDateText(Calendar calendar) {
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        return (date == 1) ? getMonthText(calendar.get(Calendar.MONTH)) : String.valueOf(date);
    }

    /**
     * Maps a zero-based Calendar month constant (JANUARY is 0) to its label; any other value
     * yields an empty string.
     */
    private String getMonthText(int month) {
        String monthText = "";

        switch (month) {
            case Calendar.JANUARY:
                monthText = "一月";
                break;
            case Calendar.FEBRUARY:
                monthText = "二月";
                break;
            case Calendar.MARCH:
                monthText = "三月";
                break;
            case Calendar.APRIL:
                monthText = "四月";
                break;
            case Calendar.MAY:
                monthText = "五月";
                break;
            case Calendar.JUNE:
                monthText = "六月";
                break;
            case Calendar.JULY:
                monthText = "七月";
                break;
            case Calendar.AUGUST:
                monthText = "八月";
                break;
            case Calendar.SEPTEMBER:
                monthText = "九月";
                break;
            case Calendar.OCTOBER:
                monthText = "十月";
                break;
            case Calendar.NOVEMBER:
                monthText = "十一月";
                break;
            case Calendar.DECEMBER:
                monthText = "十二月";
                break;
            default:
                break;
        }

        return monthText;
    }

    /**
     * Compares year, month and day only, so the time of day in either calendar is ignored; returns
     * false when either is null.
     */
    private boolean isCurrentDate(Calendar calendar) {
        if (mCurrentDate == null || calendar == null) {
            return false;
        }

        return (mCurrentDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                mCurrentDate.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                mCurrentDate.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Formats the cell's day with the shared formatter so the key matches those built in
     * initCalendarEventMap; a null result means no event.
     */
    private CalendarEvent getCalendarEvent(Calendar calendar) {
        String dateKey = mSimpleDateFormat.format(calendar.getTime());
        return mCalendarEventMap.get(dateKey);
    }

    /**
     * Caches one row's week label and, for each weekday, the clickable layout, date text and title
     * text, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView weekView;

        View monLayout;
        TextView monView;
        TextView monDescView;
        View tusLayout;
        TextView tusView;
        TextView tusDescView;
        View wedLayout;
        TextView wedView;
        TextView wedDescView;
        View thuLayout;
        TextView thuView;
        TextView thuDescView;
        View friLayout;
        TextView friView;
        TextView friDescView;
        View satLayout;
        TextView satView;
        TextView satDescView;
        View sunLayout;
        TextView sunView;
        TextView sunDescView;
    }

    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Adds two grey padding weeks before and after the real ones. With 18 weeks there are
            // 22 rows, and rows 2 through 19 are valid.
            return mWeeks + 4;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder = null;
            if (contentView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_calendar_grid, null);

                viewHolder = new ViewHolder();
                viewHolder.weekView = (TextView) view.findViewById(R.id.week_text);
                viewHolder.monLayout = view.findViewById(R.id.mon_layout);
                viewHolder.monView = (TextView) view.findViewById(R.id.mon_text);
                viewHolder.monDescView = (TextView) view.findViewById(R.id.mon_description_text);
                viewHolder.tusLayout = view.findViewById(R.id.tus_layout);
                viewHolder.tusView = (TextView) view.findViewById(R.id.tus_text);
                viewHolder.tusDescView = (TextView) view.findViewById(R.id.tus_description_text);
                viewHolder.wedLayout = view.findViewById(R.id.wed_layout);
                viewHolder.wedView = (TextView) view.findViewById(R.id.wed_text);
                viewHolder.wedDescView = (TextView) view.findViewById(R.id.wed_description_text);
                viewHolder.thuLayout = view.findViewById(R.id.thu_layout);
                viewHolder.thuView = (TextView) view.findViewById(R.id.thu_text);
                viewHolder.thuDescView = (TextView) view.findViewById(R.id.thu_description_text);
                viewHolder.friLayout = view.findViewById(R.id.fri_layout);
                viewHolder.friView = (TextView) view.findViewById(R.id.fri_text);
                viewHolder.friDescView = (TextView) view.findViewById(R.id.fri_description_text);
                viewHolder.satLayout = view.findViewById(R.id.sat_layout);
                viewHolder.satView = (TextView) view.findViewById(R.id.sat_text);
                viewHolder.satDescView = (TextView) view.findViewById(R.id.sat_description_text);
                viewHolder.sunLayout = view.findViewById(R.id.sun_layout);
                viewHolder.sunView = (TextView) view.findViewById(R.id.sun_text);
                viewHolder.sunDescView = (TextView) view.findViewById(R.id.sun_description_text);

                view.setTag(viewHolder);
            } else {
                view = contentView;
            }

            // Read back for both fresh and recycled rows, since the holder is stored as the view's
            // tag.
            viewHolder = (ViewHolder) view.getTag();

            // Rows 0 and 1 and the last two rows are padding; week numbering starts at 1 on row 2.
            boolean isValidWeek = position > 1 && position < getCount() - 2;

            // 周数视窗区域
            viewHolder.weekView.setText(isValidWeek ?  String.valueOf(position - 2 + 1) : "");

            // 逐天设置
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mStartDate.getTime());
            // A row starts at mStartDate plus seven days per row, and each following cell advances
            // one day from Monday to Sunday.
            calendar.add(Calendar.DAY_OF_MONTH, position * 7);

            setDate(calendar, isValidWeek, viewHolder.monLayout, viewHolder.monView, viewHolder.monDescView);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            setDate(calendar, isValidWeek, viewHolder.tusLayout, viewHolder.tusView, viewHolder.tusDescView);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            setDate(calendar, isValidWeek, viewHolder.wedLayout, viewHolder.wedView, viewHolder.wedDescView);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            setDate(calendar, isValidWeek, viewHolder.thuLayout, viewHolder.thuView, viewHolder.thuDescView);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            setDate(calendar, isValidWeek, viewHolder.friLayout, viewHolder.friView, viewHolder.friDescView);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            setDate(calendar, isValidWeek, viewHolder.satLayout, viewHolder.satView, viewHolder.satDescView);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            setDate(calendar, isValidWeek, viewHolder.sunLayout, viewHolder.sunView, viewHolder.sunDescView);

            return view;
        }
    }
}
