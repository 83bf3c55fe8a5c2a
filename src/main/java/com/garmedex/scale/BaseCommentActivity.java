/*
 * Adds a slide-up comment panel, shown over a blurred snapshot of the current screen, to any
 * subclass activity. showCommentView tags the panel with its FeedItem, resets paging and adds the
 * background and panel to root. The end of the up animation makes both views visible, and the end
 * of the down animation removes them again. The shared comments list backs the adapter:
 * CommentTask fills it page by page from cPage, while sendComment appends a local entry at once,
 * posts it, then raises the feed's comment count and notifies the FeedUIChange listener.
 * commentAnimRun makes show and hide calls do nothing while an animation runs.
 */
package com.garmedex.scale;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.adapter.CommentAdapter;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Comment;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 文件描述：定义包含了评论view的 Activity
 */

public abstract class BaseCommentActivity extends BaseBottomMenuActivity {

    protected CommentAdapter commentAdapter;
    private AsyncTask<String, Void, Respond> cTask;
    private Animation cBgFadeInAnimation;
    private Animation cBgFadeOutAnimation;
    private View cBackground;
    private ImageView cPhoto;
    private Bitmap cBitmap;
    private View vComment;
    /**
     * Backs commentAdapter through the same instance; it is cleared when a page-1 load starts and
     * appended to by each loaded page and each sent comment.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    private RTPullListView lvComments;
    private View llTip;
    /**
     * Set true when either panel animation starts and false when it ends, in commentListener.
     */
    private boolean commentAnimRun;
    /**
     * Full-size panel layout with a top margin of one eighth of the screen height, e.g. 1600
     * pixels tall gives a 200-pixel strip of blurred background above the panel.
     */
    private RelativeLayout.LayoutParams params;
    /**
     * Next page to request: 1 after a refresh or showCommentView, and one higher after each reply
     * that parses.
     */
    private int cPage = 1;
    /**
     * True from a CommentTask's onPreExecute to its onPostExecute; stops a scroll to the end from
     * starting a second load.
     */
    private boolean isLoading;
    /**
     * Set when a page comes back with fewer than 20 comments; it blocks further loads on scroll
     * until a refresh or showCommentView resets it.
     */
    private boolean loadedAll;
    private Animation commentUpAnimation;
    private Animation commentDownAnimation;
    private FeedUIChange feedUIChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initCommentView();
    }

    /**
     * Builds the panel, background and listeners once from onCreate; the views are not attached to
     * root until showCommentView adds them.
     */
    public void initCommentView() {

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = CONSTANTS.SCREEN_HEIGHT / 8;
        commentUpAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_up);
        // Both panel animations share commentListener, which tells them apart in onAnimationEnd;
        // the background fades have no listener.
        commentUpAnimation.setAnimationListener(commentListener);
        commentDownAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_down);
        commentDownAnimation.setAnimationListener(commentListener);
        cBgFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_bg_fade_in);
        cBgFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_bg_fade_out);

        vComment = View.inflate(this, R.layout.comment_2, null);
        // Starting INVISIBLE keeps isCommentShowing false until the up animation has ended.
        vComment.setVisibility(View.INVISIBLE);
        cBackground = View.inflate(this, R.layout.blur_gray_background, null);
        cBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCommentView();
            }
        });
        cPhoto = (ImageView) cBackground.findViewById(R.id.ivPhoto);

        commentAdapter = new CommentAdapter(this, comments);
        lvComments = (RTPullListView) vComment.findViewById(R.id.lvComments);
        lvComments.setAdapter(commentAdapter);
        final EditText etContent = (EditText) vComment.findViewById(R.id.etContent);
        etContent.setTypeface(getTypeface());

        View view = lvComments.getHeaderView();
        llTip = view.findViewById(R.id.llTip);

        ((TextView) view.findViewById(R.id.tvText1)).setTypeface(getTypeface());
        ((TextView) view.findViewById(R.id.tvText2)).setTypeface(getTypeface());

        // A refresh cancels any running load and restarts at page 1 with paging allowed again, so
        // the new task's onPreExecute clears the list first.
        lvComments.setonRefreshListener(new RTPullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (cTask != null) {
                    cTask.cancel(true);
                }
                cPage = 1;
                loadedAll = false;
                // The task reads the FeedItem that showCommentView stored as the panel's tag.
                cTask = new CommentTask((FeedItem) vComment.getTag());
                runTask(cTask, "");
            }
        });
        lvComments.setOnScrollStopAndEndListener(new RTPullListView.OnScrollStopAndEndListener() {
            @Override
            public void onEndAndStopScroll() {
                // Loads the next page only when no load is running and the last page was not
                // short.
                if (!isLoading && !loadedAll) {
                    cTask = new CommentTask((FeedItem) vComment.getTag());
                    runTask(cTask, "");
                }
            }
        });

        llTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etContent.requestFocus();
                // The keyboard is requested 300 ms after focus is requested, not in the same
                // click. The timer's thread ends once it has run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etContent, 0);
                        timer.cancel();
                    }
                }, 300);
            }
        });

        Button btSendCmmt = (Button) vComment.findViewById(R.id.btSendCmmt);
        btSendCmmt.setTypeface(getTypeface());
        btSendCmmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment(etContent);
            }
        });
    }

    /**
     * Empty text only shows a toast. Otherwise the comment is shown locally with id -1 at once,
     * and the server's comment_id replaces that only if the reply parses; on failure the local
     * entry stays with -1 and the count is not raised.
     */
    private void sendComment(EditText etContent) {
        final FeedItem item = (FeedItem) vComment.getTag();

        final String content = etContent.getEditableText().toString();
        if (content.equals("")) {
            ToastUtil.show(R.string.please_input_comment);
        } else {
            UIUtil.hideKeyboard(this, etContent);

            final Comment comment = new Comment();
            comment.setComment_id(-1);
            comment.setNickname(UserInfoMrg.getInstance().getLoginInfo().getNickname());
            comment.setAvatar(UserInfoMrg.getInstance().getLoginInfo().getAvatar());
            // Seconds since the epoch, e.g. 5999 ms gives 5.
            comment.setDateline(System.currentTimeMillis() / 1000);
            comment.setMessage(content);
            comment.setUUID(UserInfoMrg.getInstance().getLoginInfo().getUUID());
            comments.add(comment);
            commentAdapter.notifyDataSetChanged();

            etContent.setText("");
            // The list now has at least one entry, so the empty-list tip goes.
            if (llTip.getVisibility() == View.VISIBLE) {
                llTip.setVisibility(View.GONE);
            }

            // item and content are captured at send time, so the reply updates the feed that was
            // sent to even if the panel is tagged with another feed meanwhile.
            AsyncTask<String, Void, Respond> task = new AsyncTask<String, Void, Respond>() {
                @Override
                protected Respond doInBackground(String... params) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("feed_id", "" + item.getFeed_id());
                    map.put("message", content);
                    map.put("service", "Feed_Comment.UploadComment");
                    return UrlFormat.post(map);
                }

                @Override
                protected void onPostExecute(Respond result) {
                    super.onPostExecute(result);
                    // The count rises only once the comment_id has been read from the reply's data
                    // object.
                    if (JsonUtil.isRespondSuccss(result)) {
                        try {
                            JSONObject object = new JSONObject(result.getData());
                            object = object.getJSONObject("data");
                            comment.setComment_id(object.getInt("comment_id"));
                            item.setComments_num(item.getComments_num() + 1);
                            if (feedUIChange != null) {
                                feedUIChange.uiChange();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            runTask(task, "");
        }
    }

    /**
     * Lowers the tagged feed's comment count by one and sets the tip from the list as it stands
     * when called; it does not change comments itself.
     */
    public void changeCommentNum() {
        setTipUI();
        FeedItem item = (FeedItem) vComment.getTag();
        item.setComments_num(item.getComments_num() - 1);
        if (feedUIChange != null) {
            feedUIChange.uiChange();
        }
    }


    /**
     * Takes a fresh background snapshot, tags the panel with the feed, resets paging and cancels
     * any running load before attaching the views.
     */
    public void showCommentView(FeedItem item) {
        if (commentAnimRun)
            return;
        updateCommentBlur();
        vComment.setTag(item);
        commentAdapter.setFeed_id(item.getFeed_id());
        cPage = 1;
        loadedAll = false;
        if (cTask != null) {
            cTask.cancel(true);
        }
        cTask = new CommentTask(item);
        lvComments.goLoading();
        vComment.setVisibility(View.INVISIBLE);
        cBackground.setVisibility(View.INVISIBLE);
        // The background is added before the panel so the panel draws on top of it.
        root.addView(cBackground);
        root.addView(vComment, params);
        cBackground.startAnimation(cBgFadeInAnimation);
        vComment.startAnimation(commentUpAnimation);
    }

    /**
     * The views stay attached until the down animation ends; commentListener removes them then.
     */
    public void hideCommentView() {
        if (commentAnimRun)
            return;
        cBackground.startAnimation(cBgFadeOutAnimation);
        vComment.startAnimation(commentDownAnimation);
    }

    /**
     * INVISIBLE from the show call until the up animation ends, and again once the down animation
     * ends.
     */
    public boolean isCommentShowing() {
        return vComment.getVisibility() != View.INVISIBLE;
    }

    /**
     * The old bitmap is recycled only after the ImageView holds the new one, so it never shows a
     * recycled bitmap.
     */
    public void updateCommentBlur() {
        Bitmap newBitmap = BitmapUtil.getActivityBackgroundBm(this);
        cPhoto.setImageBitmap(newBitmap);
        BitmapUtil.recycle(cBitmap);
        cBitmap = newBitmap;
    }

    /**
     * Loads one page of comments for its feed; its callbacks read and update the activity's cPage,
     * isLoading, loadedAll and comments.
     */
    private class CommentTask extends AsyncTask<String, Void, Respond> {

        private FeedItem item;

        public CommentTask(FeedItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            // Only a first-page load clears the list; later pages append to it.
            if (cPage == 1) {
                comments.clear();
                commentAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("service", "Feed_Comment.GetCommentList");
            map.put("feed_id", "" + item.getFeed_id());
            map.put("page", "" + cPage);
            map.put("perpage", "99");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            // Only a first-page load ends the pull-to-refresh indicator.
            if (cPage == 1) {
                lvComments.onRefreshComplete();
            }

            if (JsonUtil.isRespondSuccss(result)) {
                try {
                    JSONObject object = new JSONObject(result.getData());
                    object = object.getJSONObject("data");

                    Gson gson = new Gson();
                    // A missing comments key gives an empty string from optString, which Gson
                    // turns into null; the code below treats null as no comments.
                    List<Comment> list = gson.fromJson(object.optString("comments"), new TypeToken<List<Comment>>() {
                    }.getType());
                    if (list != null && list.size() > 0) {
                        comments.addAll(list);
                        commentAdapter.notifyDataSetChanged();
                    }

                    // The tip shows only when the first page is empty; any other reply that parses
                    // hides it.
                    if (cPage == 1 && (list == null || list.size() == 0)) {
                        llTip.setVisibility(View.VISIBLE);
                    } else {
                        llTip.setVisibility(View.GONE);
                    }

                    // E.g. 12 comments sets loadedAll, 20 leaves paging open, and a null list
                    // leaves it unchanged while cPage still advances.
                    if (list != null && list.size() < 20) {
                        loadedAll = true;
                    }
                    cPage++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared even when the reply fails or does not parse; cPage is then not advanced, so
            // the next load asks for the same page.
            isLoading = false;
        }
    }

    private Animation.AnimationListener commentListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            commentAnimRun = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Matches by identity against the two stored animations; the down end detaches both
            // views, the up end shows them.
            if (animation.equals(commentDownAnimation)) {
                vComment.setVisibility(View.INVISIBLE);
                cBackground.setVisibility(View.INVISIBLE);
                root.removeView(vComment);
                root.removeView(cBackground);
            } else if (animation.equals(commentUpAnimation)) {
                vComment.setVisibility(View.VISIBLE);
                cBackground.setVisibility(View.VISIBLE);
            }
            commentAnimRun = false;
        }
    };

    /**
     * Back closes the bottom menu first, then the comment panel, and otherwise goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isShowing()) {
                hideBottomWindow();
                return true;
            } else if (isCommentShowing()) {
                hideCommentView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Shows the empty-list tip exactly when comments is empty.
     */
    public void setTipUI() {
        if (comments.size() == 0) {
            llTip.setVisibility(View.VISIBLE);
        } else {
            llTip.setVisibility(View.GONE);
        }
    }


    /**
     * Holds one listener, replaced by each call; with null, count changes are not reported.
     */
    public void setFeedUIChange(FeedUIChange feedUIChange) {
        this.feedUIChange = feedUIChange;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the last background snapshot that updateCommentBlur kept.
        BitmapUtil.recycle(cBitmap);
    }

    /**
     * 定义接口刷新接口
     */
    public interface FeedUIChange {
        /**
         * Called after a sent comment gets its server id and after changeCommentNum.
         */
        void uiChange();
    }
}
