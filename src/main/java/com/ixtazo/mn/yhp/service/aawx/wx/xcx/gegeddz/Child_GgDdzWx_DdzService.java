/*
 * Runs a screen-capture loop while the device is in landscape, crops each frame and queues the
 * crops for recognizer workers according to the game-state flags. Orientation changes go through
 * updateCaptureState, which starts the capture, detector and tapper threads in landscape or calls
 * reset in portrait; onDestroy uses the same path. On the first usable frame the loop derives
 * layout values and configures the detector and clicker. After that, frames are routed by active
 * and ready: idle frames go to queue C, frames before the bottom cards are found go to G, and
 * in-round frames go to J and H while the clicker runs.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegeddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_GgDdzWx_DdzService extends B_DdzJdService {
  /**
   * Volatile because CaptureLoop reads it on its own thread as its loop condition; setting it
   * false ends the loop after the current pass.
   */
  private volatile boolean landscape = false;
  /**
   * Set once the clicker thread has been started for the current round; read and written only from
   * CaptureLoop.
   */
  boolean ocrStarted = false;
  private DdzOcrThread tapper;
  private DdzRecognizer detector;
  private CardCropThread clicker;
  private Service service;
  private Thread captureThread;
  private Thread detectorThread;
  private Thread tapperThread;

  /**
   * The clicker is always disabled here, because CaptureLoop enables and starts it only when a
   * round has its bottom cards. All three queues are cleared in both orientations, so workers
   * resume from empty queues.
   */
  public void updateCaptureState(boolean landscape) {
    if(landscape) {
      captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
    } else {
      reset();
    }
    detector.setLandscape(landscape);
    clicker.setLandscape(false);
    tapper.setLandscape(landscape);
    if(landscape){
      detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
      tapperThread = WorkerThreads.startUnlessAlive(tapperThread, tapper);
    }
    bitmapQueueC.clear();
    bitmapQueueH.clear();
    bitmapQueueJ.clear();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    String debugMessage="aaa";
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

      // A repeated landscape event returns early, so the running threads keep going and their
      // queues are not cleared mid-game.
      if (this.landscape) {
        return;
      }
      this.landscape = true;
    } else {

      this.landscape = false;
      debugMessage="bbbbb";
    }
    Log.e("aaa",debugMessage);

    updateCaptureState(this.landscape);
  }


  @Override
  public void onCreate() {
    super.onCreate();

    initProjection(getApplicationContext());
    service = this;
    // The workers are only built here; their threads are started from updateCaptureState.
    tapper = new DdzOcrThread(this, this);
    detector = new DdzRecognizer(this, this);
    clicker = new CardCropThread(this, this);
      int processors = Runtime.getRuntime().availableProcessors();
      System.out.println("availableProcessors max=="+processors);

  }

  @Override
  public void onDestroy() {
    // Clearing the flag before updateCaptureState lets CaptureLoop leave its while loop.
    if (landscape) {
      landscape = false;
      updateCaptureState(false);
    }
    super.onDestroy();
  }

  class CaptureLoop implements Runnable {
    @Override
    public void run() {
      String name = Thread.currentThread().getName();
      while (landscape) {
        try {
          // A 60 ms pause before each capture limits the loop to about 16 frames per second, less
          // the capture and crop time.
          Thread.sleep(60);
          long start = System.currentTimeMillis();
          Bitmap bmp = captureFrame(648);
          if (bmp != null) {
            // layout not known yet: derive it from this frame and configure the workers
            if(widthScale==0||pivotX ==0) {
              ServiceLayoutHelper.applyServiceLayout(bmp, "Child_GgDdzWx_DdzService", "jj", "jj", service);
              detector.configure(widthScale, heightScale,columnCount, rowCount, floatArrayData,
                      60,2,1);
              clicker.configure(
                      widthScale, heightScale,regionRight, regionBottom,
                      offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth,intArrayData,
                      40,84,105,134,2);
              // The configuring frame is not routed. If the helper leaves widthScale or pivotX at
              // zero, the next frame tries again.
              continue;
            }
            int bmpHeight = bmp.getHeight();

            // Idle state: the round flag is reset, and crops are dropped while queue C is at
            // MAX_QUEUE_SIZE.
            if(!active){//初始态
              if(ocrStarted){
                clicker.setLandscape(false);
                ocrStarted=false;
              }
              if(bitmapQueueC.size()<BitmapHelper.MAX_QUEUE_SIZE){
                final Bitmap bmp2 = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop,regionLeft);
                bitmapQueueC.offer(bmp2);
              }
            }else if(!ready&&active){//开始态，未获取底牌
              // The other queues are cleared on every frame until the bottom cards are read, using
              // the crop from floatArrayData entries 0 to 3.
              clearQueues();
              if(bitmapQueueG.size()<BitmapHelper.MAX_QUEUE_SIZE){
                final Bitmap bmp2 = ocrRecognizer.cropByRatio(bmp, floatArrayData[0], floatArrayData[1],floatArrayData[2],floatArrayData[3]);
                bitmapQueueG.offer(bmp2);
              }
              Log.e("","找底牌");
            }else if(ready&&active){//开始态，已获取底牌
              // In-round state: leftover bottom-card crops are discarded, and the clicker gets a
              // new thread once per round.
              if(bitmapQueueG.size()>0){
                bitmapQueueG.clear();
              }
              if(!ocrStarted){
                clicker.setLandscape(true);
                new Thread(clicker).start();
                ocrStarted=true;
              }
              Bitmap copy = bmp.copy(bmp.getConfig(), true);
              if(bitmapQueueJ.size()<BitmapHelper.MAX_QUEUE_SIZE){
                final Bitmap bmp2 = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop,regionLeft);
                bitmapQueueJ.offer(bmp2);
              }
              if(bitmapQueueH.size()<BitmapHelper.MAX_QUEUE_SIZE){
                // H receives the full, uncropped frame, while J receives the same region crop as
                // the idle state.
                bitmapQueueH.offer(bmp);
              }
              checkEndOfRound();
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
        Log.i("", name + "截屏线程 stop");
      return;
    }
  }
}
