/*
 * Shows either the favorites list or the history list, depending on the "isHistory" int extra;
 * that extra picks the title, the data file and the popup menu layout. onCreate reads the file
 * from the app's files directory and splits it into lines. Each line is cut on "<:separator;>"
 * into a title, a URL and a text, which feed a SimpleAdapter-backed ListView. A tap opens the URL
 * after substituting the host. A long press deletes the row and rewrites the file through
 * saveItems. The popup menu can switch lists, clear the list, or copy the file to or from a
 * CLImages folder on external storage.
 */
package com.cl.newt66y;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppSettings;

public class favoriteHistory extends Activity {
	/**
	 * Stays null when onCreate returns early for an empty file; showClearDialog checks for that.
	 */
	public SimpleAdapter adapter;
	/**
	 * Backs the adapter directly, so removing from or clearing this list must be followed by
	 * notifyDataSetChanged.
	 */
	public ArrayList<HashMap<String,Object>> items;
	public boolean isHistory;
	public File dataDir;
	public String fileName,title;
	public PopupWindow popupMenu;

	public void actionbarClose(View view){
		finish();
	}

	/**
	 * On API 23 and above, when the permission is missing, it requests it and returns false, so
	 * the caller stops. The user must pick the menu entry again after granting it. Below API 23 it
	 * always returns true.
	 */
	public final boolean ensureStoragePermission(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
			Toast.makeText(this,"操作未完成",Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * The positive button carries the cancel label and does nothing, while the neutral button
	 * performs the clear. Clearing empties the in-memory list and overwrites the data file with an
	 * empty string, so the next onCreate takes its empty-list branch.
	 */
	public final void showClearDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("确定要清空"+title+"吗？");
		alertDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				items.clear();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				AppSettings.writeFile(fileName,"",dataDir);
				Toast.makeText(favoriteHistory.this,"清空成功",Toast.LENGTH_SHORT).show();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * Copies the raw internal file content, unparsed, to the same file name under CLImages on
	 * external storage, replacing any file already there.
	 */
	public final void showExportDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("覆盖提醒");
		alertDialog.setMessage(title+"导出文件将保存在 SD卡/CLImages/"+fileName);
		alertDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File sdCard = Environment.getExternalStorageDirectory();
				AppSettings.writeFile("CLImages"+File.separator+fileName,AppSettings.readFile(fileName,dataDir),sdCard);
				Toast.makeText(favoriteHistory.this,"导出成功，文件保存在："+sdCard.toString()+"/CLImages/"+fileName,Toast.LENGTH_LONG).show();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * The neutral button performs the import. It copies the external file over the internal one
	 * and then restarts this activity with the same isHistory value, so onCreate re-parses the new
	 * content.
	 */
	public final void showImportDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("覆盖提醒");
		alertDialog.setMessage(title+"将由SD卡/CLImages/"+fileName+"覆盖");
		alertDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File sdCard = Environment.getExternalStorageDirectory();
				File importFile = new File(sdCard+File.separator+"CLImages"+File.separator+fileName);
				String importStr = AppSettings.readFile("CLImages"+File.separator+fileName,sdCard);
				// More than two parts means at least two separators occur somewhere in the
				// content. A single record "t<:separator;>u<:separator;>x" splits into three parts
				// and passes the check.
				String[] importArr = importStr.split("<:separator;>");
				if(importFile.exists() && importArr.length>2){
					AppSettings.writeFile(fileName,importStr,dataDir);
					Toast.makeText(favoriteHistory.this,"导入成功",Toast.LENGTH_LONG).show();
					Intent refresh = new Intent(favoriteHistory.this, favoriteHistory.class);
					refresh.putExtra("isHistory",isHistory?1:0 );
					startActivity(refresh);
					finish();
				}else{
					Toast.makeText(favoriteHistory.this,"导入失败，SD卡/CLImages/"+fileName+"文件不存在或格式错误",Toast.LENGTH_LONG).show();
				}
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * Rebuilds the whole file from the list, one line per item as title, separator, URL,
	 * separator, text. For example, {ItemTitle=a, ItemUrl=b, ItemText=c} becomes
	 * "a<:separator;>b<:separator;>c\n". ItemExt is not stored; onCreate derives it again from the
	 * URL.
	 */
	public final void saveItems(ArrayList<HashMap<String,Object>> newItems){
		String newFile = "";
		for(int i=0;i<newItems.size();i++){
			Map<String,Object> item = newItems.get(i);
			newFile += item.get("ItemTitle") + "<:separator;>" + item.get("ItemUrl") + "<:separator;>" + item.get("ItemText") + "\n";
		}
		AppSettings.writeFile(fileName,newFile,getFilesDir());
	}

	/**
	 * Dispatches on the clicked menu view's id. It assumes menuShow has already created popupMenu,
	 * which it dismisses at the end.
	 */
	public void menuItem(View view){
		switch (view.getId()){
			case R.id.action_fav:
				// No extra is put, so the new instance reads isHistory as 0 and shows favorites.
				// finish() then keeps only one list screen on the stack.
				Intent fav = new Intent(this,favoriteHistory.class);
				startActivity(fav);
				finish();
				break;
			case R.id.action_history:
				Intent history = new Intent(this,favoriteHistory.class);
				history.putExtra("isHistory", 1);
				startActivity(history);
				finish();
				break;
			case R.id.action_clean:
				showClearDialog();
				break;
			case R.id.action_export:
				if(!ensureStoragePermission()){
					break;
				}
				showExportDialog();
				break;
			case R.id.action_import:
				if(!ensureStoragePermission()){
					break;
				}
				showImportDialog();
				break;
		}
		popupMenu.dismiss();
	}

	public void menuShow(View view) {
		// The popup is focusable, and a background drawable is set so that touches outside it
		// dismiss it.
		View contentView=getLayoutInflater().inflate(isHistory?R.layout.menu_history:R.layout.menu_favorite,null,false);
		popupMenu=new PopupWindow(contentView,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,true);
		popupMenu.setBackgroundDrawable(new PaintDrawable());
		popupMenu.setOutsideTouchable(true);
		popupMenu.showAsDropDown(view,0,0);
	}	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
		
		TextView actionbar_title=(TextView) findViewById(R.id.actionbar_title);
		ImageButton actionbar_close=(ImageButton) findViewById(R.id.actionbar_close);
		ImageButton actionbar_menu=(ImageButton) findViewById(R.id.actionbar_menu);
		isHistory=getIntent().getIntExtra("isHistory",0)==1;
		title=isHistory?"历史记录":"收藏夹";
		fileName=isHistory?"history.dat":"favorite.dat";
		actionbar_title.setText(title);
		items=new ArrayList<HashMap<String,Object>>();
		dataDir=getFilesDir();
		String newsSource=AppSettings.readFile(fileName,dataDir);
		// Splitting an empty file gives [""], so the check on the first element detects an empty
		// file.
		String[] sourceArray=newsSource.split("\n");		
		if(sourceArray[0].isEmpty()){
			Toast.makeText(this,title+"似乎空空如也",Toast.LENGTH_LONG).show();
			// Returning here skips creating the adapter and the click listeners, which leaves
			// adapter null.
			return;
		}else{
			// Matches a page parameter at the very end of the URL. "...&page=3" gives "第3页",
			// "page=1" gives no label because 1 is not greater than 1, and "page=e" gives "最末页".
			Pattern pagePat=Pattern.compile("page=([e0-9]+)$");
			Matcher pageMatcher;
			String[] fields;
			for(int i=0;i<sourceArray.length;i++){
                // The -1 limit keeps trailing empty fields, so "a<:separator;>b<:separator;>"
                // still yields three fields, the last one "".
                fields=sourceArray[i].split("<:separator;>",-1);
                // Lines with an empty title, such as blank lines, are skipped.
                if(fields[0].isEmpty()){
                    continue;
                }
				HashMap<String,Object> item=new HashMap<String,Object>();
                item.put("ItemTitle",fields[0]);
                item.put("ItemUrl",fields[1]);
                item.put("ItemText",fields[2]);				
				pageMatcher=pagePat.matcher(fields[1]);
				if(pageMatcher.find()){
					if(pageMatcher.group(1).equals("e")){
						item.put("ItemExt","最末页");
					}else if(Integer.parseInt(pageMatcher.group(1))>1){
						item.put("ItemExt","第"+pageMatcher.group(1)+"页");
					}					
				}
                items.add(item);
			}
		}		
		adapter=new SimpleAdapter(
			this,
			items,
			R.layout.items_news_topic,
			new String[]{"ItemTitle","ItemText","ItemExt"},
			new int[]{R.id.ItemTitle,R.id.ItemText,R.id.ItemExt}
		);	
		ListView listview=(ListView) findViewById(R.id.listview);		
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> a,View v,int position,long id){
                HashMap<String,Object> item=items.get(position);
                String domain=AppSettings.getHost(favoriteHistory.this);
                // An empty configured host falls back to the built-in default host.
                if(domain.equals("")){
                    domain="t66y.com";
                }				
                // stored urls may use ** as a placeholder for the host
                String url=item.get("ItemUrl").toString();
                if(url.contains("**")){
                    url=url.replace("**",domain);
                }
				AppSettings.openLink(favoriteHistory.this,url,0);
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> a,View v,final int position, long id){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(favoriteHistory.this);
				alertDialog.setTitle("确认删除吗？");
				alertDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// Here the negative button carries the confirm action. The captured position
				// indexes items directly, then the list is redrawn and the file rewritten without
				// that row.
				alertDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						items.remove(position);
                        adapter.notifyDataSetChanged();
                        saveItems(items);
                        Toast.makeText(favoriteHistory.this,"删除成功",Toast.LENGTH_SHORT).show();
					}
				});
				AlertDialog dialog = alertDialog.create();
				dialog.show();
				return true;
			}
		});
    }
}
