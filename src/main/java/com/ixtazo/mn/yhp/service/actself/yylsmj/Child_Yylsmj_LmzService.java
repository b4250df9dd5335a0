/*
 * Runs a screen capture loop while the device is in landscape and feeds the frames to recognition
 * workers. Orientation changes set `running`, and setCapturing starts or stops the capture,
 * recognizer and frame worker threads and then clears queues C, H and J. The loop measures the
 * layout from its first frame and configures the workers. After that it routes each frame by the
 * inherited active and ready flags into queue C, or into queues J and H. onCreate must run before
 * setCapturing, because onCreate creates the workers.
 */
package com.ixtazo.mn.yhp.service.actself.yylsmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.util.WorkerThreads;

//yylsmj牌桌(横屏)
public class Child_Yylsmj_LmzService extends B_PdkJdService {
  private OutRegionReader analyzeWorker;
  private Service service;
  private OcrThread frameWorker;
  private PdkRecognizer recognizer;
  /**
   * Volatile because the capture thread polls it while orientation callbacks change it; clearing
   * it ends the loop after its current pass.
   */
  private volatile boolean running = false;
  private Thread captureThread;
  private Thread recognizerThread;
  private Thread frameWorkerThread;
  /**
   * Touched only by the capture thread; it marks that analyzeWorker has been started on a thread
   * for the current active phase.
   */
  boolean recognizerStarted = false;


  /**
   * Disabling does not clear running, so callers clear it first; the capture thread then exits on
   * its own.
   */
  public void setCapturing(boolean enabled) {
    if (enabled) {
      captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
    } else {
      resetGame();
    }

    recognizer.setLandscape(enabled);
    // analyzeWorker is always switched off here; only the capture loop switches it on, once ready
    // and active are both set.
    analyzeWorker.setLandscape(false);
    frameWorker.setLandscape(enabled);
    if (enabled) {
      recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
      frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
    }
    bitmapQueueC.clear();
    bitmapQueueH.clear();
    bitmapQueueJ.clear();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Repeated landscape events while running return early, so threads and queues are not reset.
      if (running) {
        return;
      }
      running = true;
        Log.e("aaa", "aaa");
    } else {
      running = false;
        Log.e("aaa", "bbbbb");
    }

    setCapturing(running);
  }

  @Override
  public void onDestroy() {
    if (running) {
      running = false;
      setCapturing(false);
    }
    super.onDestroy();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    initProjection(getApplicationContext());// 初始化投影
    service = this;
    frameWorker = new OcrThread(this, this);
    recognizer = new PdkRecognizer(this, this);
    analyzeWorker = new OutRegionReader(this, this);
    int cores = Runtime.getRuntime().availableProcessors();
    System.out.println("availableProcessors max==" + cores);
  }

  // 截图OCR线程
  class CaptureLoop implements Runnable {

    @Override
    public void run() {
      String threadName = Thread.currentThread().getName();
      while (running) {
        try {
          // The 40 ms pause caps the loop at about 25 passes per second, plus capture time.
          Thread.sleep(40);
          long t1 = System.currentTimeMillis();
          Bitmap screenBitmap = captureFrame(0);
          if (screenBitmap != null) {
            // A zero widthScale or pivotX means the layout is not yet computed; that frame is used
            // only for measuring.
            if (widthScale == 0 || pivotX == 0) {// 尺寸没计算就先计算
              int h = screenBitmap.getHeight();
              ServiceLayoutHelper2.applyServiceLayout(screenBitmap, "Child_Yylsmj_LmzService", "jj",
                  "jj", service);
              if (widthScale != heightScale) {
                int w = screenBitmap.getWidth();
                double wh = (double) w / h;
                // For 2160x1080, wh is exactly 2, giving 1.53 and 70; for 2340x1080, wh is about
                // 2.17, giving 1.57 and 76; narrower screens keep the values set by
                // applyServiceLayout.
                if (wh == 2) {
                  pivotX = 1.53f;
                  rowCount = 70;
                } else if (wh > 2) {
                  pivotX = 1.57f;
                  rowCount = 76;
                }
              }
              if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                columnCount = 1160;
              }
              Log.e("lmz", "TOP=" + pivotX + ",H=" + rowCount+","+columnCount);
              recognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0,
                    1);
              analyzeWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX,
                    offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 40, 92, 125,
                    150, 1);
              
            } else {
              screenBitmap.getHeight();
              if (!active) {
                
                if (recognizerStarted) {
                  analyzeWorker.setLandscape(false);
                  recognizerStarted = false;
                }
                // Queues are bounded by MAX_QUEUE_SIZE, and frames are dropped when a queue is
                // full; notify wakes a consumer waiting on queue C.
                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                  Bitmap cropped = ocrRecognizer.cropByRatio(screenBitmap, regionLeft, pivotX, pivotY, regionTop);
                  bitmapQueueC.offer(cropped);
                  synchronized (bitmapQueueC) {
                    bitmapQueueC.notify();
                  }
                }
              } else if (!ready && active) {
                // The first active frame only clears the queues and sets ready; it is not
                // enqueued.
                clearQueues();
                ready = true;
                Log.e("", "找底牌");
              } else if (ready && active) {
                if (bitmapQueueG.size() > 0) {
                  bitmapQueueG.clear();
                }
                // The flag starts at most one analyzeWorker thread until an inactive frame resets
                // it.
                if (!recognizerStarted) {
                  analyzeWorker.setLandscape(true);
                  new Thread(analyzeWorker).start();
                  recognizerStarted = true;
                }
                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                  Bitmap cropped = ocrRecognizer.cropByRatio(screenBitmap, regionLeft, pivotX, pivotY, regionTop);
                  bitmapQueueJ.offer(cropped);
                }
                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                  // Queue H gets the whole frame, while queue J gets the cropped region.
                  bitmapQueueH.offer(screenBitmap);
                }
                checkGameOver();
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      Log.i("", threadName + "截屏线程 stop");
    }
  }
}
