/*
 * Drives a screen-capture loop in landscape that crops frames and feeds recognizer queues
 * according to the game-state flags. Orientation changes call updateCaptureState, which starts the
 * capture, detector and tapper threads or calls resetGame in portrait. The first usable frame sets
 * the layout and configures the detector and clicker, with a column-count override for
 * fifteen-card variants. Unlike a bottom-card search, the not-ready state marks ready at once.
 * Offers are followed by notify on the queue monitors so that waiting workers wake up.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegepdk;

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

public class Child_GegePdkwx_PdkService extends B_PdkJdService {

  private PdkRecognizer detector;
  private OutRegionReader clicker;
  private OcrThread tapper;
  private Service service;

  /**
   * Volatile because CaptureLoop polls it from another thread to decide when to stop.
   */
  private volatile boolean landscape = false;
  /**
   * Marks that the clicker thread is running for the current round; used only by CaptureLoop.
   */
  boolean ocrStarted = false;
  private Thread captureThread;
  private Thread detectorThread;
  private Thread tapperThread;

  /**
   * The clicker always starts disabled and is enabled by CaptureLoop once a round is ready. The
   * queues are emptied whether capture is starting or stopping.
   */
  public void updateCaptureState(boolean landscape) {
    if (landscape) {
      captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
    } else {
      resetGame();
    }
    detector.setLandscape(landscape);
    clicker.setLandscape(false);
    tapper.setLandscape(landscape);
    if (landscape) {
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
    String debugMessage = "aaa";
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

      // Repeated landscape events return before updateCaptureState, so running threads and queued
      // crops are left alone.
      if (this.landscape) {
        return;
      }
      this.landscape = true;
    } else {

      this.landscape = false;
      debugMessage = "bbbbb";
    }
    Log.e("aaa", debugMessage);

    updateCaptureState(this.landscape);
  }


  @Override
  public void onCreate() {
    super.onCreate();

    initProjection(getApplicationContext());
    service = this;
    // These workers are created here but only started by updateCaptureState.
    tapper = new OcrThread(this, this);
    detector = new PdkRecognizer(this, this);
    clicker = new OutRegionReader(this, this);

    int processors = Runtime.getRuntime().availableProcessors();
    System.out.println("availableProcessors max==" + processors);

  }

  @Override
  public void onDestroy() {
    // Clearing the flag first makes CaptureLoop exit its while loop.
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
          // A 50 ms pause per pass caps the loop at about 20 captures per second.
          Thread.sleep(50);
          long start = System.currentTimeMillis();
          Bitmap bmp = captureFrame(684);
          if (bmp != null) {
            // layout not known yet: derive it from this frame and configure the workers
            if (widthScale == 0 || pivotX == 0) {
              ServiceLayoutHelper2.applyServiceLayout(bmp, "Child_GegePdkwx_PdkService", "jj", "jj", service);
              // The override runs after the helper sets columnCount and before configure reads it.
              // For example, a source key containing "15张" makes the detector get 1110 columns.
              if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                columnCount = 1110;
              }
              Log.e("跑得快", "TOP=" + pivotX + ",H=" + rowCount + "," + columnCount);
              detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData,
                      50, 0, 1);
              clicker.configure(
                      widthScale, heightScale, regionRight, regionBottom,
                      offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData,
                      15, 60, 76, 96, 1);
              // The configuring frame is skipped. If the helper leaves widthScale or pivotX at
              // zero, the next frame retries.
              continue;
            }
            int bmpHeight = bmp.getHeight();

            if (!active) {//初始态
              if (ocrStarted) {
                clicker.setLandscape(false);
                ocrStarted = false;
              }
              // A crop is dropped when C is full.
              if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                final Bitmap bmp2 = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop, regionLeft);
                bitmapQueueC.offer(bmp2);
                // notify must be called while holding the queue's monitor, or it throws
                // IllegalMonitorStateException.
                synchronized (bitmapQueueC) {
                  bitmapQueueC.notify();
                }
              }
              continue;
            } else if (!ready && active) {//开始态，未获取底牌
              // No bottom-card crop is taken here. Queues are cleared and ready is set, so the
              // next frame goes straight to the in-round branch.
              clearQueues();
              ready=true;
              Log.e("", "找底牌");
              continue;
            } else if (ready && active) {//开始态，已获取底牌
              if (bitmapQueueG.size() > 0) {
                bitmapQueueG.clear();
              }
              // The clicker is given a new thread once per round, and the flag prevents a second
              // start on later frames.
              if (!ocrStarted) {
                clicker.setLandscape(true);
                new Thread(clicker).start();
                ocrStarted = true;
              }
              if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                final Bitmap bmp2 = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop, regionLeft);
                bitmapQueueJ.offer(bmp2);
              }
              // The full frame goes to H. J's monitor is notified only when H had room, even if
              // the J offer above was skipped.
              if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                bitmapQueueH.offer(bmp);
                synchronized (bitmapQueueJ) {
                  bitmapQueueJ.notify();
                }
              }
              checkGameOver();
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
