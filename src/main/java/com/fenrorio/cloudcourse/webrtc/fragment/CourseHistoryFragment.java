/*
 * Loads the signed-in user's past courses into a list. When one is tapped, it fetches that
 * course's recorded video and opens a player for it. Both loads pick the lecturer or member
 * endpoint from the group name held in AppUtils.userInfo and send that user's token. The tapped
 * course's id passes from the click listener to videoTask through the shared courseId field. The
 * video address in the response is split into uu, vu and pu values, which startPlayback packs into
 * a Bundle for PlayActivity. The host context is cast to LiveInfoActivity for its handler and
 * loading dialog, so the fragment works only inside that activity.
 */
package com.fenrorio.cloudcourse.webrtc.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.fenrorio.cloudcourse.webrtc.adapter.CourseHistoryAdapter;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.ApiResponse;
import com.fenrorio.cloudcourse.webrtc.activity.LiveInfoActivity;
import com.fenrorio.cloudcourse.webrtc.activity.PlayActivity;
import com.fenrorio.cloudcourse.webrtc.entity.CourseBean;
import com.fenrorio.cloudcourse.webrtc.entity.VedioLETVBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CourseHistoryFragment extends Fragment {

    View rootView = null;

    private ListView listView;
    CourseHistoryAdapter adapter;

    private List<CourseBean> courses = new ArrayList<>();

    String courseId = "";

    /**
     * Fetches the history list. Results collect in the task's own courses field, which shadows the
     * fragment's list, and are copied across only in onSuccess.
     */
    LoadTask historyTask = new LoadTask("CourseHistoryFragment.getCourseHistory") {
        List<CourseBean> courses = new ArrayList<>();

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean canLoad() {
            // Empties the task's own list so that entries from an earlier run are not kept when it
            // is filled again.
            courses.clear();
            return true;
        }

        @Override
        public String loadData() throws IOException {
            String errorMsg = "";
            ApiResponse ar = null;
            // A null group name becomes empty, so equals cannot fail and the request goes down the
            // member branch.
            String groupname=AppUtils.userInfo.getGroupname()==null?"":AppUtils.userInfo.getGroupname();
            if (groupname.equals("讲师组")) {
                //讲师
                ar = ApiClient.getInstance().lecturerHistory(AppUtils.userInfo.getToken());
            } else {
                //成员
                ar = ApiClient.getInstance().gardenUserHistory(AppUtils.userInfo.getToken());
            }
            // A code of 1 marks success and leaves the error message empty; any other code returns
            // the server's message instead.
            if (ar.getCode() == 1) {
                // Reads the row array of the first data object, so data of [{"row":[a,b]}] yields
                // two CourseBean entries.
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
            // An empty result leaves the list already shown unchanged, while a non-empty one
            // replaces it.
            if (courses.size() > 0) {
                CourseHistoryFragment.this.courses.clear();
                CourseHistoryFragment.this.courses.addAll(courses);
                adapter.setCourses(CourseHistoryFragment.this.courses);
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Fetches the video for the course id last stored by the list's click listener and starts
     * playback from its address.
     */
    LoadTask videoTask = new LoadTask("CourseHistoryFragment.getVideoHistory") {
        VedioLETVBean video = null;

        @Override
        public void onError(Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Shows the host activity's loading dialog; the cast fails if the fragment sits in any
        // other activity.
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
                ar = ApiClient.getInstance().lecturerVideoHistory(AppUtils.userInfo.getToken(), courseId);
            } else {
                //成员
                ar = ApiClient.getInstance().gardenUserVideoHistory(AppUtils.userInfo.getToken(), courseId);
            }
            if (ar.getCode() == 1) {
                // Only the first data object is read and mapped to VedioLETVBean. On a failed
                // code, video stays null, which onSuccess checks.
                video = AppUtils.fromJson(ar.getData().get(0).getAsJsonObject().toString(), VedioLETVBean.class);
            } else {
                errorMsg = ar.getMessage();
            }
            return errorMsg;
        }

        @Override
        public void onSuccess() {
            if (null != video) {
                try {
                    String uri = video.getUri();
                    // A null or empty address opens nothing.
                    if (uri != null && !"".equals(uri)) {
                        // Each value runs from just after its key to the next "&" or the end, e.g.
                        // "uu=ab&vu=cd&pu=ef&x=1" gives "ab", "cd" and "ef".
                        int startUuPos = video.getUri().lastIndexOf("uu=");
                        int startVuPos = video.getUri().lastIndexOf("vu=");
                        int startPuPos = video.getUri().lastIndexOf("pu=");
                        //uuid
                        String uuid = uri.substring(startUuPos + 3,uri.indexOf("&",startUuPos) < 0 ? uri.length() : uri.indexOf("&",startUuPos));
                        //vuid
                        String vuid = uri.substring(startVuPos + 3,uri.indexOf("&",startVuPos) < 0 ? uri.length() : uri.indexOf("&",startVuPos));
                        //pu
                        String pu = uri.substring(startPuPos + 3,uri.indexOf("&",startPuPos) < 0 ? uri.length() : uri.indexOf("&",startPuPos));
                        // A value with no "&" after it runs to the end of the address.
                        startPlayback(getContext(),"","",uuid,vuid,pu);
                    }
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Packs the five strings into a Bundle sent as the "data" extra; the video task passes an
     * empty title and cover.
     */
    private void startPlayback(Context context, String title, String cover, String uuid, String vuid, String pu) {
        Intent intent = new Intent(context, PlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("cover", cover);
        bundle.putString("uuid", uuid);
        bundle.putString("vuid", vuid);
        bundle.putString("pu", pu);
        intent.putExtra("data", bundle);
        context.startActivity(intent);
    }

    /**
     * Runs once per fragment instance, from onCreateView, wiring the adapter, the empty view and
     * the first history load.
     */
    private void initViews() {
        listView = rootView.findViewById(R.id.fragment_course_listview);
        adapter = new CourseHistoryAdapter(getActivity());
        adapter.setOnCourseClickListener(new CourseHistoryAdapter.OnCourseClickListener() {
            @Override
            public void onCourseClick(CourseBean course) {
                // The id is stored on the fragment before the task starts, because
                // videoTask.loadData reads courseId rather than taking it as an argument.
                courseId = ApiClient.getInstance().toCourseId(course);
                // Without a group name, neither the video request nor the history request is sent.
                if(AppUtils.userInfo.getGroupname()!=null) {
                    videoTask.start(((LiveInfoActivity) getContext()).getHandler());
                }
            }
        });
        listView.setAdapter(adapter);

        // setEmptyView only switches visibility, so the inflated view is first added beside the
        // list in its parent so that it can be displayed at all.
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view_course_history, null);
        ViewGroup vg = (ViewGroup) listView.getParent();
        vg.addView(emptyView);
        listView.setEmptyView(emptyView);

        loadHistory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so later calls reuse it and initViews does not run twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_course_history, null);
            initViews();
        }
        // A View can have only one parent, so the cached view is detached from any earlier
        // container before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Public entry point to re-run the history load; it does nothing when the user has no group
     * name.
     */
    public void loadHistory() {
        if(AppUtils.userInfo.getGroupname()!=null) {
            historyTask.start(((LiveInfoActivity) getContext()).getHandler());
        }
    }
}
