/*
 * ListView adapter for current courses. Each row shows name, teacher and time along with start,
 * go-in and close buttons. Which buttons are visible depends on the group name in
 * AppUtils.userInfo and is set once, when a row is inflated. Each bind sets the buttons' clickable
 * state and background from course.avalible. Available courses get listeners that forward to
 * OnCourseNowListener; unavailable ones have their listeners cleared. setCourses sorts and stores
 * the list the same way the history adapter does.
 */
package com.fenrorio.cloudcourse.webrtc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CourseNowAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<CourseBean> courses = new ArrayList<CourseBean>();
    private OnCourseNowListener listener;
    public CourseNowAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(OnCourseNowListener listener) {
        this.listener = listener;
    }

    public void setCourses(List<CourseBean> courses) {
        // Sorts the caller's list in place, so the list must be non-null and the caller sees the
        // new order.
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
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        CourseNowViewHolder holder; // 视图容器
        if (view == null) {
            view = inflater.inflate(R.layout.item_course_now, null); // 加载布局文件到适配器
            holder = new CourseNowViewHolder(); // 实例化视图容器
            // 初始化视窗里的元素
            holder.nameText = view.findViewById(R.id.item_course_now_name);
            holder.teacherText = view.findViewById(R.id.item_course_now_teacher);
            holder.timeText = view.findViewById(R.id.item_course_now_time);
            holder.startButton = view.findViewById(R.id.item_course_now_start);
            holder.goInButton = view.findViewById(R.id.item_course_now_goin);
            holder.closeButton = view.findViewById(R.id.item_course_now_close_course);


            // AppUtils.userInfo and its group name must be set, as the auto-login in
            // StartPageActivity does, before the first row is built. The "讲师组" group gets go-in
            // and close; every other group gets only start.
            if (AppUtils.userInfo.getGroupname().equals("讲师组")) {
                holder.startButton.setVisibility(View.GONE);//不能开始直播
                holder.goInButton.setVisibility(View.VISIBLE);//能进入直播
                holder.closeButton.setVisibility(View.VISIBLE);//能关闭课程
            }else {
                holder.startButton.setVisibility(View.VISIBLE);//可以开始直播
                holder.goInButton.setVisibility(View.GONE);//不能进入直播
                holder.closeButton.setVisibility(View.GONE);//不能关闭课程
            }

            view.setTag(holder);
        } else {
            holder = (CourseNowViewHolder) view.getTag(); // 获取布局文件中的标记
        }
        try {
            final CourseBean course = courses.get(i); // 从集合中获取指定索引的元素
            // The name and teacher lines carry fixed labels, and a null value leaves just the
            // label.
            holder.nameText.setText("课程培训：" + (course.getContent() == null ? "" : course.getContent()));
            holder.teacherText.setText("培训老师：" + (course.getLecturer() == null ? "" : course.getLecturer()));
            holder.timeText.setText(course.getSubtime() == null ? "" : course.getSubtime());
            // All three buttons follow the course's avalible flag, whichever of them are visible.
            holder.startButton.setClickable(course.avalible);
            holder.goInButton.setClickable(course.avalible);
            holder.closeButton.setClickable(course.avalible);
            if (course.avalible) {
                holder.startButton.setBackgroundResource(R.drawable.bg_shape_course_start);
                holder.goInButton.setBackgroundResource(R.drawable.bg_shape_course_goin);
                holder.closeButton.setBackgroundResource(R.drawable.bg_shape_course_close);
                holder.startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {

                            // The group is checked again at click time: "讲师组" routes to
                            // onStartClick and any other group to onGoInClick.
                            if (AppUtils.userInfo.getGroupname().equals("讲师组")) {
                                listener.onStartClick(course);
                            } else {
                                listener.onGoInClick(course);
                            }

                        }
                    }
                });

                holder.goInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onGoInClick(course);
                        }
                    }
                });
                holder.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onCloseClick(course);
                        }
                    }
                });
            } else {
                // Unavailable courses get the disabled background, and their listeners are removed
                // so recycled rows do not keep callbacks bound to another course.
                holder.startButton.setBackgroundResource(R.drawable.bg_shape_course_unable);
                holder.goInButton.setBackgroundResource(R.drawable.bg_shape_course_unable);
                holder.closeButton.setBackgroundResource(R.drawable.bg_shape_course_unable);
                holder.startButton.setOnClickListener(null);
                holder.goInButton.setOnClickListener(null);
                holder.closeButton.setOnClickListener(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    class CourseNowViewHolder {
        TextView nameText;
        TextView teacherText;
        TextView timeText;
        TextView startButton;
        TextView goInButton;
        TextView closeButton;
    }

    /**
     * One callback per action button, each given the course of the clicked row.
     */
    public interface OnCourseNowListener {
        void onStartClick(CourseBean course);
        void onGoInClick(CourseBean course);
        void onCloseClick(CourseBean course);
    }
}
