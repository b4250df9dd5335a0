/*
 * Reads the cards that players have played from captured frames on a polling thread. run takes
 * each frame from the out queue, and processImg strips screen borders, crops the table area by
 * ratio and builds one HSV mask with a native call. The mask is scanned in three overlapping
 * regions, pop, left and right, whose contours detectAndDisplay filters by area and size and cuts
 * into card crops. matchAndAddQueue trims each crop, tracks per region how many consecutive frames
 * stayed identical, and offers a steady crop, with its second row joined by cropSecondRow, to that
 * region's output queue. edSetSignY must supply the scale and thresholds before frames arrive, and
 * setLandscape starts and stops the loop.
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
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/** 截取出牌区域
 */
public class ReadOutCardThread implements Runnable {
	/**
	 * Input frames; the other three queues are outputs, one per region.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;  
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;  
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;  
	private static Queue<Bitmap> popQueue =  BitmapQueues.popQueue;  
	/**
	 * Holds the array MyApp.valuesX referred to when setLandscape last ran; indices 0 and 3 are
	 * used for the border crop.
	 */
	protected int black_area[] = new int[4];
	  
	private String logtag = "截取出牌区域线程";
	private String game_name="";  
	
    private boolean isLandscape =false; 
     
     private ImageComparator simDetector = new ImageComparator();
	   
	/**
	 * Filled by edSetSignY; processImg reads seven entries.
	 */
	private int[] hsvvalus = new int[7];
	  
	  private double VIRTUAL_W = 0;
	  private double VIRTUAL_H = 0;
	  private float sTOPX = 0;
	  private float sTOPY = 0;
	  private float sTOPH = 0;
	   
	  
	  private float edCut_sHY = 0 ; 
	  private float MIN_TH_CardW = 0 ; 
	  private float MIN_TH_CardH = 0 ; 
	  private float MIN_BPW = 0 ;  
	  private float MIN_BPH = 0 ; 
	  
	  /**
	   * Scaled by VIRTUAL_W in edSetSignY; a box wider than Rec_area0 with a height between
	   * Rec_area1 and Rec_area2 counts as a full hand.
	   */
	  private double Rec_area0;
	  private double Rec_area1;
	  private double Rec_area2;

    private double task_similarity1 = 0.9999 ; 
	/**
	 * Background colour value passed to the edge scans in cropSecondRow.
	 */
	private int bak_xyyt011 = 15131875; 
	/**
	 * Unscaled columns trimmed from the right of each crop in matchAndAddQueue; 0 disables the
	 * trim.
	 */
	private int edCheck_bpwy = 0;
	/**
	 * Left inset of each crop, scaled by VIRTUAL_W.
	 */
	private int edCheck_bpsy = 1 ;
	/**
	 * Previous crop for each region and the count of consecutive identical crops, used by
	 * matchAndAddQueue.
	 */
	private Bitmap psl_bitmap = null;
	 private int leftjc_same_count = 0;
	 private Bitmap rsl_bitmap = null;
	 private int rightjc_same_count = 0;
 	 private Bitmap popl_bitmap = null;
	 private int popjc_same_count = 0;
	  
	private boolean isCdd_gn = false;

	/**
	 * Top inset of each crop before scaling, set from cut_y.
	 */
	private int edCheck_bpsy2 = 0 ;
	
	private int gameScreen = 0; 
	private GameServiceBridge SerStopper;
	private BitmapEdgeScanner mat_cut_tool = null;
	public ReadOutCardThread(Context c ,Service service) {
		gameScreen = UpdatePrefs.getOpenBlack(c); 
		matBkd = new CopencvUtil();
		game_name = ServiceStopper2.getContextSimpleName(c);
		mat_cut_tool = new BitmapEdgeScanner();
		SerStopper = new  GameServiceBridge(c,service);
		if(game_name.contains("Child_Wl_Cdd")) isCdd_gn =true;
	 	  	  
	} 
	/**
	 * Card and box sizes are stored raw and scaled where used, while the three Rec_area limits are
	 * scaled once here, so they keep the VIRTUAL_W given in this call. rgb_table is stored as is
	 * and must have at least seven entries.
	 */
	public void edSetSignY(double d, double v_w, float handTOPX, float handTOPY, float handTOPH, float cardH,
			float cardW, float minbowW, float minbowH , float cut_sH ,int[] rgb_table ,int op_wd ,int recArea0 ,int recArea1 ,int recArea2 ,int cut_y) {
		VIRTUAL_W = d;  
		VIRTUAL_H = v_w; 
		sTOPX = handTOPX; 
		sTOPY = handTOPY; 
		sTOPH = handTOPH; 
		MIN_TH_CardH = cardH;
		MIN_TH_CardW = cardW;
		MIN_BPW = minbowW; 
		MIN_BPH = minbowH; 
		edCut_sHY = cut_sH; 
		hsvvalus = rgb_table; 
		edCheck_bpwy = op_wd;
		
		//Rec_area maxw,maxh,minh
		Rec_area0 = recArea0*VIRTUAL_W;
		Rec_area1 = recArea1*VIRTUAL_W;
		Rec_area2 = recArea2*VIRTUAL_W;
		
		edCheck_bpsy2 = cut_y;
		 System.out.println("ThsgReadT_pdks=virH="+d);
		 
	} 
	
	
	 
	
       
    /**
     * Cuts the same rectangle from the mask and the image, so contours found in the mask line up
     * with colour pixels. A rectangle outside the image makes the Mat constructor throw;
     * processImg's catch takes it and skips the later regions.
     */
    public  void processRegion(int xf ,int yf  ,int wf , int hf ,Mat mask,Mat image ,String state) { 
      Rect rect2= new  Rect(xf,yf,wf,hf); 
     Mat maskRegion = new Mat(mask, rect2);
         Mat  imageRegion = new Mat( image,rect2);  
          detectAndDisplay(maskRegion,imageRegion,state);
         maskRegion.release();  
         imageRegion.release();  
    }	   
	 
	 
	 
	 
	 private CopencvUtil matBkd ;
	  /**
	   * run passes sTOPY, sTOPH and sTOPX as top, bottom and left. Exceptions are
	   * only printed, so a bad frame is dropped and the loop goes on.
	   */
	  public void processImg(Bitmap bitmap , float top , float bottom, float left,String filename){
     Bitmap newImage = null;
     Mat Mimg = null;
     Mat mark = null;
     try {
         long time = System.currentTimeMillis();;
         int SreenRang = gameScreen;
         // Border removal applies only in black-border mode and only once a border has been
         // measured.
         boolean isXimg =  SreenRang == 1 && (black_area[0]>0 || MyApp.valuesX[2]>0);
         //屏幕两侧有黑边时先去除
         Bitmap bitmapNew = isXimg?mat_cut_tool.cropRectSafe(bitmap,black_area[0], 0, black_area[3], bitmap.getHeight()):bitmap;
         
            newImage = mat_cut_tool.cropByRatio(bitmapNew, left,
                    top, 0f, bottom);
        
            Mimg = MatBitmapConverter.toMat(newImage);
           // Passed as the last argument of jniImageOutHsvCom, after the seven table values.
           int param5 = 1400;
           mark = new Mat() ;
           // Any other filename leaves mark empty, which resets the three counts below.
           if(filename.equals("out")){ 
               matBkd.jniImageOutHsvCom( Mimg.getNativeObjAddr(), mark.getNativeObjAddr(), hsvvalus[0], hsvvalus[1], hsvvalus[2], hsvvalus[3], hsvvalus[4], hsvvalus[5], hsvvalus[6], param5);
        	   
           }
            // Three overlapping regions of the mask are scanned. With Mimg.cols() 900 and Mimg.rows()
            // 300, pop is x 200, w 500, h 187; left is y 100, w 473, h 200; right is x 428, y 100,
            // w 461, h 200.
            if(mark.cols() > 0 && mark.rows() > 0 ){  
            int yps = (int) (Mimg.rows()/3f);
            int ypx = (int) (Mimg.cols()/2.1f);
            int ypx0 = (int) (Mimg.rows()/3f);
         
            processRegion((int) (Mimg.cols()/4.5),0 ,(int) (Mimg.cols()/1.8f) ,(int) (Mimg.rows()/1.6f)  ,mark,Mimg,"pop");
            
            processRegion(0, yps ,(int) (Mimg.cols()/1.9f)   ,Mimg.rows()-yps ,mark,Mimg,"left");
            
            processRegion(ypx, ypx0 ,(int) (Mimg.cols()/1.95)   ,Mimg.rows()-ypx0 ,mark,Mimg,"right");
            }else{ 
				// An empty mask breaks each region's run of identical frames, so counting starts
				// over on the next mask.
				leftjc_same_count = 0;
				rightjc_same_count = 0;
				popjc_same_count = 0; 
			}		  
           
     } catch (Exception e) {
         e.printStackTrace();
     } finally {
         // Released in finally so that a failed frame still frees its native Mats; the input
         // bitmap is recycled by run instead.
         if (mark != null) mark.release();
         if (newImage != null) newImage.recycle();
         if (Mimg != null) Mimg.release();
     }
 }
	  
	   
   
    /**
     * Only outer contours are searched (RETR_EXTERNAL). A contour is kept
     * only if m00 is over 1300 and its box exceeds the 50 and 65 scaled limits.
     */
    public void detectAndDisplay(Mat mask,Mat srcBInfo,String  isleftRight )  {     
    	try {
            long timeStart = System.currentTimeMillis();
            
            List<MatOfPoint> ListPointCard = new ArrayList<MatOfPoint>(); //建立链表容器，用于存放多个轮廓
            Mat l1 = new Mat();
            Imgproc.findContours(mask, ListPointCard, l1, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        	
        	// index counts every contour visited, so index-1 is the current contour's position in
        	// the list.
        	int index = 0;//记数每次遍历到的轮廓的编号
             if(ListPointCard.size()>0) {  	
                	//遍历每一个轮廓，按面积与宽高筛选
                	Iterator<MatOfPoint> each = ListPointCard.iterator();      
                	        
         	       while(each.hasNext()) 
         	      {
	                	  MatOfPoint wrapper = each.next();
	                	  index++;  
	                	  
                		  Moments moments  = Imgproc.moments(wrapper); 
                		  
                		  //先筛选面积足够大的
                		  if(moments.m00 >1300.0)  
                		  {
                			  double  zwidth  = moments.m10;
                			  double  zwidth2  = moments.m00; 
                			  double  zwidth3  = moments.m01; 
                			  double  zwidth4  = moments.m00; 
                			  
     	        	          	Rect rect=Imgproc.boundingRect(ListPointCard.get(index-1)); 
     	        	          	
     	        	          	// Boxes must first exceed 50 by 65 scaled pixels; after that,
     	        	          	// either the full-hand limits or the minimum played-card box must
     	        	          	// hold.
     	        	          	if(rect.width  > VIRTUAL_W*50 && rect.height  >  VIRTUAL_W*65)
     	      		            {   
    	            		   boolean isAllHand = (rect.width  > Rec_area0  && rect.height  >  Rec_area1 && rect.height  < Rec_area2 ); 
	            		            boolean  fetwc = (rect.width  > MIN_BPW*VIRTUAL_W  && rect.height  >  MIN_BPH*VIRTUAL_W);
            				if(isAllHand || fetwc) {
	            				// With cut_y 10 and VIRTUAL_W 1.5, the top inset is 15 and the
	            				// left inset 1, so a box (100, 50, 300, 200) becomes (101, 65,
	            				// 299, 185) and still ends on the box's bottom edge.
	            				int cut_xy = (int) (edCheck_bpsy2*VIRTUAL_W);
	            				int array_pd_c = (int)(edCheck_bpsy*VIRTUAL_W);
	            				int cut_x_height = (int) (edCheck_bpsy2*VIRTUAL_W);
	            				int cut_heit = rect.height - cut_x_height;
	            				// For Child_Wl_ games a box that starts at row 0 keeps only its
	            				// last 126 scaled rows. For example, rect.height 300 with VIRTUAL_W 1.5
	            				// gives a top of 111. A negative result leaves cut_xy unchanged.
	            				if(fetwc && game_name.contains("Child_Wl_")) {
									cut_heit = (int) (MIN_TH_CardH*VIRTUAL_W); 
									
									if(rect.y==0) {
										int cut_top = rect.height - (int) (VIRTUAL_W*126);
										if(cut_top >=0) cut_xy = cut_top;
									}
									
								}
	                        	// If rect_Info does not fit in mask the Mat constructor
	                        	// throws. The catch below then skips the remaining contours and
	                        	// the cleanup calls.
	                        	Rect rect_Info = new Rect(rect.x+array_pd_c,
	                        			rect.y+cut_xy,rect.width-array_pd_c,
	                        			cut_heit);

	                        	Mat b_sum = new Mat(mask, rect_Info);  
	                        	Mat  info_Bitmap = new Mat( srcBInfo,rect_Info);   
	                        	matchAndAddQueue(info_Bitmap,isleftRight,b_sum);    
	                        	
	                        	b_sum.release(); 
	                        	info_Bitmap.release();  
	                        }
     	        	          		}
                    	}
                		  
               
                }
            }  
            srcBInfo.release();
            l1.release();
            mask.release();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    } 
/**
 * mat is the colour crop and srcBInfo the matching mask crop, both cut with the same rectangles so
 * that the mask bitmap can guide the edge scan in cropSecondRow.
 */
public void matchAndAddQueue(Mat mat,String filename,Mat srcBInfo) {
	
	// 设置了截取宽度时先截掉右侧，否则用原始数据
        if (edCheck_bpwy > 0 && mat.cols() - edCheck_bpwy > 10) {
        	Mat trimmed = null;
        	boolean isCut = true;// 是否满足牌大小条件 
        	
        	if(game_name.contains("Child_Wl") && mat.cols() < VIRTUAL_W*80 )
        	{ 
        		isCut =  false ;
            	if(mat.cols() > VIRTUAL_W*70 ) {
            		Rect rect_99 = new Rect(0 ,0,mat.cols()-(int)(VIRTUAL_W*18) ,mat.rows());
            		trimmed = new Mat(mat, rect_99);
            		srcBInfo  = new Mat(srcBInfo, rect_99);        			
            	}
				else {   
					trimmed = mat;  
				}    
			}
        	else{
        			trimmed = mat;
        			isCut = true;
			}
        	if(isCut) {
        		Rect rect_Re2 = new Rect(0, 0,trimmed.cols()-edCheck_bpwy, trimmed.rows());
        		mat = new Mat(trimmed, rect_Re2); 
        		srcBInfo = new Mat(srcBInfo, rect_Re2); 
        		
        	}else {
        		mat = trimmed;
        	}
        }
        Bitmap resultBitmap =    MatBitmapConverter.toBitmapRgb565(mat);  
        Bitmap resultBitmapInfo =    MatBitmapConverter.toBitmapRgb565(srcBInfo);
    
        double simdet = 0;
        // Crops 10 pixels wide or less are ignored and do not replace the previous crop.
        if(resultBitmap.getWidth()>10) {
        	if (filename.equals("left"))  {
    			if(psl_bitmap==null){
    				leftjc_same_count = 0;
    			}else{
    				simdet = simDetector.similarityExact(resultBitmap,psl_bitmap);
    				// A similarity of 0.9999 or above extends the region's run of identical crops,
    				// and anything lower resets it; the first crop of a region has nothing to
    				// compare with and starts at 0.
    				if(simdet<task_similarity1){
    					leftjc_same_count=  0;
    				}else {
    					leftjc_same_count=  leftjc_same_count+1;	    					
					} 
    			}
    			psl_bitmap = resultBitmap;	 
    		} else if (filename.equals("right")) {
    			if(rsl_bitmap==null){
    				rightjc_same_count = 0;
    			}else{
    				simdet = simDetector.similarityExact(resultBitmap,rsl_bitmap);
    				if(simdet<task_similarity1 ){
    					rightjc_same_count=  0;
    				}else rightjc_same_count=  rightjc_same_count+1; 
    			}
    			rsl_bitmap = resultBitmap;		
    		} else if (filename.equals("pop")) {
    			if( popl_bitmap ==null){
    				popjc_same_count = 0;
    			}else{
    				simdet = simDetector.similarityExact(resultBitmap, popl_bitmap);
    				if(simdet<task_similarity1 ){
    					popjc_same_count=  0;
    				}else popjc_same_count=  popjc_same_count+1; 
    			}
    			  popl_bitmap = resultBitmap;	
    		}
		
		// A crop is queued only while its run is between 1 and 11, so an unchanged crop is offered
		// on its second through twelfth identical frame and then no more. The scaled minimum box
		// height plus 5 serves as the two-row threshold.
		if(simdet>0.8){  
			resultBitmap = cropSecondRow(resultBitmap,(int) ((MIN_BPH+5)*VIRTUAL_W),bak_xyyt011,resultBitmapInfo,edCheck_bpwy,filename);  
			if(resultBitmap != null) {
				if (filename.equals("left"))  {
					if(leftjc_same_count < 12 && leftjc_same_count >0 ) {  leftQueue.offer(resultBitmap); }
	    		} else if (filename.equals("right")) {
	    			if(rightjc_same_count < 12  && rightjc_same_count >0 ){   rightQueue.offer(resultBitmap);}
	    		} else if (filename.equals("pop")) {
	    			if( popjc_same_count < 12 && popjc_same_count >0 ){ popQueue.offer(resultBitmap); } 
	    		} 	
			}else {
				System.out.println("出牌为空");
			}
	    	
		}   
		
		// resultBitmapInfo is only used for the edge scan inside cropSecondRow, so it can be
		// recycled here.
		resultBitmapInfo.recycle(); 
		
		}
	}

// 截出第一排，宽度足够时再拼接第二排
 private Bitmap cropSecondRow(Bitmap bitmap,int minHeight,int bgColor,Bitmap edgeBitmap,int sh2,String c_filename) { 
	   // Always cuts the first row, the full width minus 2 by one scaled card height. A second row
	   // is added only when the crop is taller than minHeight, wider than six scaled card widths,
	   // and the game is not Child_Wl_CtService.
	   Bitmap bitmap2 = mat_cut_tool.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, (int) (MIN_TH_CardH * VIRTUAL_W));  
	   if(bitmap2 != null) {
		   boolean isTwoRows = bitmap.getHeight() > minHeight && bitmap.getWidth() > MIN_TH_CardW * VIRTUAL_W * 6.0;
		   if(!game_name.contains("Child_Wl_CtService") && isTwoRows) {
			   // Edges are searched on the mask bitmap at row top, looking for bgColor; Child_Wl
			   // games fix the left edge at 1.
			   int top = (int) (edCut_sHY * VIRTUAL_W);
			   int right;
			   int left;
			   if(game_name.contains("Child_Wl")) {
				   right = mat_cut_tool.findRightEdge(edgeBitmap, bgColor, top);
				   left = 1;
			   }else {
				   left = mat_cut_tool.findLeftEdge(edgeBitmap, bgColor, top);
				   right = mat_cut_tool.findRightEdge(edgeBitmap, bgColor, top);
			   }
			   System.out.println("第二排：" + left + "," + right + ",cutW=" + sh2 + ",top=" + top + ",imgw="
					   + bitmap.getWidth() + ",ingh=" + bitmap.getHeight());
			   // The second row is kept only if both edges were found, the span exceeds one scaled
			   // card width, and right + 2 exceeds sh2. For example, with card width 40, VIRTUAL_W
			   // 1.5, left 1 and right 200, the span of 199 passes the limit of 60.
			   if(left >= 0 && right != 0 && right - left > (int) (MIN_TH_CardW * VIRTUAL_W) && right - sh2 + 2 > 0) {
				   int bottom = top + (int) (MIN_TH_CardH * VIRTUAL_W);
				   Bitmap bitmap1 = mat_cut_tool.cropRect(bitmap, left, top, right, bottom);  
				   // The second row is appended to the right of the first, and its own crop is
				   // recycled after the concatenation.
				   bitmap2 = simDetector.concatHorizontal(bitmap2, bitmap1);  
				   SerStopper.recycleBitmap(bitmap1);
			   }
		   }
	   }
	   // A null first-row crop is returned as null; the caller then prints a message and queues
	   // nothing.
	   return bitmap2; 
 }
	public void setLandscape(boolean isLandscape) {	
		this.isLandscape = isLandscape;		 
	// black_area now refers to the array MyApp.valuesX holds at this moment.
	black_area=MyApp.valuesX;
	Log.e(logtag, "isLandscape="+isLandscape+",black_area="+black_area[0]  );
	}
	@Override  
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
 
		try {
			// Every 30 ms at most one out frame is processed. The try wraps the whole loop, so any
			// exception that reaches it, such as an interrupt during sleep, ends the thread.
			while( isLandscape) {      
				 
				long timeStart = System.currentTimeMillis();
				Thread.sleep(30);
				
				//出牌区域
				if(outQueue.size()>0){ 
					synchronized (outQueue)
					{
						if(outQueue.size()>0){
							// The frame stays in the queue until processing is done; it is then
							// polled and recycled while the lock is still held.
							Bitmap bitmaP_nol =outQueue.peek();
							processImg(bitmaP_nol,sTOPY,sTOPH,sTOPX,"out");
							outQueue.poll();
							SerStopper.recycleBitmap(bitmaP_nol);
						}
					}
				} 
	
				 
			}  
		} catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}


	 
}
