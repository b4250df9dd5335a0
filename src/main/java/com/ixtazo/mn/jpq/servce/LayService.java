package com.ixtazo.mn.jpq.servce;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 斗地主记牌服务的公共部分：截屏与比对在 LaySanService，这里是识别队列、识别线程池，
 * 以及手牌、出牌的三次确认。
 */
public class LayService extends LaySanService {
	// 手牌、底牌、出牌截图队列
	// 待识别文字的截图队列：自己、底牌、左家、右家、对家
	protected static Queue<Bitmap> firstTxtQueue = BitmapQueues.selfQueue;
	protected static Queue<Bitmap> thirdTxtQueue = BitmapQueues.leftQueue;
	protected static Queue<Bitmap> fourthTxtQueue = BitmapQueues.rightQueue;
	protected static Queue<Bitmap> fifthTxtQueue = BitmapQueues.popQueue;

	protected ExecutorService firstExecutor = Executors.newSingleThreadExecutor();
	protected ExecutorService secondExecutor = Executors.newSingleThreadExecutor();
	protected ExecutorService thirdExecutor = Executors.newSingleThreadExecutor();
	protected ExecutorService fourthExecutor = Executors.newSingleThreadExecutor();

	protected String tag = "LayService";
	protected String gameName = "";
	protected String gameCode = "";
	protected boolean bottomDetected = false;// 已确认手牌
	protected boolean bottomRequested = false;// 已取底牌，开始记出牌
	protected boolean collecting = false;// 本局进行中
	protected boolean endFound = false;// 本局已出王炸
	protected int maxBottomLen = 0;// 本局手牌长度
	protected String cardText = "";// 本局已出的牌
	protected String backupText = "";// 本局确认的手牌
	protected ArrayList<Integer> indexList = null;
	protected CardRecognizer textChecker;
	protected ForegroundNotifier notificationFactory;

	// 已取底牌，识别线程据此判断部分手牌
	public boolean isServiceReady() {
		return bottomRequested;
	}

	// 本局已出王炸，识别线程不再找王炸
	public boolean isRunning() {
		return endFound;
	}

	protected void initServices() {
		startForegroundCapture();
		notificationFactory = notifier;
		textChecker = ocrEngine;
	}

	// 同一手牌连续三次读到且不同于本局手牌才确认
	protected boolean updateFindState(String text, int minLen, int maxLen) {
		boolean found = false;
		if (text.length() > minLen && text.length() < maxLen) {
			if (aliasBuffer.equals(text)) {
				if (leftBuffer.equals(text)) {
					if (!backupText.equals(text)) {
						found = true;
					}
				} else {
					leftBuffer = text;
				}
			} else {
				aliasBuffer = text;
			}
		}
		return found;
	}

	// 同一位置连续三次读到相同且与上次结果不同的出牌才确认
	protected boolean updateDirectionState(String direction, String text) {
		boolean changed = false;
		if (direction.equals("left")) {
			if (leftPrev.equals(text)) {
				if (leftPrev2.equals(text)) {
					if (!leftLast.equals(text)) {
						leftLast = text;
						changed = true;
					}
				} else {
					leftPrev2 = text;
				}
			} else {
				leftPrev = text;
			}
		} else if (direction.equals("right")) {
			if (rightPrev.equals(text)) {
				if (rightPrev2.equals(text)) {
					if (!rightLast.equals(text)) {
						rightLast = text;
						changed = true;
					}
				} else {
					rightPrev2 = text;
				}
			} else {
				rightPrev = text;
			}
		} else if (direction.equals("pop")) {
			if (popPrev.equals(text)) {
				if (popPrev2.equals(text)) {
					if (!popLast.equals(text)) {
						popLast = text;
						changed = true;
					}
				} else {
					popPrev2 = text;
				}
			} else {
				popPrev = text;
			}
		}
		return changed;
	}

	// 去掉识别噪声；标记出现次数已满时去掉该标记
	protected String stripSegment(String text, int count, String marker) {
		if (text.contains(marker) && textChecker.hasMarkerCount(cardText, text, marker, count)) {
			text = text.replace(marker, "");
		}
		return stripNoise(text);
	}

	protected void checkEndMarker(String text) {
		if (text.contains("E"))
			endFound = true;
	}

	@Override
	protected void clearAllQueues() {
		super.clearAllQueues();
		bitmapQueueC.clear();
		bitmapQueueJ.clear();
		bitmapQueueG.clear();
		bitmapQueueH.clear();
		clearTxtQueues();
	}

	// 取底牌时只保留底牌队列
	protected void clearSomeQueues() {
		bitmapQueueC.clear();
		bitmapQueueJ.clear();
		bitmapQueueH.clear();
		clearTxtQueues();
	}

	private void clearTxtQueues() {
		firstTxtQueue.clear();
		thirdTxtQueue.clear();
		fourthTxtQueue.clear();
		fifthTxtQueue.clear();
	}

	// 本局结束：清空本局的全部状态
	protected void resetAll() {
		resetState();
		bottomDetected = false;
		bottomRequested = false;
		collecting = false;
		endFound = false;
		maxBottomLen = 0;
		cardText = "";
		backupText = "";
		aliasBuffer = "";
		leftBuffer = "";
		indexList = null;
	}

	// 重置按钮：清空队列和本局状态
	protected void resetPartial() {
		clearAllQueues();
		resetAll();
	}

	// 底牌已取：开始记录出牌
	protected void startBottomScan() {
		resetSwipeState();
		cardText = "";
		endFound = false;
	}

	protected void shutdownExecutors() {
		firstExecutor.shutdownNow();
		secondExecutor.shutdownNow();
		thirdExecutor.shutdownNow();
		fourthExecutor.shutdownNow();
	}
}
