package com.ixtazo.mn.yhp.service.actself.zhongzhi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * While the screen is in landscape, this service grabs a frame about every 50 ms and passes it to
 * the recognizer and worker threads through bounded queues. The queues depend on the round state
 * (active, ready).
 */
public class Child_Zhongzhi_PdkService extends B_PdkJdService {
	
	    private volatile boolean running = false;
	    private Thread captureThread;
	    private Thread recognizerThread;
	    private Thread captureWorkerThread;
	    private OcrThread captureWorker;
	    private PdkRecognizer recognizer;
	    private OutRegionReader clickWorker;
	    private Service boundService;
	    /**
	     * This is true only while the clickWorker thread has been started for the current round.
	     * It is reset when active goes false, so the next ready round starts a new thread.
	     */
	    boolean threadStarted = false;


	@Override
	public void onConfigurationChanged(Configuration newConfig ) {
		  super.onConfigurationChanged(newConfig);
		 
	        String tag= "aaa";
	        // Landscape turns capture on. Every other orientation turns it off, and CaptureLoop
	        // exits the next time it checks running.
	        if (newConfig.orientation ==Configuration.ORIENTATION_LANDSCAPE) {
	           if (running) {
	              return;
	           }
	           running = true;
	           tag="aaa";
	        } else {
	        	running = false;
	        	tag="bbbbb";
	        }
	        
	        Log.e("aaa", tag);
	        setCaptureEnabled(running );
	    }

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			setCaptureEnabled(false);
		}
		super.onDestroy();
	}

	 


	/**
	 * The parameter hides the field of the same name. CaptureLoop reads the field, so the caller
	 * must set the field before calling this.
	 */
	public void setCaptureEnabled(boolean running) {
		
		 if(running) {
			 captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
		 }else {
			 resetGame(); 
		 }
		 recognizer.setLandscape(running);
		 // clickWorker always starts switched off here. Only CaptureLoop switches it on, once the
		 // round is both active and ready.
		 clickWorker.setLandscape(false);
		 captureWorker.setLandscape(running);
		 
		 if(running) {
		 recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
		 captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
		 }
		 // All three queues are emptied on every toggle, so frames from an earlier session are not
		 // processed.
		 bitmapQueueC.clear();
		 bitmapQueueH.clear();
		 bitmapQueueJ.clear();
	}




    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
       this.boundService=this;
       // The workers must exist before the first orientation change, because setCaptureEnabled
       // uses them without a null check.
       captureWorker = new OcrThread(this,this); 
       recognizer = new PdkRecognizer(this, this);
       clickWorker= new OutRegionReader(this, this);
       
       //获取处理器核数
       int max =Runtime.getRuntime().availableProcessors();
       System.out.println( "availableProcessors max=="+max);
      
    }
    

	
	
	   class CaptureLoop implements Runnable {
	        @Override
	        public void run() {
	        	 
	        	String name =Thread.currentThread().getName();
	            while (running) {
	                try {
	                    // The sleep comes before the capture, so each cycle lasts 50 ms plus the
	                    // capture time. Exceptions, including interrupts, are caught below and the
	                    // loop keeps going.
	                    Thread.sleep(50); // 每 50ms 截屏一次
	                    
	                    System.currentTimeMillis();
	                   
	                    // 1. 获取全屏幕截图
	                   Bitmap frame = captureFrame(684);
	                    if (frame != null) {
	                    	
	                    	//检查layout参数
	                    	if( widthScale==0||pivotX==0) {
	                    		//应用，区域校准，配置管理
	                    		ServiceLayoutHelper2.applyServiceLayout(frame, "Child_Zhongzhi_PdkService", "jj","jj",boundService);
                                
	                    		  //检测参数和修正
	                    		if (widthScale==heightScale) {
	               					 //不用粘正
	               				 }else {
	               			//根据宽高比设置参数
	      			            double	 ratio= (double) frame.getWidth()/frame.getHeight();
	               			// Only an exact ratio of 2 matches here, for example 2160x1080. A
	               			// 2340x1080 frame gives 2.1667 and takes the next branch. All three
	               			// branches set rowCount to 78; only pivotX differs.
	               			if(ratio==2) {
	               				pivotX =1.53f;
	               				rowCount=78;
	               			}
	               			else if(ratio>2) {
	               				pivotX =1.57f;
	               				rowCount=78;
	               			}
	               			else {
	               				pivotX=1.57f;
	               				rowCount=78;
	               			}
	               			
	               		}	
	                    	 
	                    	 //设置区域和尺寸
	                    	if(sourceKey.contains("十五张")||sourceKey.contains("15张")) {
	                			//15张手牌
	                    		columnCount=2320/2;
	                		}
                        Log.e("中至跑得快", "TOP="+pivotX+",H="+rowCount+","+columnCount);
	                    	// The configure calls must come after pivotX and rowCount are
	                    	// corrected above, or the workers receive the uncorrected values.
	                    	recognizer.configure(widthScale,heightScale,columnCount,rowCount,floatArrayData,50,0,1);
	                    	clickWorker.configure(widthScale, heightScale, regionRight, regionBottom,
               				offsetX,offsetZ,offsetY,
               				sizeWidth,sizeHeight,sizeDepth,
               				intArrayData,30,80,110,120,1);
	                    	}else {//检查layout参数
	                    	
	                    	frame.getHeight();
	                    	
	                    	//2.处理截屏图片线程
	                           
	                    	//2.1是否允许开始游戏,作为触发时机：统一手牌数据结构和堂面数组结构
	                    	if( !active) {
	                    		if(threadStarted) {
	                       		   clickWorker.setLandscape(false);
	                       		   threadStarted=false;
	                       	   }
	                            // When a queue is full, the frame is dropped instead of blocking,
	                            // so capture never waits on the recognizer.
	                            if(bitmapQueueC.size()<BitmapHelper.MAX_QUEUE_SIZE) {
	                            	 //把剪切
	                         	   frame =ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
	                         		bitmapQueueC.offer(frame);
	                         	
	                         	   //唤醒识别线程
	                         		  synchronized (bitmapQueueC) {
	                         			  // notify needs the queue's monitor, otherwise it throws
	                         			  // IllegalMonitorStateException.
	                         			  bitmapQueueC.notify();
	                             	   }
	                            } 
	                         	   			                             
	                         	   
	                    	}else {
	                    		//发牌结束，这个要设置一次
	                    		if(ready==false && active==true) {
	                    			// On the first active frame the queues are cleared once and
	                    			// ready is set. That frame itself is not queued.
	                    			clearQueues();
	                    			ready=true;
	                    			Log.e("", "找底牌");
	                    		}else if(ready==true && active==true) {
	                    			//进牌消息产生后，正式流程
	                        		  //清空识别队列
	                            	 if(bitmapQueueG.size()>0) {
	                            		 bitmapQueueG.clear();
	                            	 }
	                        		  
	                        		//启动压队数据线程
	                        	if(!threadStarted) {
	                         		   clickWorker.setLandscape(true);
	     	                       	   new Thread(clickWorker).start();
	     	                       	   threadStarted=true;
	                          		   }
	                        		//裁剪图放入队列J
	                            if(bitmapQueueJ.size()<BitmapHelper.MAX_QUEUE_SIZE) {
	                            	 //把剪切
	                         	   Bitmap bitmap_crop =ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
	                         		// J gets the crop and H gets the full frame. Each queue has
	                         		// its own size limit, so one can drop a frame the other
	                         		// accepts.
	                         		bitmapQueueJ.offer(bitmap_crop);
	                            }
	                            	//原始图放入队列H
	                            if(bitmapQueueH.size()<BitmapHelper.MAX_QUEUE_SIZE) {
	                            	bitmapQueueH.offer(frame);
	                            	
	                            }
	                    		
	                        		 checkGameOver() ;
	                        		
	                    			
	                    		}
	                    		
	                    		
	                    	}//else
	                    	}
	                  }
	                } catch (Exception e) {
	                    // A failure ends only the current frame; the loop carries on while running
	                    // is true.
	                    e.printStackTrace();
	                }
	            }
	            Log.i("", name+"截屏线程 stop");
	        }
	    }
}
