/*
 * Shows one news article as a locally built HTML page inside a WebView. The constructor picks the
 * item from the selected feed by pager position and starts a background task. That task may
 * preload or extract the article, then chooses one of three raw HTML templates from the image size
 * and feed type. It fills the template's ES_ markers in loadHtmlContent and the finished string is
 * loaded on the UI thread. Taps on images open the activity's gallery, taps on links to stored
 * articles jump to them, and every other navigation goes to an external app; onRelease tears the
 * view down.
 */
package com.talvetra.dailyaha.tile.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talvetra.dailyaha.ArticleActivity;
import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.provider.BaseDbProvider;
import com.talvetra.dailyaha.news.threads.ExtractNewsThread;
import com.talvetra.dailyaha.news.threads.PreloadFBNewsThread;
import com.talvetra.dailyaha.news.threads.PreloadNewsThread;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.NpWebView;
import com.talvetra.dailyaha.views.NpWebView.OnScrollChangedCallback;
import com.talvetra.utils.DateUtils;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.ImageHelper;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.content_extractor.ContentPosStruct;
import com.talvetra.utils.content_extractor.HTMLAnalyzer;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class NewsArticleView extends LinearLayout implements ArticleView, OnTouchListener {

    public final static String ACTION_LOAD_URL = "com.talvetra.dailyaha.views.ACTION_LOAD_URL";
    private NpWebView mWebView = null;
    private ProgressBar mProgressBar = null;
    /**
     * Held weakly; onRelease clears it, after which the script callbacks find no activity and do
     * nothing.
     */
    private WeakReference<Activity> mCallbackRef = null;
    /**
     * Application context, used to start the browser intent and the preload threads; onRelease
     * sets it to null.
     */
    private Context mContext;

    NewsNode mNode = null;

    /**
     * Chosen by the background task before loadHtmlContent runs: news by default, news_header for
     * wide images, news_facebook for feeds of Facebook type or above.
     */
    private int mTemplateRes = R.raw.news;
    private OnScrollChangedCallback mScrollCallback = null;
    /**
     * Image size recorded by the background task; it appears only in the debug header text.
     */
    private int mItemImageWidth = 0;
    private int mItemImageHeight = 0;

    /**
     * Y position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a scroll.
     */
    private int mTouchY = 0;

    public final static String READABILITY_TOKEN = "YOUR_READABILITY_TOKEN";
    public final static String READABILITY_URL = "https://readability.com/api/content/v1/parser?url=%1$s&token=%2$s";

    /**
     * The context must be an ArticleActivity, since it is cast both to Activity and to the scroll
     * callback. position indexes FeedManager's selected feed news list, and loading starts at
     * once.
     */
    public NewsArticleView(Context context, int position) {
        super(context);
        mContext = context.getApplicationContext();
        mCallbackRef = new WeakReference<Activity>((Activity) context);
        mScrollCallback = (ArticleActivity) context;

        View view = LayoutInflater.from(context).inflate(R.layout.article_news,
                null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        mWebView = (NpWebView) this.findViewById(R.id.np_web);
        mProgressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        mWebView.setOnScrollChangedCallback(mScrollCallback);
        mWebView.setWebChromeClient(new NpWebChromeClient());
        mWebView.setWebViewClient(new NpWebViewClient());
        // Exposes this view's @JavascriptInterface methods to page script under the name
        // DescContentView.
        mWebView.addJavascriptInterface(this, "DescContentView");
        WebSettings setting = mWebView.getSettings();
        // Images stay blocked while the page is parsed; NpWebViewClient.onPageFinished turns both
        // settings back on.
        setting.setLoadsImagesAutomatically(false);
        setting.setBlockNetworkImage(true);
        mWebView.setOnTouchListener(this);

        mNode = FeedManager.getInstance().getSelectedFeedNews().get(position);
        loadHtml(mNode);
    }

    /*
     * Called from the page script; forwards to the article activity.
     */
    @JavascriptInterface
    public void doOpenWeb() {
        // Script calls arrive off the UI thread and the activity may already be gone, in which
        // case nothing happens.
        Activity act = mCallbackRef.get();
        if (act != null) {
            ArticleActivity articleAct = (ArticleActivity) act;
            articleAct.doOpenWeb();
        }
    }

    @JavascriptInterface
    public void doOpenExternalLink() {
        Activity act = mCallbackRef.get();
        if (act != null) {
            ArticleActivity articleAct = (ArticleActivity) act;
            articleAct.doOpenExternalLink();
        }
    }

    /**
     * Keeps the WebView invisible from page start to page finish, re-enables image loading once
     * the page is done, and never lets the WebView navigate by itself.
     */
    protected class NpWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            WebSettings setting = view.getSettings();
            setting.setLoadsImagesAutomatically(true);
            mWebView.getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);

            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL the page tries to open becomes an ACTION_VIEW intent. NEW_TASK is required
            // because mContext is the application context. Failures such as no matching app are
            // swallowed, and returning true keeps the WebView on the article.
            try {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(browserIntent);
            } catch (Exception e) {
            }
            return true;
        }
    }

    protected class NpWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows the bar on the first progress report and hides it again at 100, so each load
            // shows it once.
            if (mProgressBar.getVisibility() == View.GONE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mProgressBar.setProgress(newProgress);
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url,
                                           boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }

    }

    /**
     * Builds the full HTML page for item by reading the current template and filling its ES_
     * markers in order. It returns an empty string if the activity is gone. Markers ending in ">"
     * mark an element whose text is inserted just before the next "<". The other markers are bare
     * tokens, replaced in place over their own length.
     */
    protected String loadHtmlContent(NewsNode item, String rContent) {
        Activity activity = mCallbackRef.get();

        if (activity == null) {
            return "";
        }
        // 1.Load Template
        StringBuffer contents = new StringBuffer();
        // The raw template is read line by line and readLine drops the line breaks, so the page
        // becomes one line. On a read error the buffer is emptied, every marker lookup then fails,
        // and the result is an empty page.
        InputStream inputStream = getResources().openRawResource(mTemplateRes);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream));

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                contents.append(line);
            }
        } catch (IOException e) {
            contents.setLength(0);
        } finally {
            try {
                reader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 2. Change Title
        int spos = contents.indexOf("ES_Title01\">");
        // Example: in <div id="ES_Title01"></div> the title is inserted before "</div>". In debug
        // mode it is prefixed with the preload state, e.g. "[2]Headline".
        if (spos != -1) {
            int epos = contents.indexOf("<", spos);

            String src;
            int status = item.getPreloadState();
            if (TileManager.isDebugMode()) {
                src = "[" + status + "]" + item.getTitle();
            } else {
                src = item.getTitle();
            }
            contents.insert(epos, TextUtils.htmlEncode(String.valueOf(src)));
        }

        // Change Header
        spos = contents.indexOf("ES_FAV_TITLE\">");
        // Source name precedence: author, then the "source" extra, then fb_src_name if it differs
        // from the title. The parent feed title is used when all of these are empty. E.g. author
        // "Ann" with source "Wire" gives "Wire".
        if (spos != -1) {
            String src = item.getAuthor();
            String extraSource = item.getExtra("source");
            if (!TextUtils.isEmpty(extraSource)) {
                src = extraSource;
            }
            String fbFrom = item.getExtra("fb_src_name");
            if (!TextUtils.isEmpty(fbFrom)) {
                if (!item.getTitle().equals(fbFrom)) {
                    src = fbFrom;
                }
            }
            if (src == null || src.length() == 0) {
                src = item.getParent().getTitle();
            }

            // Debug only: prefixes the image size and a third of the screen width, the threshold
            // used to pick the header template, e.g. "(400,300;360)".
            if (TileManager.isDebugMode()) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                screenWidth /= 3;
                src = "(" + mItemImageWidth + "," + mItemImageHeight + ";"
                        + screenWidth + ")" + src;
            }

            int epos = contents.indexOf("<", spos);
            contents.insert(epos, TextUtils.htmlEncode(String.valueOf(src)));
        }

        // 3. Change Date
        spos = contents.indexOf("ES_DATE\">");
        if (spos != -1) {
            String dateStr = DateUtils.getNewsSurvivalDate(activity,
                    item.getUpdateDate());

            int epos = contents.indexOf("<", spos);
            // The date string is inserted without HTML encoding, unlike the title and source.
            contents.insert(epos, dateStr);
        }

        // 4.for html Url.
        spos = contents.indexOf("ES_SRC_URL");
        if (spos != -1) {
            // 10 is the length of "ES_SRC_URL"; every replace below uses its own marker's length
            // in the same way.
            contents.replace(spos, spos + 10, item.getHtmlUrl());
        }

        // 5.for html css file
        spos = contents.indexOf("ES_CSS_FILE");
        if (spos != -1) {
            String cssFileName;
            // Only the normal size class gets normal_style.css; small, large, xlarge and undefined
            // layouts all use large_style.css.
            switch (getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    cssFileName = "normal_style.css";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    cssFileName = "large_style.css";
                    break;
                default:
                    cssFileName = "large_style.css";
                    break;
            }
            contents.replace(spos, spos + 11, cssFileName);
        }

        // 6.for favicon img
        spos = contents.indexOf("ES_FAV_SRC");
        if (spos != -1) {
            String src;
            String host = Uri.parse(item.getHtmlUrl()).getHost();
            // The favicon URL is built from the host of the article link.
            src = String.format("http://www.google.com/s2/favicons?domain=%1$s", host);

            int epos = contents.indexOf("<", spos);
            contents.replace(spos, spos + 10, src);
        }

        // 7.for main body img
        int imgWidth = item.getIntExtra("width", 250);
        int imgHeight = item.getIntExtra("height", 250);

        spos = contents.indexOf("ES_IMG_WIDTH");
        if (spos != -1) {
            int epos = spos, oriLen = 12;
            contents.replace(epos, epos + oriLen, Integer.toString(imgWidth)
                    + "px");
        }

        spos = contents.indexOf("ES_IMG_HEIGHT");
        if (spos != -1) {
            int epos = spos, oriLen = 13;
            contents.replace(epos, epos + oriLen, Integer.toString(imgHeight)
                    + "px");
        }

        spos = contents.indexOf("ES_IMG_SRC");
        if (spos != -1) {
            // Online, the marker becomes the remote image path when one exists. Offline, the image
            // is embedded as a base64 data URI, taken either from the saved file named by the MD5
            // of the image path (parent type 6) or from the ImageFetcher cache at the item's size
            // (default 400). If no bitmap is found, the marker is left as is.
            if (NetHelper.hasNetworkConnection(activity)) {
                if (item.getImgPath() != null) {
                    contents.replace(spos, spos + 10, item.getImgPath());
                }
            } else {
                // Offline: embed the saved file or the cached bitmap.
                if (item.getParent().getType() == 6) {
                    Bitmap bm = BitmapFactory.decodeFile(FeedManager
                            .getSavedImgPath(activity)
                            + File.separator
                            + MD5Utils.ConvertToMD5(item.getImgPath()) + ".png");

                    if (bm != null) {
                        byte[] bytes = ImageHelper.convertToByte(bm);
                        String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
                        String url = "data:image/jpg;base64," + encoded;
                        contents.replace(spos, spos + 10, url);
                    }
                } else {
                    if (!TextUtils.isEmpty(item.getImgPath())) {
                        ImageFetcher fetcher = ((DailyahaApp) activity.getApplication()).getImageFetcher();
                        int width = item.getIntExtra("width", 400);
                        int height = item.getIntExtra("height", 400);
                        Bitmap bm = fetcher.getBitmapFromCache(item.getImgPath(), width, height);
                        if (bm != null) {
                            byte[] bytes = ImageHelper.convertToByte(bm);
                            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
                            String url = "data:image/jpg;base64," + encoded;
                            contents.replace(spos, spos + 10, url);
                        }
                    }
                }
            }
        }

        // The avatar marker is filled only when online and an image path exists; the URL comes
        // from FacebookParser.
        spos = contents.indexOf("ES_AVATAR_SRC");
        if (spos != -1) {
            if (NetHelper.hasNetworkConnection(activity)) {
                if (item.getImgPath() != null) {
                    contents.replace(
                            spos,
                            spos + 13,
                            FacebookParser.getUserPicAccessUrl(item)
                    );
                }
            }
        }


        // 8. for read more
        spos = contents.indexOf("ES_READ_MORE");
        if (spos != -1) {
            String readMoreStr = activity.getString(R.string.IDS_ARTICLE_NEWS_READMORE);
            contents.replace(spos, spos + 12, readMoreStr);
        }

        // 9. for like/remove icon
        spos = contents.indexOf("ES_FAV_ICON");
        // Type 6 feeds show a remove icon; other feeds show the filled like icon when saved and
        // the empty one otherwise. These paths are relative to the asset base URL set in
        // onPostExecute.
        if (spos != -1) {
            String src = "imgs/like_bt_n.png";
            if (item.getParent().getType() == 6) {
                src = "imgs/remove_n.png";
            } else if (item.isSaved()) {
                src = "imgs/like_bt_o.png";
            }
            contents.replace(spos, spos + 11, src);
        }

        String desc = item.getDesc();

        String sUrl = item.getImgPath();
        int iDelPos = 0;
        ContentPosStruct cps = new ContentPosStruct();

        if (mTemplateRes == R.raw.news_header
                || mTemplateRes == R.raw.news_facebook) {
            while (true) {
                iDelPos = (desc.indexOf("<img ", iDelPos));
                if (iDelPos == -1) {
                    break;
                }

                cps = HTMLAnalyzer.GetNextTagInfo(desc, iDelPos);

                if (cps.iPosEnd == -1) {
                    break;
                }

                // A tag that starts somewhere other than the "<img " match is not the match
                // itself, so the scan skips past that tag.
                if (cps.iPosStart != iDelPos) {
                    iDelPos = cps.iPosEnd + 1;
                    continue;
                }

                String imagePath = HTMLAnalyzer.GetValueInHTMLTag(cps.sContent,
                        "src");
                if (imagePath.equals(sUrl)) {
                    desc = desc.substring(0, cps.iPosStart)
                            + desc.substring(cps.iPosEnd + 1, desc.length());
                    break;
                } else if (sUrl == null || sUrl.endsWith(imagePath)) {
                    desc = desc.substring(0, cps.iPosStart)
                            + desc.substring(cps.iPosEnd + 1, desc.length());
                } else {
                    iDelPos = cps.iPosEnd + 1;
                }
            }
        }

        String sCompare = "src=\"/";
        spos = desc.indexOf(sCompare);
        if (spos != -1) {
            int epos = desc.indexOf("//", spos);
            Uri pageUri = Uri.parse(item.getHtmlUrl());
            desc = desc.replace("src=\"//", "src=\"" + pageUri.getScheme() + "://");
            String url = pageUri.getScheme() + "://" + pageUri.getEncodedAuthority() + "/";
            desc = desc.replace(sCompare, "src=\"" + url);
        }

        // 12. Description Font size
        spos = contents.indexOf("ES_DESC_FONT_SIZE");
        if (spos != -1) {
            // The article text size comes from the FeedManager setting, while the title and source
            // sizes come from dimension resources; getDimension already returns pixels.
            float textSize = FeedManager.getInstance().getArticleTextSize();
            contents.replace(spos, spos + 17, String.valueOf(textSize) + "px");
        }

        spos = contents.indexOf("ES_TITLE_FONT_SIZE");
        if (spos != -1) {
            float textSize = getResources().getDimension(R.dimen.news_article_title_font_size);

            contents.replace(spos, spos + 18, String.valueOf(textSize) + "px");
        }

        spos = contents.indexOf("ES_SRC_FONT_SIZE");
        if (spos != -1) {
            float textSize = getResources().getDimension(R.dimen.news_article_src_font_size);
            contents.replace(spos, spos + 16, String.valueOf(textSize) + "px");
        }

        spos = contents.indexOf("ES_IMG_MAX_WIDTH");
        if (spos != -1) {
            // Leaves 15 px of slack, e.g. a 1080 px wide screen gives "1065px".
            int max_width = getResources().getDisplayMetrics().widthPixels - 15;
            contents.replace(spos, spos + 16, String.valueOf(max_width) + "px");
        }

        spos = contents.indexOf("ES_TITLE_MARGIN_TOP");
        if (spos != -1) {

            float margin = getResources().getDimension(R.dimen.news_article_title_margin_top);
            contents.replace(spos, spos + 19, margin + "px");
        }

        int start = 0;
        // Replaces every occurrence; each replacement removes the marker, so searching again from
        // its old index finds the next one.
        while ((spos = contents.indexOf("ES_MARGIN_RIGHT", start)) != -1) {
            start = spos;
            float margin = getResources().getDimension(R.dimen.news_article_title_margin_right);
            contents.replace(spos, spos + 15, margin + "px");
        }

        int startLeft = 0;
        while ((spos = contents.indexOf("ES_MARGIN_LEFT", startLeft)) != -1) {
            startLeft = spos;
            float margin = getResources().getDimension(R.dimen.news_article_title_margin_right);
            contents.replace(spos, spos + 14, margin + "px");
        }

        spos = contents.indexOf("ES_HEADER_TOP_MARGIN");
        if (spos != -1) {

            // Example: spinner height 96 px and density 2 give 96 - 10 = 86 px; the plain news
            // template adds the right margin dimension on top.
            float diff = 5 * getResources().getDisplayMetrics().density;
            float margin = getResources()
                    .getDimension(R.dimen.feed_spinner_height)
                    - diff;
            if (mTemplateRes == R.raw.news) {
                float extradimm = getResources().getDimension(
                        R.dimen.news_article_title_margin_right);
                margin += extradimm;
            }

            int end = spos + 20;
            contents.replace(spos, end, margin + "px");
        }

        spos = contents.indexOf("ES_Des01\">");
        if (spos != -1) {
            int epos = contents.indexOf("<", spos);

            // The description is cleaned by ExtractorUtils against the article URL and inserted
            // without HTML encoding; a blank description is replaced by the no-description string.
            if (desc != null && desc.trim().length() != 0) {
                desc = ExtractorUtils.cleanHtmlTags(desc, item.getHtmlUrl());
            } else {
                desc = getResources().getString(R.string.IDS_DLG_NEWS_HTML_NO_DESC);
            }
            contents.insert(epos, desc);
        }

        return contents.toString();
    }


    /**
     * Returns false in most paths, so the WebView still handles the touch. It returns true only
     * when findNews found the link, which consumes the up event so the link is not also opened.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // More than 20 px of vertical movement since ACTION_DOWN counts as a scroll, not a
            // tap.
            if (Math.abs(event.getY() - mTouchY) > 20) {
                return false;
            }

            HitTestResult hr = ((WebView) v).getHitTestResult();
            // Image taps open the activity's gallery at the image URL while the WebView still gets
            // the event.
            if (hr != null && (hr.getType() == HitTestResult.IMAGE_TYPE || hr.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                ArticleActivity act = (ArticleActivity) mCallbackRef.get();
                if (act != null) {
                    act.showArticleGallery(hr.getExtra());
                }
                return false;
            } else if (hr != null && hr.getType() == HitTestResult.SRC_ANCHOR_TYPE) {

                // try to lookup database.
                String url = hr.getExtra();
                return findNews(url);
            }
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchY = (int) event.getY();
            return false;
        }

        return false;
    }

    private boolean findNews(String url) {
        int paramIdx = url.indexOf('?');
        String newurl;

        if (paramIdx != -1) {
            newurl = url.substring(0, paramIdx);
        } else {
            newurl = url;
        }

        // convertQuote is applied to the URL before it is embedded in the SQL selection text.
        String converted = BaseDbProvider.convertQuote(newurl);

        String selection = "htmlurl LIKE '%"
                + converted + "%'";

        Cursor cursor = DBAccess.queryNews(getContext(),
                NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI,
                selection);

        if (cursor != null && cursor.moveToFirst()) {
            NewsNode node = FeedManager.getInstance().convertToNews(cursor, true);

            int parentId = node.getParent().getId();
            ChannelNode parent = FeedManager.getInstance().getFeedbyId(parentId);

            int index = -1;
            int id = -1;
            // find index which needs to go to.
            for (int i = 0; i < parent.getChildrenCount(); i++) {
                NewsNode child = (NewsNode) parent.getChild(i);

                if (child.getHtmlUrl().equals(node.getHtmlUrl())) {
                    index = i;
                    id = child.getId();
                    break;
                }
            }


            ChannelNode currentParent = (ChannelNode) FeedManager.getInstance().getSelectedNews().getParent();

            // same feed: switch the pager to the found article
            if (index != -1 && parent.getXmlUrl().equals(currentParent.getXmlUrl())) {
                ViewPager v = (ViewPager) mCallbackRef.get().findViewById(R.id.article_pager);
                v.setCurrentItem(index);


                cursor.close();

                return true;
            } else {
                // send message to go to new activity
                TileUpdateMessage message = new TileUpdateMessage();
                message.what = TileUpdateMessage.ACTION_NEWS_LOAD;
                message.obj = parent;
                message.arg1 = id;
                message.extra.putBoolean("ArticleNavigation", true);

                TileManager.getInstance().notifyTile(message);
                cursor.close();

                mCallbackRef.get().onBackPressed();
            }

            return true;
        }

        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Runs the preload, the template choice and the HTML build off the UI thread; only
     * onPostExecute touches the WebView.
     */
    protected class ReadabilityParseAsyncTask extends AsyncTask<String, Void, String> {

        boolean isDoPreload = false;

        @Override
        protected String doInBackground(final String... params) {
            NewsNode item = mNode;
            Context context = mCallbackRef.get();
            // Preload or extract the article content first.
            if (NewsLayoutHelper.isDoPreload(context, item)) {
                if (item.getParent().getType() >= FacebookDef.FACEBOOK_TYPE) {
                    PreloadFBNewsThread thread = new PreloadFBNewsThread(mContext, item);
                    thread.run();
                } else {
                    PreloadNewsThread thread = new PreloadNewsThread(mContext, item);
                    thread.run();
                }

                isDoPreload = true;
            } else if (TextUtils.isEmpty(item.getImgPath())
                    && item.getIntExtra("height", 0) != -1) {
                ExtractNewsThread thread = new ExtractNewsThread(mContext,
                        item, true);
                thread.run();
                isDoPreload = true;
            }

            if (!TextUtils.isEmpty(item.getImgPath())) {
                int width = item.getIntExtra("width", -1);
                int height = item.getIntExtra("height", -1);

                mItemImageWidth = width;
                mItemImageHeight = height;

                // The header template is used only for landscape or square images at least a third
                // of the screen wide. E.g. a 400x300 image on a 1080 px screen passes the
                // threshold of 360.
                if (width >= height) {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    if (width >= (screenWidth / 3)) {
                        mTemplateRes = R.raw.news_header;
                    }
                }
            }

            // Facebook-type feeds always use the Facebook template, overriding the header choice.
            if (item.getParent().getType() >= FacebookDef.FACEBOOK_TYPE) {
                mTemplateRes = R.raw.news_facebook;
            }


            String content = loadHtmlContent(item, null);

            return content;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The asset base URL lets relative paths such as imgs/... and the CSS file name
            // resolve from the app's assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "file:///android_asset/");

            // When content was preloaded or extracted, tiles are told after 50 ms, with the parent
            // feed type in arg1.
            if (isDoPreload) {
                TileUpdateMessage message = new TileUpdateMessage(
                        TileUpdateMessage.ACTION_NEWS_PRELOAD_DONE, mNode);
                message.arg1 = (mNode.getParent().getType());
                TileManager.getInstance().notifyTile(message, 50L);
            }
        }
    }

    /**
     * Formats a request URL from the item's link and token, then starts the background task with
     * it.
     */
    public void doReadabilityParse(NewsNode item) {
        String url = String.format(READABILITY_URL, item.getHtmlUrl(), READABILITY_TOKEN);
        ReadabilityParseAsyncTask task = new ReadabilityParseAsyncTask();
        task.execute(new String[]{url});
    }

    private void loadHtml(NewsNode item) {
        if (item != null) {
            doReadabilityParse(item);
        }
    }

    /**
     * Stops the page, clears the WebView cache including disk files, and drops both context
     * references; later script callbacks then find no activity and do nothing.
     */
    @Override
    public void onRelease() {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setVisibility(View.GONE);

        mWebView.stopLoading();
        mWebView.clearCache(true);
        mCallbackRef.clear();
        mContext = null;
    }
}
