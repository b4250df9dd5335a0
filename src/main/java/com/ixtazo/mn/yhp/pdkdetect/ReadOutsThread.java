/*
 * Finds played-card regions in screen captures. run takes frames from the shared out-frame queue,
 * and processFrame crops the play area and gets an HSV mask from native code. detect_area sorts
 * the mask's contours into left, right or middle boxes, and detect_area2 compares each box with
 * the previous image kept for that side, sending stable images to the left, right or pop queues.
 * set_config must run before frames arrive, because every size and threshold is zero until then,
 * and setLandscape(true) must come before run or the loop ends at once. The per-side images and
 * match counters carry over from frame to frame.
 */
package com.ixtazo.mn.yhp.pdkdetect;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.BitmapTransformer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 扑克牌出牌区域检测线程。
 * <p>
 * 从帧队列中取出屏幕截图，根据配置参数裁剪出牌区域，
 * 将裁剪后的Bitmap转换为OpenCV的Mat格式，
 * 通过HSV颜色阈值检测牌的轮廓。
 */
public class ReadOutsThread implements Runnable {

	// 待处理的截图队列
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
	// 左/右/弹出区域的检测结果队列
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	// 黑边区域，取自MyApp.valuesX
	protected int[] blackArea = new int[4];

	/**
	 * Used only as the log tag in setLandscape.
	 */
	private String thread_name = "pdk2出牌区域线程";

	// 游戏包名
	private String packName = "";

	/** 是否为横屏，同时作为run循环的开关 */
	private boolean isLandscape = false;

	// 图像对比器（用于判断画面是否稳定）
	private ImageComparator similarImage = new ImageComparator();

	/** 传给JNI的HSV颜色阈值 */
	private int[] dian_color = new int[7];

	/** 坐标缩放系数 */
	private double scale = 0.0;

	private double virH = 0.0;

	private float dipl = 0.0F;
	private float virW = 0.0F;
	private float virtual_height = 0.0F;
	private float outWidth = 0.0F;
	private float outHeight = 0.0F;
	/**
	 * Set from set_config's y1 argument; times scale, it is the minimum second-row span and right
	 * margin in cropSecondRow, and six times it is the minimum image width.
	 */
	private float y2 = 0.0F;
	/**
	 * Set from set_config's vh1 argument; times scale, it is the height of the first row and the
	 * offset added to the second row's bottom.
	 */
	private float y3 = 0.0F;

	/**
	 * ch1 to ch3 are stored already multiplied by scale, so detect_area compares them with pixel
	 * sizes directly.
	 */
	private double ch1 = 0;
	private double ch2 = 0;
	private double ch3 = 0;

	/**
	 * Set from set_config's y3 argument; times scale, it is the top row of the second card row in
	 * cropSecondRow.
	 */
	private float y1 = 0.0F;

	/**
	 * A side image scoring below this against the stored one counts as changed and resets that
	 * side's counter.
	 */
	private double similarValue = 0.9999;

	/**
	 * Colour passed to findLeftEdge and findRightEdge when locating the second row's bounds.
	 */
	private int color_v = 15131875;
	/**
	 * Width trimmed from the right of each box in detect_area2 and used to narrow the second row
	 * in cropSecondRow; set_config fills it from its cc2 argument.
	 */
	private int cc = 0;

	/**
	 * Horizontal inset applied, times scale, to each box in detect_area; set_config does not
	 * assign this field, so it keeps 1.
	 */
	private int cc2 = 1;
	private Bitmap leftBitmap = null;
	/**
	 * Each side keeps its last changed image and how many later images matched it; detect_area2
	 * queues a result only while the count is between 2 and 19.
	 */
	private int same_numl = 0;
	private Bitmap rightBitmap = null;
	private int same_numr = 0;
	private Bitmap popBitmap = null;
	private int same_nump = 0;
	/**
	 * The middle band between the left and right thresholds goes to "pop" only while this is true.
	 */
	private boolean pop_near = false;
	/**
	 * Rows cut from the top of each box, times scale, in detect_area.
	 */
	private int hdip = 0;
	private int screenmode = 0;

	//图像处理
	private CopencvUtil opencvUtil;
	private BitmapEdgeScanner bitmapCropper;
	private GameServiceBridge frameSaver;

	/**
	 * 构造方法：初始化图像处理工具和屏幕模式。
	 */
	public ReadOutsThread(Context context, Service service) {
		// A value of 1 enables the black-border crop in processFrame.
		screenmode = UpdatePrefs.getOpenBlack(context);
		opencvUtil = new CopencvUtil();
		packName = ServiceStopper2.getContextSimpleName(context);
		bitmapCropper = new BitmapEdgeScanner();
		frameSaver = new GameServiceBridge(context, service);
	}

	/**
	 * 截取首排出牌图像，并在lins2中查找第二排的左右边界。
	 * <p>
	 * 找到有效边界时，截取第二排牌图像并与首排拼接。
	 * 不同游戏的边界查找方式不同。
	 *
	 * @param bitmap  输入的Bitmap图像
	 * @param current 图像高度需超过的阈值
	 * @param color_v 边界查找用的颜色值
	 * @param lins2   用于边界查找的Bitmap
	 * @param cc      裁剪宽度修正值
	 * @param lr      区域标识（"left"/"right"/"pop"）
	 * @return 首排截图，找到第二排时为拼接后的Bitmap
	 */
	private Bitmap cropSecondRow(Bitmap bitmap, int current, int color_v, Bitmap lins2, int cc, String lr) {
		int b1 = 0;
		int a2 = 0;
		int a1 = 0;
		// The first row always spans the full width minus two columns, so it is returned even when
		// no second row is found.
		Bitmap firstRow = bitmapCropper.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, (int) (y3 * scale));
		// The second row is looked for only when the image is taller than current and wider than
		// six minimum spans.
		if (firstRow != null && bitmap.getHeight() > current && bitmap.getWidth() > y2 * scale * 6)
		{
			int m = (int) (y1 * scale);
			// For these packages the left bound is fixed at column 1 and only the right edge is
			// searched.
			if ((packName.contains("Child_Wl")) || (packName.contains("Child_Jxqp")) || (packName.contains("Child_Xymj"))) {
				a1 = 1;
				a2 = bitmapCropper.findRightEdge(lins2, color_v, m);
			} else if (packName.contains("Child_Xlsxmj_")) {
				// On the right side of this package the row runs from a found left edge to the
				// full width; on the other sides it starts at column 1.
				if (!lr.equals("right")) {
					a2 = bitmapCropper.findRightEdge(lins2, color_v, m);
					a1 = 1;
				} else {
					a1 = bitmapCropper.findLeftEdge(lins2, color_v, m);
					a2 = lins2.getWidth();
				}
			} else if ((packName.contains("Child_Hggame")) || (packName.contains("Child_Zhongzhi_"))) {
				a1 = 1;
				a2 = bitmapCropper.findRightEdge(lins2, color_v, m);
			} else {
				a1 = bitmapCropper.findLeftEdge(lins2, color_v, m);
				a2 = bitmapCropper.findRightEdge(lins2, color_v, m);
			}
			System.out.println("第二排：" + a1 + "," + a2 + ",cutW=" + cc + ",top=" + m + ",imgw=" + bitmap.getWidth() + ",ingh=" + bitmap.getHeight());

			// A span is accepted only if both bounds were found and it is wider than y2 * scale;
			// for example, with scale 1.5 and y2 40 the span must exceed 60 pixels.
			if ((a1 >= 0) && (a2 != 0) && (a2 - a1 > (int) (y2 * scale))) {
				// b is the right bound after trimming cc columns, plus two; a non-positive value
				// means nothing remains, so the first row alone is returned.
				int b = a2 - cc + 2;
				if (b > 0)
				{

					// The trimmed bound is kept only when the trimmed span stays positive and more
					// than y2 * scale pixels remain right of a2; for example, with a1 1, a2 500,
					// cc 30 and width 700, a2 becomes 472. Both branches put the bottom at
					// first-row height plus m.
					if ((packName.equals("child_QqHlddzService")) || (a2 - a1 - cc + 2 <= 0)
							|| (bitmap.getWidth() - a2 <= y2 * scale))
						b1 = (int) (y3 * scale) + m;
					else {
						b1 = (int) (y3 * scale) + m;
						a2 = b;
					}
					// The second row spans columns a1 to a2 and rows m to b1 of bitmap, and is
					// joined beside the first row; only the temporary crop is recycled.
					Bitmap freeBitmap = bitmapCropper.cropRect(bitmap, a1, m, a2, b1);
					Bitmap imageBitmap = similarImage.concatHorizontal(firstRow, freeBitmap);
					frameSaver.recycleBitmap(freeBitmap);
					return imageBitmap;
				}
			}
		}
		return firstRow;
	}

	/**
	 * 配置运行参数。尺寸类参数按hh换算。
	 *
	 * @param hh   坐标缩放系数
	 * @param vh   保存到virH
	 * @param dl   run中作为processFrame的left参数
	 * @param hd   run中作为processFrame的top参数
	 * @param vw   run中作为processFrame的bottom参数
	 * @param vh1  首排截图高度
	 * @param y1   宽度参考值
	 * @param y2   出牌区域最小宽度
	 * @param vh2  出牌区域最小高度
	 * @param y3   第二排顶部位置
	 * @param hsv  HSV颜色阈值数组
	 * @param cc2  右侧裁掉的宽度
	 * @param ch1  出牌区域最小宽度
	 * @param ch2  出牌区域最小高度
	 * @param ch3  出牌区域最大高度
	 * @param hdip 出牌区域顶部偏移
	 */
	public void set_config(double hh, double vh, float dl, float hd, float vw, float vh1, float y1, float y2, float vh2, float y3,
			int[] hsv, int cc2, int ch1, int ch2, int ch3, int hdip) {
		// Several arguments are stored under different field names: vh1 goes to y3, y1 to y2, y2
		// to outWidth, vh2 to outHeight, y3 to y1 and cc2 to cc.
		this.scale = hh;
		this.virH = vh;
		this.dipl = dl;
		this.virW = hd;
		this.virtual_height = vw;
		this.y3 = vh1;
		this.y2 = y1;
		this.outWidth = y2;
		this.outHeight = vh2;
		this.y1 = y3;
		// The array is kept by reference and must hold at least seven values, since processFrame
		// reads indices 0 to 6.
		this.dian_color = hsv;
		this.cc = cc2;

		this.ch1 = ch1 * scale;
		this.ch2 = ch2 * scale;
		this.ch3 = ch3 * scale;
		this.hdip = hdip;
		System.out.println("ThsgReadT_pdks=virH=" + scale);
	}

	/**
	 * 核心检测方法：处理单帧截图，提取出牌区域。
	 * <p>
	 * 流程：
	 * 1. 黑边模式下先裁掉黑边区域
	 * 2. 按参数裁剪目标区域并转为Mat
	 * 3. 创建空Mat用于存放检测后的二值图
	 * 4. 区域类型为 "out" 时：Jj游戏使用jniImageOutHsvJJ，其他使用jniImageOutHsvCom
	 * 5. 若结果非空，调用detect_area()分析轮廓
	 */
	public void processFrame(Bitmap bitmap, float top, float bottom, float left, String area) {
		System.currentTimeMillis();

		Bitmap bitmap2 = null;
		// With black-border mode on, columns blackArea[0] to blackArea[3] are cut out first;
		// blackArea is the MyApp.valuesX array once setLandscape has run.
		if (screenmode == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
			bitmap2 = bitmapCropper.cropRectSafe(bitmap, blackArea[0], 0, blackArea[3], bitmap.getHeight());
		} else {
			bitmap2 = bitmap;
		}
		Bitmap bitmap1 = bitmapCropper.cropByRatio(bitmap2, left, top, 0, bottom);

		Mat mat1 = MatBitmapConverter.toMat(bitmap1);
		Mat dian = new Mat();
		if ((area.equals("out")))
		{
			int h2 = 1400;
			// Child_Jj packages call the overload without the trailing 1400 argument; all others
			// pass it.
			if (packName.contains("Child_Jj")) {
				int h_min = dian_color[0];
				int s_max = dian_color[1];
				int v_max = dian_color[2];
				int h_min2 = dian_color[3];
				int h_max2 = dian_color[4];
				int s_min2 = dian_color[5];
				int v_min2 = dian_color[6];
				this.opencvUtil.jniImageOutHsvCom(mat1.getNativeObjAddr(), dian.getNativeObjAddr(), h_min, s_max, v_max, h_min2, h_max2, s_min2, v_min2);
			}
			else {
				int h_min = dian_color[0];
				int s_max = dian_color[1];
				int v_max = dian_color[2];
				int h_min2 = dian_color[3];
				int h_max2 = dian_color[4];
				int s_min2 = dian_color[5];
				int v_min2 = dian_color[6];
				this.opencvUtil.jniImageOutHsvCom(mat1.getNativeObjAddr(), dian.getNativeObjAddr(), h_min, s_max, v_max, h_min2, h_max2, s_min2, v_min2, h2);
			}
		}

		// A mask is produced only for the "out" area, so for any other area dian stays empty and
		// contour detection is skipped.
		if ((dian.cols() > 0) && (dian.rows() > 0))
		{
			detect_area(dian, mat1, area);
		}

		bitmap1.recycle();
		mat1.release();
	}

	/**
	 * 过滤和处理单个检测区域。
	 * <p>
	 * 流程：
	 * 1. 按cc裁掉右侧宽度，Wl游戏宽度较小时跳过此步骤
	 * 2. 将Mat转为Bitmap
	 * 3. 根据side（left/right/pop）分别与上一帧比较相似度并计数
	 * 4. 相似度>0.8时，调用second_scan截取出牌图像
	 * 5. pd为true时，将图像分段旋转后重新拼接
	 * 6. 相同计数在2到19之间时，将结果放入对应的左/右/弹出队列
	 *
	 * @param mat 原图中的区域
	 * @param lr 区域标识：left/right/pop
	 * @param dian 二值图中的区域
	 * @param pd 是否需要分段旋转
	 */
	public void detect_area2(Mat mat, String lr, Mat dian, boolean pd) {
		Bitmap lins2;
		Bitmap lins;
		// The right trim is skipped when cc is off, when fewer than 11 columns would remain, or
		// for a narrow box from a Child_Wl package; for example, 300 columns with cc 40 give a
		// 260-wide image.
		if ((cc <= 0) || (mat.cols() - cc <= 10) || ((packName.contains("Child_Wl")) && (mat.cols() < scale * 100)))
		{
			lins2 = MatBitmapConverter.toBitmapRgb565(mat);
			lins = MatBitmapConverter.toBitmapRgb565(dian);
		}
		else
		{
			Rect rect = new Rect(0, 0, mat.cols() - cc, mat.rows());
			Mat mat1 = new Mat(mat, rect);
			Mat mat2 = new Mat(dian, rect);
			lins2 = MatBitmapConverter.toBitmapRgb565(mat1);
			lins = MatBitmapConverter.toBitmapRgb565(mat2);
		}

		// sp stays 0 on the first image for a side, so that image is stored but never cropped or
		// queued.
		double sp = 0;
		if (lins2.getWidth() > 10)
		{
			if (lr.equals("left")) {
				if (leftBitmap != null)
				{
					// A match increments the counter but keeps the older stored image, so later
					// images are compared with the first of a stable run.
					sp = similarImage.similarityExact(lins2, leftBitmap);
					if (sp < this.similarValue)
					{
						leftBitmap = lins2;
						same_numl = 0;
					}
					else {
						same_numl += 1;
					}
				}
				else {
					leftBitmap = lins2;
					same_numl = 0;
				}
			}
			if (lr.equals("right")) {
				if (rightBitmap != null)
				{
					sp = similarImage.similarityExact(lins2, rightBitmap);
					if (sp < this.similarValue)
					{
						rightBitmap = lins2;
						same_numr = 0;
					}
					else {
						same_numr += 1;
					}
				}
				else {
					rightBitmap = lins2;
					same_numr = 0;
				}
			}
			if (lr.equals("pop")) {
				if (popBitmap != null)
				{
					sp = similarImage.similarityExact(lins2, popBitmap);
					if (sp < this.similarValue)
					{
						popBitmap = lins2;
						same_nump = 0;
					}
					else {
						same_nump += 1;
					}
				}
				else {
					popBitmap = lins2;
					same_nump = 0;
				}
			}
			// The colour image is cropped into rows, while the binary image is searched for edges.
			if (sp > 0.8)
			{
				Bitmap lins3 = cropSecondRow(lins2,
						(int) ((outHeight + 5) * scale), color_v, lins, cc, lr);
				if (lins3 != null)
				{
					// The fixed column cuts at 34, 68 and 100 split the image into four strips;
					// the first three are rotated by 30, 10 and -10 degrees and all four are
					// stacked vertically with offsets -8, 2 and -4.
					if (pd) {
						Bitmap tt1 = bitmapCropper.cropRect(lins3, 0, 0, 34, lins3.getHeight());
						Bitmap tt1r = BitmapTransformer.rotate(tt1, 30);
						Bitmap tt2 = bitmapCropper.cropRect(lins3, 34, 0, 68, lins3.getHeight());
						Bitmap tt2r = BitmapTransformer.rotate(tt2, 10);
						Bitmap tt3 = bitmapCropper.cropRect(lins3, 68, 0, 100, lins3.getHeight());
						Bitmap tt3r = BitmapTransformer.rotate(tt3, -10);
						Bitmap tt4 = bitmapCropper.cropRect(lins3, 100, 0, lins3.getWidth(), lins3.getHeight());

						lins3 = BitmapTransformer.joinVertically(BitmapTransformer.joinVertically(
								BitmapTransformer.joinVertically(tt1r, tt2r, -8), tt3r, 2), tt4, -4);
					}
					if (lins3 != null) {
						// With a count from 2 to 19, an unchanged region is queued on up to 18
						// images in a row, then not again until it changes and matches twice more.
						if ((lr.equals("left")) && (same_numl < 20) && (same_numl > 1)) {
							leftQueue.offer(lins3);
						}
						if ((lr.equals("right")) && (lr.equals("right")) && (same_numr < 20) && (same_numr > 1)) {
							rightQueue.offer(lins3);
						}
						if ((lr.equals("pop")) && (same_nump < 20) && (same_nump > 1)) {
							popQueue.offer(lins3);
						}
					}
				}
				else
				{
					System.out.println("出牌为空");
				}
			}
			lins.recycle();
		}
	}

	/**
	 * 轮廓检测与分类。
	 * <p>
	 * 使用OpenCV的findContours查找所有轮廓，
	 * 遍历轮廓，对每个外接矩形进行筛选：
	 * - 面积矩需大于1300
	 * - 根据轮廓重心x坐标与图像宽度的比例判断区域（左/右/弹出）
	 * - Child_Zhongzhi_Sr_Pdk 游戏满足条件时向左扩展截取区域
	 * - 调用detect_area2做进一步处理
	 *
	 * @param dian 二值化后的Mat
	 * @param mat 原始Mat（未二值化）
	 * @param lr 区域类型标识
	 */
	public void detect_area(Mat dian, Mat mat, String lr) {
		try {
			System.currentTimeMillis();

			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();

			// RETR_EXTERNAL with CHAIN_APPROX_SIMPLE means only outer outlines
			// are found.
			Imgproc.findContours(dian, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0)
			{
				int yy2 = 0;
				for (Iterator<MatOfPoint> it = contours.iterator(); it.hasNext(); ) {
					MatOfPoint contour = it.next();
					boolean lbox = false;

					// yy2 counts contours as they are read, so yy2 - 1 indexes the current one.
					yy2++;
					Moments moments = Imgproc.moments(contour);
					boolean ch = false;
					// m00 is the contour's area, so outlines of 1300 pixels or less are ignored.
					if (moments.m00 > 1300)
					{
						// lh is the contour's centroid x, later used to pick the side.
						int lh = (int)(moments.m10 / moments.m00);
						double ye = moments.m01;
						double tt = moments.m00;

						// yy2 - 1 is the index of the current contour, so r2 is the bounding box
						// of contour.
						Rect r2 = Imgproc.boundingRect(contours.get(yy2 - 1));

						if (lr.equals("out"))
						{
							if ((r2.width > 50 * scale) && (r2.height > 65 * scale))
							{
								// A box qualifies if it beats either size rule: the scaled
								// outWidth and outHeight minimums, or the ch1 width with a height
								// between ch2 and ch3.
								if ((r2.width > outWidth * scale) && (r2.height > outHeight * scale)) {
									ch = true;
								}
								if ((r2.width > ch1) && (r2.height > ch2) && (r2.height < ch3)) {
									ch = true;
								}
								lbox = false;
								if (packName.contains("Child_Zhongzhi_Sr_Pdk")) {
									boolean lcheck = false;
									if ((r2.width > scale * 110) && (r2.width < scale * 130))
										lcheck = true;
									boolean lleft;
									boolean lright;
									if (lcheck)
									{
										lleft = false;
										// For a 1500-column mask the left band is x from 200 to
										// 600 and the right band x from about 1111 to 1364.
										if ((r2.x > dian.cols() / 7.5) && (r2.x < dian.cols() / 2.5))
											lleft = true;
										lright = false;
										if ((r2.x > dian.cols() / 1.35) && (r2.x < dian.cols() / 1.1))
											lright = true;
										if ((lright) || (lleft)) {
											lbox = true;
										}
										int hh = r2.y + r2.height;
										Bitmap bb2 = MatBitmapConverter.toBitmapRgb565(dian);
										// The box is extended only if this downward length check
										// on the mask also passes.
										boolean check_l = bitmapCropper.isLengthValidDown(bb2, hh / 2, r2.x, hh - 2);
										if ((lcheck) && (lbox) && (check_l)) {
											lbox = true;
										} else {
											lbox = false;
										}
										Log.e("检测", "left=" + lleft + ",right=" + lright + ",s=" + check_l + ",x=" + r2.x
												+ ",w=" + dian.cols());
									}
								}
								if (ch)
								{
									int hy1 = (int)(hdip * scale);
									int vx1 = (int)(cc2 * scale);
									Rect rect = null;
									if ((packName.contains("Child_Zhongzhi_Sr_Pdk")) && (lbox))
									{
										// The extended box reaches 166 * scale further left, but
										// dd is capped at r2.x - 1 so the new x stays at least vx1
										// + 1; with scale 1 and r2.x 100, dd becomes 99.
										int dd = (int)(166 * scale);
										if (r2.x < dd) {
											dd = r2.x - 1;
										}
										rect = new Rect(r2.x + vx1 - dd, r2.y + hy1, r2.width - vx1 + dd, r2.height - hy1);
									}
									else {
										rect = new Rect(r2.x + vx1, r2.y + hy1, r2.width - vx1, r2.height - hy1);
									}

									// A box outside the image makes these sub-matrices throw, and
									// the catch below then drops the remaining contours of this
									// frame.
									Mat mat1 = new Mat(mat, rect);
									Mat mat2 = new Mat(dian, rect);

									String side;
									// For 1200 columns, a centroid above about 667 is right, one
									// below 500 is left, and anything between is the middle band.
									if (lh > dian.cols() / 1.8)
									{
										side = "right";
										detect_area2(mat1, side, mat2, lbox);
									}
									else if (lh < dian.cols() / 2.4)
									{
										side = "left";
										detect_area2(mat1, side, mat2, lbox);
									} else if (pop_near) {
										side = "pop";
										detect_area2(mat1, side, mat2, lbox);
									}
									mat1.release();
								}
							}
						}
					}
				}
			}
			hierarchy.release();
			dian.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置横屏标志。
	 */
	public void setLandscape(boolean isl) {
		// A false value ends the run loop after its current pass.
		isLandscape = isl;
		// blackArea now shares the MyApp.valuesX array, so later writes to valuesX also change the
		// crop in processFrame.
		blackArea = MyApp.valuesX;
		Log.e(thread_name, "isLandscape=" + isl + ",black_area=" + blackArea[0]);
	}

	/**
	 * 线程主循环：不断从outQueue取出截图并处理。
	 * 每35ms取出一张图进行处理。
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try
		{
			// The loop runs only while isLandscape is true, checked once per 35 ms pass.
			while (this.isLandscape)
			{
				System.currentTimeMillis();

				Thread.sleep(35L);

					if (outQueue.size() > 0) {

						// The size is checked again inside the lock because the queue may have
						// been emptied between the first check and acquiring it.
						synchronized (outQueue)
						{
							if (outQueue.size() > 0)
							{
								// The frame stays at the head of the queue while it is processed
								// and is removed and recycled afterwards, even when processing
								// throws.
								Bitmap bitmap = outQueue.peek();
								try {
									// Arguments map as top = virW, bottom = virtual_height and
									// left = dipl, matching set_config's hd, vw and dl.
									processFrame(bitmap, virW, virtual_height, dipl, "out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								outQueue.poll();
								frameSaver.recycleBitmap(bitmap);
							}
						}
					}

			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}
}
