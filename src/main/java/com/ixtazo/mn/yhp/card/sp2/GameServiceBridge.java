package com.ixtazo.mn.yhp.card.sp2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.zjsk.Child_Zjsk_SkhService;
import com.ixtazo.mn.yhp.service.actself.bbmj.Child_Bbmj_SkService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_SkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhSkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SkhService;
import com.ixtazo.mn.yhp.service.actself.yhlcy.Child_yhl_SkService;
import com.ixtazo.mn.yhp.service.actself.yhlcy.Child_yhl_SkhService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_LsskService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameYbService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_Hlmj_SkService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * 游戏辅助类 - 管理游戏服务实例
 */
public class GameServiceBridge {

	private Context context ;
	private String gameName = "";

	private BaseLoaderCallback opencvLoader;
	private Service gameService ;

	public GameServiceBridge(Context context, Service gameService) {
		super();
		opencvLoader = new BaseLoaderCallback(
				this.context) {

			@Override
			public void onManagerConnected(int status) {
				String sText = "加载失败2";
				if (status == BaseLoaderCallback.SUCCESS) {
					sText = "成功加载1";
				} else {
					super.onManagerConnected(status);
				}

				Log.i("opencv", sText);
			}
		};

		this.gameName = ServiceStopper2.getContextSimpleName(context);
		this.gameService = gameService ;
		this.context = context ;

		OpenCVLoader.initDebug();
		opencvLoader.onManagerConnected(0);
		Log.e("检测",""+gameName);
	}
	//回收图片
	public void recycleBitmap(Bitmap bitmap){
		if (bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

	public void submitResultHand(String account, String result){
		if (result.length() > 10) {
			if (gameName.equals("Child_Wl_SkhService")) {
				((Child_Wl_SkhService) gameService).onOpponentCards(result);
			} else if (gameName.equals("Child_Zjsk_SkhService")) {
				((Child_Zjsk_SkhService) gameService).onOpponentCards(result);
			} else if (gameName.equals("Child_yhl_SkService")) {
				((Child_yhl_SkService) gameService).onOpponentCards(result);
			}
			else   if (gameName.equals("Child_Zjyx_LsskService")) {
				((com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_LsskService) gameService).onOpponentCards(result);
			}
			Log.e("手牌传递","result="+result);
		}
	}



	public boolean isServiceReady(){
		boolean isReady = false ;
		 if (gameName.equals("Child_Wl_SkhService")) {
			isReady = ((Child_Wl_SkhService) gameService).isRunning() ;
		}else   if (gameName.equals("Child_Zjsk_SkhService")) {
			isReady = ((Child_Zjsk_SkhService) gameService).isRunning() ;
		}else   if (gameName.equals("Child_yhl_SkService")) {
			isReady = ((Child_yhl_SkService) gameService).isRunning() ;
		}else   if (gameName.equals("Child_yhl_SkhService")) {
			isReady = ((Child_yhl_SkhService) gameService).isRunning() ;
		}else   if (gameName.equals("Child_HggameYbService")) {
			isReady = ((Child_HggameYbService) gameService).isRunning() ;
		}else if (gameName.equals("Child_Zjyx_LsskService")) {
			isReady = ((Child_Zjyx_LsskService) gameService).isRunning() ;
		}else if (gameName.equals("Child_Bbmj_SkService")) {
			isReady = ((Child_Bbmj_SkService) gameService).isRunning() ;
		}else if (gameName.equals("Child_Hlmj_SkService")) {
			isReady = ((Child_Hlmj_SkService) gameService).isRunning() ;
		}else if (gameName.equals("Child_Bbzj_SkService")) {
			isReady = ((Child_Bbzj_SkService) gameService).isRunning() ;
		}else if (gameName.equals("Child_FhSkService")) {
			isReady = ((Child_FhSkService) gameService).isRunning() ;
		}
		return isReady;
	}

	public int getRemainingCount(){
		int value = 0 ;
		if (gameName.equals("Child_Bbmj_SkService")) {
			value = ((Child_Bbmj_SkService) gameService).getRemainingCount() ;
		}else if (gameName.equals("Child_Bbzj_SkService")) {
			value = ((Child_Bbzj_SkService) gameService).getRemainingCount() ;
		}else if (gameName.equals("Child_FhSkService")) {
			value = ((Child_FhSkService) gameService).getRemainingCount() ;
		}
		if (value > 0) {
			Log.e("剩余王",""+value);
		}

		return value;
	}



	public void submitSelfCards(String account, String cards){
		if (cards.length() > 10) {
			if (gameName.equals("Child_Wl_SkhService")) {
				((Child_Wl_SkhService) gameService).onResult(cards);
			}else   if (gameName.equals("Child_Zjsk_SkhService")) {
				((Child_Zjsk_SkhService) gameService).onResult(cards);
			}else   if (gameName.equals("Child_yhl_SkService")) {
				((Child_yhl_SkService) gameService).onResult(cards);
			}else   if (gameName.equals("Child_yhl_SkhService")) {
				((Child_yhl_SkhService) gameService).onResult(cards);
			}else   if (gameName.equals("Child_HggameYbService")) {
				((Child_HggameYbService) gameService).onResult(cards);
			}else if (gameName.equals("Child_Zjyx_LsskService")) {
				((Child_Zjyx_LsskService) gameService).onResult(cards);
			}else if (gameName.equals("Child_Bbmj_SkService")) {
				((Child_Bbmj_SkService) gameService).onResult(cards);
			}else if (gameName.equals("Child_Hlmj_SkService")) {
				((Child_Hlmj_SkService) gameService).onResult(cards);
			}else if (gameName.equals("Child_Bbzj_SkService")) {
				((Child_Bbzj_SkService) gameService).onResult(cards);
			}else if (gameName.equals("Child_FhSkService")) {
				((Child_FhSkService) gameService).onResult(cards);
			}
			Log.e("手牌传递","result="+cards);
		}
	}
	public void submitOtherCards(String account, String cards){
		if (cards.length() > 0) {
			if (gameName.equals("Child_Wl_SkhService")) {
				((Child_Wl_SkhService) gameService).onData(account, cards);
			}else   if (gameName.equals("Child_Zjsk_SkhService")) {
				((Child_Zjsk_SkhService) gameService).onData(account, cards);
			}else   if (gameName.equals("Child_yhl_SkService")) {
				((Child_yhl_SkService) gameService).onData(account, cards);
			}else   if (gameName.equals("Child_yhl_SkhService")) {
				((Child_yhl_SkhService) gameService).onData(account, cards);
			}else   if (gameName.equals("Child_HggameYbService")) {
				((Child_HggameYbService) gameService).onData(account, cards);
			}else if (gameName.equals("Child_Zjyx_LsskService")) {
				((com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_LsskService) gameService).onData(account, cards);
			}else if (gameName.equals("Child_Bbmj_SkService")) {
				((Child_Bbmj_SkService) gameService).onData(account, cards);
			}else if (gameName.equals("Child_Hlmj_SkService")) {
				((Child_Hlmj_SkService) gameService).onData(account, cards);
			}else if (gameName.equals("Child_Bbzj_SkService")) {
				((Child_Bbzj_SkService) gameService).onData(account, cards);
			}else if (gameName.equals("Child_FhSkService")) {
				((Child_FhSkService) gameService).onData(account, cards);
			}
		}
	}
	public void submitCards(String account, String cards){
		submitOtherCards(account, cards);
	}

}
