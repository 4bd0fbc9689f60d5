/*
 * ListView adapter for past courses. setCourses sorts the given list by CourseBean's natural
 * order, stores it and refreshes the list. getView inflates a row or reuses one along with its
 * holder kept in the view tag. It fills every text field, showing null values as empty, and
 * numbers rows with a four-digit zero-padded sequence. Clicks on a row's video text are forwarded
 * with that row's course to OnCourseClickListener.
 */
package com.fenrorio.cloudcourse.webrtc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CourseHistoryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<CourseBean> courses = new ArrayList<CourseBean>();
    private OnCourseClickListener listener;
    public CourseHistoryAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnCourseClickListener(OnCourseClickListener l) {
        this.listener = l;
    }

    public void setCourses(List<CourseBean> courses) {
        // Sorts the caller's list in place and keeps that same list, so the caller sees the new
        // order too. The list must not be null here, even though getCount tolerates null.
        Collections.sort(courses);
        this.courses = courses;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return courses == null ? 0 : courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the sorted order changes.
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        CourseHistoryViewHolder holder; // 视图容器
        if (view == null) {
            view = inflater.inflate(R.layout.item_course_history, null); // 加载布局文件到适配器
            holder = new CourseHistoryViewHolder(); // 实例化视图容器
            // 初始化视窗里的元素
            holder.seqText = view.findViewById(R.id.course_history_xuhao);
            holder.nameText = view.findViewById(R.id.course_history_coursename);
            holder.teacherText = view.findViewById(R.id.course_history_teacher);
            holder.gardenText = view.findViewById(R.id.course_history_yuansuo);
            holder.phoneText = view.findViewById(R.id.course_history_phone);
            holder.contactText = view.findViewById(R.id.course_history_lianxiren);
            holder.timeText = view.findViewById(R.id.course_history_time);
            holder.videoText = view.findViewById(R.id.course_history_vedio);
            view.setTag(holder);
        } else {
            // A recycled row carries the holder set when it was inflated, which saves repeating
            // findViewById.
            holder = (CourseHistoryViewHolder) view.getTag(); // 获取布局文件中的标记
        }
        // Any exception while binding, such as an out-of-range index, is printed and the row is
        // returned as it stands.
        try {
            final CourseBean course = courses.get(i); // 从集合中获取指定索引的元素
            // Numbering is one-based: position 0 shows "0001".
            holder.seqText.setText(formatSequence(i + 1));
            holder.nameText.setText(course.getContent() == null ? "" : course.getContent());
            holder.teacherText.setText(course.getLecturer() == null ? "" : course.getLecturer());
            holder.gardenText.setText(course.getSubgarden() == null ? "" : course.getSubgarden());
            holder.phoneText.setText(course.getSubmobile() == null ? "" : course.getSubmobile());
            holder.contactText.setText(course.getSubteacher() == null ? "" : course.getSubteacher());
            holder.timeText.setText(course.getSubtime() == null ? "" : course.getSubtime());
            // A new listener is attached on every bind so a recycled row's click carries its
            // current course. The listener field is checked at click time, so it may be set after
            // binding.
            holder.videoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 打开视频
                    if (listener != null) {
                        listener.onCourseClick(course);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    class CourseHistoryViewHolder {
        TextView seqText;
        TextView nameText;
        TextView teacherText;
        TextView gardenText;
        TextView phoneText;
        TextView contactText;
        TextView timeText;
        TextView videoText;
    }

    // 用于把1转换为0001
    private String formatSequence(int i) {
        // Negative numbers and numbers above 9999 are returned without padding.
        if (i < 0 ) {
            return String.valueOf(i);
        } else if (i > 9999) {
            return i + "";
        } else {
            String str = String.valueOf(i);
            String zeros = "0000";
            // Pads to four digits: for 42, str is "42" and the substring takes the first 2 zeros,
            // giving "0042"; 9999 takes none. Values from 0 to 9999 have at most four digits, so
            // the substring length never goes negative.
            return zeros.substring(0, zeros.length() - str.length()) + str;
        }
    }

    /**
     * Receives the course of the row whose video text was clicked.
     */
    public interface OnCourseClickListener {
        void onCourseClick(CourseBean course);
    }
}
