/*
 * Sets or clears the app password. When both fields match and are non-empty, the hash from
 * AppSettings.hashPassword is stored under "password"; an empty first field stores an empty
 * string, whatever the second field holds. A non-empty mismatch only shows a toast and keeps the
 * screen open.
 */
package com.cl.newt66y;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppSettings;

public class password extends Activity{	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		((TextView) findViewById(R.id.actionbar_title)).setText("设置软件密码");
		// 文件目录
		final File filesDir = this.getFilesDir();

		final EditText pass1 = (EditText) findViewById(R.id.editText1);
		final EditText pass2 = (EditText) findViewById(R.id.editText2);
		Button save = (Button) findViewById(R.id.button1);
		Button cancel = (Button) findViewById(R.id.button2);

		// 键盘弹出
		pass1.requestFocus();
		// 延时打开软键盘，之后结束计时线程
		final Timer keyboardTimer = new Timer();
		// The Timer fires once after 300 ms to show the keyboard, then cancels itself so its
		// thread ends.
		keyboardTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager mImm = (InputMethodManager) pass1
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				mImm.showSoftInput(pass1, 0);
				keyboardTimer.cancel();
			}
		}, 300);

		// 储存按钮
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String input = pass1.getText().toString();
				// Example: "1234" in both fields stores its hash, while "1234" and "12" shows the
				// mismatch toast and returns before finish().
				if (input.equals(pass2.getText().toString()) && !input.equals("")) {
					showToast("设置密码成功");
					AppSettings.writeSetting(filesDir, "password", AppSettings.hashPassword(input));
				} else {
					if (!input.equals("")) {
						showToast("两次输入不一致");
						return;
					} else {
						showToast("取消密码成功");
						AppSettings.writeSetting(filesDir, "password", "");
					}
				}
				finish();
			}
		});

		// 退出按钮
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// action bar 的设置
	public void actionbarClose(View v) {
		finish();
	}

	public final void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
