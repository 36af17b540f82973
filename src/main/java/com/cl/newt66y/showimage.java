/*
 * Shows a single image by loading a bundled HTML page in a WebView with the image address as its
 * query string. A popup menu offers share, reload, download, open externally, and a storage
 * permission request. onCreate takes the "url" extra and decodes the part after "src=" into
 * imageSrc. Both AsyncTasks download imageSrc into DCIM/CLImages. Saving uses a timestamped name
 * and triggers a media scan. Sharing writes a fixed temp name, recorded in tempFileName so
 * onDestroy can delete it. menuShow must create menuPopup before menuItem dismisses it.
 */
package com.cl.newt66y;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.Format;
import java.text.SimpleDateFormat;

@SuppressLint("SetJavaScriptEnabled")
public class showimage extends Activity {

	public WebView webView;
	public String url;
	public String imageSrc;
	public ProgressBar progressBar;
	public String tempFileName;
	public String imageExtension;
	public PopupWindow menuPopup;

	/**
	 * Rounds to the nearest pixel: 200dp at density 2.0 gives 400.5, truncated to 400.
	 */
	public int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	// ActionBar关闭按钮
	public void actionbarClose(View v) {
		finish();
	}

	/**
	 * Downloads on a background thread and always returns a message string, success or failure,
	 * which onPostExecute toasts on the UI thread.
	 */
	private class SaveImageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				String targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
						.toString();
				File imgFolder = new File(targetDirectory + "/CLImages");
				if (!imgFolder.exists())
					imgFolder.mkdirs();

				// Takes everything from the last '.' of the address, dot included. If that is
				// longer than 5 characters (for example ".jpg?x=1"), ".jpg" is used instead;
				// ".jpeg" (5) is kept.
				imageExtension = imageSrc.substring(imageSrc.lastIndexOf("."));
				Format formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
				File file = new File(targetDirectory + "/CLImages/" + formatter.format(System.currentTimeMillis())
						+ ((imageExtension.length() > 5) ? ".jpg" : imageExtension));
				URL mURL = new URL(imageSrc);
				HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				// A non-200 reply becomes an IOException carrying the code and reason, which the
				// catch turns into the failure toast.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());

				byte[] buf = new byte[4096];
				int readLen;
				// try-with-resources closes both streams, and finally disconnects even when the
				// copy throws.
				try (InputStream inStream = conn.getInputStream(); FileOutputStream os = new FileOutputStream(file)) {
					while ((readLen = inStream.read(buf)) != -1) {
						os.write(buf, 0, readLen);
					}
				} finally {
					conn.disconnect();
				}
				String path = "图片已保存至：" + file.getAbsolutePath();

				// Broadcasts a media scan of the new file so gallery apps can list it.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(file);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);

				return path;
			} catch (Exception e) {
				return "保存失败！" + e.getLocalizedMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(showimage.this, result, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same download as SaveImageTask but to a fixed name. It returns the absolute path on success
	 * or a failure message, which onPostExecute tells apart.
	 */
	private class ShareImageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				String targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
						.toString();
				File imgFolder = new File(targetDirectory + "/CLImages");
				if (!imgFolder.exists())
					imgFolder.mkdirs();

				imageExtension = imageSrc.substring(imageSrc.lastIndexOf("."));
				// Relative path kept in the field so onDestroy can delete the shared copy; each
				// share overwrites the same file.
				tempFileName = "/CLImages/ShareImageTemp"
						+ ((imageExtension.length() > 5) ? ".jpg" : imageExtension);
				File file = new File(targetDirectory + tempFileName);
				URL mURL = new URL(imageSrc);
				HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());

				byte[] buf = new byte[4096];
				int readLen;
				try (InputStream inStream = conn.getInputStream(); FileOutputStream os = new FileOutputStream(file)) {
					while ((readLen = inStream.read(buf)) != -1) {
						os.write(buf, 0, readLen);
					}
				} finally {
					conn.disconnect();
				}

				return file.getAbsolutePath();
			} catch (Exception e) {
				return "封装失败！" + e.getLocalizedMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The failure message carries the marker word at index 2, so the > 0 test is true for
			// it, while a success result is a file path.
			if (result.indexOf("失败") > 0)
				Toast.makeText(showimage.this, result, Toast.LENGTH_LONG).show();
			else {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// MIME subtype comes from the text after the last dot: ".../ShareImageTemp.png"
				// gives image/png.
				intent.setType("image/" + result.substring(result.lastIndexOf(".") + 1));
				// The authority packageName + ".provider" must match a FileProvider declared for
				// the app; the content URI lets the chosen app read the file.
				Uri uri = FileProvider.getUriForFile(getBaseContext(), getApplicationContext().getPackageName() + ".provider", new File(result));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(intent, "发送图片"));
			}
		}
	}

	// PopupMenu菜单处理
	public void menuItem(View v) {
		int id = v.getId();
		if (id == R.id.action_imageSent) {
			Toast.makeText(this, "正在封装数据", Toast.LENGTH_SHORT).show();
			new ShareImageTask().execute();
		} else if (id == R.id.action_imageRefresh) {
			webView.reload();
		} else if (id == R.id.action_imageDownload) {
			Toast.makeText(this, "正在下载图片", Toast.LENGTH_SHORT).show();
			new SaveImageTask().execute();
		} else if (id == R.id.action_imageOpenUrl) {
			Intent intent = new Intent(showimage.this, openoutside.class);
			intent.putExtra("url", url);
			startActivity(intent);
		} else if (id == R.id.action_checkPermissions) {
			// Runtime permission checks exist only from API 23 (M). In the request branch the
			// early return skips the dismiss below, so the popup stays open.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					&& (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				return;
			} else {
				Toast.makeText(this, "您已拥有读写储存的权限", Toast.LENGTH_SHORT).show();
			}

		}
		menuPopup.dismiss();
	}

	public void menuShow(View v) {
		View menuView = this.getLayoutInflater().inflate(R.layout.menu_openimage, null, false);
		// 200dp wide and focusable. The background drawable together with setOutsideTouchable lets
		// a touch outside the popup close it.
		menuPopup = new PopupWindow(menuView, dpToPx(this, 200), WindowManager.LayoutParams.WRAP_CONTENT, true);
		menuPopup.setBackgroundDrawable(new PaintDrawable());
		menuPopup.setOutsideTouchable(true);
		menuPopup.showAsDropDown(v, 0, 0);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showimage);

		final TextView actionbar_title = (TextView) findViewById(R.id.actionbar_title);
		actionbar_title.setText("浏览图片");

		final File filesDir = getFilesDir();

		url = getIntent().getStringExtra("url");
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		try {
			imageSrc = URLDecoder.decode(url.substring(url.indexOf("src=") + 4), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		webView = (WebView) findViewById(R.id.webView1);

		// Night mode gets a dark page background and a black navigation bar; otherwise the
		// background is transparent.
		if (unnamed.AppSettings.readSetting(filesDir, "nightMode").equals("1")) {
			webView.setBackgroundColor(Color.parseColor("#222222"));
			getWindow().setNavigationBarColor(Color.BLACK);
		} else
			webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.loadUrl("file:///android_asset/image.html?" + imageSrc);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides; any lower value makes it visible again and updates it, so
				// reloads show progress anew.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					if (progressBar.getVisibility() == View.INVISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();
		// 删除分享时生成的临时图片
		String targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		// tempFileName is set only after a share has run, so null means no temp file exists.
		if (tempFileName != null)
			new File(targetDirectory + tempFileName).delete();
		// The WebView is detached from its container before destroy().
		LinearLayout mWebContainer = (LinearLayout) findViewById(R.id.mWebContainer);
		mWebContainer.removeAllViews();
		webView.destroy();
	}
}
