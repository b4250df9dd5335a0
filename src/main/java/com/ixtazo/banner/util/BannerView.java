/*
 * Shows a horizontally swiping image banner with one row of indicator dots and optional timed
 * auto-advance. For more than one URL, setImages builds a list of image pages with a copy of the
 * last image at the front and a copy of the first at the end. When a swipe settles on a copy,
 * pageChangeListener silently jumps to the matching real page, so scrolling seems endless.
 * Runnables posted on a main-thread Handler drive auto-advance and its restart after touch. Call
 * setImages before start or scrollNow, because both read imageViews.
 */
package com.ixtazo.banner.util;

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

import com.a.a.e_2;
import com.ixtazo.mn.R;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout implements View.OnClickListener {
    private List<String> imageUrls;
    private ViewPager viewPager;
    private ImageView imageView;
    private List<ImageView> imageViews = new ArrayList<>();
    private int currentPosition;
    private LinearLayout pointContainer;
    private OnBannerClickListener listener;
    private ImageView pointView;
    /**
     * Delay in milliseconds between auto-advance steps, and also the re-check period of
     * resumeTask.
     */
    private int interval = 1500;
    /**
     * Milliseconds that must pass after the last MOVE or UP before resumeTask restarts
     * auto-advance.
     */
    private int resumeDelay = 3000;
    private long lastTouchTime;
    /**
     * Set only by start; nothing in this class clears it, so touch handling stays active after
     * stop.
     */
    private boolean autoPlaying = false;
    private int pointResId = R.drawable.selector_banner_point;
    private Handler handler;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Binding the Handler to the main looper makes both tasks run on the UI thread, where the
        // ViewPager may be changed.
        handler = new Handler(Looper.getMainLooper());
        initView();
    }

    private void addImage(String url) {
        addImage(url, -1);
    }

    /**
     * 因为要实现无限循环播放，所以需要向头尾各添加一项图片
     *
     * @param url   图片地址
     * @param index 添加的位置，-1 表示添加到末尾
     */
    private void addImage(String url, int index) {
        // The field is overwritten on each call, so it only ever holds the page created last.
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (index == -1) {
            imageViews.add(imageView);
        } else {
            imageViews.add(index, imageView);
        }
        //点击监听
        imageView.setOnClickListener(this);
        //请求图片
        e_2.b(getContext()).a(url)
                .a(R.drawable.empty)
                .b(R.drawable.error)
                .a(imageView);
    }

    private void initView() {
        //创建viewPager 并添加
        viewPager = new ViewPager(getContext());
        addView(viewPager);
        //point容器
        pointContainer = new LinearLayout(getContext());
        pointContainer.setPadding(0, 0, 80, 20);
        pointContainer.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        // FrameLayout draws children in the order they are added, so the dots sit on top of the
        // pager.
        addView(pointContainer);

    }

    /**
     * banner点击事件监听者
     */
    public interface OnBannerClickListener {
        void onItemClick(int position);
    }

    /**
     * viewpager适配器
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A one-page banner has no copies, so its count is simply 1.
            return imageViews.size() > 1 ? imageViews.size() : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions index imageViews directly, copies included, so the adapter needs no
            // position mapping.
            container.addView(imageViews.get(position));
            return imageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page count as changed whenever the data set is refreshed,
            // so pages are rebuilt.
            return POSITION_NONE;
        }
    }

    /**
     * viewpager 页面改变监听
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        /**
         * 页面滚动时回调
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * 页面被选中的时候回调
         * @param position 选中的位置
         */
        @Override
        public void onPageSelected(int position) {
            //更新point
            currentPosition = position;
            updatePoints();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Example with URLs A,B,C: the pages are [C,A,B,C,A] and size is 5. Settling on 0 (the
            // C copy) jumps to 3, the real C. Settling on 4 (the A copy) jumps to 1, the real A.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (imageViews.size() > 1) {
                    if (currentPosition == 0) {//第一条 但页面滑动动画完成的时候要立即切换到 倒数第二条
                        currentPosition = imageViews.size() - 2;
                        viewPager.setCurrentItem(currentPosition, false);
                    } else if (currentPosition == imageViews.size() - 1) {//最后一条 立即切换到 第二条
                        currentPosition = 1;
                        viewPager.setCurrentItem(currentPosition, false);
                    }
                }
            }
        }
    };

    /**
     * 更新point
     */
    private void updatePoints() {
        // On a copy page the dots are left as they were; the idle jump that follows brings the
        // position back to a real page.
        if (currentPosition == 0 || currentPosition == imageViews.size() - 1) {
            return;
        }
        for (int i = 0; i < pointContainer.getChildCount(); i++) {
            pointContainer.getChildAt(i).setEnabled(false);
        }
        //正常情况下 向头尾添加一个额外条目 所以有position－1
        pointContainer.getChildAt(currentPosition - 1).setEnabled(true);
    }

    public BannerView scrollNow() {
        if (autoPlaying) {
            // Removing the pending run first means the step happens now and the interval timer
            // starts over, instead of a second chain being added.
            handler.removeCallbacks(autoScrollTask);
            handler.post(autoScrollTask);
        }
        return this;
    }

    /**
     * 自动滚动的Task
     */
    Runnable autoScrollTask = new Runnable() {

        @Override
        public void run() {
            currentPosition++;
            // The modulo keeps the index in range. In normal use the idle jump moves the position
            // off index 4 before it can reach 5.
            currentPosition = currentPosition % imageViews.size();
            viewPager.setCurrentItem(currentPosition);
            //每隔规定时间执行一次
            handler.postDelayed(this, interval);
        }
    };

    /**
     * 从Touch中恢复的Task
     */
    Runnable resumeTask = new Runnable() {

        // Each MOVE or UP posts another copy of this task, so several checks may be queued at
        // once; the success branch removes all of them.
        @Override
        public void run() {
            //距上次touch的时间超过规定的恢复时间 则恢复自动滚动
            if (System.currentTimeMillis() - lastTouchTime > resumeDelay) {
                handler.removeCallbacks(this);//移除自己
                handler.removeCallbacks(autoScrollTask);//移除之前的所有消息
                handler.post(autoScrollTask);//添加自动滚动任务
            } else {
                handler.postDelayed(this, interval);//否则 过 一段时间再执行一次
            }
        }
    };

    public BannerView setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public BannerView setOnBannerClickListener(OnBannerClickListener listener) {
        this.listener = listener;
        return this;
    }

    public BannerView setImages(List<String> imageUrls) {
        this.imageUrls = imageUrls;
        // The list must hold at least one URL, since both branches read index 0.
        if (imageUrls.size() > 1) {
            for (int i = 0; i < imageUrls.size(); i++) {
                addImage(imageUrls.get(i));

                pointView = new ImageView(getContext());
                pointView.setImageResource(pointResId);
                pointView.setEnabled(false);
                pointView.setPadding(10, 0, 10, 0);
                pointContainer.addView(pointView);
            }
            // The first image is appended and then the last is inserted at 0. For A,B,C this turns
            // [A,B,C] into [C,A,B,C,A], and the real A sits at 1.
            addImage(imageUrls.get(0), -1);
            addImage(imageUrls.get(imageUrls.size() - 1), 0);
            currentPosition = 1;//因为向头尾各添加了一项
            // With a limit of 2, pages next to a copy stay built, so the instant jump shows a page
            // that is already laid out.
            viewPager.setOffscreenPageLimit(2);//要缓存头尾的布局
            viewPager.a(pageChangeListener);
        } else {
            addImage(imageUrls.get(0));
            currentPosition = 0;
            pointView = new ImageView(getContext());
            pointView.setImageResource(pointResId);
            pointView.setEnabled(true);
            pointContainer.addView(pointView);
        }
        viewPager.setAdapter(new BannerPagerAdapter());
        // Shows page 1 (the real first image) for a multi-image list, or page 0 for a single
        // image.
        viewPager.setCurrentItem(currentPosition);//显示第一项
        return this;
    }

    public BannerView stop() {
        // Only pending runs are removed. Because autoPlaying stays true, a later MOVE or UP
        // schedules resumeTask again, and it can restart scrolling.
        handler.removeCallbacks(autoScrollTask);
        handler.removeCallbacks(resumeTask);
        return this;
    }

    public void start() {
        // Returning before autoPlaying is set means touches on a single-image banner never
        // schedule resumeTask.
        if (imageViews.size() == 1) {//只有一个的时候 不要在滚动了
            return;
        }
        autoPlaying = true;
        // The first step comes one interval after start, not at once.
        handler.postDelayed(autoScrollTask, interval);
    }

    @Override
    public void onClick(View v) {
        // The index reported is the position in the caller's URL list: page position minus one for
        // the leading copy. A single image reports 0.
        if (listener != null) {
            //只有一张图片时没有向头尾添加额外条目
            listener.onItemClick(imageViews.size() > 1 ? currentPosition - 1 : currentPosition);
        }
    }

    /**
     * 拦截touch事件 触摸时暂停自动滚动 松开一段时间后恢复
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (autoPlaying) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A DOWN only cancels auto-advance; the restart check is scheduled later, by MOVE
                // or UP.
                handler.removeCallbacks(autoScrollTask);
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
                // Each MOVE or UP pushes lastTouchTime forward and schedules another check 100 ms later.
                lastTouchTime = System.currentTimeMillis();
                //100毫秒后开始检查从touch到现在是否过去了规定恢复的时间
                handler.postDelayed(resumeTask, 100);
            }
        }
        // The superclass result is returned unchanged, so these checks never take touch events
        // away from the ViewPager's own swiping.
        return super.onInterceptTouchEvent(ev);
    }
}
