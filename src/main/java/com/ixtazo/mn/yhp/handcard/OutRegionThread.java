/*
 * Finds played-card areas in captured frames and queues stable crops of them for recognition. run
 * polls the shared out-frame queue. processFrame cuts each frame by configured ratios into up to
 * three areas (left, right, pop), and cropRegion applies a native HSV filter. findCards keeps
 * contours whose bounding boxes fit size limits from the CardBean, and checkOutCard compares each
 * crop with the previous one for that area. Only a crop that has stayed nearly identical over
 * several frames is rebuilt by cropSecondRow into one strip and offered to the left, right or pop
 * queue that RecognitionThread drains. loadConfig must supply the CardBean first, since run skips
 * work while virH is 0.
 */
package com.ixtazo.mn.yhp.handcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.preset.second.CardBean;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class OutRegionThread implements Runnable {

	private String threadTag = "截取出牌区域线程";
	private ImageComparator imageComparer;
	/**
	 * Static references to the shared BitmapQueues; frames are taken from outQueue, and results go
	 * to the other three.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;//左边家
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;//右边家
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private String gameName = "";
	private boolean landscape = false;
	protected int[] cropRect = new int[4];

	private int[] hsvRange;//HSV阈值
	private float cropOffsetX = 0;
	private float cropWidth = 0;
	private float cropOffsetY = 0;
	private float cropHeight = 0;
	private float gapLimit = 0;
	private float rowHeight = 0;
	private float minWidthRatio = 0;
	private float ratioH = 0;//截取高度
	private float ratioW = 0;//截图的间距

	private int cropHeightPx = 0;
	private int gapPx = 0;
	private float row2Offset = 0;


	// 相似度阈值（0~1，值越高要求相似度越高）
	private double similarityThreshold = 0.9995;
	private BitmapEdgeScanner scanner;
	private CardBean regionConfig;
	private CopencvUtil cvUtil;
	/**
	 * Scale factor from the CardBean's bmpInfo. Pixel sizes in this class are configured ratios
	 * times virH, and 0 means loadConfig has not run yet.
	 */
	private double virH = 0;
	/**
	 * RGB value passed to the edge scanner when looking for the second row's edges;
	 * Child_TtDdzService uses a different one.
	 */
	private int bgColor = 0xE6E4E3;
	private int borderWidth = 0;
	/**
	 * Last crop and count of consecutive near-identical crops, kept per area; together they decide
	 * when a crop is queued in checkOutCard.
	 */
	private Bitmap prevLeft = null;
	private int leftStreak = 0;  //left 连续相同的次数
	private Bitmap prevRight = null;
	private int rightStreak = 0;
	private Bitmap prevPop = null;
	private int popStreak = 0;
	private boolean extraFlag = false;
	private int topOffset = 0;
	private int openBlack = 0;

	public OutRegionThread(Context context, Service service) {

		// A value of 1 enables the extra horizontal cut at the start of processFrame.
		openBlack = UpdatePrefs.getOpenBlack(context);

		imageComparer = new ImageComparator();
		regionConfig = new CardBean();
		this.cvUtil = new CopencvUtil();
		this.gameName = ServiceStopper2.getContextSimpleName(context);
		scanner = new BitmapEdgeScanner();
		if (gameName.equals("Child_TtDdzService")) {
			bgColor = 0xEBEBEB;
		}
	}


	/**
	 * 裁剪第2排
	 *
	 * @param fullHand      完整的手牌图像
	 * @param oneTopOffset  判断是否有第2排的高度阈值
	 * @param targetColor   查找第2排左右边缘的颜色
	 * @param cn            用来查找第2排左右边缘的图像
	 * @param borderPadding 遮盖牌的左右间隙
	 * @return 第2排(或第1排)手牌的全拼图像
	 */
	private Bitmap cropSecondRow(Bitmap fullHand, int oneTopOffset, int targetColor,
								 Bitmap cn, int borderPadding) {
		//是否有第二行
		boolean hasSecondRow = fullHand.getHeight() > oneTopOffset &&
				fullHand.getWidth() > minWidthRatio * virH * 6;

		// The first row is the top cropHeightPx pixels, two pixels short of the full width; if
		// that crop fails, the whole result is null.
		Bitmap oneRow = scanner.cropRect(fullHand, 0, 0,
				fullHand.getWidth() - 2, cropHeightPx);
		if (oneRow == null) {
			return null;
		}

		try {
			if (hasSecondRow) {
				// The second row starts row2Offset*virH pixels down. Its left and right edges are
				// found by scanning the second bitmap (the mask crop when called from
				// checkOutCard) for targetColor at that height.
				int topOffset = (int) (this.row2Offset * virH);
				int leftEdge = scanner.findLeftEdge(cn, targetColor, topOffset);
				int rightEdge = scanner.findRightEdge(cn, targetColor, topOffset);
				if (gameName.contains("Child_Wl")) {
					leftEdge = 1;
				}
				System.out.println("第二排：" + leftEdge + "," + rightEdge + "," + topOffset + ",imgw=" + fullHand.getWidth() + ",ingh=" + fullHand.getHeight() + ",h=" + cropHeightPx);
				// The edges are accepted only if both were found and they span more than one card
				// width. The right edge is then pulled in by the padding less two pixels, e.g.
				// left 10, right 300, padding 20 gives 282. If that would pass the left edge, the
				// right edge falls back to itself minus 2.
				if (leftEdge >= 0 && rightEdge != 0 && rightEdge - leftEdge > (int) (minWidthRatio * virH)) {
					int widthFix = rightEdge - borderPadding + 2;
					if (widthFix - leftEdge < 0) {
						rightEdge = rightEdge - 2;
					} else {
						rightEdge = widthFix;
					}
					// The second row is appended beside the first only if the image still has rows
					// below cropHeightPx + topOffset, giving one horizontal strip for OCR.
					int remainingHeight = fullHand.getHeight() - (cropHeightPx + topOffset);
					if (rightEdge - leftEdge > 0 && remainingHeight > 0) {
						Bitmap secondRow = scanner.cropRect(fullHand, leftEdge,
								topOffset, rightEdge, topOffset + cropHeightPx);
						oneRow = imageComparer.concatHorizontal(oneRow, secondRow);
						imageComparer.recycleBitmap(secondRow);
					}
				}
			} else {
				// 没有第二排时，补上第1排下方的间隙区域
				if (gapPx > 1) {
					// Strip from three virH above the first row's bottom to gapPx below it, across
					// the full width, appended beside the first row.
					int yStart = cropHeightPx - (int) (virH * 3);
					int yEnd = cropHeightPx + gapPx;
					int fullWidth = fullHand.getWidth();
					Bitmap supplement = scanner.cropRect(fullHand, 0, yStart, fullWidth, yEnd);
					oneRow = imageComparer.concatHorizontal(oneRow, supplement);
					imageComparer.recycleBitmap(supplement);
				}
			}
		} catch (Exception e) {
			// A failure here returns oneRow as built so far, so callers may receive just the first
			// row.
			e.printStackTrace();
		}
		return oneRow;
	}


	/**
	 * 截取出牌区域并做HSV过滤
	 */
	private void cropRegion(String locate, Bitmap outd, int bx, int by,
							int width, int height) {

		try {
			// 每个矩形裁剪
			int bitWidth = outd.getWidth();
			int bitHeight = outd.getHeight();
			// Clamp the rectangle so it ends at least one pixel inside the bitmap: with bitmap
			// width 800, bx 600 and requested width 250, width becomes 199.
			if (bx + width >= bitWidth) {
				width = bitWidth - bx - 1;
			}
			if (by + height >= bitHeight) {
				height = bitHeight - by - 1;
			}
			Mat chatSrc = MatBitmapConverter.toMat(outd);
			Rect roi = new Rect(bx, by, width, height);
			Mat croppedRegion = new Mat(chatSrc, roi);//只在roi上操作
			Mat hsvRegion = new Mat();
			// Native HSV filter over the ROI only, writing a mask into hsvRegion; the seven
			// hsvRange values come from the CardBean's outArrHsv.
			cvUtil.jniImageOutHsvCom(croppedRegion.getNativeObjAddr(), hsvRegion.getNativeObjAddr(),
					hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],
					hsvRange[4], hsvRange[5], hsvRange[6], 1450);
			// An empty mask means nothing to detect, so the streak for this area restarts at zero.
			if (hsvRegion.cols() > 0 && hsvRegion.rows() > 0) {
				//轮廓检测
				findCards(hsvRegion, croppedRegion, locate);
			} else {
				if (locate.contains("left")) {
					leftStreak = 0;
				} else if (locate.contains("right")) {
					rightStreak = 0;
				} else if (locate.contains("pop")) {
					popStreak = 0;
				}

			}
			croppedRegion.release();
			chatSrc.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//取整个图片尺寸 处理尺寸 剪切块
	public void processFrame(Bitmap frame, float top, float bottom, float left, float right, String locate) {

		long startTime = System.currentTimeMillis();
		// 第一步：裁剪竖直区域
		Bitmap r = frame;

		// With openBlack on, the frame is first cut using cropRect[0] and cropRect[3] before the
		// ratio crop.
		if (openBlack == 1 && (cropRect[0] > 0 || MyApp.valuesX[2] > 0)) {
			//裁剪
			r = scanner.cropRectSafe(frame, cropRect[0], 0, cropRect[3], frame.getHeight());
		}

		// run passes the CardBean outArea values here as left=outArea[0], top=outArea[1],
		// right=outArea[2], bottom=outArea[3].
		Bitmap croppedFrame = scanner.cropByRatioAlt(r, left, top, right, bottom);
		int bitWidth = croppedFrame != null ? croppedFrame.getWidth() : 0;
		int bitHeight = croppedFrame != null ? croppedFrame.getHeight() : 0;

		if (croppedFrame != null && bitWidth > 0 && bitHeight > 0) {
			//有值的情况,再进行裁剪区域


			if (regionConfig.getSideAreaA()[0] == 1) {
				int x = 0;
				if (regionConfig.getSideAreaA()[1] > 0) {
					x = (int) (bitWidth / regionConfig.getSideAreaA()[1]);
				}
				int y = 0;
				if (regionConfig.getSideAreaA()[2] > 0) {
					y = (int) (bitHeight / regionConfig.getSideAreaA()[2]);
				}
				int w = (int) (bitWidth / regionConfig.getSideAreaA()[3]);
				int h = bitHeight - y;
				if (regionConfig.getSideAreaA()[4] > 0) {
					h = (int) (bitHeight / regionConfig.getSideAreaA()[4]);
				}

				cropRegion("left", croppedFrame, x, y, w, h);
			}

			// Same derivation from side area B, feeding the right area.
			if (regionConfig.getSideAreaB()[0] == 1) {
				int x = 0;
				if (regionConfig.getSideAreaB()[1] > 0) {
					x = (int) (bitWidth / regionConfig.getSideAreaB()[1]);
				}
				int y = 0;
				if (regionConfig.getSideAreaB()[2] > 0) {
					y = (int) (bitHeight / regionConfig.getSideAreaB()[2]);
				}
				int w = (int) (bitWidth / regionConfig.getSideAreaB()[3]);
				int h = bitHeight - y;
				if (regionConfig.getSideAreaB()[4] > 0) {
					h = (int) (bitHeight / regionConfig.getSideAreaB()[4]);
				}
				cropRegion("right", croppedFrame, x, y, w, h);
			}

			// Same derivation from side area C, feeding the pop area.
			if (regionConfig.getSideAreaC()[0] == 1) {
				int x = 0;
				if (regionConfig.getSideAreaC()[1] > 0) {
					x = (int) (bitWidth / regionConfig.getSideAreaC()[1]);
				}
				int y = 0;
				if (regionConfig.getSideAreaC()[2] > 0) {
					y = (int) (bitHeight / regionConfig.getSideAreaC()[2]);
				}
				int w = (int) (bitWidth / regionConfig.getSideAreaC()[3]);
				int h = bitHeight - y;
				if (regionConfig.getSideAreaC()[4] > 0) {
					h = (int) (bitHeight / regionConfig.getSideAreaC()[4]);
				}
				cropRegion("pop", croppedFrame, x, y, w, h);
			}


		}
		// croppedFrame is recycled here; run recycles the original frame after this returns.
		if (croppedFrame != null) {
			croppedFrame.recycle();
		}
	}


	/**
	 * 获取加载配置 (the service hands in the bean it filled from its layout config)
	 */
	public void loadConfig(CardBean info) {
		// Must run before frames are processed, because run does nothing while virH is 0. Example:
		// cardHeight 60 with virH 1.5 gives cropHeightPx 90.
		regionConfig = info;
		virH = regionConfig.getBmpInfo()[2];
		hsvRange = regionConfig.getOutArrHsv();
		//截取范围的宽高
		cropOffsetX = regionConfig.getOutArea()[0];
		cropOffsetY = regionConfig.getOutArea()[1];
		cropWidth = regionConfig.getOutArea()[2];
		cropHeight = regionConfig.getOutArea()[3];
		gapLimit = regionConfig.getOutArea()[6];
		rowHeight = regionConfig.getTwoOutArea()[1];

		ratioH = regionConfig.getCardHeight();
		minWidthRatio = regionConfig.getCardWidth();
		ratioW = regionConfig.getCardDepth();

		cropHeightPx = (int) (ratioH * virH);
		gapPx = (int) (ratioW * virH);//间隙偏移量
		row2Offset = regionConfig.getTwoOutArea()[2];
		int isLz = regionConfig.getPlayerInfo()[1];
		if (isLz == 1) {
			extraFlag = true;
		}
		// Pixels trimmed from the right of each crop in checkOutCard and used as edge padding in
		// cropSecondRow; topOffset is cut from the top of accepted boxes in findCards.
		borderWidth = (int) (regionConfig.getCardInfo()[4] * virH);
		topOffset = regionConfig.getCardInfo()[5];
	}

	public void checkOutCard(Mat inputMat, String locate, Mat or) {
		Bitmap prev = null;
		boolean hasValidHand = true;
		// For Child_Wl games, a crop narrower than 85*virH skips the border trim below but is
		// still processed.
		if (gameName.contains("Child_Wl")) {
			hasValidHand = inputMat.cols() >= virH * 85;
		}

		if (hasValidHand && borderWidth > 0) {
			// borderWidth columns are trimmed off the right only if what remains is wider than
			// both one card width and 20*virH.
			if (inputMat.cols() - borderWidth > minWidthRatio * virH && inputMat.cols() - borderWidth > virH * 20) {
				Rect roi = new Rect(0, 0, inputMat.cols() - borderWidth, inputMat.rows());
				inputMat = new Mat(inputMat, roi);//只在roi上操作
			}
		}
		Bitmap cn = MatBitmapConverter.toBitmapRgb565(inputMat);
		Bitmap orgBitmap = MatBitmapConverter.toBitmapRgb565(or);

		// Starts low so that, with no previous image for the area, the 0.8 gate below is not
		// passed.
		double sameness = 0.01;
		// Crops 12 pixels wide or less, or shorter than one row, are only logged.
		if (cn.getWidth() > 12 && cn.getHeight() >= cropHeightPx) {
			if (locate.equals("left")) {
				prev = prevLeft;
				if (prev == null) {
					leftStreak = 0;
				} else {
					// The streak counts consecutive crops scoring at or above similarityThreshold
					// against the previous one, and any lower score restarts it at 0. The new crop
					// then becomes the previous image.
					sameness = imageComparer.similarityTol1(cn, prev);
					if (sameness < similarityThreshold) {
						leftStreak = 0;
					} else {
						leftStreak++;
					}
				}
				prevLeft = cn;

			} else if (locate.equals("right")) {
				prev = prevRight;
				if (prev == null) {
					rightStreak = 0;
				} else {
					sameness = imageComparer.similarityTol1(cn, prev);
					if (sameness < similarityThreshold) {
						rightStreak = 0;
					} else {
						rightStreak++;
					}
				}
				prevRight = cn;

			} else if (locate.equals("pop")) {
				prev = prevPop;
				if (prev == null) {
					popStreak = 0;
				} else {
					// The pop area uses similarityTol2 instead of similarityTol1.
					sameness = imageComparer.similarityTol2(cn, prev);
					if (sameness < similarityThreshold) {
						popStreak = 0;
					} else {
						popStreak++;
					}
				}
				prevPop = cn;
			}

			// A crop is queued only while its streak is 2 to 9. An unchanged area is therefore
			// sent on its third through tenth consecutive sighting, then not again until it
			// changes.
			if (sameness > 0.8) {
				// The second-row threshold is rowHeight+5 in virH units; the mask bitmap is used
				// for the edge search and borderWidth as padding.
				Bitmap handImageRgb565 = cropSecondRow(cn, (int) ((rowHeight + 5) * virH), bgColor, orgBitmap, borderWidth);
				if (handImageRgb565 != null) {
					if (locate.equals("left")) {
						if (leftStreak < 10 && leftStreak > 1) {
							leftQueue.offer(handImageRgb565);
						}
					} else if (locate.equals("right")) {
						if (rightStreak < 10 && rightStreak > 1) {
							rightQueue.offer(handImageRgb565);
						}
					} else if (locate.equals("pop")) {
						if (popStreak < 10 && popStreak > 1) {
							popQueue.offer(handImageRgb565);
						}
					}
				}
			}
			orgBitmap.recycle();
		} else {
			Log.e("", "w=" + cn.getWidth() + ",h=" + cn.getHeight());
		}
	}

	public void findCards(Mat mask, Mat originalCrop, String locate) {

		try {
			long startTime = System.currentTimeMillis();

			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			// 只取外轮廓，简单链式近似
			Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			// An empty contour list restarts this area's streak. Otherwise each contour is tested
			// in turn, and index-1 is the current contour's position in the list.
			if (contours.size() > 0) {
				int index = 0;
				for (MatOfPoint contour : contours) {
					index++;
					// The contour area is taken from the zeroth moment.
					double area = Imgproc.moments(contour).m00;

					// 面积过滤（根据实际场景调整阈值）
					if (area > 1300) {
						// The box must be larger than 50x68 in virH units and smaller than the
						// mask in both directions, so a contour filling the whole area is
						// rejected.
						Rect boundingBox = Imgproc.boundingRect(contours.get(index - 1));
						// 区域过滤
						if (boundingBox.width > virH * 50 && boundingBox.height > virH * 68
								&& boundingBox.width < mask.cols() &&
								boundingBox.height < mask.rows()) {
							// There are three size tests from the CardBean, all in virH units.
							// outArear needs width and height above outArea[4] and [5], outArear2
							// needs height below outArea[7], and outArear3 needs width above
							// outArea[6] and height above rowHeight. A box is kept if it passes
							// outArear3 or both of the others.
							boolean outArear = false;
							if (boundingBox.width > regionConfig.getOutArea()[4] * virH && boundingBox.height > regionConfig.getOutArea()[5] * virH) {
								outArear = true;
							}
							boolean outArear2 = false;
							if (boundingBox.height < regionConfig.getOutArea()[7] * virH) {
								outArear2 = true;
							}
							boolean outArear3 = false;
							if (boundingBox.width > gapLimit * virH && boundingBox.height > rowHeight * virH) {
								outArear3 = true;
							}
							// The ROI is later shifted right by addWidth and down by maxTop,
							// taking setWidth columns.
							int maxTop = (int) (topOffset * virH);
							int addWidth = (int) (1 * virH);
							int setWidth = boundingBox.width - addWidth;
							Log.e("四人出牌=" + locate, "outArear=" + outArear + "，" + outArear2 + "，" + outArear3);
							boolean isSeqed = true;
							// This block handles Child_Wl_Md boxes that touch the top of a left or
							// right area. Boxes no wider than 200*virH are dropped. For wider
							// ones, findTopColorEdge looks for white at a column two addWidth in
							// from the left edge (right edge for the right area). A positive row
							// is added to maxTop and counts as passing the height test.
							if (gameName.contains("Child_Wl_Md")) {
								if (boundingBox.y == 0 && !locate.contains("pop")) {
									if (boundingBox.width > virH * 200) {
										Bitmap frameBmp = MatBitmapConverter.toBitmapRgb565(mask);
										int fx = boundingBox.x + addWidth * 2;
										if (locate.contains("right")) {
											fx = boundingBox.x + boundingBox.width - addWidth * 2;
										}
										int bmpY = scanner.findTopColorEdge(frameBmp, 0xffffff, fx);
										if (bmpY > 0) {
											maxTop = bmpY + maxTop;
											if (!outArear2) {
												outArear2 = true;
											}
										}
										// Boxes wider than 410*virH are cut to 400*virH, keeping
										// the rightmost part for the right area: with virH 1 and
										// width 500, addWidth becomes 100 and the ROI spans x+100
										// to x+500.
										if (boundingBox.width > virH * 410) {
											if (locate.contains("right")) {
												addWidth = boundingBox.width - (int) (virH * 400);
											}
											setWidth = (int) (virH * 400);
										}
									} else {
										isSeqed = false;
									}
								}
							}
							// The accepted contour is filled white in the mask before the ROI is
							// taken, so the mask crop handed to checkOutCard shows it filled.
							if ((outArear && outArear2 || outArear3) && isSeqed) {
								//用白色填充
								Imgproc.drawContours(mask, contours, index - 1,
										new Scalar(255, 255, 255),
										Imgproc.FILLED);
								Rect outRoi = new Rect(boundingBox.x + addWidth,
										boundingBox.y + maxTop, setWidth,
										boundingBox.height - maxTop);

								// Both ROIs cover the same rectangle, one on the colour crop and
								// one on the mask.
								Mat count3 = new Mat(originalCrop, outRoi);
								Mat count4 = new Mat(mask, outRoi);
								checkOutCard(count3, locate, count4);
								count3.release();
							}
						}
					}
				}
			} else {
				//没检测到区域
				if (locate.contains("left")) {
					leftStreak = 0;
				} else if (locate.contains("right")) {
					rightStreak = 0;
				} else if (locate.contains("pop")) {
					popStreak = 0;
				}
			}

			// The caller's mask and colour ROI are released here, after every contour has been
			// handled.
			originalCrop.release();
			hierarchy.release();
			mask.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * run reads this flag before each pass, so it must be true before the thread starts, and
	 * setting it false stops the loop.
	 */
	public void setLandscape(boolean z) {
		this.landscape = z;
		Log.e(threadTag, "isLandscape=" + z);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			// Each pass sleeps 39 ms and handles at most one frame; an exception escaping the loop
			// ends the thread.
			while (this.landscape) {
				//延时
				long startMillis = System.currentTimeMillis();
				Thread.sleep(39);
				if (virH != 0) {
					// The size is checked again after locking, so peek does not return null.
					if (outQueue.size() > 0) {
						synchronized (outQueue) {
							if (outQueue.size() > 0) {
								// The frame stays at the head of the locked queue while it is
								// processed, and is only then removed and recycled.
								Bitmap bitmapOrg = outQueue.peek();
								processFrame(bitmapOrg, cropOffsetY, cropHeight, cropOffsetX, cropWidth, "out");
								//释放图片
								outQueue.poll();
								imageComparer.recycleBitmap(bitmapOrg);
							}
						}
					}
				} else {
					// Logged on every pass until loadConfig supplies a nonzero virH.
					Log.e("没有获取到值","virH="+virH+","+regionConfig.getOutArea()[1]+","+regionConfig.getServiceName());
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}


}
