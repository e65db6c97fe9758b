package com.talvetra.dailyaha.news.threads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.FeedDef;
import com.talvetra.utils.ImageHelper;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Background worker that picks the content for one news item: either the item's own feed
 * description or text and images extracted from its HTML page. It writes the choice back to the
 * database.
 */
public class PreloadNewsThread extends Thread {

    /**
     * class to store image's URL and size
     */
    protected class ImageInfo {
        public String URL = "";
        public Point PT = null;
        public ImageInfo(String url, Point size) {
            URL = url;
            PT = size;
        }
    }

    /**
     * Held weakly so this thread does not keep the node or the context alive. If either has been
     * collected before run starts, the thread does nothing.
     */
    protected WeakReference<NewsNode> mDataRef = null;
    protected WeakReference<Context> mContextRef = null;

    /**
     * Constructor, get data object and target context
     *
     * @param context
     * @param data
     */
    public PreloadNewsThread(Context context, NewsNode data) {
        mDataRef = new WeakReference<NewsNode>(data);
        mContextRef = new WeakReference<Context>(context);
    }

    @Override
    public void run() {
        if (mDataRef == null || mDataRef.get() == null
                || mContextRef == null || mContextRef.get() == null) {
            return;
        }

        Context context = mContextRef.get();
        NewsNode newsData = mDataRef.get();
        // Only items whose preload state is PRELOAD_UNKNOW are processed. Any other value means the item was
        // already handled, so running again has no effect.
        if (newsData.getPreloadState() != BaseDataNode.PRELOAD_UNKNOW) {
            return;
        }

        // no HTML URL to load from
        if (TextUtils.isEmpty(newsData.getHtmlUrl())) {
            // Preload state PRELOAD_FAILED: there is no page to load, so the feed content stays.
            newsData.setPreload(BaseDataNode.PRELOAD_FAILED);
            DBAccess.updateNews(context, ((ChannelNode) newsData.getParent())
                    .getNewsUri(), newsData);
            return;
        }

        int sectionType = FeedDef.SectionTemplate.unknown.getValue();
        if(newsData.getParent() != null) {
            ChannelNode parent = (ChannelNode)newsData.getParent();
            sectionType = parent.getIntExtra("sectionTemplate", FeedDef.SectionTemplate.unknown.getValue());
        }

        // Photo and video sections, and photo or YouTube links, never download the page. They are
        // stored with state PRELOAD_IGNORE, the same state used when the feed content wins below.
        if (sectionType == FeedDef.SectionTemplate.photo.getValue()
                || sectionType == FeedDef.SectionTemplate.video.getValue()
                || NewsLayoutHelper.isPhotoUrl(newsData.getHtmlUrl())
                || NewsLayoutHelper.isYoutubeUrl(newsData.getHtmlUrl())) {
            // photo and video news keep the feed content
            newsData.setPreload(BaseDataNode.PRELOAD_IGNORE);
            DBAccess.updateNews(context, ((ChannelNode) newsData.getParent())
                    .getNewsUri(), newsData);
            return;
        }
        final int MIN_CONTENT_LEN_FOR_WEB = 500;
        final int MIN_CONTENT_LEN_FOR_UI = 500;

        String url = newsData.getHtmlUrl();
        String rawHtml = NetHelper.downloadContent(url);
        String displayableCont = "";
        // If the download is empty, displayableCont stays "", so the parsed side scores only
        // whatever an empty string yields.
        if (!TextUtils.isEmpty(rawHtml)) {
            // get displayable contents
            displayableCont = ExtractorUtils.extractContentsForWeb(rawHtml,
                                    url, MIN_CONTENT_LEN_FOR_WEB, newsData.getTitle());
        }

        // prepare data for UI render
        String extraCont;

        extraCont = ExtractorUtils.extractContentsForUI(displayableCont,newsData.getTitle(),
                MIN_CONTENT_LEN_FOR_UI, 1);

        String extraContFromFeed = ExtractorUtils.extractContentsForUI(newsData.getDesc(),newsData.getTitle(),
                MIN_CONTENT_LEN_FOR_UI, 1);

        ArrayList<String> imgUris = ExtractorUtils.extractImageUrls(displayableCont, url);
        ArrayList<String> backupImgUris = ExtractorUtils.extractImageUrls(newsData.getDesc(), url);


        String feedDescHtml = newsData.getDesc();

        String feedDescExtra = newsData.getExtraDesc();

        ImageInfo backupImgInfo = findValidImage(backupImgUris);
        ImageInfo imgInfo = findValidImage(imgUris);

        // Both candidates are scored the same way: a text weight plus an image weight. The higher
        // total wins.
        double weightOfBackupCont = calculateContentWeight(extraContFromFeed.length());
        double weightOfBackupImage = 0;
        if (backupImgInfo != null) {
            weightOfBackupImage = calculateImageWeight(backupImgInfo.PT);
        }
        double backupContWeight = weightOfBackupCont + weightOfBackupImage;

        double weightOfParsedCont = calculateContentWeight(extraCont.length());
        double weightOfParsedImage = 0;
        if (imgInfo != null) {
            weightOfParsedImage = calculateImageWeight(imgInfo.PT);
        }
        double parsedContWeight = weightOfParsedCont + weightOfParsedImage;

        // If the item already has an image path and the page gives no image weight, the feed
        // version is kept whatever the text scores are.
        if (!TextUtils.isEmpty(newsData.getImgPath())
                && weightOfParsedImage == 0) {
            //feed already has an image and the parsed page has none
            //use the backup
            newsData.setPreload(BaseDataNode.PRELOAD_IGNORE);
            feedDescExtra = extraContFromFeed;
            imgInfo = backupImgInfo;
        } else if (backupContWeight < parsedContWeight) {
            //backup is not good enough
            newsData.setPreload(BaseDataNode.PRELOAD_DONE);
            feedDescHtml = displayableCont;
            feedDescExtra = extraCont;
        } else {
            //backup is good
            newsData.setPreload(BaseDataNode.PRELOAD_IGNORE);
            feedDescExtra = extraContFromFeed;
            imgInfo = backupImgInfo;
        }

        // update database (including displayContent, extraCont, preLoad)
        newsData.setDesc(feedDescHtml);
        newsData.setExtraDesc(feedDescExtra);

        // The image path and size extras change only when a valid image was found. Otherwise the
        // existing image path is left as it is.
        if (imgInfo != null) {
            newsData.setImgPath((imgInfo == null) ? "" : imgInfo.URL);
            // Width and height are stored as decimal strings in the item's extras.
            newsData.putExtra("height", ""+imgInfo.PT.y);
            newsData.putExtra("width", ""+imgInfo.PT.x);
        }
        DBAccess.updateNews(context,
                ((ChannelNode) newsData.getParent()).getNewsUri(),
                newsData);
    }

    /**
     * Weight calculation for the text of <extraCont>
     * => Purpose : to select the better version (from the HTML URI or the backup)
     *
     * @param length
     * @return double the weight for <extraCont>
     */
    protected double calculateContentWeight(int length) {
        // use logarithm function to reduce the impact
        double weight = (length >= 1) ? Math.log(length) : 0;
        // common value of logarithm:
        // length ~ 100 => weight = 4.6
        // length ~ 1000 => weight = 6.9
        // length ~ 5000 => weight = 8.5
        // length ~ 9000 => weight = 9.1
        // length ~ 50000 => weight = 10.8
        // we use 5.5 as a limit, and continues to increase with 20%
        return Math.round(100 * (weight > 5.5 ? (5.5 + (weight - 5.5) * 0.2)
                : weight));
    }

    /**
     * Weight calculation for image (given by image's size)
     * => Purpose : to select the better image (from the HTML URI, the RSS or
     * the backup)
     *
     * @param size
     * @return double the weight for image
     */
    protected double calculateImageWeight(Point size) {
        // A null size or a non-positive side gives weight 0, the same as having no image.
        double weight = 0;
        if (null == size || size.x <= 0 || size.y <= 0) {
            return weight;
        }
        double areaRatio = (double) size.x / (double) size.y;

        // The weight is ln of the square root of the area, scaled ×100. Images narrower than 1.2:1
        // are cut to a tenth first. Example: 400×300 gives ln 346 = 5.85, so 585. 300×300 gives ln
        // 30 = 3.40, so 340.
        weight = Math.log(Math.pow(size.x * size.y, 0.5)
                * (((double) size.x / (double) size.y) < 1.2 ? 0.1 : 1.0));

        return Math.round(100 * weight);
    }

    /**
     * find the first image who is matched the size requirement
     *
     * @param imgUris
     *            image URLs
     * @return ImageInfo typed pointer for the first one
     */
    protected ImageInfo findValidImage(ArrayList<String> imgUris) {
        // Returns the first URL, in list order, whose decoded size passes
        // ImageHelper.isImageValid. A null list or no match gives null.
        ImageInfo foundImg = null;
        if (imgUris == null) {
            return foundImg;
        }
        for (String uri : imgUris) {
            BitmapFactory.Options opts = ImageHelper.decodeImageSize(uri);
            if (null != opts) {
                int width = opts.outWidth;
                int height = opts.outHeight;
                if (ImageHelper.isImageValid(width, height)) {
                    // found the first matched
                    foundImg = new ImageInfo(uri, new Point(width, height));
                    break;
                }
            }
        }// loop for image URLs
        return foundImg;
    }
}
