/*
 * Captures the screen in landscape and feeds cropped or full frames to background recognition
 * workers through queues inherited from B_DdzJdService. onConfigurationChanged sets the volatile
 * running flag and calls setCapturing, which starts or resets the capture thread and the
 * tableWorker and frameWorker threads. CaptureLoop uses its first usable frame to compute the
 * layout and configure the workers. After that, each frame goes to queue C, or to queues J and H,
 * depending on the inherited active and ready flags. onCreate must run first, because setCapturing
 * calls into all three workers.
 */
package com.ixtazo.mn.yhp.service.actself.ywpq;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.util.WorkerThreads;

//ywpq牌桌(横屏)
public class Child_Ywpq_DdzService extends B_DdzJdService {
  private Service service;
  /**
   * The three workers are created in onCreate; setCapturing dereferences them, so any earlier call
   * would throw a NullPointerException.
   */
  private DdzOcrThread frameWorker;
  private CardCropThread recognizeWorker;
  private DdzRecognizer tableWorker;
  /**
   * Whether recognizeWorker has been started on its own thread in the current active phase; only
   * the capture thread reads or writes it.
   */
  boolean recognizerStarted = false;
  /**
   * Written on the main thread and read by the capture loop on another thread; volatile so the
   * loop sees the cleared flag at its next check and exits.
   */
  private volatile boolean running = false;
  private Thread captureThread;
  private Thread tableWorkerThread;
  private Thread frameWorkerThread;

  /**
   * Both directions set the workers' landscape flags and empty queues C, H and J, so frames from
   * an earlier session are not consumed. recognizeWorker is always switched off here, because
   * CaptureLoop starts it only once active becomes true.
   */
  public void setCapturing(boolean enabled) {
    if (enabled) {
      // The returned thread is stored so that a later call can pass it back in.
      captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
    } else {
      // The capture loop stops by itself, because every caller has already cleared running before
      // disabling.
      reset();
    }
    tableWorker.setLandscape(enabled);
    recognizeWorker.setLandscape(false);
    frameWorker.setLandscape(enabled);
    if (enabled) {
      tableWorkerThread = WorkerThreads.startUnlessAlive(tableWorkerThread, tableWorker);
      frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
    }
    bitmapQueueC.clear();
    bitmapQueueH.clear();
    bitmapQueueJ.clear();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only a first switch to landscape starts capture; a repeated landscape event while running
    // returns early, so threads are not started or reconfigured twice. Any other orientation stops
    // capture.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
    // Tears down only while running, so a service destroyed in portrait is not reset a second
    // time.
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
    frameWorker = new DdzOcrThread(this, this);
    tableWorker = new DdzRecognizer(this, this);
    recognizeWorker = new CardCropThread(this, this);
    int cores = Runtime.getRuntime().availableProcessors();
    System.out.println("availableProcessors max==" + cores);
  }

  // 截图OCR线程
  class CaptureLoop implements Runnable {

    @Override
    public void run() {
      String threadName = Thread.currentThread().getName();
      // Polls about every 45 ms. The try inside the loop means an exception on one frame is
      // printed and the next iteration still runs.
      while (running) {
        try {
          Thread.sleep(45);
          long t1 = System.currentTimeMillis();
          Bitmap screenBitmap = captureFrame(720);
          if (screenBitmap != null) {
            // A zero widthScale or pivotX means the layout is not computed yet. This frame is used
            // only to compute it and configure both workers, and is never queued.
            if (widthScale == 0 || pivotX == 0) {// 尺寸没计算就先计算
              ServiceLayoutHelper.applyServiceLayout(screenBitmap, "Child_Ywpq_DdzService", "jj",
                  "jj", service);
              tableWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60,
                  1, 1);
              recognizeWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX,
                  sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData, 28, 55, 82, 98,
                  0);

            } else {
              // Inactive phase: any running recognizeWorker is switched off, and a crop goes to
              // queue C. The size check drops frames while consumers lag, and notify inside the
              // queue's monitor wakes a thread waiting on it.
              if (!active) {
                if (recognizerStarted) {
                  recognizeWorker.setLandscape(false);
                  recognizerStarted = false;
                }
                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                  Bitmap cropped = ocrRecognizer.cropByRatio(screenBitmap, regionLeft, pivotX, pivotY, regionTop);
                  bitmapQueueC.offer(cropped);
                  synchronized (bitmapQueueC) {
                    bitmapQueueC.notify();
                  }
                }
              } else {
                // The first active frame only clears the queues and sets ready; continue skips it,
                // so checkEndOfRound is not called for that frame.
                if (!ready) {
                  clearQueues();
                  ready = true;
                  Log.e("", "找底牌");
                  continue;
                }
                if (bitmapQueueG.size() > 0) {
                  bitmapQueueG.clear();
                }
                if (!recognizerStarted) {
                  recognizeWorker.setLandscape(true);
                  // A new thread is started each time an active phase begins; the previous one was
                  // only signalled through setLandscape(false).
                  new Thread(recognizeWorker).start();
                  recognizerStarted = true;
                }

                // Below 24 remaining, each frame yields both a crop for J and the full frame for
                // H; at 24 or more (for example 30), only H is fed.
                if (remaining < 24) {
                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                        Bitmap cropped = ocrRecognizer.cropByRatio(screenBitmap, regionLeft, pivotX, pivotY, regionTop);
                        bitmapQueueJ.offer(cropped);
                        synchronized (bitmapQueueJ) {
                            bitmapQueueJ.notify();
                        }
                    }
                	if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                		bitmapQueueH.offer(screenBitmap);
                    	synchronized (bitmapQueueH) {
                    	  bitmapQueueH.notify();
                    	}
                	}
                } else {
                	 if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                		bitmapQueueH.offer(screenBitmap);
                    	synchronized (bitmapQueueH) {
                    	  bitmapQueueH.notify();
                    	}
                	}
                }
              // Runs after every active, ready frame, whether or not a queue had room.
              checkEndOfRound();
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

}
