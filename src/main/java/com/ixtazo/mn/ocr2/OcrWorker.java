package com.ixtazo.mn.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.ocr.card.image.CardTextRecognizer;
import com.ixtazo.mn.update.TessDataChecker;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.mn.yhp.readout.OcrServiceDispatcher;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * Polls four shared bitmap queues while landscape is true, recognizes each bitmap and reports the
 * text through resultReporter.
 */
public class OcrWorker implements Runnable {
    private static Queue<Bitmap> mainQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private String threadName = "图片识别线程";
    private CardTextRecognizer ocrEngine = null;
    private String serviceName = "";
    private boolean landscape = false;
    private BitmapEdgeScanner cropper = new BitmapEdgeScanner();
    private int phoneType = 0;

    // 识别参数
    private int binX = 160;
    private int binY = 160;

    private double threshold = 4.0;

    private int spMode = 1;
    private int ocrMode = 1;
    private int ocrLimit = 30;


    private double confidence = 0.85;

    private double scale = 0.0;
    private int spPadding = 0;
    private int spLimit = 35;
    private int spare = 0;
    private Service service;
    private Context context;
    private OcrServiceDispatcher resultReporter;
    private TemplateMatcher suffixRecognizer;

    // ==============================================================
    // 构造函数
    // ==============================================================
    public OcrWorker(Context context, Service service) {
        suffixRecognizer = new TemplateMatcher(context);

        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        String tess = "djl_new_jj";
        try {
            // Most branches match a substring of the service name; the last needs an exact name.
            // The first match wins. Otherwise the defaults stay: "djl_new_jj" and 160/160.
            if (serviceName.contains("Child_WxBfDdz_Ddz2")) {
                tess = "djl_bfddzwx";
                binX = 160;
                binY = 160;
            } else if (serviceName.contains("Child_Gmmj_Ddz")) {
                binX = 155;
                binY = 155;
            } else if (serviceName.contains("Child_Rmqpttmj_DdzService")) {
                tess = "djl_rmqp_ttmj";
                binX = 155;
                binY = 155;
            } else if (serviceName.contains("Child_Qmnmgmj_")) {
                spMode = 2;
                tess = "djl_new_zjyxdt";
            } else if (serviceName.contains("Child_Qyyl_DdzService")) {
                binX = 150;
                binY = 145;
                tess = "djl_qyyl";
            } else if (serviceName.equals("ChildWxhlDdzService")) {
                tess = "djl_new_jj";
                binX = 150;
                binY = 150;
            }
            if (ocrEngine == null) {
                // The data set must be ensured before the recognizer is created under the same
                // name.
                TessDataChecker.ensureTessData(tess, context);
                ocrEngine = new CardTextRecognizer(tess, context);
            }
            resultReporter = new OcrServiceDispatcher(context, service);
            phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(threadName, "当前手机为=" + phoneType + ",biny=" + binY + ",ocr=" + tess + "," + serviceName + "," + ocrLimit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recognizeSelf(Bitmap bmp) {
        Boolean isrecode = false;
        if (bmp != null) {
            String pre_result = ocrEngine.recognizeWide(bmp, "sp", binY, spLimit, 20, 3, threshold, spMode, spPadding);
            //牌张数量不对、牌号识别数量不对，不是正确的牌型
            if ((pre_result.length() == 17 || pre_result.length() == 20) && CardCodes.isValidSequence(pre_result)) {
                isrecode = true;
            }
            if (isrecode) {
                resultReporter.dispatchResult("self", pre_result);
            }
        }
    }

    private void recognizeSide(Bitmap src, String name) {
        try {
            String suffixCharacter = "";

            boolean yn = false;
            Bitmap B = null;
            String pre_result;

            // The height threshold scales with the screen. At screenScale 1.5 it is 105 px, or 97
            // px for the Qyyl service (65 × 1.5 = 97.5, truncated).
            int qy_park = (int) (70 * MyApp.scale);
            if (serviceName.contains("Child_Qyyl_DdzService")) {
                qy_park = (int) (65 * MyApp.scale);
            }
            //区分牌张大小
            if (src.getWidth() < 180 * MyApp.scale && src.getHeight() > qy_park) {
                int peng = (int) (40 * MyApp.scale);
                B = cropper.cropRect(src, 0, 0, src.getWidth(), src.getHeight() - peng);
                pre_result = ocrEngine.recognizeSegment(B, name, binX, ocrLimit, 20, 0, threshold, ocrMode);
                suffixCharacter = suffixRecognizer.matchTemplates(src, suffixCharacter);
            } else {
                pre_result = ocrEngine.recognizeSegment(src, name, binX, ocrLimit, 20, 0, threshold, ocrMode);
            }
            //牌号识别数量不对
            if (pre_result.length() > 0 && pre_result.length() < 21) {
                boolean iscard = CardCodes.isValidSequence(pre_result);
                if (serviceName.contains("Child_Wl_DdzMxService")) {
                    iscard = CardCodes.isValidSequence(pre_result);
                }
                if (iscard) {
                    // On bitmaps narrower than 50 × scale px, a result containing both D and B is
                    // replaced with "E".
                    if (src.getWidth() < 50 * MyApp.scale) {
                        if (pre_result.contains("D") && pre_result.contains("B")) {
                            pre_result = "E";
                        }
                    }

                    yn = pre_result.length() < 21;

                    if (yn) {
                        // The suffix is appended after the length check, so the sent string can
                        // exceed 20 characters.
                        pre_result += suffixCharacter;
                        if (phoneType > 0) {
                            resultReporter.forwardResult(name, pre_result);
                        } else {
                            resultReporter.sendCardDetail(name, pre_result);
                        }
                    }
                }
            }
            // Only the crop made here is recycled; src is recycled by run after this returns.
            if (B != null) {
                //回收，防止内存泄漏
                B.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recognizeLf(Bitmap src) {
        Boolean isrecode = false;
        if (src != null) {
            String pre_result = ocrEngine.recognizeWide(src, "sp", binY, spLimit, 20, 3, threshold, spMode, spPadding);
            //牌张数量不对、牌号识别数量不对，不是正确的牌型
            if ((pre_result.length() == 16 || pre_result.length() == 20) && CardCodes.isValidSequence(pre_result)) {
                isrecode = true;
            }
            if (isrecode) {
                resultReporter.dispatchResult("self", pre_result);
            }
        }
    }

    private void recognizeMx(Bitmap src) {
        Boolean isrecode = false;
        if (src != null) {
            String pre_result = ocrEngine.recognizeWide(src, "sp", binY, spLimit, 22, 3, threshold, spMode, spPadding);
            //牌张数量不对、牌号识别数量不对，不是正确的牌型
            if ((pre_result.length() == 19 || pre_result.length() == 22) && CardCodes.isValidSequence(pre_result)) {
                isrecode = true;
            }
            if (isrecode) {
                resultReporter.dispatchResult("self", pre_result);
            }
        }
    }


    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(threadName, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            Bitmap src;

            // The loop runs only while landscape is true. After setLandscape(false) it ends at the
            // end of the current pass, and run must be started again to resume.
            while (landscape) {
                long time = System.currentTimeMillis();
                Thread.sleep(35);
                // The screen scale is read on the first pass rather than at construction.
                if (scale == 0.0) {
                    scale = MyApp.scale;
                }

                if (mainQueue.size() > 0) {
                    synchronized (mainQueue) {
                        // Size is checked again under the lock because another thread may have
                        // emptied the queue between the check and the lock.
                        if (mainQueue.size() > 0) {
                            // The bitmap stays queued until recognition returns, and only then is
                            // polled and recycled. Main bitmaps 500 px wide or less are dropped
                            // unread.
                            src = mainQueue.peek();
                            if (src.getWidth() > 500) {
                                if (serviceName.contains("Child_Wl_LfDdzService")) {
                                    recognizeLf(src);
                                } else if (serviceName.contains("Child_Wl_DdzMxService")) {
                                    recognizeMx(src);
                                } else {
                                    recognizeSelf(src);
                                }
                            }
                            mainQueue.poll();
                            resultReporter.recycleBitmap(src);
                        }
                    }
                }

                // Each pass takes at most one bitmap per queue, in the order main, left, right,
                // pop.
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            src = leftQueue.peek();
                            recognizeSide(src, "left");
                            leftQueue.poll();
                            resultReporter.recycleBitmap(src);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            src = rightQueue.peek();
                            recognizeSide(src, "right");
                            rightQueue.poll();
                            resultReporter.recycleBitmap(src);
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            src = popQueue.peek();
                            recognizeSide(src, "pop");
                            popQueue.poll();
                            resultReporter.recycleBitmap(src);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }
}
