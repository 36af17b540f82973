/*
 * Shows a paged news list in a RecyclerView. A background thread fetches each page by POST and
 * passes it to parseNewsJson on the UI thread, which appends the entries to newsItems and pushes
 * them into NewsAdapter. The "pos" of each response becomes pageIndex and is sent with the next
 * request. Scrolling to the bottom adds a loading footer and fetches again until pos is 1, and
 * pull-to-refresh or a quick double reselect of tab 0 restarts from page 0. Row images are
 * downloaded once into the NewsImages folder and read back from disk on bind, and a finished
 * download rebinds its row.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cl.newt66y.R;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends BaseFragment {

    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public NewsAdapter adapter;
    public LayoutInflater layoutInflater;
    public View rootView;
    /**
     * Pixel width of the display, used as the basis of the target boxes when downloaded images are
     * shrunk.
     */
    public int screenWidth;
    public File cacheDir;
    /**
     * Body of the last accepted response. Being non-empty is one of the conditions for writing the
     * cache in onDestroy.
     */
    public String newsJson = "";
    public String pendingText = "";
    /**
     * The "pos" of the last parsed response, sent as pos with the next fetch. The refresh paths
     * reset it to 0, which also makes fetchNews prune stale images.
     */
    public int pageIndex;
    /**
     * Set by every fetch and cleared only in onDestroy, so results that arrive after destruction
     * are dropped.
     */
    public boolean refreshing;
    /**
     * True from adding a loading footer on scroll until a response is parsed. A failed fetch
     * leaves it true, so further scrolling starts no fetch and only tapping the footer retries.
     */
    public boolean loadingMore;
    /** True from the start of a fetch until its response or failure reaches the UI thread. */
    public boolean fetching;
    public long lastTabSelectTime;
    /**
     * Keeps the end footer from being added more than once per paging run.
     */
    public boolean endFooterAdded;
    /**
     * All news entries of the current run, without footers; this is the list handed to setItems.
     */
    public List<JSONObject> newsItems = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClick(View view, JSONObject obj, int position);
    }

    /**
     * Rows are JSONObjects whose int "type" picks the layout: 2 and 3 have their own, 100 and 101
     * are the footers, and any other value uses the type1 layout.
     */
    public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsFragmentViewHolder> {
        public List<JSONObject> items = new ArrayList<>();
        public Context context;
        public NewsFragment.ItemClickListener itemClickListener;

        public NewsAdapter(RecyclerView parent, Activity context) {
            this.context = parent.getContext();
        }

        public class NewsFragmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView titleView;
            public ImageView picView;
            public ImageView picView2;
            public ImageView picView3;
            public TextView infoView;
            public TextView infoRightView;
            public ProgressBar footerProgressBar;
            public TextView footerTitleView;

            public NewsFragmentViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                titleView = (TextView)itemView.findViewById(R.id.recommend_title);
                picView = (ImageView)itemView.findViewById(R.id.recommend_pic);
                picView2 = (ImageView)itemView.findViewById(R.id.recommend_pic2);
                picView3 = (ImageView)itemView.findViewById(R.id.recommend_pic3);
                infoView = (TextView)itemView.findViewById(R.id.recommend_info);
                infoRightView = (TextView)itemView.findViewById(R.id.recommend_infoRight);
                footerTitleView = itemView.findViewById(R.id.footer_title);
                footerProgressBar = itemView.findViewById(R.id.footer_progress);
            }

            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The row is looked up by its adapter position at the time of the click.
                    itemClickListener.onItemClick(v, items.get(getAdapterPosition()), getAdapterPosition());
                }
            }
        }

        @Override
        public NewsFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // Both footer types arrive here, because getItemViewType maps 101 to 100.
            if (viewType == 100) {
                v = LayoutInflater.from(context).inflate(R.layout.items_news_more, parent, false);
            } else if (viewType == 3) {
                v = LayoutInflater.from(context).inflate(R.layout.items_news_recommend_type3, parent, false);
            } else if (viewType == 2) {
                v = LayoutInflater.from(context).inflate(R.layout.items_news_recommend_type2, parent, false);
            } else {
                v = LayoutInflater.from(context).inflate(R.layout.items_news_recommend_type1, parent, false);
            }
            return new NewsFragmentViewHolder(v);
        }

        public void refreshItem(int position) {
            notifyItemChanged(position);
        }

        public void setItems(List<JSONObject> itemList)
        {
            // Appending a page with 21 rows (20 news plus the loading footer) and a 40-entry list
            // changes row 20 and inserts rows 21 to 39. The footer drops out because newsItems
            // holds none. Every other case, including a first load into an empty adapter, replaces
            // everything with one full notify.
            if(items.size()>0&&itemList.size()>items.size())
            {
                int size = items.size();
                items.clear();
                items.addAll(itemList);
                // the last old row (the loading footer) now holds a news row, the rest are new
                notifyItemChanged(size - 1);
                notifyItemRangeInserted(size, items.size() - size);
            } else if( itemList!=null){
                items.clear();
                items.addAll(itemList);
                notifyDataSetChanged();
            }
        }

        public void clearItems() {
            items.clear();
        }

        /**
         * A row with no int "type" gives 0 and so gets the type1 layout.
         */
        public int getItemType(int position) {
            int type = 0;
            try {
                JSONObject obj = items.get(position);
                type = obj.getInt("type");
            } catch (JSONException ignored) {
            }
            return type;
        }

        @Override
        public int getItemViewType(int position) {
            // Both footers share one view type and layout, so their holders can be reused for each
            // other; onBindViewHolder tells them apart.
            return (getItemType(position) == 100 || getItemType(position) == 101) ? 100 : getItemType(position);
        }

        public void addFooter(boolean isEmpty) {
            // isEmpty true adds the end footer (101); false adds the loading footer (100). Either
            // way it becomes the last row.
            int type = isEmpty ? 101 : 100;
            try {
                JSONObject obj = new JSONObject("{\"type\":" + type + "}");
                items.add(obj);
            } catch (JSONException ignored) {

            }
            notifyItemInserted(getItemCount() - 1);
        }

        public void setItemClickListener(NewsFragment.ItemClickListener clickListener) {
            itemClickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(NewsFragmentViewHolder holder, int position) {

            // The loading footer gets back its layout as inflated, also in a holder that showed
            // the end footer.
            if (getItemType(position) == 100) {
                holder.footerProgressBar.setVisibility(View.VISIBLE);
                holder.footerTitleView.setTextSize(14);
                holder.footerTitleView.setText("正在加载…");
            } else if (getItemType(position) == 101) {
                holder.footerProgressBar.setVisibility(View.GONE);
                holder.footerTitleView.setTextSize(10);
                holder.footerTitleView.setText("- 没有更多了 -");
            } else {
                // News rows read "t" as HTML plus "author", "time" and "reply". Type 3 takes three
                // image urls from the "p" array, and types 1 and 2 take one url string. A missing
                // key shows the error toast.
                try {
                    JSONObject obj = items.get(position);
                    holder.titleView.setText(Html.fromHtml(obj.getString("t")));
                    holder.infoView.setText(obj.getString("author") + " " + obj.getString("time"));
                    holder.infoRightView.setText(obj.getString("reply") + "回帖");
                    if (getItemType(position) == 3) {
                        JSONArray pics = obj.getJSONArray("p");
                        // Images are only read from disk here. The placeholder shows until the
                        // download finishes and refreshItem binds the row again.
                        loadImageInto(holder.picView, pics.getString(0));
                        loadImageInto(holder.picView2, pics.getString(1));
                        loadImageInto(holder.picView3, pics.getString(2));
                    } else if (getItemType(position) == 1 || getItemType(position) == 2) {
                        loadImageInto(holder.picView, obj.getString("p"));
                    }
                } catch (JSONException ignored) {
                    Toast.makeText(getActivity(), "数据错误 ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_news_recommend, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        // The spinner shows from creation, and either the cache branch or the end of a fetch turns
        // it off.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Same reset as a double tab reselect. Clearing newsItems makes
                        // parseNewsJson drop all adapter rows before adding page 0.
                        pageIndex = 0;
                        endFooterAdded = false;
                        newsItems.clear();
                        fetchNews();
                    }
                });
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        cacheDir = getActivity().getFilesDir();
        LinearLayoutManager layoutManager =  new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NewsAdapter(recyclerView, getActivity());
        recyclerView.setAdapter(adapter);
        File newsCache = new File(cacheDir + File.separator + "newsCache.dat");
        if (!newsCache.exists()) {
            fetchNews();
        } else {
            // The cache is used only if written less than 1000 * 60 * 5 = 300000 ms ago. Otherwise
            // a new fetch runs.
            if (System.currentTimeMillis() - newsCache.lastModified() < 1000 * 60 * 5) {
                newsJson = AppSettings.readFile("newsCache.dat", cacheDir);
                parseNewsJson();
                swipeRefreshLayout.setRefreshing(false);
            } else {
                fetchNews();
            }
            // The file is deleted in both branches, so one cached copy serves at most one
            // creation; only onDestroy writes a new one.
            newsCache.delete();
        }
        adapter.setItemClickListener(new NewsFragment.ItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject obj, int position) {
                try {
                    // Tapping the loading footer fetches again unless a fetch is still running, and
                    // other rows open their "h" link. The end footer has no "h", so tapping it shows
                    // the error toast.
                    if (obj.getInt("type") == 100) {
                        if (!fetching) {
                            fetchNews();
                        }
                    } else {
                        AppSettings.openLink(getActivity(), obj.getString("h"), 0);
                    }
                } catch (JSONException ignored) {
                    Toast.makeText(getActivity(), "数据错误", Toast.LENGTH_LONG).show();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires on downward scrolls once the last row is visible. With 21 rows, a last
                // visible index of 20 meets 20 >= 21 - 1.
                int lastVisiableItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                if (lastVisiableItem >= totalItemCount - 1 && dy > 0) {
                    // Posting moves the footer insert out of the scroll callback, where
                    // RecyclerView rejects adapter change notifications.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // pos 1 means there is nothing more: show the end footer once,
                            // otherwise load the next page behind a loading footer.
                            if(pageIndex==1)
                            {
                                if(!endFooterAdded) adapter.addFooter(true);
                                endFooterAdded=true;
                            }else {
                                if (!loadingMore) {
                                    // The footer is added right after the fetch starts, so
                                    // parseNewsJson later counts it when it computes row
                                    // positions.
                                    fetchNews();
                                    adapter.addFooter(false);
                                    loadingMore = true;
                                }
                            }
                        }
                    });
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fetch threads still running see this and discard their responses.
        refreshing = false;
        // Writes the cache only when a response was accepted and needNewsCache is "1", and then
        // sets it to "0", so each "1" allows a single write.
        if (!(newsJson == null || newsJson.isEmpty()) && AppSettings.readSetting(cacheDir, "needNewsCache").equals("1")) {
            AppSettings.writeFile("newsCache.dat", newsJson, cacheDir);
            AppSettings.writeSetting(cacheDir, "needNewsCache", "0");
        }
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TabLayout tabs = getActivity().findViewById(R.id.my_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Only events where getPosition() is 0 are handled. Two of them less than 400 ms apart
                // reload from page 0 with the same reset as pull-to-refresh.
                if (tab.getPosition() == 0) {
                    if (System.currentTimeMillis() - lastTabSelectTime < 400) {
                        swipeRefreshLayout.setRefreshing(true);
                        pageIndex = 0;
                        endFooterAdded = false;
                        newsItems.clear();
                        fetchNews();
                    } else {
                        // A single reselect, or the first of a pair, only scrolls to the top.
                        recyclerView.smoothScrollToPosition(0);
                    }
                    lastTabSelectTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Runs on the calling thread, which is the UI thread when called from fetchNews. loadImageInto
     * refreshes a file's lastModified on every read, so age counts from the last display, not the
     * download.
     */
    public final void deleteStaleImages() {
        List<File> rubbishImgs = new ArrayList<>();
        // delete images older than 14 days
        long expirePeriod = 14L * 24 * 60 * 60 * 1000;
        long nowMillis = System.currentTimeMillis();
        File imageDir = new File(cacheDir + File.separator + "NewsImages");
        // listFiles gives null when the folder does not exist yet, so nothing is deleted.
        File[] files = imageDir.listFiles();
        if (files != null) {
            for (File curFile : files) {
                if (nowMillis - curFile.lastModified() > expirePeriod) {
                    rubbishImgs.add(curFile);
                }
            }
        }
        for (File paddingDelete : rubbishImgs) {
            paddingDelete.delete();
        }
        rubbishImgs.clear();
    }


    /**
     * Downloads one image on its own thread, shrinks it to a box based on screenWidth and the row
     * type, saves it as PNG under NewsImages, and then asks the adapter to rebind the row it was
     * created for.
     */
    private class ImageDownloadTask extends Thread {
        String url;
        int type;
        NewsFragment.NewsAdapter adapter;
        int position;

        ImageDownloadTask(String url, int type, NewsFragment.NewsAdapter adapter, int position) {
            this.url = url;
            this.type = type;
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void run() {
            File imageDir = new File(cacheDir + File.separator + "NewsImages");
            // The file name comes from the url, so it matches the file loadImageInto reads. An
            // existing file skips the download completely.
            File img = new File(imageDir + File.separator + AppSettings.urlToFileName(url));
            if (!img.exists()) {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    float scaleRate = 0;
                    // Target boxes use integer math: type 2 is a third of the width by 10/16 of
                    // that, type 3 a third by 16/10, and others the full width by 10/16. The rate
                    // fits the width when the bitmap is at least as tall as the box shape, and
                    // fits the height otherwise. With screenWidth 1080, type 2 has a 360 x 225
                    // box: 720 x 720 gives 360/720 = 0.5, and 1000 x 400 gives 225/400 = 0.5625.
                    if (type == 2) {
                        if (bitmap.getWidth() > screenWidth / 3 || bitmap.getHeight() > screenWidth / 3 * 10 / 16) {
                            if (bitmap.getHeight() * screenWidth / bitmap.getWidth() >= screenWidth * 10 / 16) {
                                scaleRate = screenWidth / 3 / (float) bitmap.getWidth();
                            } else {
                                scaleRate = screenWidth / 3 * 10 / 16 / (float) bitmap.getHeight();
                            }
                        }
                    } else if (type == 3) {
                        if (bitmap.getWidth() > screenWidth / 3 || bitmap.getHeight() > screenWidth / 3 * 16 / 10) {
                            if (bitmap.getHeight() * screenWidth / bitmap.getWidth() >= screenWidth * 16 / 10) {
                                scaleRate = screenWidth / 3 / (float) bitmap.getWidth();
                            } else {
                                scaleRate = screenWidth / 3 * 16 / 10 / (float) bitmap.getHeight();
                            }
                        }
                    } else {
                        if (bitmap.getWidth() > screenWidth || bitmap.getHeight() > screenWidth * 10 / 16) {
                            if (bitmap.getHeight() * screenWidth / bitmap.getWidth() >= screenWidth * 10 / 16) {
                                scaleRate = screenWidth / (float) bitmap.getWidth();
                            } else {
                                scaleRate = screenWidth * 10 / 16 / (float) bitmap.getHeight();
                            }
                        }
                    }
                    // A rate of 0 means the bitmap fits already, and a rate of 1 or more is
                    // skipped, so images are never enlarged. A 500 x 800 type 1 bitmap on a 1080
                    // screen is taller than 675 but gets 1080/500 = 2.16, so it is saved unscaled.
                    if (scaleRate > 0 && scaleRate < 1) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleRate, scaleRate);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    if (!imageDir.exists()) {
                        // mkdir creates only the last folder level; its parent is the app files
                        // directory.
                        imageDir.mkdir();
                    }
                    if (bitmap != null) {
                        try (FileOutputStream fos = new FileOutputStream(img)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                        // The rebind runs on the UI thread, and binding reads the file just
                        // written.
                        recyclerView.post(new NotifyItemRunnable(this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        class NotifyItemRunnable implements Runnable {
            final ImageDownloadTask imageTask;
            NotifyItemRunnable(NewsFragment.ImageDownloadTask imgTask) {
                imageTask = imgTask;
            }

            @Override
            public void run() {
                // The position was fixed when parseNewsJson started the download.
                imageTask.adapter.refreshItem(imageTask.position);
            }
        }
    }

    public final void downloadImage(String url, NewsFragment.NewsAdapter adapter, int position, int type) {
        // When the setting "dispic" is "1", no download starts, and rows keep the placeholder.
        if (AppSettings.readSetting(cacheDir, "dispic").equals("1")) { return; }
        NewsFragment.ImageDownloadTask imageTask = new NewsFragment.ImageDownloadTask(url, type, adapter, position);
        imageTask.start();
    }

    public void loadImageInto(final ImageView imageView, final String url) {
        // A recycled view is bound again before an older decode ends: only the last url is shown.
        imageView.setTag(url);
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap;
                FileInputStream fis;
                File imageDir = new File(cacheDir + File.separator + "NewsImages");
                File img = new File(imageDir + File.separator + AppSettings.urlToFileName(url));
                if (img.exists()) {
                    try {
                        // Touching the file on each read keeps recently shown images out of
                        // deleteStaleImages.
                        img.setLastModified(System.currentTimeMillis());
                        fis = new FileInputStream(img);
                        bitmap = BitmapFactory.decodeStream(fis);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The bitmap is applied only if the view was not rebound to
                                // another url in the meantime.
                                if (url.equals(imageView.getTag())) {
                                    imageView.setClipToOutline(true);
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no file yet, the placeholder is set; the rebind after the download
                    // loads the real image.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageResource(R.drawable.image_holder);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    public final void parseNewsJson() {
        try {
            JSONObject newsObj = new JSONObject(newsJson);
            JSONArray newsArray = newsObj.getJSONArray("list");
            // pageIndex is updated before the entries are processed, so the next fetch asks for
            // the page after this one.
            pageIndex = newsObj.getInt("pos");
            // An empty newsItems marks a fresh run, so old rows and any footer are dropped before
            // the new ones are placed.
            if (newsItems.size() == 0) {
                adapter.clearItems();
            }
            int currentNewsBase = adapter.getItemCount();
            for (int newsIndex = 0; newsIndex < newsArray.length(); newsIndex++) {
                // Positions for later refresh: with 21 rows (20 news plus the loading footer),
                // entry 0 takes position 20 where the footer was, and entry k takes 20 + k. With
                // an empty adapter, entry k takes position k.
                int newsPosition = currentNewsBase > 0 ? (currentNewsBase - 1 + newsIndex) : newsIndex;
                JSONObject obj = newsArray.getJSONObject(newsIndex);
                if (obj.getInt("type") == 3) {
                    JSONArray jsonArray = obj.getJSONArray("p");
                    downloadImage(jsonArray.getString(0), adapter, newsPosition, 3);
                    downloadImage(jsonArray.getString(1), adapter, newsPosition, 3);
                    downloadImage(jsonArray.getString(2), adapter, newsPosition, 3);
                } else if (obj.getInt("type") == 1 || obj.getInt("type") == 2) {
                    // Types 1 and 2 pass their own type, which picks the scaling box in
                    // ImageDownloadTask.
                    downloadImage(obj.getString("p"), adapter, newsPosition, obj.getInt("type"));
                }
                newsItems.add(obj);
            }
            // Downloads are already running, and their refreshes target the positions this call
            // creates.
            adapter.setItems(newsItems);
        } catch (JSONException e) {
            Log.e("ContentValues", "an error occured when collect crash info", e);
        }
    }

    public final void fetchNews() {
        refreshing = true;
        fetching = true;
        new Thread() {
            @Override
            public void run() {
                // Posts action=top, the app version, the current pageIndex as pos and an empty
                // token to appNews.php on the host from AppSettings.
                String news = HttpUtil.post("https://"
                        + AppSettings.getHost(getActivity())
                        + "/appNews.php", "action=top&appVer=" + getString(R.string.app_version)+"&pos="+pageIndex+"&token=");
                // The response is accepted only if "type" appears after its first character and
                // the fragment has not been destroyed.
                if (news.indexOf("type") > 0 && refreshing) {
                    newsJson = news;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // fetching is cleared on the UI thread in both outcomes, which lets a
                            // tap on the loading footer retry.
                            fetching = false;
                            swipeRefreshLayout.setRefreshing(false);
                            parseNewsJson();
                            loadingMore = false;

                        }
                    });
                } else if (refreshing) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fetching = false;
                            Toast.makeText(getActivity(), "获取资源失败", Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }.start();
        // Runs at once on this thread without waiting for the response, and only for page 0,
        // meaning a first load or a refresh.
        if (pageIndex == 0) {
            deleteStaleImages();
        }
    }
}
