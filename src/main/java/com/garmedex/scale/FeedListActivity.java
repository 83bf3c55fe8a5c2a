/*
 * Shows a paged list of feed items in a pull-to-refresh list, loaded from one of three services: a
 * group's feed, the feed shared with another member, or the GetListByLove list. Reaching the end
 * of the list runs FeedLoveTask for the next page, while pull-to-refresh cancels any running task
 * and restarts from page 1. The task and both callbacks share page, isLoading and hasLoadAll:
 * isLoading blocks overlapping loads, a short page sets hasLoadAll, and page only advances after a
 * successful response. An empty-state tip, llTip, is shown only for the TYPE_FROM_LOVELIST list
 * when it has nothing.
 */
package com.garmedex.scale;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.garmedex.scale.adapter.FeedAdapter;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.recorder.SoundPlayer;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedListActivity extends BaseFeedActivity implements View.OnClickListener, RTPullListView.OnRefreshListener, RTPullListView.OnScrollStopAndEndListener {
    /**
     * type selects the title and the service; TYPE_FROM_USER titles from the "name" extra and,
     * unless the member flag is set, loads the same service as TYPE_FROM_LOVELIST.
     */
    public static final int TYPE_FROM_USER = 0;
    public static final int TYPE_FROM_LOVELIST = 1;
    public static final int TYPE_FROM_GROUP = 2;
    private RTPullListView listView;
    private FeedAdapter adapter;
    private List<FeedItem> list = new ArrayList<FeedItem>();
    /**
     * 1-based page number of the next request; onRefresh resets it and each successful load
     * advances it.
     */
    private int page = 1;
    private View footerView;
    private boolean isLoading;
    private boolean hasLoadAll;
    private boolean isRefresh;
    private FeedLoveTask task;
    private int type;
    private Group group;
    private Member member;
    public View llTip;

    @Override
    protected void onResume() {
        super.onResume();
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
        setContentView(R.layout.activity_love_list);
        type = getIntent().getIntExtra("type", TYPE_FROM_LOVELIST);
        group = (Group) getIntent().getSerializableExtra("group");
        // Empty Group and Member objects replace absent extras, so the later getter calls always
        // have an object.
        if (group == null) {
            group = new Group();
        }
        member = (Member) getIntent().getSerializableExtra("member");
        if (member == null) {
            member = new Member();
        }
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setTypeface(getTypeface());
        if (type == TYPE_FROM_LOVELIST) {
            tvTitle.setText("我的收藏");
        } else if (type == TYPE_FROM_GROUP) {
            tvTitle.setText(group.getGroupname());
        } else {
            tvTitle.setText(getIntent().getStringExtra("name"));
        }
        // The MemberDetailActivity flag overrides any title set above with the member's alias, or
        // the nickname when the alias is empty; the same flag also picks the service in
        // doInBackground.
        if (getIntent().getBooleanExtra(MemberDetailActivity.class.getSimpleName(), false)) {
            if (member.getAlias().equals("")) {
                tvTitle.setText(member.getNickname());
            } else {
                tvTitle.setText(member.getAlias());
            }
        }

        findViewById(R.id.ibLeft).setOnClickListener(this);
        listView = (RTPullListView) findViewById(R.id.listView);
        listView.setonRefreshListener(this);
        listView.setOnScrollStopAndEndListener(this);
        View headerView = listView.getHeaderView();
        llTip = headerView.findViewById(R.id.llTip);
        TextView tvText = (TextView) headerView.findViewById(R.id.tvText);
        tvText.setTypeface(getTypeface());
        // Inflated once; onPostExecute adds or removes it depending on whether more pages may
        // follow.
        footerView = getLayoutInflater().inflate(R.layout.item_footer, null);
    }

    @Override
    public void initData() {
        adapter = new FeedAdapter(getContext(), list, FeedAdapter.FROM.LOVE_LIST_ACTIVITY);
        listView.setAdapter(adapter);
        listView.goLoading();
        // Before the first load, the favourite count saved with the login info decides whether the
        // tip shows for the TYPE_FROM_LOVELIST list.
        int num = UserInfoMrg.getInstance().getLoginInfo().getFav_num();
        if (type == TYPE_FROM_LOVELIST) {
            if (num <= 0) {
                llTip.setVisibility(View.VISIBLE);
            } else {
                llTip.setVisibility(View.GONE);
            }
        } else {
            llTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                finishThisActivity();
                break;
        }
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    @Override
    public void changeFont() {

    }

    @Override
    public void onEndAndStopScroll() {
        // The guard keeps a second page load from starting while one runs or after the last page.
        if (!isLoading && !hasLoadAll) {
            task = new FeedLoveTask();
            runTask(task, "");
        }
    }

    @Override
    public void onRefresh() {
        // A next-page load still running is cancelled, so it cannot land after the reset of page.
        if (task != null) {
            task.cancel(true);
        }
        // isRefresh makes onPostExecute call onRefreshComplete to close the pull header.
        isRefresh = true;
        page = 1;
        hasLoadAll = false;
        task = new FeedLoveTask();
        runTask(task, "");
    }

    private class FeedLoveTask extends AsyncTask<String, Void, Respond> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the request, so onEndAndStopScroll sees it at once.
            isLoading = true;
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("page", page + "");
            // The page size of 10 must match the size check in onPostExecute that detects the last
            // page.
            map.put("perpage", "10");
            // The member flag takes precedence over type when picking the service.
            if (getIntent().getBooleanExtra(MemberDetailActivity.class.getSimpleName(), false)) {
                map.put("other_UUID", member.getUUID());
                map.put("service", "Feed_Info.GetSameGroupFeedList");
            } else {
                if (type == TYPE_FROM_GROUP) {
                    map.put("service", "Feed_Info.GetListByGroup");
                    map.put("group_id", group.getGroup_id() + "");
                } else {
                    map.put("service", "Feed_Info.GetListByLove");
                }
            }
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            if (isRefresh) {
                listView.onRefreshComplete();
            }
            ImpData data = JsonUtil.handleRepond(result, "feeds");
            if (data.isSuccess()) {
                Gson gson = new Gson();
                List<FeedItem> tempList = gson.fromJson(data.getData(), new TypeToken<List<FeedItem>>() {
                }.getType());
                if (tempList == null) {
                    tempList = new ArrayList<FeedItem>();
                }

                // Page 1 replaces the list contents; later pages are appended.
                if (page == 1) {
                    list.clear();
                }
                if (tempList.size() > 0) {
                    list.addAll(tempList);
                }
                adapter.notifyDataSetChanged();

                // An empty first page shows the tip only for the TYPE_FROM_LOVELIST list.
                if (page == 1 && (tempList == null || tempList.size() == 0)) {
                    if (type == TYPE_FROM_LOVELIST) {
                        llTip.setVisibility(View.VISIBLE);
                    } else {
                        llTip.setVisibility(View.GONE);
                    }
                } else {
                    llTip.setVisibility(View.GONE);
                }

                // A group feed never shows the tip, whatever the checks above decided.
                if (type == TYPE_FROM_GROUP) {
                    llTip.setVisibility(View.GONE);
                }

                // A page shorter than the page size means there is nothing more to load
                if (tempList == null || tempList.size() != 10) {
                    hasLoadAll = true;
                    if (listView.getFooterViewsCount() == 1) {
                        listView.removeFooterView(footerView);
                    }
                } else {
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView);
                    }
                }

                // A failed response leaves page unchanged, so the next scroll to the end asks for
                // the same page again.
                page++;
            }
            // Cleared on success and failure alike, so a failed load does not block further
            // scrolling.
            isLoading = false;
        }
    }


}
