/*
 * Reads the player's hand and the bottom cards from captured screen frames on a polling thread.
 * run drains three shared bitmap queues, and processImg turns each frame into a binary mask with a
 * native call chosen by a mode string. detectAndDisplays then finds outer contours and handles
 * them by mode: in "dipai" mode large contours are counted and scanning is enabled, in "spcard"
 * mode a wide contour is cropped and passed through cutAndProcess and checkHandFrame to the hand
 * queue once it is stable, and in "Havesp" mode contour widths drive a small state machine. That
 * state lives in hSPCard, which selects the mode used for later hand frames. edSignCardY must
 * supply the scale and sizes before frames arrive.
 */
package com.ixtazo.mn.yhp.cardscan2;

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
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/** 截取手牌区域
 */
public class ReadCardThread implements Runnable {
	private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;  
	
	/**
	 * Output queue: checkHandFrame offers stable hand crops here, and may clear it when it backs
	 * up.
	 */
	private static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;  //截取手牌后
	/**
	 * Each frame here is processed twice, first in "dipai" mode and then in the current hSPCard
	 * mode.
	 */
	private static Queue<Bitmap> bottomQueue = BitmapQueues.dipaiQueue;  //底牌
	/**
	 * Frames here are processed only in the current hSPCard mode.
	 */
	private static Queue<Bitmap> stateQueue = BitmapQueues.havespQueue;  
	
	  /**
	   * Zero until the black-border measurement has run in the current busy period;
	   * updateBlack_area sets it back to zero when not busy.
	   */
	  protected int black_area_count = 0;
	private String logtag = "手牌与底牌区域线程";
	/**
	 * Mask bitmap of the previous hand frame, compared with the next one in checkHandFrame.
	 */
	private   Bitmap psl_bitmap = null;
     /**
      * Number of consecutive hand frames whose mask matched the previous one at 0.9999 or more.
      */
     private  int same_same_count=0;
	 private String game_name="";  
    private boolean isLandscape =false; 
     
     private ImageComparator simDetector = new ImageComparator();
	   
	
	private int[] hsvvalus = new int[6];
	  
	  private double VIRTUAL_W = 0;
	  private double VIRTUAL_H = 0;
	  private int MAX_Width = 0 ;
	  private   int MAX_Height = 0;
	 /**
	  * Indices 4 and 5 are read as the minimum bottom-card box width and height, both scaled by
	  * VIRTUAL_W.
	  */
	 private  float[] boxMinSizePosition = { 0,0,0,0,0,0 };
	
	  
	 
    private double task_similarity1 = 0.9999 ; 
	private int Ed_gameOver = 0;
	
	/**
	 * Mode used for hand frames from the state and bottom queues; detectAndDisplays switches it
	 * between "Havesp" and "spcard".
	 */
	private String hSPCard = "Havesp";
 
	private int gz_main_offset_x = 0;
	private int gz_main_offset_z  =0;
	
	/**
	 * Width of the last hand contour seen; the Havesp branch compares the next width against it.
	 */
	private int pdk_card_his_count = 0;
	/**
	 * Havesp contours seen since the service was last not busy.
	 */
	private int pdk_spCard_count = 0;
	private  boolean isGzshou= false;
	private int dp_card_count = 0;

	 
	/**
	 * Last status line; it is only replaced when the new line differs.
	 */
	private String checkCardposition = ""; 
	private String checkCardposition2 = "";
	/**
	 * A value of 1 turns on the black-border step in processImg.
	 */
	private int gameScreen = 0; 
	private int gz_main_offset_w = 0;
	private boolean isSpCardShow = false;
	  private CopencvUtil Cutils = new CopencvUtil();
	private BitmapEdgeScanner mat_cut_tool = new BitmapEdgeScanner();
	
	/**
	 * Picks the six threshold values that processImg passes, in order, to jniImageOutHsvCom;
	 * Child_Laijj_ games get the first set and every other game the second.
	 */
	public void loadHsvRange() {
		if(game_name.contains("Child_Laijj_")) { 
		hsvvalus = new int[]{0,0,170,180,30,255};
		return ;
		}
	 		hsvvalus = new int[]{0,0,178,150,20,255};
		return ;
	}
	
	
	private ServiceBridge SerStopper;
	
    
	/**
	 * game_name must be set before loadHsvRange runs, since the range depends on it.
	 */
	public ReadCardThread(Context c ,Service service) { 
		
		SerStopper = new ServiceBridge(c,service);
		game_name = ServiceStopper2.getContextSimpleName(c);
		
		 gameScreen = UpdatePrefs.getOpenBlack(c);
		 

			loadHsvRange();
	}
    /**
     * Stores the scale and cut sizes used by the contour filters. MAX_Width is scaled here, for
     * example width 400 with d 1.5 gives 600, but MAX_Height and the three offsets are kept raw
     * and scaled by VIRTUAL_W where they are used. e is stored as VIRTUAL_H, which nothing here
     * reads.
     */
    public void edSignCardY(double d, double e, int width, int height, float[] box_Min_Size_Posiftion ,int cut_MAX_Width, int edCut_sHY,int offsetX) {
		VIRTUAL_W = d;
		VIRTUAL_H = e;
		
		MAX_Width =   (int)( width*VIRTUAL_W);
		MAX_Height = height;
		boxMinSizePosition = box_Min_Size_Posiftion;
		 gz_main_offset_w = cut_MAX_Width; 
		 gz_main_offset_x = edCut_sHY; 
		 gz_main_offset_z = offsetX;
		 System.out.println(logtag+",virH="+d+"，virW="+e);
		MyApp.scale = d; 
		  
	}
	
     /**
      * Decides whether a colour hand crop, bitmap_1, goes to handQueue by comparing its mask,
      * bitmap_2, with the previous frame's mask. A frame is offered only when similarity is above
      * 0.9, fewer than 8 consecutive near-identical frames have been seen, and bitmap_1 is at
      * least MAX_Width minus 80 scaled pixels wide. The first frame after psl_bitmap is empty
      * leaves simdet1 at 0, so it is never offered; a null mask does nothing.
      */
     public void checkHandFrame(Bitmap bitmap_1,Bitmap bitmap_2 ) {
    	 double simdet1 = 0; 
    	 if(bitmap_2 != null) {
    	 try{  
	              if(psl_bitmap==null){
	            	  psl_bitmap = bitmap_2;
	                  same_same_count = 0;
	          }else{
	              simdet1 = simDetector.similarityExact(bitmap_2,psl_bitmap); 
	              psl_bitmap = bitmap_2 ; 
	              // Similarity of 0.9999 or above counts as the same frame, and anything lower
	              // restarts the run. For example, five identical frames in a row give a count of
	              // 4.
	              boolean isSimss = !(simdet1<task_similarity1);
	              if(isSimss){
	                  same_same_count=  same_same_count+1;
	              }else {
	                  same_same_count=  0; 
	              }
	            
	          }
	          
	        	   boolean isok = simdet1>0.9 && same_same_count<8 && bitmap_1.getWidth()> MAX_Width-VIRTUAL_W*80;
               
                if( isok){ 
                	   String  msg_tp = "";
							// When more than 10 crops are waiting and the picture has repeated,
							// the backlog is dropped instead of grown; the current frame is not
							// added.
							if(handQueue.size()>10 && same_same_count>1 ) { 
								handQueue.clear(); 
								msg_tp="已清除,"+same_same_count;
							}else {
								handQueue.offer(bitmap_1);  
								msg_tp = "已添加";
							}   
							Log.e("", msg_tp);
                }
               
          
    	 }catch(Exception ex) {
                 ex.printStackTrace();
           }
    	 }
     }
     
      
     
	  /**
	   * Builds the mask for one frame according to filename and hands it to detectAndDisplays. Any
	   * other mode string leaves mark empty.
	   */
	  public void processImg(Bitmap bitmap,String filename){ 
	       long time = System.currentTimeMillis();;
	       try {
	    	Mat Mimg = MatBitmapConverter.toMat(bitmap);
            // In black-border mode only; updateBlack_area measures at most once per busy period.
            if(gameScreen ==1) {
            	updateBlack_area(Mimg,filename);
            }
	        Mat mark = new Mat() ;
	        if(filename.equals("spcard")){ 
	            // spcard and Havesp share the HSV range but pass different trailing arguments: 1
	            // with 25000, and 2 with 20000.
	            Cutils.jniImageOutHsvCom( Mimg.getNativeObjAddr(), mark.getNativeObjAddr(), hsvvalus[0], hsvvalus[1], hsvvalus[2], hsvvalus[3], hsvvalus[4], hsvvalus[5], 1,25000);
	        }else if(filename.equals("Havesp")){
	        	 Cutils.jniImageOutHsvCom( Mimg.getNativeObjAddr(), mark.getNativeObjAddr(), hsvvalus[0], hsvvalus[1], hsvvalus[2], hsvvalus[3], hsvvalus[4], hsvvalus[5], 2,20000);
	        	 
	         } else if(filename.equals("dipai")) {
	        	 	// Each game-name branch makes the same call, so the game name does not change
	        	 	// the bottom-card mask.
	        	 	if(game_name.contains("Child_JjWx_DdzService")) Cutils.jniImageHsvSp( Mimg.getNativeObjAddr(), mark.getNativeObjAddr());
		        	 else if(game_name.contains("Child_Wl")) Cutils.jniImageHsvSp( Mimg.getNativeObjAddr(), mark.getNativeObjAddr());
		        	 else  Cutils.jniImageHsvSp(Mimg.getNativeObjAddr(), mark.getNativeObjAddr());
        	}
	        
	        // An empty mask skips contour work; in Havesp mode it also marks the hand as shown,
	        // which arms the Havesp branch of detectAndDisplays.
	        if(mark.cols() > 0 && mark.rows() > 0 ){ 
	        	detectAndDisplays(mark, bitmap ,filename); 
	        }else {
	        	
	        	if(filename.equals("Havesp"))
	            	isSpCardShow = true;
	           
	        }
         
	
	       Mimg.release();
	       mark.release();
	       } catch (Exception e) {
	    	   e.printStackTrace();
	       }
	
	 }
	  
	  /**
	   * Finds outer contours in the mask srcBackGroud and acts on those with area above 300
	   * according to filename; tl supplies the colour pixels for crops.
	   */
	  public void detectAndDisplays(Mat srcBackGroud, Bitmap tl,String filename) {
		  
		  try {
			  // Outside a busy period the Havesp counters and the repeat count start over, so a
			  // new round is detected from scratch.
			  if(!SerStopper.isBusy()) {//不在游戏中时重置计数
        		  pdk_spCard_count = 0 ;
        		  isGzshou = false;
        		  same_same_count =0;
        	  }
			    long timeStart = System.currentTimeMillis();
			    
			    Mat tl2 = new  Mat();
	            Utils.bitmapToMat(tl, tl2);
	            
	            List<MatOfPoint> ListPointCard = new ArrayList<MatOfPoint>(); //建立链表容器，用于存放多个轮廓
	            Mat l1 = new Mat();
	            Imgproc.findContours(srcBackGroud, ListPointCard, l1, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
	   
	        	// index counts every contour visited, filtered ones included, so index-1 is the
	        	// current contour's position; it stays 0 only when no contour was found.
	        	int index = 0;//记数每次遍历到的轮廓的编号
	             if(ListPointCard.size()>0) {  	
	                	//遍历每一个轮廓，按面积与宽高筛选
	                	Iterator<MatOfPoint> each = ListPointCard.iterator();      
	                	                 
	         	       while(each.hasNext()) 
	         	      {
		                	  MatOfPoint wrapper = each.next();
		                	  index++;  
		                		  Moments moments  = Imgproc.moments(wrapper); 
		                		 
		                  		  if(moments.m00 > 300.0)
		                  		  {  
		                  			  Rect rect = Imgproc.boundingRect(ListPointCard.get(index-1));
		                  			  if(filename.equals("dipai")) {
		                      			  if (game_name.contains("Child_JjWx_DdzService")) {
		                      				  // The bottom-card box must reach the scaled minimum
		                      				  // size from boxMinSizePosition and fit in the mask.
		                      				  // This game allows a box as wide as the mask, while
		                      				  // the others need it narrower.
		                      				  if(!(rect.width >= boxMinSizePosition[4]*VIRTUAL_W) || rect.width > srcBackGroud.cols()
		                      						  || !(rect.height >= boxMinSizePosition[5]*VIRTUAL_W) || rect.height > srcBackGroud.rows()) {
		                      					  continue;
		                      				  }
		                      				  dp_card_count++;
		                      			  }else {
		                      				  if(!(rect.width >= boxMinSizePosition[4]*VIRTUAL_W) || rect.width >= srcBackGroud.cols()
		                      						  || !(rect.height >= boxMinSizePosition[5]*VIRTUAL_W) || rect.height > srcBackGroud.rows()) {
		                      					  continue;
		                      				  }
		                      				  dp_card_count++;
		                        		  } 
		                      			  // Reached only by a box that passed the size test, since
		                      			  // failures continue to the next contour.
		                      			  SerStopper.enableScan();
		                  			  }else if(filename.equals("spcard") && moments.m00>3000 && rect.width>srcBackGroud.cols()/2 && rect.width<srcBackGroud.cols()){
		                  				 // A box wider than MAX_Width and taller than 50 scaled
		                  				 // pixels is cropped; otherwise the mode falls back to
		                  				 // Havesp.
		                  				 if(rect.width> MAX_Width && rect.width <= srcBackGroud.cols() && rect.height > VIRTUAL_W*50 && rect.height <= srcBackGroud.rows() ) {
		                  					 
			                  					// With gz_main_offset_x 20, gz_main_offset_z 10 and
			                  					// VIRTUAL_W 1.5, py_height is 30 and offsetX is
			                  					// (int)15*2 = 30. With MAX_Height 100, rect3 then
			                  					// becomes (x+30, y+30, width-60, 150).
			                  					int py_height = (int) (gz_main_offset_x*VIRTUAL_W);
			                  					int offsetX =  (int) (gz_main_offset_z*VIRTUAL_W)*2;
			                  					 
			    				        	     Rect rect3 = null;
		                  					 	if(MAX_Height!=0) {
		                  					 		rect3 = new Rect( rect.x+offsetX,rect.y+py_height,rect.width-offsetX*2,(int) (MAX_Height*VIRTUAL_W));
		                  					 	}else {
		                  					 		 rect3 = new Rect( rect.x+offsetX,rect.y+py_height,rect.width-offsetX,rect.height-py_height); 
		                  					 	}     
			    				        	     // The colour frame and the mask are cut with the
			    				        	     // same rect3, so checkHandFrame compares crops that
			    				        	     // line up.
			    				        	     Mat b_sum = new Mat(tl2, rect3);
		        	                 		     	cutAndProcess(b_sum,new Mat(srcBackGroud, rect3),filename);
		        	                 		     Log.e("手牌检测2", "w1="+rect.width+",w2="+MAX_Width);
		                  					}else {
		                  						Log.e("手牌检测1", "w1="+rect.width+",w2="+MAX_Width);
		                  						hSPCard="Havesp";
		                  					}

			                  				// While busy, a hand seen before any Havesp contour
			                  				// sends the mode back to Havesp.
			                  				if(SerStopper.isBusy() &&  pdk_spCard_count==0) { 
	                                       	    hSPCard="Havesp";
	                                        }
			                  				pdk_card_his_count  = rect.width;
		                  			}else if (filename.equals("Havesp")){ 
		                  				// While busy, a contour narrower than half the mask marks
		                  				// the hand as shown. A later contour wider than the
		                  				// previous width plus 30 scaled pixels arms the switch,
		                  				// and one wider than MAX_Width then moves the mode to
		                  				// spcard. For example, with VIRTUAL_W 1, previous width
		                  				// 200 and MAX_Width 600, a width of 650 arms and switches
		                  				// in the same pass. When not busy, the mode switches at
		                  				// once.
		                  				pdk_spCard_count=pdk_spCard_count+1; 
		                  				if(SerStopper.isBusy()) { //出牌时
		                  					if(rect.width<srcBackGroud.cols()/2) isSpCardShow = true;
		                  					if(isSpCardShow && rect.width > pdk_card_his_count+VIRTUAL_W*30) isGzshou = true;
		                  					if(isGzshou && rect.width > MAX_Width) {
		                  						hSPCard="spcard";
		                  						 isGzshou = false;
			                  					  isSpCardShow = false;
			                  					
		                  					}
		                  				}else {
		                  					hSPCard="spcard"; 
		                  					 isGzshou = false;
		                  					
		                  				}
		                  			
		                  				pdk_card_his_count  = rect.width;
		                  			}
		                  		  } 	
		                } 
	             }
	             if(filename.equals("Havesp") || filename.equals("spcard")) {
	            	 // No contour at all in Havesp mode clears the stored width and the repeat
	            	 // count.
	            	 if(filename.equals("Havesp") && index==0) {
	            		 pdk_card_his_count = 0 ;
	            		 same_same_count =0;
	            	 }
     
	            	 checkCardposition2 = "Check_SP："+","+"Ishavesp="+hSPCard+"，SP_STA="+SerStopper.isBusy()+"，spcardW_bak="+pdk_card_his_count+","+"gameover="+Ed_gameOver+"，jc_spW="+pdk_spCard_count+"\n";
	            	 if(!checkCardposition2.equals(checkCardposition)) {
	            		 checkCardposition = checkCardposition2; 
	            		
	            	 }
	             }
                
                 tl2.release();
	             l1.release();
		  }catch(Exception ex) {
	                ex.printStackTrace();    
	          }
	    }
	  
		/**
		 * While busy, measures the black screen borders with jniImageBlack once, for a filename
		 * containing "sp", and publishes the four values through MyApp.valuesX, which
		 * ReadOutCardThread.setLandscape picks up. black_area_count then stays non-zero and blocks
		 * further runs until a non-busy frame resets it.
		 */
		public   void updateBlack_area(Mat Mimg ,String filename) { 
			int count;
			if(SerStopper.isBusy()) {  
					if(!filename.contains("sp") || black_area_count!=0) {
						return;
					}
					int[] bakArray = new  int[]{0,0,0,0};
					 Mat mark = new Mat() ;
					 Cutils.jniImageBlack( Mimg.getNativeObjAddr(), mark.getNativeObjAddr(),bakArray);
		        	 MyApp.valuesX = bakArray;
					 count = black_area_count+1;
			}else {
				count = 0;
			}
			black_area_count = count;
		}
	   /**
	    * When gz_main_offset_w is positive, trims that many scaled pixels from the right of both
	    * crops before converting them to RGB565 bitmaps for checkHandFrame. For example, a
	    * 600-pixel crop with gz_main_offset_w 40 and VIRTUAL_W 1.5 keeps 540 columns.
	    */
	   public   void cutAndProcess(Mat cardMat,Mat srcBackGroud ,String filename) {

		    try {
		    	 if(gz_main_offset_w>0) {
		    		 Rect rect = new Rect(0 ,0,cardMat.cols()-(int) (gz_main_offset_w*VIRTUAL_W) ,cardMat.rows());
			    	 Mat b_sum1 = new Mat(cardMat, rect);
			    	 srcBackGroud = new Mat( srcBackGroud,rect); 
			    	 cardMat = b_sum1;
		    	 }
		    	 checkHandFrame(MatBitmapConverter.toBitmapRgb565(cardMat),MatBitmapConverter.toBitmapRgb565(srcBackGroud)); 
		     } catch (Exception e) {

		         e.printStackTrace();
		     }
		 }
	

	/**
	 * Setting false makes run leave its loop after the current pass.
	 */
	public void setLandscape(boolean isLandscape) {	
		this.isLandscape = isLandscape;
		Log.e(logtag, "isLandscape="+isLandscape );
	} 
	@Override
	public void run() {
		// Every 35 ms, at most one frame is taken from each queue.
		Thread.currentThread().setName("ReadSps_"+Thread.currentThread().getId());
		
		while( isLandscape) {     
				try {  long time = System.currentTimeMillis();;
					Thread.sleep(35); 
					
					if(spCardQueue.size()>0){
						// Size is checked again under the lock. The frame is peeked, processed,
						// and only then polled and recycled, so it stays in the queue while in
						// use.
						synchronized (spCardQueue)
						{
							if(spCardQueue.size()>0){
								Bitmap bitmaP_nol =spCardQueue.peek();
								processImg(bitmaP_nol,"spcard" ); 
								spCardQueue.poll();     	
								SerStopper.recycleBitmap(bitmaP_nol);
							}
						}
					}  
            	//处理底牌
					if(bottomQueue.size()>0){
						synchronized (bottomQueue)
						{
							if(bottomQueue.size()>0){
								Bitmap bitmaP_card =bottomQueue.peek();
								// The bottom-card pass does not change hSPCard, so the hand pass
								// uses the mode left by earlier frames.
								processImg(bitmaP_card,"dipai"); 
							//	处理手牌
								processImg(bitmaP_card, hSPCard);
								
								 bottomQueue.poll();
								 SerStopper.recycleBitmap(bitmaP_card);
							}
						}
					}  
            //只处理手牌
					if( stateQueue.size()>0){
						synchronized ( stateQueue)
						{
							if( stateQueue.size()>0){
								Bitmap bitmaP_cards =stateQueue.peek();
								//处理手牌
								processImg(bitmaP_cards, hSPCard); 
								 //bitmap处理完后再取走
								  stateQueue.poll();
								  SerStopper.recycleBitmap(bitmaP_cards);
							}
						}
					}   
			 
				}catch (Exception e) {
					// Errors are logged, and the loop continues with the next pass.
					System.out.println("ReadThread："+e);
					e.printStackTrace();
				}
			 
		}  
	}


	 
}
