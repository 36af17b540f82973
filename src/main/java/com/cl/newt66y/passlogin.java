/*
 * Locks the app behind a password: the typed text is hashed with AppSettings.hashPassword and
 * compared to the stored "password" hash, both on the submit button and after every keystroke, so
 * a correct entry unlocks without pressing submit. Unlocking starts MainActivity with
 * needLogin=false and finishes this screen.
 */
package com.cl.newt66y;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import unnamed.AppSettings;

public class passlogin extends Activity {

	public File filesDir;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passlogin);
		final long timestamp = getIntent().getLongExtra("timestamp",0);
		filesDir = this.getFilesDir();   
		
		// controls
		final EditText pin = (EditText) findViewById(R.id.editText1);
		Button submit = (Button) findViewById(R.id.button1);
		// Read once on creation; a change made while this screen is open is not seen.
		final String savedPassword = AppSettings.readSetting(filesDir, "password");
		
		// 键盘弹出		
		pin.requestFocus();
		setTitle(" 请输入软件密码");
		
		// 输入
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String input = pin.getText().toString();
				if (AppSettings.hashPassword(input).equals(savedPassword)) {
					unlockApp();
				} else {
					showToast("密码错误");
				}

			}
		});
		pin.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				String input = arg0.toString();
				if (AppSettings.hashPassword(input).equals(savedPassword)){
					unlockApp();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// 延时打开软键盘,前提是timestamp已设定
		pin.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after a delay equal to the time since the starter's timestamp plus 100 ms;
				// a timestamp set 400 ms earlier gives 500 ms.
				InputMethodManager mImm = (InputMethodManager) pin.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mImm.showSoftInput(pin, 0);
			}
		}, System.currentTimeMillis() - timestamp + 100);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a first, non-repeated press, Back moves the task to the background and finishes;
		// onKeyDown returns false for every key without calling super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			this.moveTaskToBack(true);
			this.finish();
		}
		return false;
	}
	
	public final void unlockApp(){
		showToast("解锁成功");
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("needLogin", false);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		finish();
	}

	// 显示信息
	public final void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
