/*
 * Links the recognition thread to the running game service. Construction initializes OpenCV. Hand
 * results, seat cards and status queries reach the service only when the context's simple name is
 * Child_Lyfjqp_GutianService, in which case the stored Service is cast to that class. For any
 * other name, the calls do nothing or return false or 0.
 */
package com.ixtazo.mn.yhp.spcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.lyfjqp.Child_Lyfjqp_GutianService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class ServiceBridge {
	private String serviceName="";
	private Service service;
	private Context context;
	private BaseLoaderCallback openCvLoader;
	public	ServiceBridge(Context context,Service ochild_Wzcy_Service)
	{

		this.openCvLoader = new BaseLoaderCallback(this.context) {
			@Override
			public void onManagerConnected(int status) {
				switch (status) {
					case 0: // 0 为加载成功
						Log.i("opencv", "成功加载1");
						break;
					default:
						super.onManagerConnected(status);
						Log.i("opencv", "加载失败2");
						break;
				}
			}
		};
		serviceName = ServiceStopper2.getContextSimpleName(context);

		this.service=ochild_Wzcy_Service;
		this.context=context;

		// OpenCV is loaded in-process with initDebug. The callback is then called directly with
		// status 0, so it logs success whatever initDebug returned.
		OpenCVLoader.initDebug();
		openCvLoader.onManagerConnected(0);
		Log.e("检测",""+serviceName);
	}
	public void recycleBitmap(Bitmap bit)
	{
		if(bit!=null&&!bit.isRecycled())
			bit.recycle();
	}
	/**
	 * Hand strings of 30 characters or fewer are ignored; longer ones are logged and, for that
	 * service, passed on.
	 */
	public  void sendResult(String er, String wpn)
	{
		if(wpn.length()>30)
		{
		if(serviceName.equals("Child_Lyfjqp_GutianService"))
		{
			((Child_Lyfjqp_GutianService) service).onResult(wpn);
		}
			Log.e("手牌传递","result=" + wpn );
		}
	}
	public boolean isGameReady()
	{
		boolean re=false;
		if(serviceName.equals("Child_Lyfjqp_GutianService"))
					{
						re = ((Child_Lyfjqp_GutianService) service).isRunning();
		}

		return re;
	}
	/**
	 * Returns 0 for any other service. RecognizeThread treats a positive count as the cue for a
	 * masked re-read.
	 */
	public int getCardCount()
	{
		int re=0;
		if(serviceName.equals("Child_Lyfjqp_GutianService"))
					{
							re = ((Child_Lyfjqp_GutianService) service).countEMarkers();
			}

		return re;
	}
	public void sendCard(String pos,String card)
	{
		if(card.length()>0)
		{
			if(serviceName.equals("Child_Lyfjqp_GutianService"))
			{
				((Child_Lyfjqp_GutianService)service).onData(pos,card);
			}


		}
	}
	public  void relayCard(String pos, String cards)
	{
		sendCard(pos,cards);
	}

}
