/*
 * Takes captured frames from shared bitmap queues, crops the hand-card or bottom-card area of
 * each, turns it into a mask with native HSV routines and sorts the mask's contours. run() polls
 * the queues and does nothing until loadParams() has set virH. processCrop() feeds detectCards(),
 * which passes the hand strip to match() and then to updateFrameHistory(), and that pushes changed
 * hand crops onto the shared frame queue. Ishavesp is both a result of detectCards() and the mode
 * used for the next hand crop of bottom-card and pop-up frames, so each frame steers how the next
 * one is read.
 */
package com.ixtazo.mn.yhp.card.ocr4;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.game.board.cardmodel.config.CardBean;
import com.ixtazo.mn.yhp.game.board.cardmodel.config.CardConfig;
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

public class SpCardReader implements Runnable{
	/**
	 * Shared statics from BitmapQueues: spQueue, dipaiQueue and popQueue are consumed by run(),
	 * while frameQueue only receives hand crops from updateFrameHistory().
	 */
	private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;
	private static Queue<Bitmap> frameQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	/**
	 * Becomes 1 after the single black-edge check of a recognition session and returns to 0 once
	 * select stops recognizing.
	 */
	protected int blackCheckCount = 0;
	
	private String TAG="截取手牌与王炸区域线程";
	/**
	 * The previous mask bitmap compared in updateFrameHistory(), and readCountNb counts the frames
	 * in a row found unchanged against it.
	 */
	private Bitmap lastFrame = null;
	private int readCountNb = 0;
	/**
	 * A similarity at or above this value counts as an unchanged frame; anything lower resets
	 * readCountNb.
	 */
	private double diffRate = 0.999;

	private String serviceName = "";
	private boolean isLandscape = false;

	// 影像比较器
	private ImageComparator match = new ImageComparator();
	private CardBean cardms = new CardBean();

	/**
	 * Mode string for the hand crop of dipai and pop frames, either "Havesp" or "spcard", switched
	 * by detectCards().
	 */
	private String Ishavesp="Havesp";
	
	/**
	 * Scale factor set by loadParams(); while it is 0, run() skips all queue work, and the pixel
	 * thresholds below are multiplied by it.
	 */
	private double virH=0;
	/**
	 * Set when the hand contour widens sharply in "Havesp" mode, and cleared once a contour wider
	 * than the full-hand width switches Ishavesp.
	 */
	private boolean isStartSp = false;
	//地牌检测次数
	private int dpcount=0;
	private int openBlack=0;
	//[0, 0, 180, 180, 30, 255]
	private int[] hsvRange = new int[6];
	private int count=0;
	
	private CopencvUtil ocvu = new CopencvUtil();
	private BitmapEdgeScanner scanner =
			new BitmapEdgeScanner();
	// 截图服务绑定类
	private ServiceBridge select;
	public SpCardReader(Context context,Service service){
		select=new ServiceBridge(context,service);

		 // The service name picks the HSV range and a2/b2, and openBlack equal to 1 turns on
		 // detectBlackEdges() inside processCrop().
		 serviceName = ServiceStopper2.getContextSimpleName(context);
		 openBlack=UpdatePrefs.getOpenBlack(context);
		if(serviceName.equals("Child_FhMkService")){
			a2=0;
			b2=2;
		}
		initHsvRange();
	}
	//获取手牌的的最大宽高
	private int w=0;
	/**
	 * Unscaled hand-area width and height from loadParams(); both stay 0 until it runs, and h
	 * being 0 stops match() from being called.
	 */
	private int h=0;
	private int a2=1;
	private int b2=1;
	//初始化hsv参数
	public void initHsvRange(){
		// The two ranges differ only in their third and fifth entries, which are passed in order
		// to jniImageOutHsvCom.
		if(serviceName.equals("Child_GgDdaWx_DdaService")){
			hsvRange=new int[]{0, 0, 185, 180, 25,  255};
		}else{
			hsvRange=new int[]{0, 0, 180, 180, 30,  255};
		}
	}
		/**
	    * 处理图像数据
	    */
		public void processCrop(Bitmap bt,float ps1,float ps2,float ps3,float ps4,String spState){
			// run() passes area[1], area[3], area[0], area[2] as ps1..ps4, and the croppers get
			// (ps3, ps1, ps4, ps2), so they receive area[0..3] in index order. Modes containing
			// "sp" use cropByRatio, all others cropByRatioAlt.
			long strTime=System.currentTimeMillis();
			 Bitmap bt2=null;
			 if(spState.contains("sp")){
					bt2 = scanner.cropByRatio(bt,ps3, ps1,
								ps4, ps2);
					
			 }else{
				 bt2 = scanner.cropByRatioAlt(bt,ps3,ps1,
							ps4,ps2);
			 }
			 
			
			 Mat img= MatBitmapConverter.toMat(bt2);
			
			
			if(openBlack==1){
				detectBlackEdges(img,spState);
			}
			// dst stays empty for any mode other than "spcard", "dipai" or "Havesp", so no
			// contours are checked below and Ishavesp keeps its value.
			Mat dst =new Mat();
				 //扣除王炸区域
				 if(spState.equals("spcard")){
					 if(!serviceName.contains("Child_GgDdaWx_DdaService")){
						 //手牌
						 ocvu.jniImageHsvSp(img.getNativeObjAddr(),dst.getNativeObjAddr(),1);
					 }else{
						 //手牌
						 ocvu.jniImageOutHsvCom(img.getNativeObjAddr(),dst.getNativeObjAddr(),hsvRange[0], hsvRange[1],  hsvRange[2],hsvRange[3], hsvRange[4],  hsvRange[5], 2,25000);
					 }
						
					 
					 	
				 }else if(!spState.equals("Havesp")){
					if(spState.equals("dipai")){
						//机器人判断地牌与地牌区域
						ocvu.jniImageHsvSp(img.getNativeObjAddr(),dst.getNativeObjAddr());
					}
				 }else{
					//扣除所有王炸或王，只取手牌局部区域
					 if(!serviceName.contains("Child_GgDdaWx_DdaService")){
						 //区域分割
						 ocvu.jniImageHsvSp(img.getNativeObjAddr(),dst.getNativeObjAddr(),2);
					 }else{
						 //区域分割
						 ocvu.jniImageOutHsvCom(img.getNativeObjAddr(),dst.getNativeObjAddr(),hsvRange[0], hsvRange[1],  hsvRange[2],hsvRange[3], hsvRange[4],  hsvRange[5], 2,20000);
					 }
					 
					 
					 
				 }
				
				
				if(dst.cols()>0&&dst.rows()>0){
					//手牌区域张数
					detectCards(dst,bt2,spState);
				}
			
		
		bt2.recycle();

		img.release();
		
		}
		
		
	
	/**
	 * 获取两张图像
	 */
	
	public void updateFrameHistory(Bitmap cut,Bitmap bm) {
		// Worked case: the first call only stores bm, so diff stays 0 and nothing is queued. A
		// later frame with similarity 0.95 resets readCountNb to 0 and is queued. Frames at 0.999
		// or above raise it to 1 through 5 and are queued too, and the sixth in a row is not. The
		// crop must also be wider than w*virH-50, e.g. 850 px for w=600 and virH=1.5.
		double diff=0;
			try {
				if(bm!=null){
					if (lastFrame == null) {
						
						lastFrame = bm;
						readCountNb=0;
					} else {
						diff = match.similarityExact(bm, lastFrame);
						lastFrame = bm;
						if(diff<diffRate){
						    //与前一张图片不同   画面
							readCountNb=0;
					    }else{
						    //画面未变化
						    readCountNb++;
					    }
					}
					if(diff > 0.9 
							&& readCountNb < 6){
						if(cut.getWidth()>(w*virH-50)){
							// Once the queue holds more than 10 crops, it is emptied and the
							// current crop is dropped, so refilling starts with the next call.
							if(frameQueue.size()>10){
								frameQueue.clear();
								Log.e("", "已清除,"+readCountNb);
							}else{
								frameQueue.offer(cut);
								Log.e("", "已添加,"+readCountNb);
							}
							
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	/**
	 *加载参数
	 */
	private int dipaiW=0;
	private int dipaiH=0;
	/**
	 * Must run before run() does any work. sp_area entries 4 and 6 give the unscaled hand width
	 * and height, pop-area sizes are read only when playerinfo[2] is 1, and MyApp.scale is what
	 * TemplateMatcher uses to scale its templates.
	 */
	public void loadParams(CardConfig paramsz){
		cardms.applyConfig(paramsz);
		virH=  cardms.getBmpinfo()[2];
		
		w = (int) (cardms.getSp_area()[4]);//手牌最大宽
	    h = (int) (cardms.getSp_area()[6]);//手牌最大高
	    if(cardms.getPlayerinfo()[2]==1){
	    	dipaiW=(int) cardms.getPopArea()[4];
	    	dipaiH=(int) cardms.getPopArea()[6];
	    }
	    MyApp.scale=this.virH;
	    
	    Log.e("virH-dda",virH+","+w);
	}
	
	
	
	private String TsA="";
	private String Ts="";
	//上一次滑动的手牌宽度
	private int lastW=0;
	//手牌变化次数
	private int Change=0;
	private int fpsCx=0;
	
	/**
	 * Contours of area 300 or less are ignored. In "spcard" mode, a contour with area over 2000
	 * that is wider than cols/2.5 but narrower than the crop counts as the hand panel. If it is
	 * also wider than w*virH and taller than 50*virH, a strip h*virH tall starting yy below its
	 * top goes to match(). All other contours go to the "Havesp" or "dipai" branches.
	 */
	public void detectCards(Mat src,Bitmap im,String spModel){
		try{
			// While select is not recognizing, the change counter, arm flag and frame count reset
			// on every frame, so a new session starts from zero.
			if(!this.select.isRecognizing()){
				Change=0;
				isStartSp=false;
				readCountNb=0;
				count=0;
			}
			long strTime=System.currentTimeMillis();
				
				
				
			    Mat colorMat = new Mat();
			    Utils.bitmapToMat(im, colorMat);
			
			    List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			    Mat hierarchy = new Mat();
			    Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);
				int u = 0;
				
				
				
				if (contours.size() > 0) {
					for (MatOfPoint p : contours) {
						u++;
						Moments rec=Imgproc.moments(p);
						
						//手牌张数面板区域
						if(rec.m00>300){
							Rect rect=Imgproc.boundingRect(contours.get(u-1));
							if(spModel.equals("spcard")&&rec.m00>2000&&rect.width>src.cols()/2.5){
								if(rect.width<src.cols()){
									//手牌区域检测底部外放状态
									if(rect.width>(this.w*virH)&&rect.width<=src.cols()&&rect.height>(this.virH*50)&&rect.height<=src.rows()){
										//去除画面多余部分
										int yy=(int) (fpsCx*this.virH);
										//手牌判断数量与取左边匹配的位置不同时判断
										if(h!=0){
											
											//手牌
											Rect handRect=new Rect(rect.x+0,(rect.y+yy),rect.width-0,(int)(h*virH));
											match(new Mat(colorMat,handRect),new Mat(src,handRect),"spcard");
											
										}
									
										
				
										
									}else{
										this.Ishavesp="Havesp";
									}
									// With no width change counted, the hand is taken as present
									// while recognizing.
									if(Change==0){
										//非换肤
										if(select.isRecognizing()){
											this.Ishavesp="Havesp";
										}
									}
									
									this.lastW=rect.width;
								}else{
									Log.e("检测手牌", "w="+rect.width+",h="+rect.height);
								}
								
								
								
							}else{
								// Example: virH=1, w=600, lastW=300. A width of 500 beats
								// lastW+160 and arms isStartSp, and a later width over 600
								// switches Ishavesp to "spcard". Outside recognition, the switch
								// happens at once.
								if(spModel.equals("Havesp")){
										
									if(this.lastW!=rect.width){
											//手牌已动
										this.Change+=1;
									}
									
									
									if(select.isRecognizing()){
										if(rect.width>this.lastW+(160*this.virH)){
											//已换皮肤
											isStartSp=true;
										}
										if(isStartSp&&rect.width>(this.w*this.virH)){
											//已换皮肤
											this.Ishavesp="spcard";
											isStartSp=false;
											
										}
									}else{
										this.Ishavesp="spcard";
										this.isStartSp=false;
									}					
									this.lastW=rect.width;
									
								}else if(spModel.equals("dipai")){
									
									// dpcount grows for every checked contour, but only one
									// between 25*virH and cols wide and between 34*virH and rows
									// tall turns the service on.
									if(rect.width<(this.virH*25)||rect.width>=src.cols()||rect.height<(this.virH*34)||rect.height>src.rows()){
										//标准不符合(失败)
										dpcount++;
									}else{
										//标准符合(成功)
										dpcount++;
										//开启服务扣除外面（出牌，过，不要）+设置按钮
										select.enableService();
										
									}
									
								}
							}
							
						}
				
						
					}//结束循环
					
					
					
					
				}
				// With no contours at all in "Havesp" mode, lastW goes back to 0, so the next
				// contour counts as a width change.
				if(spModel.equals("Havesp") || spModel.equals("spcard")){
					if(spModel.equals("Havesp") && u==0){
						this.lastW=0;
					}
					// Ts and TsA hold only a status string built from Ishavesp and the recognition
					// flag; nothing else reads them.
					Ts="Check_SP："+",Ishavesp="+Ishavesp+"，SP_STA="+this.select.isRecognizing();
					if(!Ts.equals(TsA)){
						TsA=Ts;
					}
				}
			
				
				// src is the dst Mat made in processCrop(), so it is released here and must not be
				// used after this call.
				colorMat.release();
				hierarchy.release();
				src.release();
				select.recycleBitmap(im);
			
		}catch(Exception e){
			   e.printStackTrace();
		}
		
		
	}
	/**
	 * Runs only while recognizing and only for modes containing "sp". The native routine fills
	 * four ints, which are published through MyApp.valuesX once per session.
	 */
	public void detectBlackEdges(Mat srcc,String spModel){
		//手牌检测
		if(this.select.isRecognizing()){
			if(spModel.contains("sp")){
				if(blackCheckCount==0){
					int[] x=new int[]{0,0,0,0};
					Mat dst2=new Mat();
					ocvu.jniImageBlack(srcc.getNativeObjAddr(),dst2.getNativeObjAddr(),x);
					Log.e("黑边检测","x="+x[0]+",w="+x[1]+",x1="+x[2]+",w1="+x[3]+"图c="+srcc.cols()+",图r="+srcc.rows());
					MyApp.valuesX=x;
					blackCheckCount++;
				}
			}
			
		}else{
			blackCheckCount=0;
		}
	}
	/**
	 * 特征匹配
	 */
	public void match(Mat colorMat,Mat src,String spModel2){
		  
		   // Cuts 40*virH columns off the right of both the colour crop and the mask. The mask
		   // bitmap is compared for change and the colour bitmap is what gets queued, and only
		   // crops wider than 500 px go on.
		   int fs1=(int) (40*this.virH);
		   //左边检测宽度
		   Rect roi=new Rect(0,0,colorMat.cols()-fs1,colorMat.rows());
		   Mat im1 = new Mat(colorMat, roi);
	       Mat dst2 = new Mat(src,roi);
	       Bitmap imm = MatBitmapConverter.toBitmapRgb565(im1);
	       Bitmap dst3=MatBitmapConverter.toBitmapRgb565(dst2);
	       if(imm.getWidth()>500){
			  if(imm!=null&&spModel2.equals("spcard")){
				   updateFrameHistory(imm, dst3);
		      }
	       }
	}
	
	/**
	 * Setting false ends the run loop after its current pass; if it is false when run() starts,
	 * the loop never runs.
	 */
	public void setLandscape(boolean landscape) {
		isLandscape=landscape;
		Log.e(this.TAG, "isLandscape="+isLandscape);
	}
	
		/**
		 * Each pass sleeps 38 ms, then handles at most one bitmap per queue. The head is peeked
		 * under the queue's lock and is polled and recycled in finally, so a frame that throws is
		 * still removed. Each dipai frame is processed twice: first the bottom-card area, then the
		 * hand area in the current Ishavesp mode.
		 */
		@Override
		public void run() {
			Thread.currentThread().setName("ReadSps_"+Thread.currentThread().getId());
				while(isLandscape){
					try{
						
						long strTime=System.currentTimeMillis();		
						
						Thread.sleep(38);
						if(virH!=0){
							
							if(spQueue.size()>0){
								   synchronized(spQueue){
									      if(spQueue.size()>0){
									    	 Bitmap image = spQueue.peek();
									    	 
									    	 
									    	 if(image!=null){
							    				try {
										    		 processCrop(image,cardms.getSp_area()[1], cardms.getSp_area()[3], cardms.getSp_area()[0],cardms.getSp_area()[2],"spcard");
							    				} finally {
								    				spQueue.poll();
								    				select.recycleBitmap(image);
							    				}
									    	 }else{
									    		
										 		   
										 		  Log.e("queue_sp","bitmap is null");
										       }
									    	 
										 }
								   }
							}
						
							if(dipaiQueue.size()>0){
								   synchronized(dipaiQueue){
									      if(dipaiQueue.size()>0){
									    	 Bitmap image = dipaiQueue.peek();
						    				try {
										    	 //地牌
										    	 processCrop(image,cardms.getDp_area()[1], cardms.getDp_area()[3], cardms.getDp_area()[0],cardms.getDp_area()[2],"dipai");
										    	//手牌
										    	 processCrop(image,cardms.getSp_area()[1], cardms.getSp_area()[3], cardms.getSp_area()[0],cardms.getSp_area()[2],this.Ishavesp);
						    				} finally {
							    				dipaiQueue.poll();
							    				select.recycleBitmap(image);
						    				}
									      }
								   }
							}
							
							//弹出窗口
							if(popQueue.size()>0){
								   synchronized(popQueue){
									      if(popQueue.size()>0){
									    	 Bitmap image = popQueue.peek();
						    				 try {
										    	//手牌
										    	 processCrop(image,cardms.getSp_area()[1], cardms.getSp_area()[3], cardms.getSp_area()[0],cardms.getSp_area()[2],this.Ishavesp);
						    				 } finally {
							    				 popQueue.poll();
								    			select.recycleBitmap(image);
						    				 }
									      }
								   }
							}
					
						
							
						}else{
							// Logged on every pass while loadParams() has not yet set a non-zero
							// virH.
							Log.e("没有获取到值", "virH="+virH+","+this.cardms.getOutArea()[1]+","+this.cardms.getServiceName());
						}	
					}catch(Exception e){
						
				        System.out.println("ReadThread："+e);
				        e.printStackTrace();
				    }
					
					
				}
		}
	
}
