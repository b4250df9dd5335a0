/*
 * Turns whole-screen frames from the shared out-frame queue into crops of the cards shown in the
 * left, right and pop areas, and offers them to the queues HandRecognizeThread reads. loadConfig
 * must run first: until it sets a non-zero virtualHeight, run() only logs and leaves frames
 * queued. For each frame, recognizeRegion crops the play area and has a native call build a mask.
 * detectCardContours filters that mask's outer contours by area and size and assigns each block to
 * a seat by its centroid x. processSideFrame compares the block with that seat's previous one and
 * may queue it, with the second row appended by extractSecondRow.
 */
package com.ixtazo.mn.yhp.thread.crop;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OutReadThread implements Runnable {
	private CopencvUtil opencvUtil;
	private String logTag;
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
	private boolean landscape;
	private BitmapEdgeScanner regionProcessor;
	private int[] hsvRange;
	private ImageComparator frameComparer;
	private CardBean recognizeSettings;
	/**
	 * Pixels per layout unit; config sizes are multiplied by it. Zero means no layout has been
	 * loaded.
	 */
	private double virtualHeight;
	private float cropLeft;
	private float cropWidth;
	private float cropTop;
	private float cropHeight;
	private float rightDivisor;
	private float popOffset;
	// 图片大小比例
	private float scaleFactor;
	private float cardWidth;
	private float rowHeight;
	private float rowOffset;
	/**
	 * A block at or above this similarity to the seat's stored block counts as unchanged and bumps
	 * that seat's stale count; anything lower replaces the stored block.
	 */
	private double similarityThreshold;
	/**
	 * Edge colour given to findLeftEdge and findRightEdge when locating the second row;
	 * Child_TtDdzService gets its own value in the constructor.
	 */
	private int maskColor;
	private int rightCropPx;
	private Bitmap lastLeftFrame;
	/**
	 * Consecutive unchanged left blocks; from 20 on they are no longer queued. The right and pop
	 * pairs work the same way.
	 */
	private int leftStaleCount;
	private Bitmap lastRightFrame;
	private int rightStaleCount;
	private Bitmap lastPopFrame;
	private int popStaleCount;
	private String serviceName;
	private GameServiceBridge resultDispatcher;
	private boolean popEnabled;
	private int cropOffset;

	public OutReadThread(Context context, Service service) {
		this.logTag = "截取出牌区域线程";
		opencvUtil = new CopencvUtil();
		landscape = false;
		this.frameComparer = new ImageComparator();
		recognizeSettings = new CardBean();
		this.virtualHeight = 0.0;
		cropLeft = 0F;
		cropWidth = 0F;
		cropTop = 0F;
		cropHeight = 0F;
		rightDivisor = 0F;
		popOffset = 0F;
		cardWidth = 0F;
		rowHeight = 0F;
		scaleFactor = 0F;
		rowOffset = 0F;
		similarityThreshold = 0.9999;
		maskColor = 15131875;
		rightCropPx = 0;
		lastLeftFrame = null;
		leftStaleCount = 0;
		lastRightFrame = null;
		rightStaleCount = 0;
		lastPopFrame = null;
		popStaleCount = 0;
		this.serviceName = "";
		popEnabled = false;
		cropOffset = 0;

		this.serviceName = ServiceStopper2.getContextSimpleName(context);
		regionProcessor = new BitmapEdgeScanner();
		resultDispatcher = new GameServiceBridge(context, service);

		if (serviceName.equals("Child_TtDdzService")) {
			maskColor = 15461355;
		}
	}

	/**
	 * Returns the top band of bitmap, rowHeight * virtualHeight pixels tall, with a second row
	 * joined on its right when found. The search is skipped when bitmap is no taller than
	 * minHeight or no wider than six card widths; with cardWidth 20 and virtualHeight 1.5, a block
	 * 180 px wide or less returns only its first row.
	 */
	private Bitmap extractSecondRow(Bitmap bitmap, int minHeight, int edgeColor, Bitmap sourceBitmap, int cropRight) {
		boolean rowFound = true;
		int bitmapWidth = bitmap.getWidth();
		int minWidth = (int) (cardWidth * virtualHeight * 6.0);
		if (bitmap.getHeight() <= minHeight || bitmapWidth <= minWidth) {
			rowFound = false;
		}
		int regionHeight = (int) (rowHeight * virtualHeight);
		// 定义第一排 左右位置，截取第二排，
		Bitmap firstRow = regionProcessor.cropRect(bitmap, 0, 0, bitmapWidth - 2, regionHeight);
		if (firstRow != null && rowFound) {
			try {
				int rowStart = (int) (rowOffset * virtualHeight);
				int secondRowLeft;
				int secondRowRight;
				if (serviceName.equals("Child_SkService") || serviceName.equals("Child_NbMkService") || serviceName.equals("Child_FhMkService")) {
					secondRowRight = regionProcessor.findRightEdge(sourceBitmap, edgeColor, rowStart);
					secondRowLeft = 1;
				} else {
					secondRowLeft = regionProcessor.findLeftEdge(sourceBitmap, edgeColor, rowStart);
					secondRowRight = regionProcessor.findRightEdge(sourceBitmap, edgeColor, rowStart);
				}

				System.out.println("第二排：" + secondRowLeft + "," + secondRowRight + "," + rowStart + ",imgw=" + bitmap.getWidth() + ",ingh=" + bitmap.getHeight());
				// The second row is joined only if its span is wider than one card, cardWidth *
				// virtualHeight pixels.
				if (secondRowLeft >= 0 && secondRowRight != 0) {
					if (secondRowRight - secondRowLeft > (int) (cardWidth * virtualHeight)) {

						// 截第二排长度
						int croppedWidth = secondRowRight - cropRight + 2;
						if (croppedWidth > 0) {
							Bitmap secondRowBitmap = regionProcessor.cropRect(bitmap, secondRowLeft, rowStart, croppedWidth, rowStart + regionHeight);
							// 拼接第一排和第二排图片
							firstRow = frameComparer.concatHorizontal(firstRow, secondRowBitmap);
							resultDispatcher.recycleBitmap(secondRowBitmap);
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return firstRow;
	}

	/**
	 * Crops bitmap to the outArea-based area, then, only for mode "out", passes it with the seven
	 * hsvRange values to jniImageOutHsvCom, which fills hsvMat. Any other mode leaves hsvMat
	 * empty, so no contour search runs. Child_FhMkService adds an extra 2000 argument.
	 */
	public void recognizeRegion(Bitmap bitmap, float cropY, float cropHeight2, float cropX, float cropWidth2, String mode) {
		System.currentTimeMillis();

		Bitmap cropped = regionProcessor.cropByRatioAlt(bitmap, cropX, cropY, cropWidth2, cropHeight2);


		Mat rgbaMat = MatBitmapConverter.toMat(cropped);
		Mat hsvMat = new Mat();
		if (mode.equals("out")) {
			if (serviceName.contains("Child_FhMkService")) {
				opencvUtil.jniImageOutHsvCom(rgbaMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 2000);
			} else {
				opencvUtil.jniImageOutHsvCom(rgbaMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6]);
			}
		}
		if (hsvMat.cols() > 0 && hsvMat.rows() > 0) {
			detectCardContours(hsvMat, cropped, mode);
		}
		cropped.recycle();
		rgbaMat.release();
	}

	/**
	 * Copies the layout and caches the values each frame needs; getBmpInfo()[2] becomes
	 * virtualHeight, which gates run(). popEnabled is only ever set true here, so it stays on for
	 * later loads once a layout with getPlayerInfo()[1] == 1 is seen.
	 */
	public void loadConfig(TableLayoutConfig serviceName) {
		recognizeSettings.copyFrom(serviceName);
		// 加载布局参数
		virtualHeight = recognizeSettings.getBmpInfo()[2];
		hsvRange = recognizeSettings.getOutArrHsv();
		cropLeft = recognizeSettings.getOutArea()[0];
		cropTop = recognizeSettings.getOutArea()[1];
		cropWidth = recognizeSettings.getOutArea()[2];
		cropHeight = recognizeSettings.getOutArea()[3];
		rightDivisor = recognizeSettings.getOutArea()[6];
		popOffset = recognizeSettings.getTwoOutArea()[1];
		rowHeight = recognizeSettings.getCardHeight();
		cardWidth = recognizeSettings.getCardWidth();
		scaleFactor = recognizeSettings.getCardScale();
		if (recognizeSettings.getPlayerInfo()[1] == 1) {
			popEnabled = true;
		}
		// Stored in pixels, while cropOffset below stays in layout units and is scaled where used.
		rightCropPx = (int) (recognizeSettings.getCardInfo()[4] * virtualHeight);
		cropOffset = recognizeSettings.getCardInfo()[5];
		rowOffset = recognizeSettings.getTwoOutArea()[2];
	}

	/**
	 * Keeps outer contours whose area m00 exceeds 1300, tests each bounding box as a card block,
	 * and passes matching blocks, cut from both the colour copy of bitmap and the mask, to
	 * processSideFrame. It releases mat and recycles bitmap once all contours are checked.
	 */
	public void detectCardContours(Mat mat, Bitmap bitmap, String type) {
		try {
			System.currentTimeMillis();
			Mat colorMat = new Mat();
			Utils.bitmapToMat(bitmap, colorMat);
			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				Iterator<MatOfPoint> iterator = contours.iterator();

				int contourIdx = 0;

				while (iterator.hasNext()) {
					MatOfPoint contour = iterator.next();
					contourIdx++;
					Moments centroid = Imgproc.moments(contour);
					if (centroid.m00 > 1300.0) {
						double cnArea = centroid.m00;
						double v = (double) centroid.m00;
						double centoroidX = centroid.m10 / v;
						int centoroidX1 = (int) centoroidX;
						// contourIdx - 1 is the index of the contour the iterator just returned,
						// so this is the same contour.
						contour = contours.get(contourIdx - 1);
						Rect boundingRect = Imgproc.boundingRect(contour);
						if (type.equals("out")) {
							// Example with virtualHeight 2: the block must be over 100 px wide and
							// 130 px tall and narrower than mat, and must then either fit the
							// outArea [4], [5] and [7] bounds or be wider than
							// mat.cols()/rightDivisor and taller than popOffset * 2.
							if ((boundingRect.width > virtualHeight * 50.0D && boundingRect.height > virtualHeight * 65.0D)
									&& boundingRect.width < mat.cols()
									&& ((boundingRect.width > recognizeSettings.getOutArea()[4] * virtualHeight
											&& boundingRect.height > recognizeSettings.getOutArea()[5] * virtualHeight
											&& boundingRect.height < recognizeSettings.getOutArea()[7] * virtualHeight)
											|| boundingRect.width > mat.cols() / rightDivisor && boundingRect.height > popOffset * virtualHeight)) {
								// Example: cropOffset 5 and virtualHeight 2 give roffset 10 and
								// leftInset 2.
								int roffset = (int) (this.cropOffset * virtualHeight);
								int leftInset = (int) (virtualHeight * 1.0D);
								// The left edge moves in by leftInset and the top moves down by
								// roffset. The width and height shrink by the same amounts, so the
								// right and bottom edges stay where they were.
								Rect rioRect = new Rect(boundingRect.x + leftInset, boundingRect.y + roffset, boundingRect.width - leftInset, boundingRect.height - roffset);

								Mat colorRoi = new Mat(colorMat, rioRect);
								Mat rgbaRoi = new Mat(mat, rioRect);

								boolean cardDetected = false;
								if (serviceName.equals("Child_WxDdzYlService")) {

									// This service also needs the block's top below a third of
									// mat.rows() for left or right. Its pop area is limited to the
									// band between mat.cols()/2.5 and mat.cols()/1.5.
									if ((double) centoroidX1 > (double) mat.cols() / 1.8 && boundingRect.y > mat.rows() / 3) {
										this.processSideFrame(colorRoi, "right", rgbaRoi);
									} else if ((double) centoroidX1 < (double) mat.cols() / 2.4 && boundingRect.y > mat.rows() / 3) {
										this.processSideFrame(colorRoi, "left", rgbaRoi);
									} else if (popEnabled) {
										cardDetected = recognizeSettings.getPlayerInfo()[0] > 3 ? boundingRect.y < mat.rows() / 4 : true;
										if (cardDetected && (double) centoroidX1 < (double) mat.cols() / 1.5 && (double) centoroidX1 > (double) mat.cols() / 2.5) {
											this.processSideFrame(colorRoi, "pop", rgbaRoi);
										}
									}
								} else if ((double) centoroidX1 > (double) mat.cols() / 1.8) {
									this.processSideFrame(colorRoi, "right", rgbaRoi);
								} else if ((double) centoroidX1 < (double) mat.cols() / 2.4) {
									this.processSideFrame(colorRoi, "left", rgbaRoi);
								} else if (popEnabled) {
									// When getPlayerInfo()[0] is above 3, pop blocks must start in
									// the top quarter of mat.rows(). Otherwise any middle block is
									// accepted.
									cardDetected = recognizeSettings.getPlayerInfo()[0] > 3 ? boundingRect.y < mat.rows() / 4 : true;
									if (cardDetected) {
										this.processSideFrame(colorRoi, "pop", rgbaRoi);
									}
								}

								colorRoi.release();
								rgbaRoi.release();
							}
						}

					}
				}
			}
			colorMat.release();
			hierarchy.release();
			mat.release();
			resultDispatcher.recycleBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * similarity stays 0 for a seat's first block, so that block is only stored. Later, 0.95
	 * replaces the stored block, resets the count and, being above 0.8, is queued; 0.99995 keeps
	 * the old block, bumps the count and is queued while the count is under 20; 0.7 replaces the
	 * stored block but is not queued.
	 */
	public void processSideFrame(Mat colorRoi, String type, Mat rgbaRoi) {
		// The trim is skipped when it would leave 10 columns or fewer.
		if (this.rightCropPx > 0 && colorRoi.cols() - this.rightCropPx > 10) {
			// 首先截取右侧宽度，之后才判断第二排的牌
			Rect r2 = new Rect(0, 0, colorRoi.cols() - this.rightCropPx, colorRoi.rows());
			colorRoi = new Mat(colorRoi, r2);
		}

		Bitmap backup = MatBitmapConverter.toBitmapRgb565(colorRoi);
		// Only the colour copy was trimmed; the mask copy keeps full width for the edge search in
		// extractSecondRow.
		Bitmap rgbaBackup = MatBitmapConverter.toBitmapRgb565(rgbaRoi);
		double similarity = 0.0D;
		// Blocks 10 px wide or less are neither stored nor queued.
		if (backup.getWidth() > 10) {
			if (type.equals("left")) {
				if (lastLeftFrame != null) {
					similarity = this.frameComparer.similarityExact(backup, lastLeftFrame);
					if (similarity < similarityThreshold) {
						lastLeftFrame = backup;
						this.leftStaleCount = 0;
					} else {
						++this.leftStaleCount;
					}
				} else {
					lastLeftFrame = backup;
					this.leftStaleCount = 0;
				}
			}

			if (type.equals("right")) {
				if (lastRightFrame != null) {
					similarity = this.frameComparer.similarityExact(backup, lastRightFrame);
					if (similarity < similarityThreshold) {
						lastRightFrame = backup;
						rightStaleCount = 0;
					} else {
						++rightStaleCount;
					}
				} else {
					lastRightFrame = backup;
					rightStaleCount = 0;
				}
			}

			if (type.equals("pop")) {
				if (lastPopFrame != null) {
					similarity = frameComparer.similarityExact(backup, lastPopFrame);
					if (similarity < similarityThreshold) {
						lastPopFrame = backup;
						popStaleCount = 0;
					} else {
						++popStaleCount;
					}
				} else {
					lastPopFrame = backup;
					popStaleCount = 0;
				}
			}

			if (similarity > 0.8) {
				Bitmap resultbackup = extractSecondRow(backup, (int) ((popOffset + 5.0F) * virtualHeight), maskColor, rgbaBackup, rightCropPx);
				if (resultbackup != null) {

					if (type.equals("left") && this.leftStaleCount < 20) {
						this.leftResultQueue.offer(resultbackup);
					}

					if (type.equals("right") && this.rightStaleCount < 20) {
						this.rightResultQueue.offer(resultbackup);
					}

					if (type.equals("pop") && this.popStaleCount < 20) {
						this.popResultQueue.offer(resultbackup);
					}
				} else {
					System.out.println("出牌为空");
				}
			}

			rgbaBackup.recycle();
		}
	}

	/**
	 * These are the same BitmapQueues instances that HandRecognizeThread reads and recycles.
	 */
	private static Queue<Bitmap> leftResultQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightResultQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popResultQueue = BitmapQueues.popQueue;

	public void setLandscape(boolean scale) {
		this.landscape = scale;
		Log.e(this.logTag, "isLandscape=" + scale);
	}

	/**
	 * landscape is checked at the top of each pass, so setLandscape(false) ends the loop within
	 * one 39 ms sleep.
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

		try {
			while (true) {
				if (!this.landscape) {
					return;
				}
				System.currentTimeMillis();
				Thread.sleep(39L);

				// Until loadConfig supplies a non-zero virtualHeight, frames stay in outQueue and
				// this pass only logs.
				if (this.virtualHeight != 0.0D) {
					if (this.outQueue.size() > 0) {
						synchronized (this.outQueue) {
							if (this.outQueue.size() > 0) {
								Bitmap frame = (Bitmap) this.outQueue.peek();
								// A failure on one frame is caught here, so that frame is still
								// polled and recycled and the loop goes on.
								try {
									this.recognizeRegion(frame, this.cropTop, this.cropHeight, this.cropLeft, this.cropWidth, "out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								this.outQueue.poll();
								this.resultDispatcher.recycleBitmap(frame);
							}
						}
					}
				} else {
					Log.e("没有获取到值", "virH=" + this.virtualHeight + "," + recognizeSettings.getOutArea()[1] + "," + recognizeSettings.getServiceName());
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}
}
