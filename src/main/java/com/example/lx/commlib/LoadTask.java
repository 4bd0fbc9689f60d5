/*
 * Runs a task's loadData on a new thread and reports the outcome to a Handler as messages that
 * carry the task key's hashCode in arg1. The receiving handler, as in BaseActivity, calls
 * onSuccess, onError and onFinish and removes the task from TaskRegistry.tasks, which blocks a
 * second start with the same key until then.
 */
package com.example.lx.commlib;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public abstract class LoadTask
{
	private Handler handler = null;
	private String key = "";
	public LoadTask(String key)
	{
		this.key = key;
	}
	public abstract String loadData() throws PackageManager.NameNotFoundException, IOException;
	public abstract void onSuccess();
	public abstract void onError(Exception e);
	public abstract void onFinish();
	public abstract boolean canLoad();//判断是否需要加载--防止重复

	public boolean start(final Handler handler)
	{
		this.handler = handler;
		// Keys are compared by hashCode, so two keys with equal hash codes count as one running
		// task.
		if (TaskRegistry.tasks.containsKey(key.hashCode()))
		{
			return false;
		}

		if (!canLoad())
		{
			onFinish();
			handler.sendEmptyMessage("LOADING_DISMISS".hashCode());
			return false;
		}
		
		/** 增加 静态注册 */
		synchronized (TaskRegistry.tasks)
		{
			TaskRegistry.tasks.put(key.hashCode(), this);
		}

		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					String msg = loadData();
					// A non-null, non-empty return is an error message and takes the exception
					// path, while null or empty means success.
					if (msg != null && !"".equals(msg))
					{
						throw new Exception(msg);
					}

					Message message = new Message();
					message.what = "LOADING_SUCCESS".hashCode();
					message.arg1 = key.hashCode();
					handler.sendMessage(message);

				} catch (Exception e)
				{
					Message message = new Message();
					message.what = "LOADING_EXCEPTION".hashCode();
					message.obj = e;
					message.arg1 = key.hashCode();
					handler.sendMessage(message);
				}
			}
		}).start();
		return true;
	}

}
