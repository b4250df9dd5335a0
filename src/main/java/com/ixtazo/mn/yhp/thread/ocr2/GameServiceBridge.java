/*
 * Routes card text and game-state queries from OCR code to the one Service it wraps. The service
 * class is chosen by exact comparison of the Context's simple name, which the constructor reads
 * once. A name that matches no branch makes the call do nothing or return its default value. The
 * constructor also loads OpenCV through initDebug before any image work.
 */
package com.ixtazo.mn.yhp.thread.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.lymj.Child_LymjFhSkfkbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbSkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbskService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildLzDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildSdDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsirService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class GameServiceBridge {

	private Service service;
	private Context context;
	private String serviceName = "";
	/**
	 * Logs success for status 0. Any other status goes to the base class handling and is logged as
	 * a failure.
	 */
	private BaseLoaderCallback mOpenCVCallBack = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			String s="成功加载";
			if (status != 0) {
				super.onManagerConnected(status);
				s="加载失败";
			}
			Log.i("opencv", s);
		}
	};


public GameServiceBridge(Context context, Service p1) {
	serviceName = ServiceStopper2.getContextSimpleName(context);
	service = p1;
	this.context = context;
	OpenCVLoader.initDebug();
	// The callback is always invoked with 0, so success is logged whatever initDebug returned.
	mOpenCVCallBack.onManagerConnected(0);
}

/**
 * Null and already recycled bitmaps are skipped, so calling this twice on one bitmap does no harm.
 */
public void recycleBitmap(Bitmap recycled) {
	if (recycled != null && !recycled.isRecycled()) {
		recycled.recycle();
	}
}

/**
 * whichPlayer is not used. Only the three services listed receive the card; any other name ignores
 * it.
 */
public void forwardCard(String whichPlayer,String card){
	if (serviceName.equals("Child_NbmjgNbMkService")) {
		((Child_NbmjgNbMkService) service).onPopCardFound(card);
	} else if (serviceName.equals("Child_NbmjgNbFhbMkService")) {
		((Child_NbmjgNbFhbMkService) service).onPopCardFound(card);
	} else if (serviceName.equals("Child_LymjFhSkfkbMkService")) {
		((Child_LymjFhSkfkbMkService) service).onPopDetected(card);
	}
}

	/**
	 * The outer test picks a game family by substring, and the inner test needs the exact class
	 * name. So a name such as "ChildHlDdzService" enters the Ddz branch and still returns false.
	 */
	public boolean canAct() {
		if (serviceName.contains("Ddz") || serviceName.contains("ddz")) {
			if (serviceName.equals("Child_JjDdzService")) {
				return ((Child_JjDdzService) service).isReady();
			}
		} else if (serviceName.contains("Pdk")) {
			if (serviceName.equals("ChildPdkService")) {
				return ((ChildPdkService) service).isSelfCardReady();
			}
		} else {
			if (serviceName.equals("Child_NbmjgNbMkService")) {
				return ((Child_NbmjgNbMkService) service).isHandStarted();
			} else if (serviceName.equals("Child_NbmjgNbskService")) {
				return ((Child_NbmjgNbskService) service).isHandStarted();
			} else if (serviceName.equals("Child_LymjFhSkfkbMkService")) {
				return ((Child_LymjFhSkfkbMkService) service).isRoundActive();
			} else if (serviceName.equals("Child_NbmjgNbFhbMkService")) {
				return ((Child_NbmjgNbFhbMkService) service).isHandStarted();
			} else if (serviceName.equals("Child_NbmjgNbFhbSkService")) {
				return ((Child_NbmjgNbFhbSkService) service).isHandStarted();
			}
		}
		return false;
	}

public void enableTrustee(){
	if (serviceName.equals("Child_JjDdzService")) {
		((Child_JjDdzService) service).setGameStarted(true);
	}

}

	/**
	 * Empty card text is ignored. In the Ddz and Pdk families, only the one exactly named service
	 * receives hand cards.
	 */
	public void sendCard(String whichPlayer, String card) {
		if (card.length() > 0) {
			if (serviceName.contains("Ddz") || serviceName.contains("ddz")) {
				if (serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
					((Child_WxBfDdzHyDdzsirService) service).onHandCardsReceived(card);
				}
			} else if (serviceName.contains("Pdk")) {
				if (serviceName.equals("ChildPdkService")) {
					((ChildPdkService) service).handleSelfCards(card);
				}
			} else if (serviceName.equals("Child_NbmjgNbMkService")) {
				((Child_NbmjgNbMkService) service).onCardFound(card);
			} else if (serviceName.equals("Child_NbmjgNbskService")) {
				((Child_NbmjgNbskService) service).onCardFound(card);
			} else if (serviceName.equals("Child_LymjFhSkfkbMkService")) {
				((Child_LymjFhSkfkbMkService) service).onCardDetected(card);
			} else if (serviceName.equals("Child_NbmjgNbFhbMkService")) {
				((Child_NbmjgNbFhbMkService) service).onCardFound(card);
			} else if (serviceName.equals("Child_NbmjgNbFhbSkService")) {
				((Child_NbmjgNbFhbSkService) service).onCardFound(card);
			} 
		}
	}

	/**
	 * Returns true for every service not listed, so callers treat unknown games as dealing.
	 */
	public boolean isDealing() {
		boolean mIsDealing = true; 
		if (serviceName.equals("Child_JjDdzService")) {
			mIsDealing =  ((Child_JjDdzService) service).hasEmarkSeen();
		}else if (serviceName.equals("ChildHlDdzService")) {
			mIsDealing =  ((ChildHlDdzService) service).isBombFound();
		}else if (serviceName.equals("ChildSdDdzService")) {
			mIsDealing =  ((ChildSdDdzService) service).isBombed();
		}
		else if (serviceName.equals("ChildLzDdzService")) {
			mIsDealing =  ((ChildLzDdzService) service).isFoul();
		}
		return mIsDealing;
	}

	/**
	 * Same routing as sendCard, but with the player name. Mahjong services also log each card
	 * under a tag built from the player name.
	 */
	public void playCard(String whichPlayer, String card) {
		if (card.length() > 0) {
			if (serviceName.contains("Ddz") || serviceName.contains("ddz")) {
				if (serviceName.equals("Child_JjDdzService")) {
					((Child_JjDdzService) service).onData(whichPlayer, card);
				}
			} else if (serviceName.contains("Pdk")) {
				if (serviceName.equals("ChildPdkService")) {
					((ChildPdkService) service).handleOutCard(whichPlayer, card);
				}
			} else {
				Log.e("玩家出牌："+whichPlayer, ""+card);
				if (serviceName.equals("Child_NbmjgNbMkService")) {
					((Child_NbmjgNbMkService) service).onRoundCard(whichPlayer,card);
				} else if (serviceName.equals("Child_NbmjgNbskService")) {
					((Child_NbmjgNbskService) service).onRoundCard(whichPlayer,card);
				} else if (serviceName.equals("Child_LymjFhSkfkbMkService")) {
					((Child_LymjFhSkfkbMkService) service).onPlayerAction(whichPlayer,card);
				} else if (serviceName.equals("Child_NbmjgNbFhbMkService")) {
					((Child_NbmjgNbFhbMkService) service).onRoundCard(whichPlayer,card);
				} else if (serviceName.equals("Child_NbmjgNbFhbSkService")) {
					((Child_NbmjgNbFhbSkService) service).onRoundCard(whichPlayer,card);
				}
			}
		}
	}


	/**
	 * Delegates to playCard with the same arguments.
	 */
	public void playCardDirect(String whichPlayer,String card) {
		this.playCard(whichPlayer, card);
	}
}
