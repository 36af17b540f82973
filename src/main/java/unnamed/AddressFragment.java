/*
 * Shows up to three site addresses, a note, an update line and the app's version status, all read
 * from a cached JSON file, and opens a chosen address in a browser chooser. onCreateView inflates
 * the layout (dark theme when the nightMode setting is "1"), binds the views and fills them
 * through showCachedAddresses. A swipe-to-refresh runs fetchRemoteConfig on a background thread,
 * which posts a request, caches the raw response and stores url1 as mainurl, then returns to the
 * UI thread to stop the spinner and re-read the cache. urlOne to urlThree and hasNewApp are
 * written only by showCachedAddresses and read by onClick, so clicks before any successful load
 * see null or false.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cl.newt66y.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressFragment extends BaseFragment implements View.OnClickListener {
    public JSONObject config;
    public boolean hasNewApp;
    public File filesDir;
    public SwipeRefreshLayout swipeRefresh;
    public TextView updateView;
    public TextView newAppView;
    public TextView urlOneView;
    public TextView urlTwoView;
    public TextView urlThreeView;
    public TextView noteView;
    public TextView forumView;
    public String urlOne;
    public String urlTwo;
    public String urlThree;
    public AddressFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean nightMode = AppSettings.readSetting(getActivity().getFilesDir(), "nightMode").equals("1");
        if (nightMode) {
            // Cloning the inflater with a themed wrapper inflates this layout in the dark theme
            // without changing the activity's own theme.
            inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppThemeDark));
        }
        View rootView = inflater.inflate(R.layout.fragment_address, container, false);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.actionbar_title);
        titleTextView.setText("回家");
        // Must be set before showCachedAddresses runs, because it reads the cache file from this
        // directory; the refresh thread also writes there.
        filesDir = getActivity().getFilesDir();
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        urlOneView = (TextView) rootView.findViewById(R.id.address_url_one);
        urlTwoView = (TextView) rootView.findViewById(R.id.address_url_two);
        urlThreeView = (TextView) rootView.findViewById(R.id.address_url_three);
        noteView = (TextView) rootView.findViewById(R.id.address_note);
        updateView = (TextView) rootView.findViewById(R.id.address_update);
        forumView = (TextView) rootView.findViewById(R.id.address_t66y);
        newAppView = (TextView) rootView.findViewById(R.id.address_newApp);
        urlOneView.setOnClickListener(this);
        urlTwoView.setOnClickListener(this);
        urlThreeView.setOnClickListener(this);
        forumView.setOnClickListener(this);
        newAppView.setOnClickListener(this);
        // Fills the views from the last saved response right away, with no network call.
        showCachedAddresses();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchRemoteConfig();
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Address entries pass only the host part; openAddress adds the scheme, path and query.
        switch (v.getId()) {
            case R.id.address_url_one:
                openAddress(urlOne);
                break;
            case R.id.address_url_two:
                openAddress(urlTwo);
                break;
            case R.id.address_url_three:
                openAddress(urlThree);
                break;
            case R.id.address_t66y:
                openAddress("www.forum.example");
                break;
            case R.id.address_newApp:
                // hasNewApp is true only when the cached appVer differed from the built-in
                // app_version at the last load.
                if (hasNewApp) {
                    Uri uri = Uri.parse("http://www.downloads.example/dlapp.php?os=android");
                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "下载最新小草APP");
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "您已安装最新版本", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * Request URL and body prefix are kept Base64-encoded in resources and decoded on the worker
     * thread; the body sent is the decoded prefix followed by app_version.
     */
    public final void fetchRemoteConfig() {
        new Thread() {
            @Override
            public void run() {
                String newAddressUrl = new String(Base64.decode(getString(R.string.new_address_url).getBytes(), Base64.DEFAULT));
                String newAddressUrlPost = new String(Base64.decode(getString(R.string.new_address_url_post).getBytes(), Base64.DEFAULT));
                String responseStr = HttpUtil.post(newAddressUrl, newAddressUrlPost + getString(R.string.app_version));
                // Stays the failure text unless the response parses and has urlfront, app and
                // url1; any JSONException leaves it unchanged.
                String message = "获取地址失败";
                try {
                    JSONObject obj = new JSONObject(responseStr);
                    // Joins urlfront with the Base64-decoded app field; the result is used only
                    // for comparison with the stored privateurl setting.
                    String newAppUrl = obj.get("urlfront").toString() + new String(Base64.decode(obj.get("app").toString(), Base64.DEFAULT));
                    String mainUrl = obj.get("url1").toString();
                    // Runs only after the required keys were read, so a response lacking them
                    // never replaces the existing cache.
                    AppSettings.writeFile("newt66y.txt", responseStr, filesDir);
                    AppSettings.writeSetting(filesDir, "mainurl", mainUrl);
                    String oldUrl = AppSettings.readSetting(filesDir, "privateurl");
                    if (!oldUrl.equals(newAppUrl)) {
                        message = "有系统参数更新，需重启APP生效";
                    } else {
                        message = "已同步最新地址";
                    }
                } catch (JSONException e) {
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final String toast = message;
                // Views may be touched only on the main thread; the spinner stops after both
                // success and failure, and re-reading the cache after a failure simply shows the
                // old data again.
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
                                //更新完成
                                swipeRefresh.setRefreshing(false);
                                showCachedAddresses();
                            }
                        }
                );
            }
        }.start();
    }

    /**
     * 展示地址
     */
    public final void showCachedAddresses() {
        // Every key (url1, url2, url3, note, update, appVer) is read with getString, so a missing
        // one throws and shows the failure toast; views set before the missing key keep their new
        // text, e.g. without "note" the three address lines update but note and update do not.
        String jsonStr = AppSettings.readFile("newt66y.txt", filesDir);
        try {
            config = new JSONObject(jsonStr);
            urlOne = config.getString("url1");
            urlTwo = config.getString("url2");
            urlThree =  config.getString("url3");
            urlOneView.setText("地址一：" + urlOne);
            urlTwoView.setText("地址二：" + urlTwo);
            urlThreeView.setText("地址三：" + urlThree);
            // The note is HTML and is rendered through Html.fromHtml rather than shown as raw
            // markup.
            noteView.setText(Html.fromHtml(config.getString("note")));
            updateView.setText("更新：" + config.getString("update"));
            // Plain string equality, not a numeric comparison: "1.2" against "1.10" counts as a
            // new version simply because the strings differ.
            if (!config.getString("appVer").equals(getString(R.string.app_version))) {
                newAppView.setText("有新版本：" + getString(R.string.app_version) +
                        " -> " + config.getString("appVer"));
                hasNewApp = true;
            } else {
                hasNewApp = false;
            }
        } catch (JSONException e) {
            Toast.makeText(getActivity(), "获取地址失败", Toast.LENGTH_LONG).show();
        }
    }

    public final void openAddress(String address) {
        String protocol = "http://";
        // The scheme is https only when the useSSL setting is exactly "1", otherwise http.
        boolean useSSL = AppSettings.readSetting(filesDir, "useSSL").equals("1");
        if (useSSL) {
            protocol = "https://";
        }
        // A null or empty address shows a toast and starts no intent.
        if (address == null || address.equals("")) {
            Toast.makeText(getActivity(), "空地址", Toast.LENGTH_LONG).show();
        } else {
            Uri uri = Uri.parse(protocol + address + "/mobile.php?ismobile=yes");
            // The chooser makes the user pick the app for each opened address.
            Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                    uri), getString(R.string.action_openwithother));
            startActivity(intent);
        }
    }
}
