/*
 * Runs as a background loop that takes captured screen frames from a shared queue, crops each one
 * to the played-card region and finds card blobs with a native HSV mask and OpenCV contours. Each
 * blob that is large enough is sorted by the horizontal position of its centroid into left, right
 * or middle ("pop") and compared with the previous blob from the same side. Once it has stayed the
 * same over a few frames, a second row of cards is appended and the result is pushed onto that
 * side's output queue. setParameters must run before frames arrive, because every size scales by
 * the values it stores, and setLandscape sets the flag that keeps run looping. Behaviour for each
 * game is chosen by matching substrings of the service class name.
 */
package com.ixtazo.mn.yhp.ocr11;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

// 截取出牌区域并识别左、右及中间出牌的线程
public class CardOutReader implements Runnable {
	/**
	 * outQueue is the input shared with the capture side; the other three queues receive the
	 * stitched card images for the left, right and middle positions.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	/**
	 * Replaced by the MyApp.valuesX array itself in setLandscape; processFrame passes entries 0
	 * and 3 to cropRectSafe.
	 */
	protected int[] blackAreas = new int[4];
	protected String logTag = "截取出牌区域线程";
	private String serviceName = "";

	private boolean isLandscape = false;
	private ImageComparator bitmapHelper = new ImageComparator();
	private CopencvUtil cvHelper;
	private int[] hsvParams = new int[7];

	private BitmapEdgeScanner imageCutter;
	private double cropWidthRatio = 0;// 屏幕右侧需要裁剪的宽度比例

	private double virtualScale = 0;
	private float cropLeft = 0;
	private float cropTop = 0;
	private float cropHeight = 0;
	private float minCardWidthRatio = 0;// 牌宽度的最小比例
	private float cardOffsetRatio = 0;// 牌高度的最小比例
	private float cardWidth = 0;// 牌宽度
	private float cardHeight = 0; // 牌高度
	private float cutTopRatio = 0; // 底部花牌起始截取区域
	/**
	 * A similarity score at or above this value counts as the same card image as the previous
	 * frame's on that side.
	 */
	private double similarityThreshold = 0.9999;
	private int backgroundColor = 0xE6E4E3;// 背景颜色

	/**
	 * Set by computeBorderOffset; trimmed from the right of every card region in handleCard and
	 * passed on as cutWidth to processSecondRow.
	 */
	private int borderOffset = 0;// 卡片右边切除的偏移量
	/**
	 * detectCards scales this by virtualScale and adds it to the bounding rectangle's x, while
	 * horizontalOffset is added to its y.
	 */
	private int verticalOffset = 1;
	/**
	 * The last image and a repeat counter are kept for each side, so that a card set is only
	 * queued once it has stayed stable.
	 */
	private Bitmap lastLeftBitmap = null;
	private int leftRepeatCount = 0;

	private Bitmap lastRightBitmap = null;
	private int rightRepeatCount = 0;

	private Bitmap lastPopBitmap = null;
	private int popRepeatCount = 0;

	private int horizontalOffset = 0;

	/**
	 * Read from UpdatePrefs at construction; the value 1 enables the black-area crop in
	 * processFrame.
	 */
	private int screenMode = 0;// 判断是否需要切除额外的宽度

	private boolean popAllowed = false;

	public CardOutReader(Context context, Service service) {
		screenMode = UpdatePrefs.getOpenBlack(context);
		cvHelper = new CopencvUtil();
		serviceName = ServiceStopper2.getContextSimpleName(context);
		imageCutter = new BitmapEdgeScanner();
	}

	/**
	 * 一次性处理一行截图的方法，参数对应（出牌图片，高度阈值，背景颜色，彩色图片，裁剪宽度，side）
	 */
	private Bitmap processSecondRow(Bitmap oriImg, int heightThreshold, int bkColor, Bitmap colorImg, int cutWidth,
			String side) {
		// The first row is the top cardHeight*virtualScale pixels across the full width minus 2
		// columns, e.g. 120*1.5 gives 180 px.
		Bitmap bitmap = imageCutter.cropRect(oriImg, 0, 0, oriImg.getWidth() - 2,
				(int) ((cardHeight) * virtualScale));

		// 图片高度和宽度足够时才拼接第二排
		boolean bool = oriImg.getHeight() > heightThreshold && oriImg.getWidth() > cardWidth * virtualScale * 6;
		// heightThreshold comes from handleCard as (cardOffsetRatio+5)*virtualScale; the width
		// must also exceed six card widths before a second row is looked for.
		if (bitmap != null && bool) {
			int left = 0;
			int right = 0;
			// The second row starts this many pixels down the image.
			int topMargin = (int) (cutTopRatio * virtualScale);// 底部高度截取切除比例
			if (serviceName.contains("Child_BflyqpDdz") || serviceName.contains("Child_BfedyDdz")
					|| serviceName.contains("Child_Bfly_") || serviceName.contains("Child_Bfedy2")) {
				left = 1;
				right = imageCutter.findRightEdgeOffset40(colorImg, bkColor, topMargin);
			} else {
				if (serviceName.contains("Child_bflnyxDdz")) {
					if (!side.equals("right")) {
						left = 1;
						right = imageCutter.findRightEdge(colorImg, bkColor, topMargin);
					} else {
						left = imageCutter.findLeftEdge(colorImg, bkColor, topMargin);
						right = colorImg.getWidth();
					}
				} else {
					left = imageCutter.findLeftEdge(colorImg, bkColor, topMargin);
					right = imageCutter.findRightEdge(colorImg, bkColor, topMargin);
				}

			}
			System.out.println("第二排：" + left + "," + right + ",cutW=" + cutWidth + ",top=" + topMargin + ",imgw="
					+ oriImg.getWidth() + ",ingh=" + oriImg.getHeight());
			
			// 没找到边缘时直接返回第一排
			if(left<0||right==0) {
				return bitmap;
			}

			// A second row is appended only if the found span is wider than one scaled card.
			if (right - left > (int) (cardWidth * virtualScale)) {

				int cardWidth = right - left;// 卡片宽度
				// The right bound with the trimmed border removed, e.g. right=500 and cutWidth=67
				// give 435.
				int full = right - cutWidth + 2;// 切除右侧边缘后的右边界
				if (full > 0) {
					// The trimmed bound is used only while the span minus cutWidth still exceeds
					// one card width less 4 px, and the margin to the right of the edge is larger
					// than the margin to its left.
					boolean isCut = cardWidth - cutWidth > this.cardWidth * virtualScale - 4
							&& oriImg.getWidth() - right > left;
					if (serviceName.equals("child_QqHlddzService")) {
						isCut = false;
					}

					if (isCut) {// 右边界取切除后的位置
						Bitmap bmp73 = imageCutter.cropRect(oriImg, left, topMargin, full,
								topMargin + (int) (cardHeight * virtualScale));
						// concatHorizontal places the second row to the right of the first; bmp73
						// is recycled straight after, so the result must not depend on its pixels.
						bitmap = bitmapHelper.concatHorizontal(bitmap, bmp73);
						bitmapHelper.recycleBitmap(bmp73);
					} else {// 正常流程按找到的右边界截取
						Bitmap bmp73 = imageCutter.cropRect(oriImg, left, topMargin, right,
								topMargin + (int) (cardHeight * virtualScale));
						bitmap = bitmapHelper.concatHorizontal(bitmap, bmp73);
						bitmapHelper.recycleBitmap(bmp73);
					}

				}

			}
		}

		return bitmap;
	}

	protected void configureRowOffsets() {
		// Three services get a vertical offset of 1 and all others get 2; the horizontal offset is
		// 1 in every case.
		if (serviceName.equals("Child_BflyqpDdzService") || serviceName.equals("Child_BfDdzService")
				|| serviceName.contains("Child_BfedyDdz3Service")) {
			horizontalOffset = 1;
			verticalOffset = 1;
		} else {
			horizontalOffset = 1;
			verticalOffset = 2;
		}
	}

	// 将修改的参数传入类
	public void setParameters(double virHeight, double virRatio_W, float virLeft, float virTop, float virHeightScreen,
			float _cardWidth, float _cardHeight, float _minCardWidthRatio, float _cardOffsetRatio, float _cutTopRatio,
			int[] hsvArray) {
		// 虚拟分辨率高度和宽度的比例
		this.virtualScale = virHeight;
		// Used in processFrame as the scale for the fixed strip widths removed from the right of
		// the frame.
		this.cropWidthRatio = virRatio_W;

		// 裁剪点坐标
		this.cropLeft = virLeft;
		this.cropTop = virTop;
		this.cropHeight = virHeightScreen;

		// 牌高度（比例）
		this.cardHeight = _cardHeight;

		// 牌宽度（比例）
		this.cardWidth = _cardWidth;

		// 牌宽度的最小比例
		this.minCardWidthRatio = _minCardWidthRatio;

		// 牌高度的最小比例
		this.cardOffsetRatio = _cardOffsetRatio;

		// 底部高度截取切除比例
		this.cutTopRatio = _cutTopRatio;

		// HSV参数
		this.hsvParams = hsvArray;
		// Both helpers run after virtualScale is stored, since computeBorderOffset multiplies by
		// it.
		configureRowOffsets();
        // 计算出牌右侧需要切除的宽度
        computeBorderOffset();
		Log.e(logTag, " virH=" + virHeight + ",cardHeight=" + _cardHeight + ",cardWidth=" + _cardWidth);

	}

	public void processFrame(Bitmap bitmap, float shiftTop, float cutHeight, float shiftLeft, String side) {
		System.currentTimeMillis();
		// The black-area crop applies only when screenMode is 1 and either blackAreas[0] or
		// MyApp.valuesX[2] is positive.
		if (screenMode == 1 && (blackAreas[0] > 0 || MyApp.valuesX[2] > 0)) {
			bitmap = imageCutter.cropRectSafe(bitmap, blackAreas[0], 0, blackAreas[3], bitmap.getHeight());
		}
		// Some games get a fixed strip removed from the right edge, e.g. 135*cropWidthRatio with a
		// ratio of 2 removes 270 px.
		if (serviceName.contains("Child_BfedyDdzService")) {
			bitmap = imageCutter.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - 135 * cropWidthRatio),
					bitmap.getHeight());
		} else if (serviceName.contains("Child_Bfly_DdzService")) {
			bitmap = imageCutter.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - 130 * cropWidthRatio),
					bitmap.getHeight());
		} else if (serviceName.contains("Child_Bfedy2DdzService")) {
			bitmap = imageCutter.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - 120 * cropWidthRatio),
					bitmap.getHeight());
		} else if (serviceName.contains("Child_BfedyDdz3Service")) {
			bitmap = imageCutter.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - 135 * cropWidthRatio),
					bitmap.getHeight());
		} else if (serviceName.contains("Child_Bflybh_DdzService")) {
			bitmap = imageCutter.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - 130 * cropWidthRatio),
					bitmap.getHeight());
		} else if (serviceName.contains("Child_Bflyrsmj_DdzService")) {
			bitmap = imageCutter.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - 135 * cropWidthRatio),
					bitmap.getHeight());
		}

		bitmap = imageCutter.cropByRatio(bitmap, shiftLeft, shiftTop, 0, cutHeight);
		Mat imgRGB = MatBitmapConverter.toMat(bitmap);
		Mat img = new Mat();

		if (side.equals("out")) { 
			// The native call writes a binary mask into img; this happens only for the "out" side,
			// so for any other side img stays empty.
			cvHelper.jniImageOutHsvCom(imgRGB.getNativeObjAddr(), img.getNativeObjAddr(), hsvParams[0], hsvParams[1],
					hsvParams[2], hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 2000);
		}

		if (img.cols() > 0 && img.rows() > 0) {
			detectCards(img,bitmap,side);

		} else {
			// An empty mask resets all three repeat counters, so a stability run must start again
			// from zero.
			leftRepeatCount = 0;
			rightRepeatCount = 0;
			popRepeatCount = 0;
		}
		bitmap.recycle();
		imgRGB.release();

	}

	public void detectCards(Mat image,Bitmap img, String side) {
		Mat rgbImage;
		Mat contourInput;
		List<MatOfPoint> contours;
		Mat hierarchy;

		int horiOffset;
		int vertOffset;
		// m00 of a contour's moments is its area, so blobs of 1300 px or less are ignored.
		int minimumContour = 1300;// 牌面积要足够大
		try {
			System.currentTimeMillis();
			rgbImage = new Mat();

			Utils.bitmapToMat(img, rgbImage);
			contourInput = image;
			contours = new ArrayList<MatOfPoint>();
			hierarchy = new Mat();

			Imgproc.findContours(contourInput, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			int contuMax = 0;
			if (contours.size() > 0) {
				horiOffset = (int) (horizontalOffset * virtualScale);
				vertOffset = (int) (verticalOffset * virtualScale);
				for (MatOfPoint c : contours) {
					// The counter is incremented before any continue, so contours.get(contuMax -
					// 1) always refers to the current contour c.
					contuMax++;
					Moments moments = Imgproc.moments(c);
					if (moments.m00 > minimumContour) {
						int centroidX = (int) (moments.m10 / moments.m00);// 轮廓质心的横坐标
						Rect r = Imgproc.boundingRect(contours.get(contuMax - 1));
						// Every blob must exceed 50x65 scaled pixels; it is kept if it passes
						// either the general width/height ratio test or the window for its game.
						if (side.equals("out") && r.width > virtualScale * 50 && r.height > virtualScale * 65) {
							boolean isHorizontalCard = r.width > minCardWidthRatio * virtualScale
									&& r.height > cardOffsetRatio * virtualScale;

							
							boolean chec = false;
							if (serviceName.contains("Child_BflyqpDdzService")) {
								chec = r.width > 70 * virtualScale && r.height > 85 * virtualScale
										&& r.height < 155 * virtualScale;
							} else if (serviceName.contains("Child_BfDdzService")) {
								chec = r.width > 60 * virtualScale && r.height > 75 * virtualScale
										&& r.height < 105 * virtualScale;
							} else if (serviceName.contains("Child_BfedyDdz")) {
								chec = r.width > 70 * virtualScale && r.height > 100 * virtualScale
										&& r.height < 140 * virtualScale;
							} else if (serviceName.contains("Child_Bfedy2Ddz")) {
								chec = r.width > 70 * virtualScale && r.height > 100 * virtualScale
										&& r.height < 140 * virtualScale;
							} else if (serviceName.contains("Child_Bfly_")) {
								chec = r.width > 70 * virtualScale && r.height > 100 * virtualScale
										&& r.height < 140 * virtualScale;
							} else if (serviceName.contains("Child_Bflybh_DdzService")) {
								chec = r.width > 90 * virtualScale && r.height > 130 * virtualScale
										&& r.height < 152 * virtualScale;
							} else { 
								chec = r.width > 85 * virtualScale && r.height > 114 * virtualScale
										&& r.height < 160 * virtualScale;
							}

							chec = isHorizontalCard || chec;
							if (!chec) {
								continue;
							}
							

							// 轮廓外接矩形的范围校正
							Rect r2 = new Rect(r.x + vertOffset, r.y + horiOffset, r.width - vertOffset,
									r.height - horiOffset);
							// Both submats view the same rectangle, cardImg in the RGB frame and
							// compareImg in the mask.
							Mat cardImg = new Mat(rgbImage, r2);
							// 卡片位置
							Mat compareImg = new Mat(image, r2);

							int avgCardW = (int) (this.cardWidth * 5 * virtualScale);

							// 按质心位置区分出牌方向
							if (centroidX > image.cols() / 1.8) {
								boolean checkRight22 = true;
								if (serviceName.contains("Child_Bfly_DdzService")) {// 右出
									// For this service, a blob touching the top edge and narrower
									// than five card widths is skipped.
									if (r.width < avgCardW && r.y == 0) {
										checkRight22 = false;
									}
								}
								if (checkRight22) {
									handleCard(cardImg, "right", compareImg);// 区分左,右侧
								}
								
							} else if (centroidX < image.cols() / 2.4) {
								boolean checkRight22 = true;
								if (serviceName.contains("Child_Bfly_DdzService")) {// 左出
									if (r.width < avgCardW && r.y == 0) {
										checkRight22 = false;
									}
								}
								if (checkRight22) {
									handleCard(cardImg, "left", compareImg);// 区分左,右侧
								}
								
							} else if (popAllowed) {
								handleCard(cardImg, "pop", compareImg);
							}
							cardImg.release();// 不再需要的Mat必须释放内存
						}
					}
				}
			}
			rgbImage.release();
			hierarchy.release();
			// The mask Mat created in processFrame is released here.
			image.release();
			bitmapHelper.recycleBitmap(img);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// inputImg内容识别一下，side区分牌为左侧，中间(农民)，右侧，colorImg是高色彩
	public void handleCard(Mat inputImg, String side, Mat colorImg) {

		// The border is trimmed only when more than 10 columns remain, e.g. 90 columns minus a
		// borderOffset of 67 leaves 23.
		if (borderOffset > 0 && inputImg.cols() - borderOffset > 10) {// 切除右侧边缘
			Rect boundRect = new Rect(0, 0, inputImg.cols() - borderOffset, inputImg.rows());
			inputImg = new Mat(inputImg, boundRect);
			colorImg = new Mat(colorImg, boundRect);

		}

		// bmp418 comes from the RGB card crop and bmp820 from the mask crop; processSecondRow
		// finds edges on the mask and crops the RGB image.
		Bitmap bmp418 = MatBitmapConverter.toBitmapRgb565(inputImg);
		Bitmap bmp820 = MatBitmapConverter.toBitmapRgb565(colorImg);
		final double base = 0;
		// The score stays 0 the first time a side is seen, so nothing is queued until a previous
		// image exists.
		double score = base;

		if (bmp418.getWidth() > 10) {
			if (side.equals("left")) {
				if (lastLeftBitmap != null) {
					score = bitmapHelper.similarityExact(bmp418, lastLeftBitmap);
					if (score < similarityThreshold) {
						leftRepeatCount = 0;
					} else {
						leftRepeatCount++;
					}
				} else {
					leftRepeatCount = 0;
				}
				// bmp418 is kept for the next comparison and so is not recycled here.
				lastLeftBitmap = bmp418;
			} else if (side.equals("right")) {
				if (lastRightBitmap != null) {
					score = bitmapHelper.similarityExact(bmp418, lastRightBitmap);
					if (score < similarityThreshold) {
						rightRepeatCount = 0;
					} else {
						rightRepeatCount++;
					}
				} else {
					rightRepeatCount = 0;
				}
				lastRightBitmap = bmp418;
			} else if (side.equals("pop")) {
				if (lastPopBitmap != null) {
					score = bitmapHelper.similarityExact(bmp418, lastPopBitmap);
					if (score < similarityThreshold) {
						popRepeatCount = 0;
					} else {
						popRepeatCount++;
					}
				} else {
					popRepeatCount = 0;
				}
				lastPopBitmap = bmp418;
			}
			
			// A card set is queued while its side's counter is between 2 and 14, i.e. from the
			// third consecutive matching frame through the fifteenth.
			if (score > 0.8) {
					
				Bitmap outimgAll = processSecondRow(bmp418, (int) ((cardOffsetRatio + 5.0F) * virtualScale),
						backgroundColor, bmp820, borderOffset, side);
				if (outimgAll != null) {

					
					if (side.equals("left") && leftRepeatCount < 15 && leftRepeatCount > 1) {
						leftQueue.offer(outimgAll);
					}
					if (side.equals("right") && rightRepeatCount < 15 && rightRepeatCount > 1) {
						rightQueue.offer(outimgAll);
					}
					if (side.equals("pop") && popRepeatCount < 15 && popRepeatCount > 1) {
						popQueue.offer(outimgAll);
					}
				}

			}

			// Only the mask bitmap is recycled, because bmp418 is still held as the side's last
			// image.
			bmp820.recycle();
		}

	}

	public void setLandscape(boolean landscape) {
		this.isLandscape = landscape;
		// This assigns the shared array itself, so later changes to MyApp.valuesX show up in
		// blackAreas.
		blackAreas = MyApp.valuesX;
		Log.e(logTag, "isLandscape=" + landscape + ",black_area=" + blackAreas[0]);
	}
	
	/**
     * 计算出牌区域单边需要裁剪的宽度 borderOffset
     */
    protected void computeBorderOffset() {
        // The first matching condition wins; e.g. the default 45 at virtualScale 1.5 gives 67 px.
        if (serviceName.contains("Child_BflyqpDdz")) {
            borderOffset = (int) (45 * virtualScale);
        } else if (serviceName.contains("Child_bflnyxDdz")) {
            borderOffset = (int) (60 * virtualScale);
        } else if (serviceName.equals("Child_BfDdzService") ){
            borderOffset = (int) (32 * virtualScale);
        } else if (serviceName.contains("Child_Bfedy2")) {
            borderOffset = (int) (40 * virtualScale);
        } else {
            borderOffset = (int) (45 * virtualScale);
        }
    }

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			// The queue is polled every 35 ms while isLandscape stays true; an
			// InterruptedException from sleep ends the loop through the outer catch.
			while (isLandscape) {
				Thread.sleep(35);
				if (outQueue.size() > 0) {
					// The size is checked again under the lock; the frame is peeked and processed,
					// then polled, so it stays queued while it is being processed.
					synchronized (outQueue) {
						if (outQueue.size() > 0) {
							Bitmap out = outQueue.peek();
							try {
								// Exceptions are caught here so that the poll and recycle below
								// still run and a bad frame is not retried forever.
								processFrame(out, this.cropTop, cropHeight, cropLeft, "out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outQueue.poll();
							bitmapHelper.recycleBitmap(out);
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
