package com.ixtazo.mn.yhp.thread.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.ContourUtil;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImageCropThread implements Runnable {  

	private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;

	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;

	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;

	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private CopencvUtil cvUtil;
	
	private BitmapEdgeScanner edgeScanner;
	
	private GameServiceBridge serviceBridge;

	protected int[] cropBounds = new int[4];


	private String logTag = "截取出牌区域线程";

	private String serviceName = "";

	private boolean landscape = false;
	private ImageComparator imageComparator = new ImageComparator();
	private CardBean cardBean = new CardBean();
	private double scale = 0;
	private float cropX = 0;
	private float cropWidth = 0;
	private float cropY = 0;
	private float cropHeight = 0;
	private float minWidth = 0;
	private float minHeight = 0;
	private float cardWidth = 0;
	private float headHeight = 0;
	private float tailHeight = 0;
	private int headPx = 0;
	private int tailPx = 0;
	private float offsetY = 0;
	private double similarityThreshold = 0.9999;
	private int blankColor = 15131875;
	private int[] hsvRange;
	private int rightTrim = 0;
	private Bitmap lastLeft = null;
	private int leftStable = 0;
	private Bitmap lastRight = null;
	private int rightStable = 0;
	private Bitmap lastPop = null;
	private int popStable = 0;
	private boolean hasBorder = false;
	private int extraOffset = 0;
	private int screenOrientation = 0;

	public ImageCropThread(Context context, Service service) {
		screenOrientation = UpdatePrefs.getOpenBlack(context);
		cvUtil = new CopencvUtil();
		this.serviceName = ServiceStopper2.getContextSimpleName(context);
		this.edgeScanner = new BitmapEdgeScanner();
		this.serviceBridge = new GameServiceBridge(context, service);
		if (this.serviceName.equals("Child_TtDdzService")) {
			this.blankColor = 15461355;
		}
	}

	public void processFrame(Bitmap source, float cropY, float cropHeight, float cropX, float cropWidth, String direction) {
		long startMillis = System.currentTimeMillis();
		// With orientation mode 1, the frame is first narrowed horizontally to cropBounds before
		// the ratio crop is applied.
		if (screenOrientation == 1 && ( cropBounds[0] > 0 || MyApp.valuesX[2] > 0)) {
			source = edgeScanner.cropRectSafe(source, cropBounds[0], 0, cropBounds[3], source.getHeight());
		}
		Bitmap cropped = edgeScanner.cropByRatioAlt(source, cropX, cropY, cropWidth, cropHeight);
		Mat colorMat = MatBitmapConverter.toMat(cropped);
		Mat binary = new Mat();
		if (direction.equals("out")) {
			if (serviceName.contains("Child_Wzcy")) {
				cvUtil.jniImageOutHsvCom(colorMat.getNativeObjAddr(), binary.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1200);
			} else {
				cvUtil.jniImageOutHsvCom(colorMat.getNativeObjAddr(), binary.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6]);
			}
		}
		// The binary image is filled only for direction "out"; otherwise it stays empty and the
		// frame is dropped here after releasing the crop.
		if (binary.cols() <= 0 || binary.rows() <= 0) {
			cropped.recycle();
			colorMat.release();
			return;
		}
		int w = colorMat.cols();
		int h = colorMat.rows();
		// Slot 0 equal to 1 enables a region; top, bottom and left regions feed "left", "right"
		// and "pop" respectively.
		if (cardBean.getTopRegion()[0] == 1) {
			// Region values are divisors of the frame size, not pixels: with w = 1000 and a value
			// of 4, x = 250. A zero in slots 1 or 2 starts at 0, and a zero in slot 4 extends the
			// region to the bottom edge.
			int x = cardBean.getTopRegion()[1] > 0 ? (int) (w / cardBean.getTopRegion()[1]) : 0;
			int y = cardBean.getTopRegion()[2] > 0 ? (int) (h / cardBean.getTopRegion()[2]) : 0;
			int ww = (int) (w / cardBean.getTopRegion()[3]);
			int hh = cardBean.getTopRegion()[4] > 0 ? (int) (h / cardBean.getTopRegion()[4]) : h - y;
			Rect roiRect = new Rect(x, y, ww, hh);
			Mat roiColor = new Mat(colorMat, roiRect);
			Mat roiBinary = new Mat(binary, roiRect);
			findCards(roiBinary, roiColor, "left");
			roiBinary.release();
			roiColor.release();
		}
		if (cardBean.getBottomRegion()[0] == 1) {
			int x = cardBean.getBottomRegion()[1] > 0 ? (int) (w / cardBean.getBottomRegion()[1]) : 0;
			int y = cardBean.getBottomRegion()[2] > 0 ? (int) (h / cardBean.getBottomRegion()[2]) : 0;
			int ww = (int) (w / cardBean.getBottomRegion()[3]);
			int hh = cardBean.getBottomRegion()[4] > 0 ? (int) (h / cardBean.getBottomRegion()[4]) : h - y;
			Rect roiRect = new Rect(x, y, ww, hh);
			Mat roiBinary = new Mat(binary, roiRect);
			Mat roiColor = new Mat(colorMat, roiRect);
			findCards(roiBinary, roiColor, "right");
			roiBinary.release();
			roiColor.release();
		}
		if (cardBean.getLeftRegion()[0] == 1) {
			int x = cardBean.getLeftRegion()[1] > 0 ? (int) (w / cardBean.getLeftRegion()[1]) : 0;
			int y = cardBean.getLeftRegion()[2] > 0 ? (int) (h / cardBean.getLeftRegion()[2]) : 0;
			int ww = (int) (w / cardBean.getLeftRegion()[3]);
			int hh = cardBean.getLeftRegion()[4] > 0 ? (int) (h / cardBean.getLeftRegion()[4]) : h - y;
			Rect roiRect = new Rect(x, y, ww, hh);
			Mat roiBinary = new Mat(binary, roiRect);
			Mat roiColor = new Mat(colorMat, roiRect);
			findCards(roiBinary, roiColor, "pop");
			roiBinary.release();
			roiColor.release();
		}
		cropped.recycle();
		colorMat.release();
		binary.release();
	}

	public void updateScreenInfo(TableLayoutConfig config) {
		cardBean.copyFrom(config);
		this.scale = cardBean.getBmpInfo()[2];
		this.hsvRange = cardBean.getOutArrHsv();
		this.cropX = cardBean.getOutArea()[0];
		this.cropY = cardBean.getOutArea()[1];
		this.cropWidth = cardBean.getOutArea()[2];
		this.cropHeight = cardBean.getOutArea()[3];
		this.minWidth = cardBean.getOutArea()[6];
		this.minHeight = cardBean.getTwoOutArea()[1];
		this.cardWidth = cardBean.getCardWidth();
		this.headHeight = cardBean.getCardHeight();
		this.tailHeight = cardBean.getCardScale();
		// Pixel sizes are truncated: 40.5 at scale 2 gives 81.
		this.headPx = (int) (this.headHeight * this.scale);
		this.tailPx = (int) (this.tailHeight * this.scale);
		if (cardBean.getPlayerInfo()[1] == 1) {
			// hasBorder is only ever set to true here and is never cleared by a later config.
			this.hasBorder = true;
		}
		this.rightTrim = (int) (cardBean.getCardInfo()[4] * this.scale);
		this.extraOffset = cardBean.getCardInfo()[5];
		this.offsetY = cardBean.getTwoOutArea()[2];
	}

	public void enqueueCard(Mat binary, String direction, Mat colorMat) {
		if (this.rightTrim > 0 && binary.cols() - this.rightTrim > 10) {
			Rect rect = new Rect(0, 0, binary.cols() - this.rightTrim, binary.rows());
			binary = new Mat(binary, rect);
		}
		Bitmap bmp = MatBitmapConverter.toBitmapRgb565(binary);
		Bitmap bmp2 = MatBitmapConverter.toBitmapRgb565(colorMat);
		double similarity = 0;
		if (bmp.getWidth() > 10) {
			if (direction.equals("left")) {
				if (lastLeft != null) {
					similarity = imageComparator.similarityExact(bmp, lastLeft);
					// Written as "not below" so that a NaN similarity also counts as unchanged; at
					// or above 0.9999 the reference is kept and the counter grows, otherwise the
					// new image becomes the reference and the counter resets.
					if(!(similarity<similarityThreshold)){
						leftStable++;
					}else{
						lastLeft = bmp;
						leftStable = 0;
					}
				} else {
					lastLeft = bmp;
					leftStable = 0;
				}
			}
			if (direction.equals("right")) {
				if (lastRight != null) {
					similarity = imageComparator.similarityExact(bmp, lastRight);
					if(!(similarity<similarityThreshold)){
						rightStable++;
					}else{
						lastRight = bmp;
						rightStable = 0;
					}
				} else {
					lastRight = bmp;
					rightStable = 0;
				}
			}
			if (direction.equals("pop")) {
				if (lastPop != null) {
					similarity = imageComparator.similarityExact(bmp, lastPop);
					if(!(similarity<similarityThreshold)){
						popStable++;
					}else{
						lastPop = bmp;
						popStable = 0;
					}
				} else {
					lastPop = bmp;
					popStable = 0;
				}
			}
			// Similarity stays 0 for the first image of a direction and for images 10 px wide or
			// less, so those are never queued; only images that are near matches (above 0.8) reach
			// cropping.
			if (similarity > 0.8) {
				// With minHeight 60 and scale 1.5 the limit is 97 px; for "Child_Wzcy" the 5-unit
				// margin is dropped.
				int maxBlankRight = (int) ((minHeight + 5) * scale);
				if (serviceName.contains("Child_Wzcy")) {
					maxBlankRight = (int) (minHeight * scale);
				}
				Bitmap result = cropSecondRow(bmp, maxBlankRight, blankColor, bmp2, rightTrim);
				if (result != null) {
					// After 20 consecutive unchanged frames a direction stops feeding its queue
					// until its image changes again.
					if (direction.equals("left")&&leftStable<20){
						this.leftQueue.offer(result);
						// The offer happens outside the lock; the lock is taken only to call
						// notify, which wakes a single thread waiting on this queue.
						synchronized (leftQueue) {
							leftQueue.notify();
						}
					}
					if (direction.equals("right")&&rightStable<20) {
						this.rightQueue.offer(result);
						synchronized (rightQueue) {
							rightQueue.notify();
						}
					}
					if (direction.equals("pop")&&popStable<20) {
						this.popQueue.offer(result);
						synchronized (popQueue) {
							popQueue.notify();
						}
					}
				}
			}
			bmp2.recycle();
		}
	}

	/**
	 * The method releases the Mats it receives and swallows all exceptions.
	 */
	public void findCards(Mat binary, Mat colorMat, String direction) {
		try {
			long startMillis = System.currentTimeMillis();
			// 寻找轮廓
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				int index = 0;
				for (MatOfPoint contour : contours) {
					index += 1;
					double contourArea = Imgproc.moments(contour).m00;
					if (contourArea > 1300) {
						Rect rect = Imgproc.boundingRect(contours.get(index - 1));
						// The bounds are scaled by screen density, and a box as large as the whole
						// region is rejected.
						if (rect.width > 50 * this.scale && rect.height > 65 * this.scale && rect.width < binary.cols() && rect.height < binary.rows()) {
							boolean isStandardSize = rect.width > (cardBean.getOutArea()[4] * this.scale) && rect.height > (cardBean.getOutArea()[5] * this.scale);
							boolean isTinySize = rect.height < (cardBean.getOutArea()[7] * this.scale);
							boolean isMinStandard = rect.width > (this.minWidth * this.scale) && rect.height > (this.minHeight * this.scale);
							int requiredHeight = (int) (extraOffset * scale);
							int offsetX = (int) (1 * scale);
							int selectedWidth = rect.width - offsetX;
							boolean sizeMatched;
							boolean eligible = true;
							if (serviceName.contains("Child_JxqpPy")) {
								if (isStandardSize && !isTinySize && !isMinStandard && !direction.equals("pop")) {
									// With scale 2 and extraOffset 10, this skips 80 rows from the
									// card top instead of 20.
									requiredHeight = (int) ((extraOffset + 30) * scale);
								}
								sizeMatched = isStandardSize || isMinStandard ? true : false;
							} else if (serviceName.contains("Child_WlPy")) {
								if (isStandardSize && !isTinySize && !isMinStandard && !direction.equals("pop")) {
									requiredHeight = (int) ((extraOffset + (serviceName.contains("Child_WlPysr") ? 30 : 40)) * scale);
								}
								sizeMatched = isStandardSize || isMinStandard ? true : false;
							} else if (serviceName.contains("Child_Wzcy")) {
								if(direction.equals("pop")){
									Log.e("V"+direction,",是POP"+isStandardSize+","+isMinStandard);
								}
								if (isStandardSize && !isTinySize && !isMinStandard && !direction.equals("pop")) {
									if(rect.width>60*scale){
										// Filling the contour in white (thickness -1) closes its
										// holes before strips of it are measured.
										Imgproc.drawContours(binary, contours, index - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
										Rect detectRect = null;
										if (direction.equals("left")) {
											// The strip is a fixed 50 px wide and is not scaled,
											// taken from the left or right side of the card
											// depending on direction.
											detectRect = new Rect(rect.x, rect.y, 50, rect.height);
										} else {
											detectRect = new Rect(rect.x + rect.width - 50, rect.y, 50, rect.height);
										}
										Mat detectMat = new Mat(binary, detectRect);
										int[] bounds = ContourUtil.computeBounds(detectMat, scale, direction);
										requiredHeight = (int) ((extraOffset + bounds[1]) * scale);
										Rect detectRect2 = new Rect(rect.x, rect.y + rect.height - 70, rect.width, 70);
										Mat detectMat2 = new Mat(binary, detectRect2);
										int[] bounds2 = ContourUtil.computeBounds(detectMat2, scale, direction);
										selectedWidth = bounds2[2];
										offsetX = (int) ((bounds2[0] + 1) * scale);
									}else{
										eligible = false;
									}
								}
								sizeMatched = isStandardSize || isMinStandard ? true : false;
								if(direction.equals("left")){
									// In the left region, cards starting beyond about 59% of the
									// region width are ignored.
									if(rect.x>binary.cols()/1.7){
										eligible = false;
									}
								}else if(direction.equals("right")){
									if(rect.x<10&&(rect.width<binary.cols()/3)){
										eligible = false;
									}
								}
								Log.e("V"+direction,","+eligible+","+rect.width+","+rect.x);
							} else {
								// && binds tighter than ||, so this reads (standard and tiny) or
								// min-standard.
								sizeMatched = isStandardSize && isTinySize || isMinStandard;
							}
							if (sizeMatched&&eligible) {
								Imgproc.drawContours(binary, contours, index - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
								// The crop is shifted right by offsetX and down by requiredHeight,
								// so its height shrinks by the same amount it moves down.
								Rect newRect = new Rect(rect.x + offsetX, rect.y + requiredHeight, selectedWidth - 1, rect.height - requiredHeight);
								Mat roiColor = new Mat(colorMat, newRect);
								enqueueCard(roiColor, direction, new Mat(binary, newRect));
								roiColor.release();
							}
						}
					}
				}
			}
			colorMat.release();
			hierarchy.release();
			binary.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(this.logTag, "isLandscape=" + landscape);
	}

	@Override
	public void run() {

		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			while (this.landscape) {
				long startMillis = System.currentTimeMillis();
				// The 39 ms pause caps the loop at about 25 frames per second; the loop ends once
				// landscape is cleared.
				Thread.sleep(39);
				if (this.scale != 0) {
					if (sourceQueue.size() > 0) {
						// The frame stays at the head of the queue while it is processed and is
						// polled only afterwards, all under the queue's lock, so the queue still
						// holds it until it is recycled below.
						synchronized (sourceQueue) {
							if (sourceQueue.size() > 0) {
								Bitmap source = (Bitmap) sourceQueue.peek();
								try {
									processFrame(source, this.cropY, this.cropHeight, this.cropX, this.cropWidth, "out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								sourceQueue.poll();
								serviceBridge.recycleBitmap(source);
							}
						}
					}
				} else {
					Log.e("没有获取到值", "virH=" + scale+","+cardBean.getOutArea()[1]+","+cardBean.getServiceName());
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}

	private Bitmap cropSecondRow(Bitmap cropped, int blankMaxHeight, int blankColor, Bitmap colorForAdjust, int rightSpace) {
		int imgh = cropped.getHeight();
		// The second row is joined on only when the image is taller than the limit and wider than
		// six card widths.
		boolean cutBlank = (imgh > blankMaxHeight && cropped.getWidth() > this.cardWidth * this.scale * 6) ? true : false;
		// This strip of the top headPx rows is the fallback result whenever the second-row steps
		// below bail out.
		Bitmap newbmp2 = edgeScanner.cropRect(cropped, 0, 0, cropped.getWidth() - 2, headPx);
		if (newbmp2 == null) {
			return newbmp2;
		}
		try {
			if (cutBlank) {
				int actualOffset = (int) (offsetY * this.scale);
				int checkY = actualOffset;
				// Right-side amount removed from the detected right edge
				int trim = 0;
				int xl = edgeScanner.findLeftEdge(colorForAdjust, blankColor, checkY);
				int xr = edgeScanner.findRightEdge(colorForAdjust, blankColor, checkY);
				if (serviceName.contains("Child_TrxxylSrDdzService")) {
					xl = 1;
					if (cropped.getHeight() > this.scale * 135 && serviceName.contains("Child_TrxxylSrDdzService")) {
						xr = newbmp2.getWidth();
					} else {
						trim = rightSpace;
					}
				} else if (serviceName.contains("Child_JxqpPy")) {
					xl = 1;
					trim = rightSpace;
				} else if (serviceName.contains("Child_Wzcy")) {
					xl = 1;
					xr = newbmp2.getWidth();
				} else {
					trim = rightSpace;
				}
				System.out.println("第二排：" + xl + "," + xr + "," + checkY + ",imgw=" + cropped.getWidth() + ",ingh=" + cropped.getHeight() + ",h=" + headPx);
				// A negative left edge, a zero right edge, or a span no wider than one card keeps
				// only the head strip.
				if (xl < 0 || xr == 0 || (xr - xl) <= (int) (cardWidth * scale)) {
					return newbmp2;
				}
				// With xr 300, trim 20 and xl 10 this gives 282; if the shift would move left of
				// xl, the edge is instead moved in by 2.
				int shifted = (xr - trim) + 2;
				xr = shifted - xl < 0 ? xr - 2 : shifted;
				int spareHeight = cropped.getHeight() - (headPx + actualOffset);
				if ((xr - xl) <= 0 || spareHeight <= 0) {
					return newbmp2;
				}
				Bitmap newbmp3 = edgeScanner.cropRect(cropped, xl, actualOffset, xr, actualOffset + headPx);
				Bitmap merged = imageComparator.concatHorizontal(newbmp2, newbmp3);
				newbmp2 = merged;
				serviceBridge.recycleBitmap(newbmp3);
			} else if (tailPx > 1) {
				// The tail strip starts 3 × scale rows above headPx, so it overlaps the head strip
				// slightly.
				int y = headPx - (int) (scale * 3);
				Bitmap newbmp3 = edgeScanner.cropRect(cropped, 0, y, cropped.getWidth(), headPx + tailPx);
				Bitmap merged = imageComparator.concatHorizontal(newbmp2, newbmp3);
				newbmp2 = merged;
				serviceBridge.recycleBitmap(newbmp3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newbmp2;
	}
}
