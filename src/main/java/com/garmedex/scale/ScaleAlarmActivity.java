/*
 * Shows three alarm times in a list. Each row has a switch that turns that alarm on or off.
 * Tapping a row opens a bottom time picker that edits the row. On first launch the list is seeded
 * with 07:00, 14:00 and 19:00; on later launches three entries are read back from AppInfoMrg. The
 * row click stores the row index in mPosition, and the picker's confirm button reads it. Every
 * change to the list is kept in earliest-to-latest order by sortList, and toggling or editing a
 * row calls AlarmMrg to save and schedule the whole list.
 */
package com.garmedex.scale;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garmedex.scale.alarm.Alarm;
import com.garmedex.scale.alarm.AlarmMrg;
import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.tools.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class ScaleAlarmActivity extends BaseBottomWindowActivity implements View.OnClickListener {

    /**
     * Backs the adapter directly; it is re-sorted in place, never replaced, so the adapter and
     * listeners keep seeing the same object.
     */
    private List<Alarm> list = new ArrayList<>();
    private ListView listView;
    private TimePicker timePicker;
    /**
     * Index of the row last opened in the picker; the confirm handler edits this row and skips it
     * in the duplicate check.
     */
    private int mPosition;
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the Holder stored in their tag, so child lookups happen only
            // when a row view is first inflated.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(getContext(), R.layout.item_scale_notice, null);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.tvTime.setTypeface(getTypeface());
                holder.tvSwitch = (TextView) convertView.findViewById(R.id.tvSwitch);
                holder.rlSwitch = (RelativeLayout) convertView.findViewById(R.id.rlSwitch);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final Alarm alarm = getItem(position);
            String time = null;
            // Pads hour and minute to two digits, e.g. hour 7 and minute 5 become "07:05", and 14
            // and 30 become "14:30".
            if (alarm.getHour() < 10) {
                time = "0" + alarm.getHour();
            } else {
                time = alarm.getHour() + "";
            }
            if (alarm.getMinute() < 10) {
                time = time + ":0" + alarm.getMinute();
            } else {
                time = time + ":" + alarm.getMinute();
            }
            holder.tvTime.setText(time);
            refreshState(holder, alarm.isActivate());
            // The listener is reattached on every bind because a recycled row may now show a
            // different alarm; it captures this position's alarm.
            holder.rlSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarm.setActivate(!alarm.isActivate());
                    notifyDataSetChanged();
                    AlarmMrg.saveAlarms(getContext(), list);
                    AlarmMrg.startAlarm(getContext(), list);
                    // updateBlur is posted to run 100 ms later instead of being called directly in
                    // this handler.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateBlur();
                        }
                    }, 100);
                }
            });
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Alarm getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public void refreshState(Holder holder, boolean active){
            holder.rlSwitch.setSelected(active);
            holder.tvTime.setSelected(active);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tvSwitch.getLayoutParams();
            // The opposite rule is removed first because a recycled row may still carry it, which
            // would leave the knob constrained to both sides.
            if (active) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            holder.tvSwitch.setLayoutParams(params);
        }
    };

    @Override
    public void initView() {
        setContentView(R.layout.activity_scale_alarm);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        findViewById(R.id.ibBack).setOnClickListener(this);
        // Loads the row's time into the picker before showing the panel, so the picker opens at
        // the current value.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Alarm alarm = list.get(position);
                timePicker.setCurrentHour(alarm.getHour());
                timePicker.setCurrentMinute(alarm.getMinute());
                showBottomWindow();
                mPosition = position;
            }
        });
    }

    @Override
    public void initData() {
        // The "init_alarm" flag reads 1 only until it is first written 0 here, so the seeding
        // branch runs once per stored data set.
        if (AppInfoMrg.get(getContext(), "init_alarm", 1) == 1) {
            AppInfoMrg.put(getContext(), "init_alarm", 0);
            Alarm alarm = new Alarm();
            alarm.setHour(7);
            alarm.setMinute(0);
            list.add(alarm);
            Alarm alarm1 = new Alarm();
            alarm1.setHour(14);
            alarm1.setMinute(0);
            list.add(alarm1);
            Alarm alarm2 = new Alarm();
            alarm2.setHour(19);
            alarm2.setMinute(0);
            list.add(alarm2);
            for (int i = 0; i < list.size(); i++) {
                AppInfoMrg.put(getContext(),"alarm_hour"+i,list.get(i).getHour());
                AppInfoMrg.put(getContext(),"alarm_minute"+i,list.get(i).getMinute());
            }
        } else {
            // Reads exactly three entries at indices 0 to 2. A missing hour or minute becomes 0
            // and a missing on/off state becomes false.
            for (int i = 0; i < 3; i++) {
                Alarm alarm = new Alarm();
                alarm.setHour(AppInfoMrg.get(getContext(), "alarm_hour" + i, 0));
                alarm.setMinute(AppInfoMrg.get(getContext(), "alarm_minute" + i, 0));
                alarm.setActivate(AppInfoMrg.get(getContext(), "alarm_activate" + i, false));
                list.add(alarm);
            }
        }
        // sortList removes entries from this same field list, so it is cleared and refilled from
        // the returned order.
        List<Alarm> newList = sortList(list);
        list.clear();
        list.addAll(newList);
        adapter.notifyDataSetChanged();
    }

    // Orders three alarms as earliest, middle, latest; removes the earliest and latest from the given list
    public List<Alarm> sortList(List<Alarm> list) {
        List<Alarm> newList = new ArrayList<>();
        // Scans with getTimeInMillis for the smallest and largest values. Example: [14:00, 07:00,
        // 19:00] gives min 07:00 and max 19:00.
        Alarm min = list.get(0);
        Alarm max = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).getTimeInMillis() < min.getTimeInMillis()) {
                min = list.get(i);
            }
            if (list.get(i).getTimeInMillis() > max.getTimeInMillis()) {
                max = list.get(i);
            }
        }
        // After both removals the input holds only the middle alarm (14:00 in the example), which
        // list.get(0) picks up. This requires three entries whose times differ.
        list.remove(min);
        list.remove(max);
        newList.add(min);
        newList.add(list.get(0));
        newList.add(max);
        return newList;
    }

    @Override
    public void changeFont() {
        UIUtil.setTypeface(R.id.tvTitle, getContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack:
                finishThisActivity();
                break;
        }
    }

    @Override
    public void initWindow() {
        vBottom = View.inflate(this, R.layout.bottom_timepicker, null);
        // Setting a listener marks the panel clickable, so taps on it are consumed instead of
        // falling through to the views behind it.
        vBottom.setOnClickListener(null);
        timePicker = (TimePicker) vBottom.findViewById(R.id.time);
        vBottom.findViewById(R.id.ivLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomWindow();
            }
        });
        vBottom.findViewById(R.id.ivRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newAlarm is used only for comparison; the edit is applied to the existing object
                // at mPosition.
                Alarm newAlarm = new Alarm();
                newAlarm.setHour(timePicker.getCurrentHour());
                newAlarm.setMinute(timePicker.getCurrentMinute());
                for (int i = 0; i < list.size(); i++) {
                    Alarm alarm = list.get(i);
                    // Rejects a time already used by another row and leaves everything unchanged.
                    // Comparing against the edited row itself is skipped, so confirming that row's
                    // current time is allowed.
                    if (alarm.getTimeInMillis() == newAlarm.getTimeInMillis() && mPosition != i) {
                        showToast("不能重复设置");
                        return;
                    }
                }
                list.get(mPosition).setHour(timePicker.getCurrentHour());
                list.get(mPosition).setMinute(timePicker.getCurrentMinute());
                // Editing a row always turns it on, whatever its switch state was.
                list.get(mPosition).setActivate(true);
                // Re-sorts because the new time may move the row, e.g. changing 07:00 to 20:00
                // makes it last.
                List<Alarm> newList = sortList(list);
                list.clear();
                list.addAll(newList);
                adapter.notifyDataSetChanged();
                AlarmMrg.saveAlarms(getContext(), list);
                AlarmMrg.startAlarm(getContext(), list);
                hideBottomWindow();
            }
        });
    }

    /**
     * Per-row cache of child views, stored in the row's tag by getView.
     */
    private static class Holder {
        private TextView tvTime;
        private TextView tvSwitch;
        private RelativeLayout rlSwitch;
    }
}
