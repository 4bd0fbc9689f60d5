package com.fenrorio.cloudcourse.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lx.commlib.TaskRegistry;
import com.fenrorio.cloudcourse.AppHost;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.activity.LiveInfoActivity;
import com.fenrorio.cloudcourse.webrtc.activity.LoginActivity;
import com.fenrorio.cloudcourse.webrtc.api.ApiClient;
import com.fenrorio.cloudcourse.webrtc.api.ApiResponse;
import com.fenrorio.cloudcourse.webrtc.entity.VersionBean;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Servers;

/**
 * The user's side of the jobs: screens reached from the app's own activities, input typed into their
 * fields, taps on their controls, with the replacement servers answering in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected static final String LECTURER = "13800000001";
    protected static final String GARDEN_USER = "13900000001";
    protected static final String PASSWORD = "123456";
    private static final Random RANDOM = new Random();
    private final List<LiveInfoActivity> mainScreens = new ArrayList<>();

    @Before
    public void startHost() {
        Servers.ensureStarted();
        AppHost.grantPermissions();
        // Tasks left registered by screens of earlier tests in this JVM would refuse the same keys.
        synchronized (TaskRegistry.tasks) {
            TaskRegistry.tasks.clear();
        }
        // As in a new process: no upgrade found yet.
        AppUtils.versionInfo = new VersionBean();
    }

    /**
     * The host's part at the end of a test: the process would end here. The main screens stay alive (their
     * onDestroy ends the JVM), so their pages are removed, which stops the course list's 10 s timer.
     */
    @After
    public void endScreens() {
        for (LiveInfoActivity main : mainScreens) {
            FragmentTransaction pages = main.getSupportFragmentManager().beginTransaction();
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                pages.remove(page);
            }
            pages.commitNowAllowingStateLoss();
        }
    }

    protected static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs in through the login screen and returns the main screen it starts. */
    protected LiveInfoActivity login(String mobile) {
        LoginActivity screen = loginScreen();
        type(screen, R.id.fragment_login_phone, mobile);
        type(screen, R.id.fragment_login_pwd, PASSWORD);
        click(screen, R.id.fragment_login_login);
        return mainScreen();
    }

    /** Waits until the app asks for its main screen and starts it. */
    protected LiveInfoActivity mainScreen() {
        LiveInfoActivity main = AppHost.waitForStart(LiveInfoActivity.class);
        mainScreens.add(main);
        return main;
    }

    /** The course list of the main screen's page of this fragment type. */
    protected static ListView courseList(LiveInfoActivity main, Class<? extends Fragment> page) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.fragment_course_listview);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** A mobile number no user has yet. */
    protected static String freshMobile() {
        return "136" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** Registers a new garden user through the API (password PASSWORD) and returns its mobile. */
    protected static String newUser() {
        String mobile = freshMobile();
        String code = smsCode(mobile, "register", () -> call(() -> ApiClient.getInstance().sendSms(mobile, "register")));
        assertEquals(1, call(() -> ApiClient.getInstance().register("新的园所", PASSWORD, mobile, code)).getCode());
        return mobile;
    }

    private static ApiResponse call(Callable<ApiResponse> request) {
        try {
            return request.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    protected static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text. */
    protected static void expectToast(String text) {
        AppHost.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Runs the action and returns the SMS code the API prints for this mobile and event. */
    protected static String smsCode(String mobile, String event, Runnable action) {
        try (ServerLog log = new ServerLog()) {
            action.run();
            return log.await("sms code (\\d+) for " + mobile + " \\(" + event + "\\)").group(1);
        }
    }

    /** The lines the replacement servers of this JVM print to System.out while it is open. */
    protected static class ServerLog implements AutoCloseable {
        private final PrintStream out = System.out;
        private final ByteArrayOutputStream log = new ByteArrayOutputStream();

        public ServerLog() {
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    synchronized (log) {
                        log.write(b);
                    }
                    out.write(b);
                }
            }, true));
        }

        /** Runs the main looper until a line printed so far matches. */
        public Matcher await(String regex) {
            Pattern pattern = Pattern.compile(regex);
            Matcher[] m = new Matcher[1];
            AppHost.waitFor("server line " + regex + " (printed only where the servers run: in this JVM?)", () -> {
                synchronized (log) {
                    return (m[0] = pattern.matcher(new String(log.toByteArray(), StandardCharsets.UTF_8))).find();
                }
            });
            return m[0];
        }

        @Override
        public void close() {
            System.setOut(out);
        }
    }
}
