/*
 * Serves as the main screen after login. It shows the user's nickname and avatar above a two-tab
 * pager of current and past courses, runs a version check at start-up and on request, and handles
 * logout and a double-press back exit. When an upgrade is accepted, a worker thread downloads the
 * APK to a fixed path and reports through the handler with Message.what codes built from string
 * hash codes. onLoadMessage turns those codes into progress-dialog updates, a signature check and
 * the system installer. onCreate's order matters: views are bound before initContent uses them,
 * and initProgressDialog sets the apkPath and progressDialog that startDownload and onLoadMessage
 * rely on.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.lx.commlib.LoadTask;
import com.example.lx.commlib.base.BaseFragmentActivity;
import com.example.lx.commlib.download.Downloader;
import com.fenrorio.cloudcourse.App;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.View.NoScrollViewPager;
import com.fenrorio.cloudcourse.webrtc.adapter.FragmentViewPagerAdapter;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.ApiResponse;
import com.fenrorio.cloudcourse.webrtc.api.LoginPrefs;
import com.fenrorio.cloudcourse.webrtc.entity.UserInfoBean;
import com.fenrorio.cloudcourse.webrtc.entity.VersionBean;
import com.fenrorio.cloudcourse.webrtc.fragment.CourseHistoryFragment;
import com.fenrorio.cloudcourse.webrtc.fragment.CourseNowFragment;
import com.fenrorio.cloudcourse.webrtc.service.SocketService;
import com.umeng.analytics.MobclickAgent;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * - 教育直播间-主页界面
 */

public class LiveInfoActivity extends BaseFragmentActivity implements View.OnClickListener{

    private TextView roomTitleView, nicknameView;
    private ImageView avatarView;


    private TextView nowTab, historyTab;
    /**
     * Index 0 is the current-courses tab and index 1 the history tab, matching the pager positions
     * and the order of fragments. The list is filled in initContent, so highlightTab works only
     * after that.
     */
    private List<TextView> tabViews = new ArrayList<>();


    private NoScrollViewPager viewPager;
    private FragmentViewPagerAdapter pagerAdapter;
    private Fragment nowFragment, historyFragment;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Page picked by the tab clicks. It starts at 0 and changes only in onClick.
     */
    private int currentPage = 0;

    /**
     * Set only by logoutTask.onFinish. While it is false, onDestroy ends the whole process instead
     * of returning normally.
     */
    boolean loggedOut = false;

    /**
     * These four strings are used only for their hashCode values, which become Message.what codes
     * between the download thread and onLoadMessage. The text itself is never shown.
     */
    private final String msgUpdateProgress = "DOWNLOAD_UPDATE_PROCESSE";
    private final String msgDownloadSuccess = "DOWNLOAD_SUCCESSE";
    private final String msgDownloadFailed = "DOWNLOAD_FAILE";
    private final String msgDownloadFinish = "DOWNLOAD_FINISH";

    /**
     * False for the automatic check at start-up, so its errors and loading dialog stay hidden. The
     * manual check sets it to true, and nothing sets it back.
     */
    boolean checkingVersion = false;//是否是检测版本

    ProgressDialog progressDialog;

    /**
     * Set once in initProgressDialog. startDownload writes the APK here, and onLoadMessage checks
     * and installs it from here.
     */
    String apkPath;
    /**
     * A new Downloader replaces this on each startDownload. The worker thread polls it.
     */
    Downloader downloadTask;

    /**
     * Restyles both tabs: the selected one gets the selected background, the darker color and 26sp
     * text, the other 20sp text. It does not move the pager, so callers must also call
     * setCurrentItem.
     */
    private void highlightTab(int selectedIndex, int unselectedIndex){

        tabViews.get(selectedIndex).setBackground(getResources().getDrawable(R.drawable.bg_live_info_selected));
        tabViews.get(selectedIndex).setTextColor(getResources().getColor(R.color.col803330));
        tabViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_PX, App.spToPx(26));

        tabViews.get(unselectedIndex).setBackground(getResources().getDrawable(R.drawable.bg_live_info_unselect));
        tabViews.get(unselectedIndex).setTextColor(getResources().getColor(R.color.col212121));
        tabViews.get(unselectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_PX, App.spToPx(20));

    }


    /**
     * Asks only on API 23 and up, and only when write access is not yet granted. It asks for read
     * and write together with request code 0. The call returns at once and the answer arrives
     * later.
     */
    private void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }
    }


    /**
     * Returns false when the archive cannot be parsed, declares another package or carries no
     * signatures. Otherwise it compares the archive's whole signature array, element by element
     * and in order, with the installed app's. Any NameNotFoundException also yields false.
     */
    private boolean isSignedAsThisApp(String strApkPath){
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(strApkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(String strApkPath){
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(strApkPath);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//增加读权限
            Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(strApkPath)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }



    /**
     * Must run before initContent, which reads every view assigned here.
     */
    private void bindViews(){
        roomTitleView = findViewById(R.id.tv_roomTitle);
        nicknameView = findViewById(R.id.tv_nickname);
        avatarView = findViewById(R.id.iv_avatar);

        nowTab = findViewById(R.id.tv_course_now);
        historyTab = findViewById(R.id.tv_course_history);

        viewPager = findViewById(R.id.viewpager);
    }

    /**
     * The nickname falls back to "" when it is null. The avatar is cropped to a circle, with the
     * default icon used while loading and on error. The pager gets the two fragments in tab order
     * before the page listener and tab highlight are set up. Last, the silent start-up version
     * check begins.
     */
    private void initContent(){
        nicknameView.setText(AppUtils.userInfo.getNickname() == null ? "":AppUtils.userInfo.getNickname());


        Glide.with(this)
                .load(AppUtils.userInfo.getAvatar())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.def_icon)
                .error(R.mipmap.def_icon)
                .bitmapTransform(new CropCircleTransformation(this))
                .into(avatarView);

        nowFragment = new CourseNowFragment();
        historyFragment = new CourseHistoryFragment();

        fragments.add(nowFragment);
        fragments.add(historyFragment);
        pagerAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setNoScroll(true);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);

        // The listener is added after setCurrentItem(0), so the first page gets no onPageSelected
        // call from here. Later selections reload the data of the page shown.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0){
                    if (nowFragment != null){
                        ((CourseNowFragment)nowFragment).reloadCourses();
                    }
                }
                else if (position == 1){
                    if (historyFragment != null){
                        ((CourseHistoryFragment)historyFragment).loadHistory();
                    }
                }
            }
        });

        tabViews.add(nowTab);
        tabViews.add(historyTab);
        // Matches currentPage's starting value of 0.
        highlightTab(0, 1);

        // checkingVersion is still false here, so a failure stays silent. A success still shows
        // the upgrade dialog or the up-to-date toast.
        checkVersionTask.start(handler);
    }



    /**
     * The download always goes to this one fixed file under external storage, overwriting any
     * earlier copy. The dialog's maximum of 100 matches the whole percent the worker sends. It
     * cannot be cancelled, so only the finish message closes it.
     */
    private void initProgressDialog(){
        apkPath = Environment.getExternalStorageDirectory() + File.separator + "lljy_apkDownload"
                + File.separator + "lljy_cloudcourse_upgrade.apk";

        progressDialog = new ProgressDialog(this); // 实例化
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  // 设置进度条风格，风格为长形
        progressDialog.setMessage("版本升级中,请耐心等候...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onLoadMessage(Message message) {
        // obj holds the whole percent from the worker. filesize is read from the first URL entry
        // as a byte count and shown in megabytes. For example, "10485760" gives 10.00M, and
        // progress 45 shows "4.50M/10.00M". Any exception while parsing or reading leaves the bar
        // as it was.
        if (message.what == msgUpdateProgress.hashCode()){
            try{
                //下载进度显示
                int progress = Integer.parseInt(message.obj.toString());

                progressDialog.setProgress(progress);
                float fileSize = Integer.parseInt(AppUtils.versionInfo.getUrl().get(0).getFilesize()) * 1.0f / 1024 /1024;
                progressDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", progress * 0.01f * fileSize, fileSize));
            }
            catch (Exception e){

            }

        }
        else if (message.what == msgDownloadFailed.hashCode()){
            //下载失败
            Toast.makeText(this, "更新失败,请重试", Toast.LENGTH_SHORT).show();

        }
        else if (message.what == msgDownloadSuccess.hashCode()){
            //下载完成 安装
            if (isSignedAsThisApp(apkPath)) {
                installApk(apkPath);
            } else {
                Toast.makeText(this, "更新失败,请重试", Toast.LENGTH_SHORT).show();
            }
        }
        else if (message.what == msgDownloadFinish.hashCode()){
            // Sent from the worker's finally block, so the dialog closes after both success and
            // failure.
            progressDialog.dismiss();
        }
        // Passed on afterwards, so the base class still gets every message, including those
        // handled above.
        super.onLoadMessage(message);
    }

    /**
     * Needs initProgressDialog to have run and AppUtils.versionInfo to hold at least one URL
     * entry. Both the download URL and the displayed size come from entry 0.
     */
    public void startDownload() {

        File file = new File(apkPath);
        // A failed mkdirs is reported as a failed download, before any download starts.
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                handler.sendEmptyMessage(msgDownloadFailed.hashCode());
                return;
            }
        }

        downloadTask = new Downloader(AppUtils.versionInfo.getUrl().get(0).getUrl(), apkPath, 1, 20000, 20000);

        float fileSize = Integer.parseInt(AppUtils.versionInfo.getUrl().get(0).getFilesize()) * 1.0f / 1024 /1024;
        // The same dialog object is reused for each download, so progress and text are reset to
        // zero before showing it.
        progressDialog.setProgress(0);
        progressDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", 0f,fileSize));

        progressDialog.show();

        // Polls every 500 ms. The rate is multiplied by 100 and truncated, so 0.999 gives 99;
        // success needs the rate to reach 1.0. Each poll posts a progress message. Reaching 100
        // posts success. A task that stops below 100 throws and posts failure. The finally block
        // always posts finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadTask.start();
                    int progress = 0;
                    double rate = 0.0D;
                    while (true) {
                        // Sleeping first means the first sample is taken 500 ms after start.
                        Thread.sleep(500L);
                        boolean running = downloadTask.isRunning();
                        rate = downloadTask.getProgress();
                        // A new Message is built on each pass because a Message given to
                        // sendMessage belongs to the queue until it is handled.
                        Message uiUpdate = new Message();
                        uiUpdate.what = msgUpdateProgress.hashCode();
                        progress = (int) (rate * 100.0D);
                        uiUpdate.obj = progress;
                        handler.sendMessage(uiUpdate);

                        if (progress >= 100) {
                            // 下载完成
                            handler.sendEmptyMessage(msgDownloadSuccess.hashCode());
                            break;
                        }
                        // Read before the progress, so a task that stops right after reaching 1.0
                        // still counts as a success.
                        if (!running) {
                            throw new Exception("Error occur at download");
                        }
                    }
                } catch (Exception e) {
                    // 下载失败
                    handler.sendEmptyMessage(msgDownloadFailed.hashCode());
                } finally {

                    handler.sendEmptyMessage(msgDownloadFinish.hashCode());
                }
            }
        }).start();


    }


    //版本检测
    LoadTask checkVersionTask = new LoadTask("LiveInfoAvtivity.checkVersion") {
        // Shows a toast only for a check the user asked for. The start-up check fails silently.
        @Override
        public void onError(Exception e) {
            if (checkingVersion){
                Toast.makeText(LiveInfoActivity.this, "版本检测异常", Toast.LENGTH_SHORT).show();
            }
        }

        // Always lets the task run. The 15-unit loading dialog appears only for the manual check.
        @Override
        public boolean canLoad() {
            if (checkingVersion){
                LiveInfoActivity.this.showLoadingDialog("版本检测,请稍候...", 15, false, false);
            }
            return true;
        }

        // The version name is cut at the first '-', so "2.1.0-debug" is sent as "2.1.0". On
        // "Success", the first data element becomes AppUtils.versionInfo only if compareVersion
        // accepts it. Otherwise the field keeps any earlier value. The return value is the
        // server's message on failure and "" otherwise.
        @Override
        public String loadData() throws PackageManager.NameNotFoundException, IOException {

            //加载数据
            String msg = "";
            String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            currentVersion = currentVersion.split("-")[0];
            ApiResponse response = ApiClient.getInstance().checkVersion(currentVersion);
            if (response.getStatus().equals("Success")){
                if (response.getData() != null && response.getData().size() > 0){
                    VersionBean versionBean = AppUtils.fromJson(response.getData().get(0).getAsJsonObject().toString(), VersionBean.class);
                    if (versionBean.compareVersion(currentVersion)){
                        AppUtils.versionInfo = versionBean;
                    }
                }
            }
            else {
                msg = response.getMessage();
            }
            return msg;
        }



        @Override
        public void onSuccess() {
            try{

                // Reads the shared AppUtils.versionInfo, not a result from this run, so a value
                // stored by an earlier check can bring this dialog up again.
                if (AppUtils.versionInfo !=null && AppUtils.versionInfo.isNeedUpgrade()){
                    //显示更新dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(LiveInfoActivity.this);
                    builder.setTitle("版本升级")
                            .setMessage("发现新版本，是否立即升级？")
                            .setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download starts only from this button. "下次再说" just
                                    // closes the dialog.
                                    startDownload();
                                }
                            });
                    builder.create().show();
                }
                else {
                    //显示当前版本已是最新
                    Toast.makeText(LiveInfoActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * The local logout is in onFinish rather than onSuccess. So clearing the session does not
     * hinge on onSuccess, and onError does nothing.
     */
    LoadTask logoutTask = new LoadTask("LiveInfoActivity.logout") {
        @Override
        public void onError(Exception e) {

        }

        @Override
        public boolean canLoad() {
            LiveInfoActivity.this.showLoadingDialog(null, 20, false, false);
            return true;
        }

        @Override
        public String loadData() throws IOException {
            //加载数据
            ApiClient.getInstance().logout();
            return "";
        }



        @Override
        public void onSuccess() {

        }

        @Override
        public void onFinish() {
            //退出登陆
            LoginPrefs.getInstance().saveLogin("", "");
            AppUtils.userInfo = new UserInfoBean();
            loggedOut = true;
            //跳转到登录页,并销毁之前的界面
            Intent intent = new Intent(LiveInfoActivity.this, LoginActivity.class);
            // Clearing the task removes this screen, so pressing back from the login page cannot
            // return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    long lastBackTime = 0;
    long currentBackTime = 0;
    boolean exitPending = false;

    /**
     * The first press records the time, shows a hint and arms the exit. The next press exits only
     * if it comes within 1000 ms, and either way it disarms. For example, presses at 0 and 800 ms
     * finish the activity. Presses at 0 and 1500 ms only disarm, so a third press shows the hint
     * again.
     */
    @Override
    public void onBackPressed() {
        //两次按返回键间隔小于1秒时退出
        if (exitPending == false) {
            lastBackTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.press_again_then_exitSystem, Toast.LENGTH_SHORT).show();
            exitPending = true;
        } else {
            currentBackTime = System.currentTimeMillis();
            if (currentBackTime - lastBackTime < 1000) {
                this.finish();
            }
            exitPending = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.layout_userInfo:
                Toast.makeText(this, "用户信息", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_course_now:
                // A click on the tab already shown does nothing. Otherwise setCurrentItem fires
                // onPageSelected, which reloads that page.
                if (currentPage != 0){
                    currentPage = 0;
                    highlightTab(0, 1);
                    viewPager.setCurrentItem(currentPage);
                }
                break;
            case R.id.tv_course_history:
                if (currentPage != 1){
                    currentPage = 1;
                    highlightTab(1, 0);
                    viewPager.setCurrentItem(currentPage);
                }
                break;
            case R.id.tv_checkHardware:
                Toast.makeText(this, "暂未开发", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_checkVersion:
                // From here on, every version check, the automatic kind included, shows its
                // dialogs and errors.
                checkingVersion = true;
                checkVersionTask.start(handler);
                break;
            case R.id.tv_logout:
                //登出
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveInfoActivity.this);
                builder.setTitle(getResources().getString(R.string.logout))
                        .setMessage(getResources().getString(R.string.logout_message))
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The logout request goes out only after the user confirms.
                                logoutTask.start(handler);
                            }
                        });
                builder.create().show();
                break;
        }
    }

    /**
     * Starting SocketService here pairs with stopService in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_info);


        bindViews();
        initContent();
        initProgressDialog();
        requestStoragePermission(this);


        startService(new Intent(LiveInfoActivity.this, SocketService.class));
    }

    /**
     * The service is stopped first, with any error only printed. Without a logout, the process
     * kills itself, so super.onDestroy runs only on the logout path.
     */
    @Override
    protected void onDestroy() {
        try {
            stopService(new Intent(LiveInfoActivity.this, SocketService.class));
        }catch (Exception e){
            e.printStackTrace();
        }
        if (!loggedOut){
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
        super.onDestroy();
    }

    /**
     * onPause and onResume call MobclickAgent in pairs so analytics can track each visible
     * session.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
