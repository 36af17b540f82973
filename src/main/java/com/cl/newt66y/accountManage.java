/*
 * Lists saved accounts kept as a JSON array in default SharedPreferences under "accountManage",
 * where each element has token, user, group and icon. onCreate turns each element into a row map
 * for a SimpleAdapter and starts one thread per account to load its icon. The icon comes from a
 * NewsImages cache in the files dir, or is downloaded and cached, and is handed to the UI through
 * showIcon. Tapping a row confirms and returns that account's token with result code 1. A long
 * press deletes the account from both the list and the JSON and saves the rest; the popup menu can
 * clear everything.
 */
package com.cl.newt66y;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AppSettings;

/**
 * 账号管理（长按删除/短按切换账号）
 *
 */

public class accountManage extends Activity {
	
	/**
	 * Kept index-aligned with accountsJson: row i is JSON element i, so a delete removes the same
	 * position from both.
	 */
	public ArrayList<HashMap<String,Object>> accountList;
	public SimpleAdapter accountAdapter;
	public File storageDir;
	public JSONArray accountsJson;
	/**
	 * Set by menuShow; menuItem dismisses it, so menuItem is reached only from the popup's views.
	 */
	public PopupWindow menuPopup;

	// 弹出菜单
	public void menuShow(View view){
		View contentView = getLayoutInflater().inflate(R.layout.menu_account_manage,null,false);

		// Focusable, with a background drawable and outside touches enabled, so a tap outside
		// dismisses the popup.
		menuPopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,true);
		menuPopup.setBackgroundDrawable(new PaintDrawable());
		menuPopup.setOutsideTouchable(true);

		menuPopup.showAsDropDown(view, 0, 0);
	}

	public void menuItem(View view){
		switch (view.getId()){
			case R.id.action_clean:
				confirmClearAccounts();
				break;
		}
		menuPopup.dismiss();
	}

	public final void confirmClearAccounts(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定要清空账号管理列表吗？");
		// The positive button is the cancel choice; the neutral button confirms.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				accountList.clear();
				if (accountAdapter != null){
					accountAdapter.notifyDataSetChanged();
				}
				// Writing null removes the key, so the next onCreate reads "" and shows the
				// empty-list message.
				PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("accountManage",null).apply();

				Toast.makeText(accountManage.this,"清空成功",Toast.LENGTH_SHORT).show();
			}
		});
		builder.create().show();
	}

	public void actionbarClose(View view){
		finish();
	}

	// 在主线程放入头像并刷新列表
	public final void showIcon(final HashMap<String,Object> accountMap, final Bitmap icon){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				accountMap.put("userIcon",icon);
				accountAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		ImageButton close = (ImageButton) findViewById(R.id.actionbar_close);
		ImageButton menu = (ImageButton) findViewById(R.id.actionbar_menu);
		title.setText("账号管理");

		accountList = new ArrayList<>();
		storageDir = getFilesDir();
		accountAdapter = new SimpleAdapter(this, accountList, R.layout.activity_listview_accountmanage,
				new String[]{"userName","userGroup","userIcon","userLogined"},
				new int[]{R.id.accountManage_username,R.id.accountManage_group,R.id.accountManage_icon,R.id.accountManage_logined});
		// Bitmaps go into ImageViews, and the userLogined boolean shows or hides the marker view;
		// returning false leaves other fields to SimpleAdapter's default text binding.
		accountAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
										String textRepresentation) {
				if (view instanceof ImageView & data instanceof Bitmap) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}else if (view.getId() == R.id.accountManage_logined){
					if ((boolean)data){
						view.setVisibility(View.VISIBLE);
					}else{
						view.setVisibility(View.GONE);
					}
					return true;
				}
				return false;
			}
		});
		try {
			// A missing preference yields "", which throws JSONException and shows the same empty
			// message; "[]" returns early here, and both leave the list unattached.
			accountsJson = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("accountManage", ""));
			if (accountsJson.length() == 0) {
				Toast.makeText(this,"您的账号列表空空如也",Toast.LENGTH_LONG).show();
				return;
			}
			String loginedName = AppSettings.readSetting(storageDir,"loginedName");
			for (int i = 0;i<accountsJson.length();i++){
                final HashMap<String,Object> accountMap = new HashMap<>();
				// A missing key throws JSONException, ending the loop in the catch below before
				// the list view is set up.
				accountMap.put("userToken",accountsJson.getJSONObject(i).getString("token"));
				accountMap.put("userName", accountsJson.getJSONObject(i).getString("user"));
				accountMap.put("userLogined", accountsJson.getJSONObject(i).getString("user").equals(loginedName));
				accountMap.put("userGroup","等级："+accountsJson.getJSONObject(i).getString("group"));
                final String iconUrl = accountsJson.getJSONObject(i).getString("icon");
                new Thread(){
                    @Override
                    public void run() {
						File temp = new File(storageDir +File.separator+"NewsImages");
                        // The cache file name is derived from the icon URL by urlToFileName, under
                        // NewsImages.
                        File file = new File(temp+File.separator + AppSettings.urlToFileName(iconUrl));
                        if (file.exists()) {
                     		//文件存在，加载本地文件
                            try (InputStream in = new FileInputStream(file)) {
                             	// Each cache hit refreshes the file's modification time.
                             	file.setLastModified(System.currentTimeMillis());
                                showIcon(accountMap, BitmapFactory.decodeStream(in));
                                return;
                            } catch (IOException e) {
                                // A failed cache read falls through to downloading the icon.
                                e.printStackTrace();
                            }
                        }//一下为下载图片并显示
                        //下载图片
                        //执行连接请求
                        //获取InputStream对象
                        try (InputStream is = new URL(iconUrl).openStream()) {
                            //根据InputStream对象创建图片Bitmap
                            Bitmap bm = BitmapFactory.decodeStream(is);
                            if (!temp.exists()){
                                // mkdir creates only NewsImages itself; its parent is the app
                                // files dir.
                                temp.mkdir();
                            }
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                // PNG is lossless, so the quality argument has no effect; if
                                // decodeStream returned null, this throws and the catch deletes
                                // the file.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                            showIcon(accountMap, bm);
                        } catch (Exception e) {
                            // no half-written icon is left to be loaded next time
                            file.delete();
                            e.printStackTrace();
                        }
                    }
                }.start();
				// The row is added before its icon arrives; showIcon later fills in the same map
				// object.
				accountList.add(accountMap);
			}
		} catch (JSONException e) {
			Toast.makeText(this,"您的账号列表空空如也",Toast.LENGTH_LONG).show();
			return;
		}

		ListView accountListView = (ListView) findViewById(R.id.listview);
		accountListView.setAdapter(accountAdapter);
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final HashMap<String, Object> map = accountList.get(position);
				AlertDialog.Builder adminDialog = new AlertDialog.Builder(accountManage.this);
				adminDialog.setTitle("切换账号");
				adminDialog.setMessage("确认切换：" + map.get("userName"));
				adminDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				adminDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent();
						intent.putExtra("userToken", map.get("userToken").toString());
						// Result code 1 carries the chosen account's token in the userToken extra.
						setResult(1, intent);
						finish();
					}
				});
				adminDialog.create().show();
			}
		});
		accountListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder adminDialog = new AlertDialog.Builder(accountManage.this);
				adminDialog.setTitle("确认删除吗？");
				adminDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				adminDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						accountList.remove(position);
						accountAdapter.notifyDataSetChanged();
						// The JSON loses the same position as the list, and the remaining array is
						// written back to the preference.
						accountsJson.remove(position);
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("accountManage",accountsJson.toString()).apply();
						Toast.makeText(accountManage.this,"删除成功",Toast.LENGTH_SHORT).show();
					}
				});
				adminDialog.create().show();
				return true;
			}
		});
	}
}
