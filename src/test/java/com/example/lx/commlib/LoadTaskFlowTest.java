/*
 * Starts LoadTask instances on the handlers of Robolectric-built activities and checks which
 * callbacks they record, in what order. It also checks TaskRegistry bookkeeping and the loading
 * dialog. Results arrive asynchronously, so each test polls, idling the main looper until "finish"
 * is recorded or five seconds pass. The shared registry is emptied after every test, so a key left
 * behind cannot make a later start fail.
 */
package com.example.lx.commlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.lx.commlib.base.BaseActivity;
import com.example.lx.commlib.base.BaseFragmentActivity;
import com.example.lx.commlib.view.TopCtrlBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** LoadTask.start through the LOADING_* messages of BaseActivity and BaseFragmentActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadTaskFlowTest {

    public static class TestActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity's whole content is a TopCtrlBar carrying the R.id.topCtrlBar id.
            TopCtrlBar bar = new TopCtrlBar(this);
            bar.setId(R.id.topCtrlBar);
            setContentView(bar);
        }

        /**
         * Exposes the inherited handler so tests can pass it to start.
         */
        Handler handler() {
            return handler;
        }
    }

    /**
     * BaseFragmentActivity already offers getHandler, so this subclass needs no body.
     */
    public static class TestFragmentActivity extends BaseFragmentActivity {
    }

    /** Records its callbacks; loadData answers with the given text or throws the given error. */
    static class Task extends LoadTask {
        /**
         * Callback names are appended in call order, so the assertions check both which callbacks
         * ran and their order.
         */
        final List<String> events = new ArrayList<>();
        final CountDownLatch release = new CountDownLatch(1);
        String answer = "";
        IOException error;
        boolean load = true;
        boolean block;
        Runnable onCanLoad;

        Task(String key) {
            super(key);
        }

        @Override
        public String loadData() throws IOException {
            try {
                // The wait is capped at five seconds, the same limit runUntilFinished uses, so a
                // test that never counts down cannot hang. The interruption is wrapped because
                // loadData may only throw IOException.
                if (block) release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (error != null) throw error;
            return answer;
        }

        @Override public void onSuccess() { events.add("success"); }
        @Override public void onError(Exception e) { events.add("error:" + e.getMessage()); }
        @Override public void onFinish() { events.add("finish"); }

        @Override
        public boolean canLoad() {
            // The hook runs when start asks canLoad, letting a test act at that exact point.
            if (onCanLoad != null) onCanLoad.run();
            return load;
        }
    }

    @After
    public void clearRegistry() {
        // TaskRegistry.tasks is static, so it carries over between tests unless cleared.
        TaskRegistry.tasks.clear();
    }

    private static void runUntilFinished(Task task) {
        long end = System.currentTimeMillis() + 5000;
        while (!task.events.contains("finish") && System.currentTimeMillis() < end) {
            // Idling runs the messages queued on the main looper. The 5 ms sleep gives the loading
            // work time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle drains anything posted in the same pass as "finish".
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Task run(Handler handler, Task task) {
        assertTrue(task.start(handler));
        runUntilFinished(task);
        return task;
    }

    @Test
    public void successRunsOnSuccessThenOnFinishAndFreesTheKey() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        Task task = run(activity.handler(), new Task("k"));
        // onSuccess comes before onFinish.
        assertEquals(Arrays.asList("success", "finish"), task.events);
        assertTrue(TaskRegistry.tasks.isEmpty());
        // Once the task has finished, the same key can be started again.
        assertTrue(new Task("k").start(activity.handler()));
    }

    @Test
    public void errorsReachOnErrorWithTextForTheUser() {
        Handler handler = Robolectric.buildActivity(TestActivity.class).setup().get().handler();
        Task hostUnknown = new Task("a");
        // An unknown host is reported as the network-problem text rather than the host name.
        hostUnknown.error = new UnknownHostException("live.videoclass.example");
        Task socketTimeout = new Task("b");
        socketTimeout.error = new SocketTimeoutException("timeout");
        Task serverText = new Task("c");
        // In this test a non-empty answer is reported through onError, using that text as the
        // message.
        serverText.answer = "手机号已注册";

        assertEquals(Arrays.asList("error:网络异常，请检查您的网络", "finish"), run(handler, hostUnknown).events);
        // Only java.util.concurrent.TimeoutException is mapped; a socket timeout keeps its text.
        assertEquals(Arrays.asList("error:timeout", "finish"), run(handler, socketTimeout).events);
        assertEquals(Arrays.asList("error:手机号已注册", "finish"), run(handler, serverText).events);
    }

    @Test
    public void nothingToLoadFinishesAtOnceWithoutRegistering() {
        Handler handler = Robolectric.buildActivity(TestActivity.class).setup().get().handler();
        Task task = new Task("k");
        task.load = false;
        // start returns false, yet onFinish still runs and nothing is registered.
        assertFalse(task.start(handler));
        assertEquals(Arrays.asList("finish"), task.events);
        assertTrue(TaskRegistry.tasks.isEmpty());
    }

    @Test
    public void cancelEndsTheTaskWithAnUnknownErrorAndDropsItsLateResult() throws Exception {
        Handler handler = Robolectric.buildActivity(TestActivity.class).setup().get().handler();
        Task task = new Task("k");
        task.block = true;
        assertTrue(task.start(handler));
        // One task per key while it runs.
        assertFalse(new Task("k").start(handler));

        // "what" is the hash code of "LOADING_CANCEL" and arg1 the hash code of the task key "k".
        Message cancel = Message.obtain(handler, "LOADING_CANCEL".hashCode());
        cancel.arg1 = "k".hashCode();
        cancel.sendToTarget();
        runUntilFinished(task);
        // loadData is released only after the cancel has finished the task. The sleep and the idle
        // give its late result time to arrive, and the assertion shows it added no further events.
        task.release.countDown();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("error:未知错误", "finish"), task.events);
        assertTrue(TaskRegistry.tasks.isEmpty());
    }

    @Test
    public void fragmentActivityShowsTheLoadingDialogUntilTheTaskEndsOrTimesOut() {
        final TestFragmentActivity activity = Robolectric.buildActivity(TestFragmentActivity.class).setup().get();
        Task task = new Task("k");
        task.onCanLoad = new Runnable() {
            @Override
            public void run() {
                // The dialog is opened from inside canLoad, so it is already showing while the
                // task runs.
                activity.showLoadingDialog("正在登录,请稍候...", 20, false, false);
            }
        };
        run(activity.getHandler(), task);
        assertEquals(Arrays.asList("success", "finish"), task.events);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is closed by the time the task has finished.
        assertFalse(dialog.isShowing());

        activity.showLoadingDialog(null, 20, false, false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no task running, idling for 21 s, just past the 20 passed to showLoadingDialog,
        // closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
