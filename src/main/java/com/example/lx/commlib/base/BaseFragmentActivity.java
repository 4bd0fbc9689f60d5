package com.example.lx.commlib.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.example.lx.commlib.R;
import com.example.lx.commlib.TaskRegistry;
import com.example.lx.commlib.view.LoadingDialog;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

/**
 * BaseActivity's LoadTask message handling for FragmentActivity screens. The loading dialog is
 * shown from the activity; its timeout is queued on timeoutHandler.
 */
public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Created in onCreate.
	 */
	protected Handler handler = null;
	private Handler timeoutHandler = new Handler();

	protected LoadingDialog loadingDialog;

	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Message message;
				// Message codes are hash codes of these strings and match the ones LoadTask sends.
				if (msg.what == "LOADING_UPDATE_TEXT".hashCode()) {
					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(
								BaseFragmentActivity.this, false, false,
								msg.obj.toString(), null);
					} else {
						// An existing dialog takes new text only while it is showing.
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
					// Success flow: onSuccess runs, then FINISH follows.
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
					// FINISH is handled and returned here, so subclasses see it once rather than
					// again at the end of the method.
					onLoadMessage(msg);
					super.handleMessage(msg);
					return;
				} else if (msg.what == "LOADING_FAIL".hashCode()) {
					if (TaskRegistry.tasks.containsKey(msg.arg1)) {
						// Only an Exception obj is passed on. Anything else, including none, is
						// reported as an unknown error.
						if (msg.obj != null && msg.obj instanceof Exception) {
							Exception e = (Exception) msg.obj;
							// Host lookup and timeout failures are replaced with text for the
							// user.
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
				onLoadMessage(msg);
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Gets every message of the handler, LOADING_* and the subclass's own codes.
	 */
	protected void onLoadMessage(Message msg) {

	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Shows the loading dialog; after timeoutSec seconds LOADING_TIME_OUT closes it, and cancelling
	 * it sends LOADING_CANCEL. A null msg shows the spinner alone.
	 */
	public void showLoadingDialog(String msg, int timeoutSec, boolean cancelable, boolean cancelOnTouchOutside) {
		timeoutHandler.removeCallbacksAndMessages(null);
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = new LoadingDialog(this, cancelable, cancelOnTouchOutside, msg,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.sendEmptyMessage("LOADING_CANCEL".hashCode());
					}
				});
		loadingDialog.show();
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage("LOADING_TIME_OUT".hashCode());
			}
		}, timeoutSec * 1000L);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = createHandler();
	}

}
