/*
 * Base Activity that runs a message-driven loading flow on its handler, finds its top bar lazily,
 * adds slide transitions to starts and finish, and calls analytics on resume and pause. LoadTask
 * posts SUCCESS or EXCEPTION with the task key's hash in arg1. The handler turns EXCEPTION,
 * TIME_OUT and CANCEL into FAIL, calls the registered task's onSuccess or onError, and then sends
 * FINISH. FINISH calls onFinish, drops the task from TaskRegistry.tasks and dismisses the loading
 * dialog, and subclasses see the messages through onLoadMessage.
 */
package com.example.lx.commlib.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.lx.commlib.R;
import com.example.lx.commlib.TaskRegistry;
import com.example.lx.commlib.view.LoadingDialog;
import com.example.lx.commlib.view.TopCtrlBar;
import com.umeng.analytics.MobclickAgent;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public class BaseActivity extends Activity {
	/**
	 * Created in onCreate, and dismissLoading and finish use it, so neither may run before
	 * onCreate.
	 */
	protected Handler handler = null;
	private Handler timeoutHandler = new Handler();

	protected LoadingDialog loadingDialog;
	private TopCtrlBar topCtrlBar;
	private LeftClickListener leftListener = null;
	private RightClickListener rightListener = null;

	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Message message;
				// Message codes are String hashCodes, compared against the same literals the
				// senders hash.
				if (msg.what == "LOADING_UPDATE_TEXT".hashCode()) {
					// The first update only builds the dialog with the text, and later updates
					// change the text only while the dialog is showing.
					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(
								getApplicationContext(), false, false,
								msg.obj.toString(), null);
					} else {
						if (loadingDialog.isShowing())
							loadingDialog.setMessage(msg.obj.toString());
					}
				} else if (msg.what == "LOADING_TIME_OUT".hashCode()) {
					message = new Message();
					message.what = "LOADING_EXCEPTION".hashCode();
					// The task's key and an Exception, so that the fail branch reaches its onError.
					message.arg1 = msg.arg1;
					message.obj = new Exception(getApplicationContext().getString(R.string.opt_timeOut));
					handler.sendMessage(message);
				} else if (msg.what == "LOADING_EXCEPTION".hashCode()) {
					message = new Message();
					message.what = "LOADING_FAIL".hashCode();
					message.arg1 = msg.arg1;
					message.obj = msg.obj;
					handler.sendMessage(message);
				} else if (msg.what == "LOADING_CANCEL".hashCode()) {
					// Clears everything queued on timeoutHandler before the dialog is cancelled. FAIL
					// then follows with no obj.
					timeoutHandler.removeCallbacksAndMessages(null);
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					message = new Message();
					message.what = "LOADING_FAIL".hashCode();
					message.arg1 = msg.arg1;
					handler.sendMessage(message);
				} else if (msg.what == "LOADING_SUCCESS".hashCode()) {
					// A task that was already removed, or never registered under this key, gets no
					// callback, but FINISH is still sent.
					if (TaskRegistry.tasks.containsKey(msg.arg1)) {
						TaskRegistry.tasks.get(msg.arg1).onSuccess();
					}
					message = new Message();
					message.what = "LOADING_FINISH".hashCode();
					message.arg1 = msg.arg1;
					handler.sendMessage(message);
				} else if (msg.what == "LOADING_FINISH".hashCode()) {
					if (TaskRegistry.tasks.containsKey(msg.arg1)) {
						// The task leaves the registry only after onFinish, and this frees its key
						// for a new start().
						TaskRegistry.tasks.get(msg.arg1).onFinish();
						synchronized (TaskRegistry.tasks) {
							TaskRegistry.tasks.remove(Integer.valueOf(msg.arg1));
						}
					}
					handler.sendEmptyMessage("LOADING_DISMISS".hashCode());
					onLoadMessage(msg);
					// Returns here so that FINISH reaches onLoadMessage once, and not again
					// through the common call below.
					super.handleMessage(msg);
					/** 提供子类finish消息处理 */
					return;
				} else if (msg.what == "LOADING_FAIL".hashCode()) {
					// FINISH follows whether or not the task is still registered, so the dialog is
					// dismissed in both cases.
					if (TaskRegistry.tasks.containsKey(msg.arg1)) {
						if (msg.obj != null && msg.obj instanceof Exception) {
							Exception e = (Exception) msg.obj;
							// Unknown-host and timeout failures are replaced by user-facing
							// messages, and any other exception is passed on as it is.
							if (e instanceof UnknownHostException) {
								e = new Exception("网络异常，请检查您的网络");
							}else if(e instanceof TimeoutException){
								e = new Exception("请求超时，请稍后再试");
							}
							TaskRegistry.tasks.get(msg.arg1)
									.onError(e);
						} else {
							TaskRegistry.tasks.get(msg.arg1).onError(
									new Exception("未知错误"));
						}
					}
					message = new Message();
					message.what = "LOADING_FINISH".hashCode();
					message.arg1 = msg.arg1;
					handler.sendMessage(message);
				} else if (msg.what == "LOADING_DISMISS".hashCode()) {
					timeoutHandler.removeCallbacksAndMessages(null);
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
				// Every message other than FINISH, including unknown codes, reaches onLoadMessage
				// here.
				onLoadMessage(msg);
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Hook for subclasses, called on the handler's thread for each message after the base
	 * handling. It does nothing by default.
	 */
	protected void onLoadMessage(Message msg) {

	}

	private void ensureTopBar() {
		// Looks the bar up once and attaches the click listener once. The layout must already
		// contain R.id.topCtrlBar, because a null result fails in setupTopBarListener.
		if (topCtrlBar == null) {
			topCtrlBar = findViewById(R.id.topCtrlBar);
			setupTopBarListener();
		}
	}

	public TopCtrlBar getTopBar() {
		ensureTopBar();
		return topCtrlBar;
	}

	private void setupTopBarListener() {
		topCtrlBar.setITopBarClick(new TopCtrlBar.ITopBarClick() {

			@Override
			public void onRightClick() {
				if (rightListener != null) {
					rightListener.onClick();
				}
			}

			@Override
			public void onLeftClick() {
				// With no left listener set, the left button acts as Back.
				if (leftListener != null) {
					leftListener.onClick();
				} else {
					onBackPressed();
				}

			}
		});
	}

	public interface LeftClickListener {
		public void onClick();
	}

	public interface RightClickListener {
		public void onClick();
	}

	protected void setRightClickListener(RightClickListener rightListener) {
		this.rightListener = rightListener;
	}

	protected void setTopBarTitle(String title) {
		ensureTopBar();
		topCtrlBar.setTitle(title);
	}

	protected void setTopBarRightText(String title) {
		ensureTopBar();
		topCtrlBar.setRText(title);
	}

	/**
	 * Calls Activity.finish directly and skips this class's dialog dismissal and exit animation.
	 */
	public void finishSelf() {
		super.finish();
	}

	public void dismissLoading() {
		handler.sendEmptyMessage("LOADING_DISMISS".hashCode());
	}

	@Override
	public void finish() {
		// Dismissal is queued as a message, so the handler runs it on a later pass, after finish
		// returns.
		dismissLoading();
		super.finish();
		overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// overridePendingTransition must follow the start call to apply to that transition.
		overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
		overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = createHandler();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the top bar at start, so its left button already falls back to Back before any
		// setter is used.
		ensureTopBar();
	}

}
