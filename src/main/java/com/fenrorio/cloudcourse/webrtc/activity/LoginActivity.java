/*
 * Hosts a login/register screen and checks for, downloads and installs app upgrades. The two
 * fragments sit in a pager. Tab clicks and page-selected callbacks both go through currentIndex
 * and updateTabStyle, so the highlighted tab follows the page. The upgrade runs as a chain of
 * handler messages. A message whose what is AppUtils.checkVersionTag's hash starts
 * versionCheckTask, which may store a newer VersionBean in AppUtils.versionInfo. Its onSuccess
 * offers a dialog that calls startDownload, and that method's worker thread posts progress,
 * success, failure and finish messages back to onLoadMessage. A downloaded APK is installed only
 * if its package name and signatures match the running app.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
import com.fenrorio.cloudcourse.webrtc.entity.VersionBean;
import com.fenrorio.cloudcourse.webrtc.fragment.LoginFragment;
import com.fenrorio.cloudcourse.webrtc.fragment.RegisterFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {
    NoScrollViewPager viewPager;
    private TextView loginTab, registerTab;
    private Fragment loginFragment;
    private Fragment registerFragment;
    private FragmentViewPagerAdapter pagerAdapter;
    /**
     * tabViews and fragments share indices: 0 is login and 1 is register, added in that order by
     * initFragments.
     */
    private List<TextView> tabViews = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Index of the shown page and highlighted tab. onClick and the page listener keep it in step,
     * and each compares against it first so that reselecting the same page does nothing.
     */
    private int currentIndex = 0;

    /**
     * Gives the tab at selectedIndex the selected look and the tab at unselectedIndex the plain
     * white look. Both must be 0 or 1, and tabViews must already be filled by initFragments.
     */
    private void updateTabStyle(int selectedIndex, int unselectedIndex) {
        tabViews.get(selectedIndex).setBackground(getResources().getDrawable(R.drawable.bg_button_login));
        tabViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_PX, App.spToPx(36));
        tabViews.get(unselectedIndex).setBackgroundColor(getResources().getColor(R.color.colWhite));
        tabViews.get(unselectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_PX, App.dpToPx(26));
    }

    /**
     * Requests both write and read storage on API 23 and above, only when write is not yet
     * granted. The call returns at once and onCreate carries on; the user's answer is not checked
     * here.
     */
    private void requestStoragePermission(Activity ac) {
        //若系统为android M 及以上版本,检测是否有读写内存权限,没有先获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = android.support.v4.content.ContextCompat.checkSelfPermission(ac,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ac,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    /**
     * Returns true only when the archive parses, names this app's package, carries at least one
     * signature, and its signature array equals the installed app's element by element in the same
     * order. A NameNotFoundException also gives false.
     */
    private boolean isSignedLikeThisApp(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            // A null archive means the file is absent or could not be parsed as a package.
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // The length check stops two empty signature arrays from counting as a match, because
            // Arrays.equals treats them as equal.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands apkPath to the system installer. From API 24 it uses a FileProvider content URI with
     * the authority "<package>.provider" and grants read access. Older versions pass a plain file
     * URI.
     */
    private void installApk(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so this branch carries only the read grant and not
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(apkPath));//通过FileProvider创建一个content类型的Uri（android 7.0需要这样的方法跨应用访问）
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");//设置Uri和类型
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Views must be found before initFragments uses viewPager and fills
        // tabViews. apkPath and progressDialog must exist before any download message reaches
        // onLoadMessage.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        initFragments();
        initPageListener();
        initDownloadDialog();
        requestStoragePermission(this);
    }

    private void initViews() {
        loginTab = findViewById(R.id.tab_login);
        registerTab = findViewById(R.id.tab_register);
        viewPager = findViewById(R.id.viewpager);
    }

    private void initFragments() {
        loginFragment = new LoginFragment();
        registerFragment = new RegisterFragment();
        fragments.add(loginFragment);
        fragments.add(registerFragment);
        pagerAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setNoScroll(true);
        viewPager.setAdapter(pagerAdapter);
        // currentIndex is still 0, so the login page opens first, matching updateTabStyle(0, 1)
        // below.
        viewPager.setCurrentItem(currentIndex);
        tabViews.add(loginTab);
        tabViews.add(registerTab);
        updateTabStyle(0, 1);
    }

    private void initPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // onClick sets currentIndex before calling setCurrentItem, so when this callback
                // follows it, i already equals currentIndex and the tabs are not restyled a second
                // time.
                if (i != currentIndex) {
                    updateTabStyle(i, currentIndex);
                    currentIndex = i;
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Ids other than these three fall through and do nothing.
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tab_login:
                if (currentIndex != 0) {
                    currentIndex = 0;
                    updateTabStyle(0, 1);
                    viewPager.setCurrentItem(currentIndex);
                }
                break;
            case R.id.tab_register:
                if (currentIndex != 1) {
                    currentIndex = 1;
                    updateTabStyle(1, 0);
                    viewPager.setCurrentItem(currentIndex);
                }
                break;
        }
    }

    /**
     * Set up in initDownloadDialog; startDownload creates a new downloader on every call.
     */
    ProgressDialog progressDialog;
    Downloader downloader;
    String apkPath;

    private void initDownloadDialog() {
        // Every download targets this one fixed path under the external storage root.
        apkPath = Environment.getExternalStorageDirectory() + File.separator + "lljy_apkDownload" + File.separator + "lljy_cloudcourse_upgrade.apk";
        progressDialog = new ProgressDialog(this);
        // A max of 100 matches the whole-percent values that the download thread posts.
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("版本升级中,请耐心等候...");
        // The dialog cannot be cancelled by the user, so it stays up until the finish message
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Message ids are the hashCodes of these strings. They must differ from one another and from
     * AppUtils.checkVersionTag's hash, or onLoadMessage would take one message for another.
     */
    private final String msgUpdateProcess = "DOWNLOAD_UPDATE_PROCESSE";
    private final String msgDownloadSuccess = "DOWNLOAD_SUCCESSE";
    private final String msgDownloadFail = "DOWNLOAD_FAILE";
    private final String msgDownloadFinish = "DOWNLOAD_FINISH";

    @Override
    protected void onLoadMessage(final Message msg) {
        // For progress messages, obj is an Integer percent. toString and parseInt recover it, and
        // any exception here skips that update.
        if (msg.what == msgUpdateProcess.hashCode()) {
            try {
                int value = Integer.parseInt(msg.obj.toString());
                progressDialog.setProgress(value);
                // The file size is in bytes, converted to MB. For example, "10485760" gives fileSize =
                // 10.00, and at 50 percent the text reads "5.00M/10.00M".
                float fileSize = (Integer.parseInt(AppUtils.versionInfo.getUrl().get(0).getFilesize()) * 1.0f / 1024 / 1024);
                progressDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", value * 0.01f * fileSize, fileSize));
            } catch (Exception e) {
            }
        } else if (msg.what == msgDownloadFail.hashCode()) {
            Toast.makeText(this, "更新失败,请重试", Toast.LENGTH_SHORT).show();
        } else if (msg.what == msgDownloadSuccess.hashCode()) {
            // The worker thread sends success only after the progress reaches 100. The finish
            // message that follows it dismisses the dialog.
            if (isSignedLikeThisApp(apkPath)) {
                installApk(apkPath);
            } else {
                // A file that fails the package and signature check is deleted, and the user sees
                // the same toast as for a failed download.
                new File(apkPath).delete();
                Toast.makeText(this, "更新失败,请重试", Toast.LENGTH_SHORT).show();
            }
        } else if (msg.what == msgDownloadFinish.hashCode()) {
            progressDialog.dismiss();
        } else if (msg.what == AppUtils.checkVersionTag.hashCode()) {
            versionCheckTask.start(handler);
        }
        // Every message, handled above or not, is also passed on to the superclass.
        super.onLoadMessage(msg);
    }

    /**
     * Runs the version check. canLoad shows a loading dialog and always allows the load. loadData
     * returns an empty string when the status is "Success" and the server's message otherwise.
     * onSuccess then decides whether to offer the upgrade.
     */
    LoadTask versionCheckTask = new LoadTask("LoginAvtivity.checkVersion") {
        @Override
        public void onError(Exception e) {
            Toast.makeText(LoginActivity.this, "版本检测异常", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean canLoad() {
            showLoadingDialog("版本检测,请稍候...", 15, false, false);
            return true;
        }

        @Override
        public String loadData() throws PackageManager.NameNotFoundException, IOException {
            // The version name is cut at the first hyphen, so "1.2.3-beta" is sent as "1.2.3".
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("-")[0];
            ApiResponse apiResponse = ApiClient.getInstance().checkVersion(versionName);
            if (apiResponse.getStatus().equals("Success")) {
                if (apiResponse.getData() != null && apiResponse.getData().size() > 0) {
                    // Only the first element of data is read and parsed into a VersionBean.
                    VersionBean versionBean = AppUtils.fromJson(apiResponse.getData().get(0).getAsJsonObject().toString(), VersionBean.class);
                    // versionInfo is set only when compareVersion returns true; otherwise it keeps
                    // whatever value it had before.
                    if (versionBean.compareVersion(versionName)) {
                        AppUtils.versionInfo = versionBean;
                    }
                }
                return "";
            } else {
                return apiResponse.getMessage();
            }
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess() {
            try {
                // versionInfo is a static field on AppUtils, so a value kept from an earlier check
                // also counts here.
                if (AppUtils.versionInfo != null && AppUtils.versionInfo.isNeedUpgrade()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    // The negative button just closes the dialog; nothing is downloaded.
                    builder.setTitle("版本升级").setMessage("发现新版本，是否立即升级？").setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs on the UI thread; startDownload shows the dialog and starts its
                            // own worker thread.
                            startDownload();
                        }
                    });
                    builder.create().show();
                } else {
                    Toast.makeText(LoginActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Downloads the first URL in versionInfo. If the target directory can't be created, the
     * download is reported as failed before it starts.
     */
    public void startDownload() {
        File dest = new File(apkPath);
        if (!dest.getParentFile().exists()) {
            if (!dest.getParentFile().mkdirs()) {
                handler.sendEmptyMessage(msgDownloadFail.hashCode());
                return;
            }
        }
        downloader = new Downloader(AppUtils.versionInfo.getUrl().get(0).getUrl(), apkPath, 1, 20000, 20000);
        // Uses the same byte-to-MB conversion as onLoadMessage, so the first label, for example
        // "0.00M/10.00M", matches the later ones.
        float fileSize = (Integer.parseInt(AppUtils.versionInfo.getUrl().get(0).getFilesize()) * 1.0f / 1024 / 1024);
        progressDialog.setProgress(0);
        progressDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", 0.0f, fileSize));
        progressDialog.show();
        // The worker touches the UI only through handler messages, which onLoadMessage handles.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloader.start();
                    double curProcess = 0;
                    int val;
                    boolean running;
                    // Polls every 500 ms, and at least once even if the downloader has already
                    // stopped. A fraction of 0.999 truncates to 99, so success needs the full 1.0.
                    // The running state is read before the progress, so a download that ends
                    // between the two reads is not taken for a failure.
                    do {
                        Thread.sleep(500);
                        running = downloader.isRunning();
                        curProcess = downloader.getProgress();
                        Message msg = new Message();
                        msg.what = msgUpdateProcess.hashCode();
                        val = (int) (curProcess * 100);
                        msg.obj = val;
                        handler.sendMessage(msg);
                        // Success returns straight from inside the loop; the finally block still
                        // sends the finish message.
                        if (val >= 100) {
                            handler.sendEmptyMessage(msgDownloadSuccess.hashCode());
                            return;
                        }
                    }
                    while (running);
                    // Reached when the downloader stopped below 100 percent; the catch turns this
                    // into the failure message.
                    throw new Exception("Error occur at download");
                } catch (Exception e) {
                    handler.sendEmptyMessage(msgDownloadFail.hashCode());
                } finally {
                    // A finally block, so the finish message that dismisses the dialog follows
                    // success, failure and interruption alike.
                    handler.sendEmptyMessage(msgDownloadFinish.hashCode());
                }
            }
        }).start();

    }
}
