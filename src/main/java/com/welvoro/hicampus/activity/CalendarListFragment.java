/*
 * Shows every calendar event as a list row with its date or date range and its title, and opens
 * the host CalendarActivity's event popup when a row is tapped. The event list travels in the
 * arguments bundle from newInstance and is read in onActivityCreated, which then attaches the
 * adapter. The click listener and the adapter both index that same list by row position.
 */
package com.welvoro.hicampus.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarListFragment extends Fragment {

    private ListView mListView;

    private List<CalendarEvent> mCalendarEventList;

    /**
     * The bundle key must match the one read in onActivityCreated.
     */
    public static CalendarListFragment newInstance(ArrayList<CalendarEvent> calendarEventList) {
        CalendarListFragment fragment = new CalendarListFragment();

        Bundle args = new Bundle();
        args.putSerializable("calendarEventList", calendarEventList);
        fragment.setArguments(args);

        return fragment;
    }

    public CalendarListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar_list, container, false);
        initComponents(rootView);

        return rootView;
    }

    private void initComponents(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.list_view);

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position equals the list index because the adapter shows the list in order
                // with no extra rows.
                CalendarEvent calendarEvent = mCalendarEventList.get(position);

                // Assumes the host activity is a CalendarActivity; the cast throws otherwise.
                CalendarActivity activity = (CalendarActivity) getActivity();
                activity.showCalendarEventPopup(calendarEvent);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read after onCreateView has created the list view; a missing list gives an adapter with
        // no rows.
        mCalendarEventList = (ArrayList<CalendarEvent>) getArguments().getSerializable("calendarEventList");
        mListView.setAdapter(new DataAdapter());
    }

    /**
     * Compares the exact start and end milliseconds. Equal values show one yyyy-MM-dd date;
     * anything else shows a range, so two different times on the same day show that date twice.
     */
    private void setData(ViewHolder holder, CalendarEvent calendarEvent) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (calendarEvent.getStartDate() == calendarEvent.getEndDate()) {
            String dateText = sdf.format(new Date(calendarEvent.getStartDate()));
            holder.dateTextView.setText(dateText);
        }
        else {
            String startDateText = sdf.format(new Date(calendarEvent.getStartDate()));
            String endDateText = sdf.format(new Date(calendarEvent.getEndDate()));
            holder.dateTextView.setText(startDateText + "  -  " + endDateText);
        }
        holder.titleTextView.setText(calendarEvent.getTitle());
    }

    /**
     * Holds a row's two text views so recycled rows reuse them without lookups.
     */
    private static class ViewHolder {
        TextView dateTextView;
        TextView titleTextView;
    }

    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list yields zero rows instead of failing.
            return mCalendarEventList == null ? 0 : mCalendarEventList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCalendarEventList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder = null;

            if (contentView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_calendar_list, null);

                viewHolder = new ViewHolder();
                viewHolder.dateTextView = (TextView) view.findViewById(R.id.date_text);
                viewHolder.titleTextView = (TextView) view.findViewById(R.id.title_text);

                view.setTag(viewHolder);
            } else {
                view = contentView;
                viewHolder = (ViewHolder) view.getTag();
            }

            setData(viewHolder, mCalendarEventList.get(position));

            return view;
        }
    }
}
