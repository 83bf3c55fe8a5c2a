/*
 * Searches feeds by keyword and shows the results, page by page, in a pull-to-refresh list. The
 * Enter key in etSearch asks the list to start loading. onRefresh resets paging and runs FeedTask,
 * and onEndAndStopScroll requests the next page after a scroll stops at the end. FeedTask posts
 * the page number, a page size of 10 and the keyword; page 1 replaces the results and later pages
 * append. The flags isLoading, hasLoadAll and isRefresh, together with page, coordinate these
 * entry points.
 */
package com.garmedex.scale;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.garmedex.scale.adapter.FeedAdapter;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.recorder.SoundPlayer;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFeedActivity extends BaseFeedActivity implements View.OnClickListener,
        RTPullListView.OnRefreshListener, RTPullListView.OnScrollStopAndEndListener {
    private RTPullListView listView;
    private List<FeedItem> list = new ArrayList<FeedItem>();
    private FeedAdapter adapter;
    /**
     * isLoading covers onPreExecute to onPostExecute; hasLoadAll marks a short page; isRefresh,
     * set by onRefresh, makes responses call onRefreshComplete.
     */
    private boolean isLoading, hasLoadAll, isRefresh;
    /**
     * Inflated once and attached only while more pages may follow.
     */
    private View footerView;
    /**
     * The most recent FeedTask, so onRefresh can cancel it.
     */
    private FeedTask task;
    /**
     * Pages are 1-based and the counter goes up after each successful response.
     */
    private int page = 1;
    private EditText etSearch;

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_search_feed);
        findViewById(R.id.ibLeft).setOnClickListener(this);
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.setTypeface(getTypeface());
        etSearch.setOnKeyListener(onKeyListener);
        listView = (RTPullListView) findViewById(R.id.listView);
        listView.setonRefreshListener(this);
        listView.setOnScrollStopAndEndListener(this);
        footerView = getLayoutInflater().inflate(R.layout.item_footer, null);
    }

    @Override
    public void initData() {
        // The adapter shares the same list instance, so FeedTask changes that list in place and
        // then notifies the adapter.
        adapter = new FeedAdapter(getContext(), list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finishThisActivity();
                break;
        }
    }

    private class FeedTask extends AsyncTask<String, Void, Respond> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("service", "Feed_Info.SearchByKeyword");
            // The page size of 10 must match the full-page check in onPostExecute.
            map.put("page", page + "");
            map.put("perpage", "10");
            // The keyword is read on the background thread when the request is built.
            map.put("keyword", etSearch.getEditableText().toString());
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);

            if (isRefresh)
                listView.onRefreshComplete();
            // The keyboard is hidden after every response, whether it succeeded or failed.
            UIUtil.hideKeyboard(getContext(), etSearch);

            ImpData impData = JsonUtil.handleRepond(result, "feeds");
            // On failure, page and list stay as they were and isLoading is cleared, so a later
            // scroll or refresh can try again.
            if (impData.isSuccess()) {
                Gson gson = new Gson();
                List<FeedItem> tempList = gson.fromJson(impData.getData(),
                        new TypeToken<List<FeedItem>>() {
                        }.getType());
                // Page 1 replaces the current results, even when it is empty, and later pages
                // append.
                if (page == 1) {
                    list.clear();
                }
                if (tempList != null && tempList.size() > 0) {
                    list.addAll(tempList);
                }
                adapter.notifyDataSetChanged();
                // Example: 10 items keep the footer and page goes to 2; a later page of 7 sets
                // hasLoadAll and removes the footer. The count checks keep at most one footer.
                if (tempList != null && tempList.size() == 10) {
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView);
                } else {
                    hasLoadAll = true;
                    if (listView.getFooterViewsCount() == 1)
                        listView.removeFooterView(footerView);
                }
                // The page counter advances only after a successful response.
                page++;
            }
            isLoading = false;
        }
    }

    @Override
    public void onEndAndStopScroll() {
        // Skips the request while one is running or after a short page.
        if (!isLoading && !hasLoadAll) {
            task = new SearchFeedActivity.FeedTask();
            runTask(task, "");
        }
    }

    @Override
    public void onRefresh() {
        // A load still running is cancelled, so it cannot land after the reset of page.
        if (task != null)
            task.cancel(true);
        isRefresh = true;
        page = 1;
        hasLoadAll = false;
        task = new SearchFeedActivity.FeedTask();
        runTask(task, "");
    }

    /**
     * Exposes the base class's soundPlayer.
     */
    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    @Override
    public void changeFont() {

    }

    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-up is handled, and returning false lets the EditText process the key as
            // usual.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER: // 虚拟键盘回车监听，可用来完成搜索等的操作
                        // An empty keyword shows a toast instead of starting a search.
                        if (etSearch.getEditableText().toString().equals(""))
                            showToast("搜索内容不能为空");
                        else
                            listView.goLoading();
                        break;
                }
            }
            return false;
        }
    };
}
