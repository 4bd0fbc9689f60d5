/*
 * Shows the user's current courses, marks each as available once its start time is reached, and
 * opens the live room for a tapped course. courseListTask loads the list and then starts
 * statusTask, which a Timer also starts every 10 seconds; statusTask flips avalible on courses
 * that are due. The adapter's buttons set selectedCourse and streamType before tokenTask requests
 * a room token and launches ScreenCaptureActivity or LivingActivity. The close button runs endTask
 * after a confirmation, and endTask then reloads the list. All tasks start on the handler taken
 * from the host LiveInfoActivity, and a 2457 result from LivingActivity re-enters the camera room
 * with switchCamera set.
 */
package com.fenrorio.cloudcourse.webrtc.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.example.lx.commlib.LoadTask;
import com.google.gson.JsonElement;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.adapter.CourseNowAdapter;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.ApiResponse;
import com.fenrorio.cloudcourse.webrtc.api.DateUtil;
import com.fenrorio.cloudcourse.webrtc.activity.LiveInfoActivity;
import com.fenrorio.cloudcourse.webrtc.activity.LivingActivity;
import com.fenrorio.cloudcourse.webrtc.activity.ScreenCaptureActivity;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CourseNowFragment extends Fragment {

    View rootView = null;
    private ListView listView;
    CourseNowAdapter adapter;
    /**
     * Created in initViews and cancelled in onDestroy; it drives the periodic status checks.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Set from the host activity in initViews. Until then it is null, including when reloadCourses
     * is called.
     */
    Handler handler;

    private List<CourseBean> courses = new ArrayList<>();

    /**
     * Checks course start times. Its loadData does no work, so the check runs in onSuccess against
     * the fragment's list.
     */
    LoadTask statusTask = new LoadTask("CourseNowFragment.updateCourseListStatus") {

        @Override
        public void onError(Exception e) {
        }

        @Override
        public boolean canLoad() {
            return true;
        }

        @Override
        public String loadData() {
            return "";
        }

        @Override
        public void onSuccess() {
            // With no courses there is nothing to mark, and the adapter is not touched.
            if (courses.size()==0) return;
            boolean needRefresh=false;
            // Adds 600 ms, so a course counts as started slightly early. With a start of 10:00:00
            // and a clock of 09:59:59.500, now becomes 10:00:00.100 and the course is marked.
            long now=System.currentTimeMillis()+600;
            for (int i=0;i<courses.size();i++) {
                CourseBean crs=courses.get(i);
                // subtime is parsed with the pattern yyyy-MM-dd HH:mm:ss; courses not yet due are
                // left as they are.
                if (now>= DateUtil.stringToMillis(crs.getSubtime(),"yyyy-MM-dd HH:mm:ss")) {
                    // The flag only ever goes from false to true here, and the adapter is
                    // refreshed only when at least one course changed.
                    if (!crs.avalible) {
                        crs.avalible=true;
                        needRefresh=true;
                    }
                }
            }
            try {
                // The context check skips the refresh once the fragment is detached, since the
                // timer keeps firing until onDestroy.
                if (needRefresh && getContext() != null) {
                    adapter.setCourses(courses);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Loads the current courses into the task's own list, which shadows the fragment's courses and
     * is copied over in onSuccess.
     */
    LoadTask courseListTask = new LoadTask("CourseNowFragment.getCourseList") {
        List<CourseBean> courses = new ArrayList<>();

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean canLoad() {
            // Empties the task's list so that a reload does not append to the previous results.
            courses.clear();
            return true;
        }

        @Override
        public String loadData() throws IOException {
            String errorMsg = "";
            ApiResponse ar = null;
            String groupname=AppUtils.userInfo.getGroupname()==null?"":AppUtils.userInfo.getGroupname();
            if (groupname.equals("讲师组")) {
                //讲师
                ar = ApiClient.getInstance().lecturerIndex(AppUtils.userInfo.getToken());
            } else {
                //成员
                ar = ApiClient.getInstance().gardenUserIndex(AppUtils.userInfo.getToken());
            }
            // Code 1 is success; otherwise the server message is returned as the error text.
            if (ar.getCode() == 1) {
                for (JsonElement je : ar.getData().get(0).getAsJsonObject().getAsJsonArray("row")) {
                    courses.add(AppUtils.fromJson(je.toString(), CourseBean.class));
                }
            } else {
                errorMsg = ar.getMessage();
            }
            return errorMsg;
        }

        @Override
        public void onSuccess() {
            // An empty result clears the shown list too.
            CourseNowFragment.this.courses.clear();
            CourseNowFragment.this.courses.addAll(courses);
            adapter.setCourses(CourseNowFragment.this.courses);
            // Starting statusTask right away marks due courses without waiting up to 10 seconds
            // for the timer.
            if (CourseNowFragment.this.courses.size()>0) {
                statusTask.start(handler);
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Set by the adapter listeners before tokenTask or endTask starts, and read by both when they
     * run.
     */
    CourseBean selectedCourse=null;
    /**
     * Either "screen" or "camera". It sets the token request's stream type and decides which
     * activity tokenTask opens.
     */
    String streamType="camera";
    LoadTask tokenTask = new LoadTask("CourseNowFragment.getCourseToken") {
        String roomToken=null;

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), "获取房间Token失败", Toast.LENGTH_SHORT).show();
        }

        // Shows the host LiveInfoActivity's loading dialog before the token request.
        @Override
        public boolean canLoad() {
            ((LiveInfoActivity) getContext()).showLoadingDialog(null, 20, false, false);
            return true;
        }

        @Override
        public String loadData() throws IOException {
            String errorMsg = "";
            ApiResponse ar = null;
            String groupname=AppUtils.userInfo.getGroupname()==null?"":AppUtils.userInfo.getGroupname();
            if (groupname.equals("讲师组")) {
                //讲师
                ar = ApiClient.getInstance().lecturerRoomToken(AppUtils.userInfo.getToken(), ApiClient.getInstance().toCourseId(selectedCourse),streamType);
            } else {
                //成员
                ar = ApiClient.getInstance().gardenUserRoomToken(AppUtils.userInfo.getToken(), ApiClient.getInstance().toCourseId(selectedCourse),streamType);
            }
            if (ar.getCode() == 1) {
                // The token is read from the roomToken member of the first data object.
                roomToken=ar.getData().get(0).getAsJsonObject().get("roomToken").getAsString();
            } else {
                errorMsg = ar.getMessage();
            }
            return errorMsg;
        }

        @Override
        public void onSuccess() {
            // A missing or empty token shows the same failure toast as onError and opens nothing.
            if (roomToken!=null && !"".equals(roomToken)) {
                // Only screen uses plain startActivity; any streamType other than screen or camera
                // opens nothing.
                if (streamType.equals("screen")) {
                    Intent intent = new Intent(getContext(), ScreenCaptureActivity.class);
                    intent.putExtra("groupName", AppUtils.userInfo.getGroupname()==null?"":AppUtils.userInfo.getGroupname());
                    intent.putExtra("course", selectedCourse);
                    intent.putExtra("roomToken", roomToken);
                    startActivity(intent);
                }else if (streamType.equals("camera")) {
                    Intent intent = new Intent(getContext(), LivingActivity.class);
                    intent.putExtra("groupName", AppUtils.userInfo.getGroupname()==null?"":AppUtils.userInfo.getGroupname());
                    intent.putExtra("course", selectedCourse);
                    intent.putExtra("roomToken", roomToken);
                    // switchCamera is one-shot. It is cleared here, so only the launch right after
                    // a 2457 result carries the extra.
                    if (switchCamera) {
                        switchCamera=false;
                        intent.putExtra("switchCameraPreviewSize", true);
                    }
                    // Request code 2457 lets onActivityResult recognise the return from this
                    // activity.
                    startActivityForResult(intent, 2457);
                }
           } else {
                Toast.makeText(getContext(), "获取房间Token失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Ends the selected course on the server, then reloads the course list.
     */
    LoadTask endTask = new LoadTask("CourseNowFragment.overCourse") {
        String courseId="";

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean canLoad() {
            ((LiveInfoActivity) getContext()).showLoadingDialog("正在结束培训,请稍候...", 20, false, false);
            // With no selected course, courseId keeps its last value, which starts out empty.
            if (selectedCourse!=null) {
                courseId = ApiClient.getInstance().toCourseId(selectedCourse);
            }
            return true;
        }

        @Override
        public String loadData() throws IOException {
            String errorMsg = "";
            ApiResponse ar = null;
            // The lecturer endpoint is called whatever the user's group, unlike in the other
            // tasks.
            ar = ApiClient.getInstance().lecturerOverClass(AppUtils.userInfo.getToken(), courseId);
            if (ar.getCode() == 1) {
                errorMsg = "";
            } else {
                errorMsg = ar.getMessage();
            }
            return errorMsg;
        }

        @Override
        public void onSuccess() {
            Toast.makeText(getContext(), "结束成功", Toast.LENGTH_SHORT).show();
            // Reloading makes the list reflect the course that was just ended.
            courseListTask.start(handler);
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Set only by the delayed relaunch in onActivityResult, and read once by tokenTask.onSuccess.
     */
    boolean switchCamera=false;

    /**
     * Runs once per fragment instance, from onCreateView.
     */
    private void initViews() {
        listView = rootView.findViewById(R.id.fragment_course_listview);
        adapter = new CourseNowAdapter(getActivity());
        adapter.setListener(new CourseNowAdapter.OnCourseNowListener() {
            @Override
            public void onStartClick(CourseBean course) {
                // The start button streams the screen; the go-in button below streams the camera.
                selectedCourse=course;
                streamType="screen";
                tokenTask.start(handler);
            }

            @Override
            public void onGoInClick(final CourseBean course) {
                selectedCourse=course;
                streamType="camera";
                tokenTask.start(handler);
            }

            @Override
            public void onCloseClick(final CourseBean course) {
                // The course is selected before the dialog is shown. endTask acts on it only if
                // the positive button is pressed; cancel does nothing.
                selectedCourse=course;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("结束课程")
                        .setMessage("确定结束课程？")
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.sure),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        endTask.start(handler);
                                    }
                                });

                builder.create().show();
            }
        });
        listView.setAdapter(adapter);

        // setEmptyView only toggles visibility, so the empty view is first added next to the list
        // in its parent.
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view_course_now, null);
        ViewGroup vg = (ViewGroup) listView.getParent();
        vg.addView(emptyView);
        listView.setEmptyView(emptyView);

        // The handler must be set here, before any task starts, since every task start below
        // passes it.
        handler=((LiveInfoActivity) getContext()).getHandler();
        courseListTask.start(handler);

        refreshTimer=new Timer();
        // TimerTask.run executes on the Timer's own background thread, so statusTask is started
        // from there rather than from the main thread.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                statusTask.start(handler);
            }
        };
        // A delay of 0 and a period of 10*1000 ms run the first check at once, then one every 10
        // seconds.
        refreshTimer.schedule(refreshTask,0,10*1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caching rootView keeps initViews, and with it the timer, from being set up more than
        // once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_course_now, null);
            initViews();
        }
        // A View can have only one parent, so the cached view is removed from any earlier
        // container first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The timer and its task are cancelled and cleared before super.onDestroy() so no further status
        // checks are started.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 2457: the request code used when LivingActivity was started, and a
        // matching result code from it.
        if (requestCode==2457 && resultCode==2457) {
            ((LiveInfoActivity) getContext()).showLoadingDialog("系统正在为您重新进入房间,请稍候...", 20, false, false);
            //延迟2秒
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 2000 ms the camera room is requested again for the same
                    // selectedCourse. switchCamera is set so that the next launch adds
                    // switchCameraPreviewSize.
                    switchCamera=true;
                    streamType="camera";
                    tokenTask.start(handler);
                }
            }, 2000);
        }
    }

    /**
     * Public reload of the current courses. It relies on handler, which is set only in initViews.
     */
    public void reloadCourses(){
        courseListTask.start(handler);
    }
}
