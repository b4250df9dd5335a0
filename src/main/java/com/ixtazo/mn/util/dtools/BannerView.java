/*
 * Shows a horizontally paged image carousel that loops, advances itself on a timer, and has
 * indicator dots and a click callback. setImageUrls builds the pages and pads both ends with
 * copies of the last and first image. The page-change listener then silently jumps off those
 * copies, so scrolling appears endless. autoScrollTask and resumeCheckTask run on a main-looper
 * Handler: a touch cancels the timer, and the check task restarts it after a quiet period. Call
 * setImageUrls before startAutoPlay, since the timer takes the page count as a modulus.
 */
package com.ixtazo.mn.util.dtools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.ixtazo.mn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动广告页
 */
public class BannerView extends FrameLayout implements View.OnClickListener {

    private ViewPager pager;//轮播图控件

    private ImageView imageView;//轮播图image
    private ImageView pointView;//底部小点image
    private LinearLayout pointContainer;//容纳小圆点的容器

    private List<String> imageUrls;//网络图片地址

    /**
     * Pages in pager order. With n > 1 urls it holds n + 2 views, e.g. urls A, B, C give [C, A, B,
     * C, A].
     */
    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * This is a pager position, not a url index; with n > 1 urls the real images sit at 1..n.
     */
    private int currentIndex;
    private int interval = 1500;//滚动时间间隔
    private int resumeDelay = 3000;//手动滑动后 延时给自动滚动时间
    private boolean autoPlaying = false;
    private int pointDrawable = R.drawable.selector_banner_point;//指示点

    /**
     * Time of the last ACTION_DOWN or ACTION_MOVE seen while autoplaying; resumeCheckTask measures
     * the quiet period from it.
     */
    private long lastTouchTime;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 自动滚动到下一页
     */
    Runnable autoScrollTask = new Runnable() {

        @Override
        public void run() {
            currentIndex++;
            // Wraps to 0 past the last page, e.g. with 5 pages position 4 goes to 0. Normally the
            // idle jump in pageChangeListener has already moved off position 4.
            currentIndex = currentIndex % imageViews.size();
            pager.setCurrentItem(currentIndex);
            // Reposts itself, so a single post keeps the timer running until removeCallbacks is
            // called.
            handler.postDelayed(this, interval);
        }
    };

    /**
     * 手动滑动停止一段时间后恢复自动滚动
     */
    Runnable resumeCheckTask = new Runnable() {

        @Override
        public void run() {
            if (System.currentTimeMillis() - lastTouchTime > resumeDelay) {
                // ACTION_MOVE queues a new check on every event, so several copies can be pending;
                // removing them here stops extra restarts.
                handler.removeCallbacks(this);
                handler.removeCallbacks(autoScrollTask);
                handler.post(autoScrollTask);
            } else {

                handler.postDelayed(this, interval);
            }
        }
    };

    private OnBannerClickListener clickListener;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void addImage(String url) {

        addImage(url, -1);
    }

    /**
     * An index of -1 appends; any other value inserts there and shifts later pages right. Glide
     * fills the view asynchronously, with the placeholder until loading ends and the error
     * drawable if it fails.
     */
    private void addImage(String url, int index) {

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (index == -1) {

            imageViews.add(imageView);
        } else {

            imageViews.add(index, imageView);
        }

        imageView.setOnClickListener(this);
        Glide.with(getContext()).load(url).placeholder(R.drawable.empty).error(R.drawable.error_1).into(imageView);
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Jumps only after scrolling stops, with no animation, so moving from a copy to its
            // real page is not visible. Position 0 (copy of the last image) becomes size - 2, and
            // position size - 1 (copy of the first) becomes 1. With urls A, B, C and 5 pages, 4
            // becomes 1 and 0 becomes 3.
            if (state == ViewPager.SCROLL_STATE_IDLE) {

                int size = imageViews.size();
                if (size > 1) {

                    if (currentIndex == 0) {

                        currentIndex = imageViews.size() - 2;
                    } else if (currentIndex == imageViews.size() - 1) {

                        currentIndex = 1;
                    } else { return; }
                    pager.setCurrentItem(currentIndex, false);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
            updatePoints();
        }
    };

    private void initViews() {

        //容纳图片的容器控件
        pager = new ViewPager(getContext());
        addView(pager);


        pointContainer = new LinearLayout(getContext());
        pointContainer.setPadding(0, 0, 80, 20);
        pointContainer.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        addView(pointContainer);
    }

    /**
     * 指点颜色更新
     */
    private void updatePoints() {

        // Copy pages at either end are skipped; after the idle jump the real page is selected and
        // lights its dot. Dot i belongs to position i + 1, so position 3 lights dot 2 after every
        // dot is switched off.
        if (currentIndex == 0 || currentIndex == imageViews.size() - 1) {
            return;
        }
        for (int i = 0; i < pointContainer.getChildCount(); i++) {
            pointContainer.getChildAt(i).setEnabled(false);
        }
        pointContainer.getChildAt(currentIndex - 1).setEnabled(true);
    }

    public BannerView scrollToNext() {

        // Does nothing until startAutoPlay has set autoPlaying. Otherwise it runs the next step at
        // once, and autoScrollTask reschedules itself from there.
        if (autoPlaying) {

            handler.removeCallbacks(autoScrollTask);
            handler.post(autoScrollTask);
        }
        return this;
    }

    /**
     * interval 为 轮播间隔时间。ms
     */
    public BannerView setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public BannerView setOnBannerClickListener(OnBannerClickListener clickListener){

        this.clickListener = clickListener;

        return this;
    }

    /**
     * 网络加载图片
     */
    public BannerView setImageUrls(List<String> imageUrls) {


        // Pages and dots are appended to what is already there, so each call adds to the current
        // set. An empty list fails at imageUrls.get(0).
        this.imageUrls = imageUrls;

        if (imageUrls.size() > 1) {
            for (int i = 0; i < imageUrls.size(); i++) {

                addImage(imageUrls.get(i));

                pointView = new ImageView(getContext());
                pointView.setImageResource(pointDrawable);
                pointView.setEnabled(false);
                pointView.setPadding(10, 0, 10, 0);

                pointContainer.addView(pointView);
            }
            addImage(imageUrls.get(0), -1);
            addImage(imageUrls.get(imageUrls.size() - 1), 0);
            currentIndex = 1;

            pager.setOffscreenPageLimit(2);

            // Only the looping case registers the listener. With one image the jump and dot
            // updates never run, which is why its single dot is enabled up front.
            pager.addOnPageChangeListener(pageChangeListener);

        } else {

            addImage(imageUrls.get(0));

            currentIndex = 0;

            pointView = new ImageView(getContext());
            pointView.setImageResource(pointDrawable);
            pointView.setEnabled(true);
            pointContainer.addView(pointView);

        }

        pager.setAdapter(new BannerPagerAdapter());

        pager.setCurrentItem(currentIndex);

        return this;
    }

    public BannerView stopAutoPlay() {

        // autoPlaying stays true, so a later touch still queues resumeCheckTask, which restarts
        // the timer.
        handler.removeCallbacks(autoScrollTask);
        handler.removeCallbacks(resumeCheckTask);
        return this;
    }

    public void startAutoPlay() {

        // A single page has nothing to scroll to. The first step fires after one interval, not at
        // once.
        if (imageViews.size() == 1) { return; }
        autoPlaying = true;
        handler.postDelayed(autoScrollTask, interval);
    }

    /**
     * 轮播图Adapter
     */
    private class BannerPagerAdapter extends PagerAdapter {

        /**
         * 图片数量
         */
        @Override
        public int getCount() {

            // Never reports 0 pages; with n > 1 urls the count includes the two end copies.
            return imageViews.size() > 1 ? imageViews.size() : 1;
        }

        /**
         * 填充轮播图
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(imageViews.get(position));
            return imageViews.get(position);
        }

        /**
         * 移除轮播图项
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View)object);
        }

        /**
         * 判断view是否等于 对象
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }
        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
            // rebuilds all of them.
            return POSITION_NONE;
        }

    }

    @Override
    public void onClick(View v) {
        if (clickListener != null){
            // Maps pager position to url index: position 1 gives 0 and position 3 gives 2.
            // Position 0 and the single-image case clamp to 0.
            clickListener.onBannerClick(currentIndex - 1 > 0 ? (currentIndex - 1) : 0);
        }
    }

    public interface OnBannerClickListener {
        void onBannerClick(int position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (autoPlaying) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                // A touch stops autoplay at once. It comes back through resumeCheckTask once the
                // touch has been idle for resumeDelay.
                handler.removeCallbacks(autoScrollTask);
                lastTouchTime = System.currentTimeMillis();
                handler.postDelayed(resumeCheckTask, 100);
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

                // Each move refreshes the start of the quiet period and queues another check.
                // Returning super's result leaves the swipe to the pager.
                lastTouchTime = System.currentTimeMillis();
                handler.postDelayed(resumeCheckTask, 100);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
