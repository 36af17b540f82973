/*
 * A home screen of forum section tiles plus a menu button that cycles the display mode. Each tile
 * click turns its view id into a section number, builds a thread-list URL from the saved host and
 * scheme settings, and opens it in another activity. The menu click writes the next mode and a
 * cache flag to the settings in the app's files directory, then recreates the screen so the
 * matching drawable is chosen. onClick reads the filesDir field, which onCreateView sets, so views
 * must be created before any click arrives.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cl.newt66y.MainFragment;
import com.cl.newt66y.R;
import com.cl.newt66y.openurl;

import java.io.File;

public class IndexFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Set in onCreateView from the inflated view's context; onClick reads the useSSL and
     * autourlt66y settings from it.
     */
    public File filesDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment host adds the returned
        // view to the container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_index, container, false);
        filesDir = rootView.getContext().getFilesDir();
        LinearLayout index_fid_2 = (LinearLayout) rootView.findViewById(R.id.index_fid_2);
        LinearLayout index_fid_4 = (LinearLayout) rootView.findViewById(R.id.index_fid_4);
        LinearLayout index_fid_5 = (LinearLayout) rootView.findViewById(R.id.index_fid_5);
        LinearLayout index_fid_7 = (LinearLayout) rootView.findViewById(R.id.index_fid_7);
        LinearLayout index_fid_8 = (LinearLayout) rootView.findViewById(R.id.index_fid_8);
        LinearLayout index_fid_9 = (LinearLayout) rootView.findViewById(R.id.index_fid_9);
        LinearLayout index_fid_15 = (LinearLayout) rootView.findViewById(R.id.index_fid_15);
        LinearLayout index_fid_16 = (LinearLayout) rootView.findViewById(R.id.index_fid_16);
        LinearLayout index_fid_20 = (LinearLayout) rootView.findViewById(R.id.index_fid_20);
        LinearLayout index_fid_21 = (LinearLayout) rootView.findViewById(R.id.index_fid_21);
        LinearLayout index_fid_22 = (LinearLayout) rootView.findViewById(R.id.index_fid_22);
        LinearLayout index_fid_23 = (LinearLayout) rootView.findViewById(R.id.index_fid_23);
        LinearLayout index_fid_25 = (LinearLayout) rootView.findViewById(R.id.index_fid_25);
        LinearLayout index_fid_26 = (LinearLayout) rootView.findViewById(R.id.index_fid_26);
        LinearLayout index_fid_27 = (LinearLayout) rootView.findViewById(R.id.index_fid_27);
        LinearLayout index_fid_28 = (LinearLayout) rootView.findViewById(R.id.index_fid_28);

        // All sixteen tiles share this fragment as their listener, so onClick must tell them apart
        // by view id.
        index_fid_2.setOnClickListener(this);
        index_fid_4.setOnClickListener(this);
        index_fid_5.setOnClickListener(this);
        index_fid_7.setOnClickListener(this);
        index_fid_8.setOnClickListener(this);
        index_fid_9.setOnClickListener(this);
        index_fid_15.setOnClickListener(this);
        index_fid_16.setOnClickListener(this);
        index_fid_20.setOnClickListener(this);
        index_fid_21.setOnClickListener(this);
        index_fid_22.setOnClickListener(this);
        index_fid_23.setOnClickListener(this);
        index_fid_25.setOnClickListener(this);
        index_fid_26.setOnClickListener(this);
        index_fid_27.setOnClickListener(this);
        index_fid_28.setOnClickListener(this);

        // Mode "2" picks the dark drawable and "1" the night drawable; any other value, including
        // an empty one, falls back to the sun drawable.
        String nightMode = AppSettings.readSetting(getHostActivity().getFilesDir(),"nightMode");
        ImageButton actionbar_menu = (ImageButton) rootView.findViewById(R.id.actionbar_menu);
        int src;
        if (nightMode.equals("2")){	//暗色
            src = R.drawable.index_actionbar_dark;
        } else if (nightMode.equals("1")){	//夜间
            src = R.drawable.index_actionbar_night;
        } else {
            src = R.drawable.index_actionbar_sun;
        }
        actionbar_menu.setImageResource(src);
        actionbar_menu.setVisibility(View.VISIBLE);
        // The menu button is routed through the same onClick as the tiles; its id is checked first
        // there.
        actionbar_menu.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        String autoUrlT66y;
        String proxyAddress;
        String useHTTPS;
        // Used instead of the saved host when no host is saved or when autourlt66y is "1".
        String defaultUrlt66y = "t66y.com";//默认访问t66y.com

        int id = view.getId();
        // Keeps "0" if the clicked id matches none of the branches below.
        String fid = "0";
        if (id == R.id.actionbar_menu){
            String nightMode = AppSettings.readSetting(getHostActivity().getFilesDir(),"nightMode");
            String toast_msg;
            // The mode cycles "" or any unknown value to "1", "1" to "2", and "2" back to ""; the
            // toast names the mode being switched to.
            switch (nightMode) {
                case "1":
                    toast_msg = "暗色模式";
                    nightMode = "2";
                    break;
                case "2":
                    toast_msg = "默认模式";
                    nightMode = "";
                    break;
                default:
                    toast_msg = "夜间模式";
                    nightMode = "1";
                    break;
            }
            AppSettings.writeSetting(getHostActivity().getFilesDir(),"nightMode",nightMode);

            // The cache flag is written before the activity is finished and started again, so the
            // recreated screen sees both the new mode and the rebuild request; the return keeps
            // the menu click from opening a URL.
            AppSettings.writeSetting(getHostActivity().getFilesDir(),"needNewsCache","1");	//通知重建页面缓存
            getHostActivity().finish();	//重启当前Activity
            Intent intent1 = new Intent(getHostActivity(), MainFragment.class);
            startActivityIntent(intent1);
            getHostActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);//渐显渐隐效果
            Toast.makeText(getHostActivity(), toast_msg, Toast.LENGTH_SHORT).show();	//提示已切换
            return;
        } else if(id == R.id.index_fid_2){
            fid = "2";
        } else if(id == R.id.index_fid_4){
            fid = "4";
        } else if(id == R.id.index_fid_5){
            fid = "5";
        } else if(id == R.id.index_fid_7){
            fid = "7";
        } else if(id == R.id.index_fid_8){
            fid = "8";
        } else if(id == R.id.index_fid_9){
            fid = "9";
        } else if(id == R.id.index_fid_15){
            fid = "15";
        } else if(id == R.id.index_fid_16){
            fid = "16";
        } else if(id == R.id.index_fid_20){
            fid = "20";
        } else if(id == R.id.index_fid_21){
            fid = "21";
        } else if(id == R.id.index_fid_22){
            fid = "22";
        } else if(id == R.id.index_fid_23){
            fid = "23";
        } else if(id == R.id.index_fid_25){
            fid = "25";
        } else if(id == R.id.index_fid_26){
            fid = "26";
        } else if(id == R.id.index_fid_27){
            fid = "27";
        } else if(id == R.id.index_fid_28){
            fid = "28";
        }

        // If no host is saved, a toast announces the default and the default is used; if
        // autourlt66y is "1", the default replaces even a saved host; otherwise the saved host is
        // kept.
        proxyAddress = AppSettings.getHost(getHostActivity());
        // Only the exact value "1" selects https; any other value gives http.
        if (AppSettings.readSetting(filesDir,"useSSL").equals("1")) {
            useHTTPS = "https://";
        }else {
            useHTTPS = "http://";
        }
        autoUrlT66y =  AppSettings.readSetting(filesDir,"autourlt66y");
        if (proxyAddress.equals("")){
            Toast.makeText(getHostActivity(),"您还没获取免代理地址呢，将默认载入："+ defaultUrlt66y , Toast.LENGTH_LONG).show();
            proxyAddress = defaultUrlt66y;
        }
        else if (autoUrlT66y.equals("1")){
            proxyAddress = defaultUrlt66y;
        }

        Intent intent = new Intent(getHostActivity(), openurl.class);
        intent.putExtra("url", useHTTPS + proxyAddress +"/thread0806.php?fid="+fid);
        startActivityIntent(intent);
        // The slide-in transition is set straight after starting the activity, so it applies to
        // this transition.
        getHostActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.no_animation);
    }
}
