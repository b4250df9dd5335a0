package com.ixtazo.ocr.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.capture5.CardDispatcher;
import com.ixtazo.mn.yhp.ocr5.DdzOcrProcessor;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {
	private String TAG = "图片识别线程";

	/**
	 * 手牌图片队列
	 */
	private static Queue<Bitmap> p1 = BitmapQueues.selfQueue;
	/**
	 * 对家手牌图片队列
	 */
	private static Queue<Bitmap> popBmps = BitmapQueues.p5;

	/**
	 * 左家出牌图片队列
	 */
	private static Queue<Bitmap> leftBitmps = BitmapQueues.leftQueue;
	/**
	 * 右家出牌图片队列
	 */
	private static Queue<Bitmap> rightBitmps = BitmapQueues.rightQueue;
	/**
	 * pop 出牌图片队列
	 */
	private static Queue<Bitmap> popBitmps = BitmapQueues.popQueue;

	/**
	 * 识别工具
	 */
	private DdzOcrProcessor out = null;

	// 以下为传给识别方法的参数
	private int RW = 160;
	private int RH_P = 35;

	private int RH = 30;

	private int RW_O = 160;
	private int RH_O = 35;
	/**
	 * 是否横屏，同时作为线程循环的开关
	 */
	private boolean Vertical = false;

	private int Gray = 1;
	private int mode = 0;
	private int type = 0;
	private double sX = 4.0;
	private int gap = 20;
	private int binaryZou = 3;

	private Service mContext;
	private CardDispatcher snd_toUnity;
	private int orientation = 0;

	/**
	 * 游戏服务名
	 */
	private String gameName = "";

	public OcrThread(Context mContext,Service service) {
		super();

		gameName = ServiceStopper2.getContextSimpleName(mContext);
		this.mContext = service;
		String wft = "jjsk";
		if(gameName.contains("Child_Zhongzhi_ZhadanService")){
			wft="djl_new_zhongzhi_ts";
			gap=27;
		}


		this.out = new DdzOcrProcessor(wft, mContext);
		this.snd_toUnity = new CardDispatcher(mContext, service);
		orientation = PhoneTypeUtil.getPhoneType(mContext);

		Log.e(TAG, "当前手机为=" + orientation + ",spbiny=" + RW);
	}

	private void getResult_2(Bitmap bitmap) {

		String Result;
		boolean isGame = false;

		if (gameName.equals("Child_HggameMkService")) {
			Result = out.recognizeSpacedRegion(bitmap, "sp_nb_pop", (RW + 5),
					RH_P, 33, 0, sX, Gray, mode);
		} else {
			Result = out.recognizeSpacedRegion(bitmap, "sp_nb_pop", RW, RH_P,
					33, 0, sX, Gray, mode);
		}

		if (gameName.equals("Child_WlPyErService") && (Result.length() >= 27)) {
			isGame = true;
		}

		boolean panduan = CardCodes.isValidSequence(Result);

		if (panduan) {
			if (isGame) {
				snd_toUnity.onStatus("self", Result);
				System.out.println("双扣对家手牌："+Result);

			}
		} else {
			Logger.writeLog("猜测 牌值识别重复:" + Result);
		}
	}

	private void getResult(Bitmap bitmap, String name) {
		String Result = "";

		Result = out.recognizeRegion(bitmap, name, RW_O, RH_O, 40, 0,
				sX, Gray);
		if (Result.length() > 0) {

			boolean panduan = CardCodes.isValidSequence(Result);

			if (panduan) {
				if (orientation>0) {
					snd_toUnity.forwardPlayCards(name, Result);
				} else {
					snd_toUnity.sendPlayCards(name, Result);
				}
				Log.e("多家出牌："+name,""+Result);
			} else {
				Logger.writeLog("猜测 牌值识别重复:" + Result);
			}
		}
	}

	private void getResult(Bitmap bitmap) {
		String Result = "";
		boolean isGame = false;

		Result = out.recognizeSpacedRegion(bitmap, "sp", RW, RH, gap, binaryZou, sX,
				Gray, type);

		Result = Result.replaceAll("[^ABCDE1-9]+", "");

		if (gameName.equals("Child_Zhongzhi_ZhadanService") && Result.length()  == 27) {
			isGame = true;
		}

		boolean panduan = CardCodes.isValidSequence(Result);

		if (panduan) {
			if (Result.length() > 18) {
				if (Result.length() < 34) {
					if(isGame){
						snd_toUnity.sendHandCards("self", Result);
					}

				}
			}

		} else {
			Logger.writeLog("猜测 牌值识别重复:" + Result);
		}
	}

	public void setLandscape(boolean Landscape) {
		this.Vertical = Landscape;
		Log.e(TAG, "isLandscape=" + Landscape);
	}


	@Override
	public void run() {

		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());

		try {
			while (Vertical) {
				System.currentTimeMillis();
				Thread.sleep(39);

				if (p1.size() > 0) {
					synchronized (p1) {
						if (p1.size() > 0) {

							Bitmap bitmap = p1.peek();

							if (bitmap.getWidth() > 500) {
								getResult(bitmap);
							}

							p1.poll();
							snd_toUnity.recycleBitmap(bitmap);
						}
					}
				}

				if (popBmps.size() > 0) {
					synchronized (popBmps) {
						if (popBmps.size() > 0) {

							Bitmap bitmap = popBmps.peek();

							if (bitmap.getWidth() > 500) {
								getResult_2(bitmap);
							}

							popBmps.poll();
							snd_toUnity.recycleBitmap(bitmap);
						}
					}
				}

				if (leftBitmps.size() > 0) {
					synchronized (leftBitmps) {
						if (leftBitmps.size() > 0) {

							Bitmap bitmap = leftBitmps.peek();

							getResult(bitmap, "left");

							leftBitmps.poll();
							snd_toUnity.recycleBitmap(bitmap);

						}
					}
				}

				if (rightBitmps.size() > 0) {
					synchronized (rightBitmps) {
						if (rightBitmps.size() > 0) {

							Bitmap bitmap = rightBitmps.peek();

							getResult(bitmap, "right");

							rightBitmps.poll();
							snd_toUnity.recycleBitmap(bitmap);
						}
					}
				}

				if (popBitmps.size() > 0) {
					synchronized (popBitmps) {
						if (popBitmps.size() > 0) {

							Bitmap bitmap = popBitmps.peek();

							getResult(bitmap, "pop");

							popBitmps.poll();
							snd_toUnity.recycleBitmap(bitmap);
						}
					}
				}

			}
		} catch (Exception e) {
			System.out.println("ThreadOcr：" + e);
			e.printStackTrace();
		}
	}
}
