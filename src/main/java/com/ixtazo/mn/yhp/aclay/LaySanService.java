/*
 * Captures the device screen through a MediaProjection into an ImageReader and turns each frame
 * into a bitmap that is downscaled and optionally cropped at the top. It also provides string
 * helpers that debounce OCR text per screen region ("left", "right", "pop"), strip noise letters
 * and compare card values. initProjection must run first so the screen size and capture objects
 * exist, logScreenInfo then derives scales and topBarOffset, and startForegroundCapture creates
 * ocrEngine and ocrRecognizer, which recognizeSwipe, toDigitList and the crop in captureFrame
 * depend on. Bitmap queues are static and shared with BitmapQueues, and the public hooks at the
 * end are empty here.
 */
package com.ixtazo.mn.yhp.aclay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

public class LaySanService extends Service {
	/**
	 * Static aliases of the shared BitmapQueues fields. E and G both take dipaiQueue, F and H both
	 * take outFrameQueue, and J and Q both take havespQueue, so clearing one name empties the
	 * queue seen through its partner too.
	 */
	protected static Queue<Bitmap> bitmapQueueC = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> bitmapQueueD = BitmapQueues.bitmapQueueD;

	protected static Queue<Bitmap> bitmapQueueE = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueF = BitmapQueues.outFrameQueue;

	protected static Queue<Bitmap> bitmapQueueG = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> bitmapQueueH = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.bitmapQueueI;
	protected static Queue<Bitmap> bitmapQueueJ = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.bitmapQueueK;
	protected static Queue<Bitmap> bitmapQueueL = BitmapQueues.bitmapQueueL;
	protected static Queue<Bitmap> bitmapQueueM = BitmapQueues.bitmapQueueM;
	protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.bitmapQueueN;
	protected static Queue<Bitmap> bitmapQueueO = BitmapQueues.bitmapQueueO;
	protected static Queue<Bitmap> bitmapQueueP = BitmapQueues.bitmapQueueP;

	protected static Queue<Bitmap> bitmapQueueQ = BitmapQueues.havespQueue;

	protected static Queue<Bitmap> bitmapQueueR = BitmapQueues.bitmapQueueR;


	
	
	/**
	 * Projection grant values copied from MyApp in initProjection and passed unchanged to
	 * getMediaProjection.
	 */
	protected Intent projectionIntent;
	protected int projectionResultCode;
	protected String sourceKey;
	protected Context baseContext;
	/**
	 * Set to true by startForegroundCapture once the notification and recognizers exist.
	 */
	protected boolean started=false;
	protected CardRecognizer ocrEngine;
	
	protected String logTag = "LaySanService";
	/**
	 * recognizeSwipe and recognizeSwipeAlt return "" and leave all state alone unless both active
	 * and ready are true, and resetState clears both.
	 */
	protected boolean active = false;
	protected boolean enabled = false;
	protected boolean ready = false;
	protected boolean ignoreFlag = false;
	/**
	 * Ratios of the real screen size to the 720x1280 reference, set in logScreenInfo and
	 * overwritten by applyLayout.
	 */
	protected double heightScale =0;
	protected double widthScale =0;
	protected float pivotX=0;
	protected float pivotY =0;
	
	protected float regionLeft = 0,regionTop=0,regionRight=0,regionBottom=0;
	protected float offsetX =0;
	protected float offsetY =0;
	protected float offsetZ =0;
	protected float sizeWidth =0;
	protected float sizeHeight =0;
	protected float sizeDepth =0;
	protected int columnCount =0;
	protected int rowCount =0;
	
	protected int[] intArrayData;
	protected float[] floatArrayData;
	/**
	 * Real display metrics in the current orientation. Capture uses them swapped (screenHeight as
	 * width), so frames come out landscape when these were measured in portrait.
	 */
	protected int screenWidth;
	protected int screenHeight;
	protected int screenDensity;
	protected MediaProjectionManager projectionManager = null;
	protected MediaProjection mediaProjection = null;
	protected VirtualDisplay virtualDisplay = null;
	protected ImageReader imageReader = null;
	protected String sourceName;
	protected boolean capturing=false;
	protected Context appContext;
	protected String resultBuffer = "";
	protected int pendingCount = 0;
	protected ForegroundNotifier notifier;
	protected int recognizerType=0;
	protected String textBuffer = "";
	protected String prefixBuffer = "";
	protected BitmapEdgeScanner ocrRecognizer;
	/**
	 * Set to null by resetState.
	 */
	protected ArrayList<Integer> digitCodes = null;
	protected Handler handler;
	protected int referenceWidth=720;
	protected int referenceHeight=1280;
	

	protected int highlightColor =15131875;
	protected int maskColor =16777215;
	/**
	 * Sticky flag set by markIfE. resetState does not clear it.
	 */
	protected boolean hasEmark = false;
	
	/**
	 * Per-region debounce state: Prev holds the last read, Prev2 a read seen twice in a row, and
	 * Last the value most recently accepted for that region.
	 */
	protected String leftPrev ="";
	protected String rightPrev ="";
	protected String popPrev ="";
	protected String aliasBuffer ="";
	protected String trailBuffer ="";
	protected String leftPrev2 ="";
	protected String rightPrev2 ="";
	protected String popPrev2 ="";
	protected String leftBuffer ="";
	protected String rightBuffer ="";
	protected String leftLast ="";
	protected String rightLast ="";
	protected String popLast ="";
	protected String pendingText ="";
	protected String scratchBuffer ="";
	protected String lastText = "";
	/**
	 * Compared with text lengths in matchesLength, isFullLengthMatch and isLengthMatch.
	 */
	protected int resultLength=0;
	protected String candidateText = "";
	protected String tailText = "";
	protected String headText = "";
	protected String midText = "";
	/**
	 * Count of "E" marks expected in prefixBuffer plus textBuffer. Zero makes getRemaining return
	 * 0.
	 */
	protected int expectedCount = 0;
	/**
	 * 0 means no top crop, while logScreenInfo sets 1 or 2 when the preference is on. captureFrame
	 * crops whenever it is above 0.
	 */
	protected int topBarOffset = 0;
	/**
	 * Computed lazily from the first scaled frame and then reused for every later frame.
	 */
	protected int cropTop = 0;
	protected long lastTimestamp = 0L;
	/**
	 * When 1, an exception in captureFrame also releases the projection, display and reader.
	 */
	protected int retryFlag = 0;
	protected boolean roundStarted = false;
	protected long lastFrameTime = 0L;
	
	
	
	/**
	 * The bitmap argument is overwritten before it is read, so the result is always a new bitmap
	 * built from plane 0 of the RGBA image.
	 */
	private Bitmap imageToBitmap(Bitmap bitmap, Image image, int width,int height) {
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();
		// Row stride can exceed width times pixel stride. For example, width 1280, pixelStride 4
		// and rowStride 5184 give 64 padding bytes, so the bitmap is first made 1296 pixels wide
		// and then cropped back to 1280.
		int rowPadding = rowStride - pixelStride * width;
		//因为buffer要比bitmap更长，所以先生成一个稍微大的bitmap，然后用bitmap.crop()剪掉多余的部分。
		bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height,
				BitmapHelper.PIXEL_CONFIG);
		// 用buffer填充bitmap
		bitmap.copyPixelsFromBuffer(buffer);
		// crop .
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Ratio of the bitmap height to the target height, where 0 means 540. For a 1080-high frame
	 * with target 0 it gives 2.0.
	 */
	protected double calcScaleFactor(Bitmap bitmap, int targetHeight) {
	    int i = 540;
	    if (targetHeight != 0)
	      i = targetHeight;
	    return (double) bitmap.getHeight() / i;
	  }

	/**
	 * Only shrinks: a ratio of 1.0 or less returns the same bitmap object. A ratio of 2.0 turns a
	 * 2340x1080 frame into 1170x540, with the division truncated to int.
	 */
	protected Bitmap scaleBitmap(Bitmap bitmap, double ratio)
	  {
	    Bitmap scaled = bitmap;
	    if (ratio > 1.0D)
	      scaled = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / ratio), (int)(bitmap.getHeight() / ratio), true);
	    return scaled;
	  }
	
	
	  /**
	   * Stores layout values in the fields of the same names, replacing the scales that
	   * logScreenInfo computed, and prints widthScale under the label "virH".
	   */
	  public void applyLayout(double widthScale, double heightScale,
			float pivotX, float pivotY, float regionLeft, float regionTop,
			float regionRight, float regionBottom, float offsetX, float offsetY,
			float offsetZ, float sizeWidth, float sizeHeight, float sizeDepth,
			int columnCount, int rowCount, int[] intArrayData,
			float[] floatArrayData) {
		this.widthScale = widthScale;
		this.heightScale = heightScale;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.regionLeft = regionLeft;
		this.regionTop = regionTop;
		this.regionRight = regionRight;
		this.regionBottom = regionBottom;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
		this.sizeWidth = sizeWidth;
		this.sizeHeight = sizeHeight;
		this.sizeDepth = sizeDepth;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.intArrayData = intArrayData;
		this.floatArrayData = floatArrayData;
		System.out.println("virH="+widthScale);
	}

	
	/**
	 * paramContext must be the MyApp application object because it is cast directly. It supplies
	 * the projection manager and the stored grant result.
	 */
	protected void initProjection(Context paramContext) {
		DisplayMetrics localDisplayMetrics;
		WindowManager wm;
		MyApp localApp;
		localDisplayMetrics = new DisplayMetrics();
		wm = (WindowManager)paramContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(localDisplayMetrics);
		screenWidth = localDisplayMetrics.widthPixels;
		screenHeight = localDisplayMetrics.heightPixels;
		screenDensity = localDisplayMetrics.densityDpi;
		localApp = (MyApp) paramContext;
		projectionManager = localApp.getProjectionManager();
		projectionResultCode = localApp.getResultCode();
		projectionIntent = localApp.getProjectionIntent();
		if (projectionManager != null) {
			mediaProjection = projectionManager.getMediaProjection(projectionResultCode, projectionIntent);
			if (mediaProjection != null) {
				// 宽高对调创建截屏
				imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
				// If the projection manager or the projection is
				// null, no reader is created and captureFrame returns null.
				virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth,
						screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
			}
		}
		return;
	}
	
	/**
	 * Logs the frame with a label carrying the screen width and the bitmap's width_height.
	 */
	protected void saveOriginalBitmap(Bitmap paramBitmap) {
		String str = "A原图/w=" + screenWidth + "/"
				+ paramBitmap.getWidth() + "_" + paramBitmap.getHeight() + "";
		BitmapEdgeScanner.logEnd(paramBitmap, str);
	}
	
	/**
	 * True when the text length equals resultLength, or equals paramInt1 while resultLength is
	 * longer, or equals paramInt2 while resultLength equals paramInt1. With (17, 20): resultLength
	 * 20 and a 17-character text match through the second case, and resultLength 17 with a
	 * 20-character text match through the third.
	 */
	protected boolean matchesLength(String paramString, int paramInt1,int paramInt2) {
		boolean bool = false;
		if (resultLength == paramString.length()) {
			bool = true;
		} else {
			if ((paramString.length() == paramInt1)
					&& (resultLength > paramInt1)) {
				bool = true;
			} else {
				if ((paramString.length() == paramInt2)
						&& (resultLength == paramInt1)) {
					bool = true;
				}
			}
		}

		return bool;
	}
	
	
	 /**
	  * diffDigits lists the card values of newText left unmatched by existingText, each followed
	  * by "-". If existingText is not shorter, the result is true when more than one value is
	  * unmatched, for example "x-y-" with 2 dashes. Otherwise it is true when newText is at least
	  * minDiff characters longer.
	  */
	 protected boolean checkDuplicateToken(String newText, String existingText, int minDiff) {
		    boolean result = false;
		    String diffResult = diffDigits(existingText, newText);
		    
		    int diffLen = 0;
		    if (existingText.length() >= newText.length()) {
		      diffLen = diffResult.length() - diffResult.replaceAll("-", "").length();
		      if (diffLen > 1)
		        result = true;
		    } else {
		      diffLen = newText.length() - existingText.length();
		      if (diffLen >= minDiff)
		        result = true;
		    }
		    Logger.writeLogRaw("不同的牌 a=" + newText + ",b=" + existingText + ",c=" + diffResult + ",len=" + diffLen);
		    return result;
		  }
	 
	
	
	/**
	 * Returns null when no reader exists or no new image is ready. A negative targetHeight returns
	 * the full-size frame with no scaling or crop.
	 */
	protected Bitmap captureFrame(int targetHeight) {
		Bitmap frame=null;
	    try {
	      Bitmap result = null;
	      if (imageReader != null) {
	          Image image = this.imageReader.acquireLatestImage();
	          
	        if (image != null) {
	        	try {
	        		frame=imageToBitmap(result,image,screenHeight, screenWidth);
	        	} finally {
	        		// Closing in finally returns the buffer to the reader even if conversion
	        		// throws, which the 2-image limit needs.
	        		image.close();
	        	}
	          if (frame != null) {
	        	  if (targetHeight >= 0) {
	        		  frame = scaleBitmap(frame, calcScaleFactor(frame, targetHeight));
	        		
	        		  // 裁掉顶部区域
	        		  if(topBarOffset>0) {
	        			  // cropTop is derived once from the first scaled frame's height and
	        			  // reused, so a later change in frame height keeps the old crop.
	        			  if(cropTop==0) {
	        				  cropTop=calcCropHeight(frame.getHeight());
	        			  }
	        			  
	        			  if(cropTop>0) {
	        				  frame = ocrRecognizer.cropRect(frame,0,cropTop,
	        			    		  frame.getWidth(),frame.getHeight()-cropTop);
	        			  }
	        		  }
	        	  }
        	  
	            }
	          } 
	      }
	      
		}catch(Exception e) {
			// On failure the method still returns whatever frame was assigned before the
			// exception, or null if conversion had not finished.
			e.printStackTrace();
			if(retryFlag==1) {
				this.safeStop();
			}
			
		}
		
	    return frame;
	  }

	protected boolean isFullLengthMatch(String paramString, int paramInt1, int paramInt2) {
		// The two int parameters are ignored. The result is true only for resultLength 20, a
		// 17-character text, and text similar to pendingText.
		return (resultLength == 20) && (paramString.length() == 17) && (isSameText(paramString, this.pendingText));
	}

	// 按 720 高度基准换算顶部裁剪高度
	protected int calcCropHeight(int imgHeight) {
		// For a 540-high frame, thd is 0.75 and tch is (int)11.25 = 11, which is returned. imgH
		// (518) is only logged.
		double thd =imgHeight/720.0;
		int tch = (int)(15* thd);
		int imgH = (int)(imgHeight-tch*2);
		String str1 = "h="+imgHeight+",tch="+tch+",thd="+thd+",imgH="+imgH;
		Logger.writeLog("曲面 -"+str1);
		
		return tch;
	}

	  // 同一位置连续三次读到相同且与上次结果不同的内容才返回
	  protected String recognizeSwipe(String side,String originText) {
		    // Trace for "left" reads A, A, A: the first sets leftPrev, the second sets leftPrev2,
		    // and the third finds both equal and leftLast different, so A is returned. A fourth A
		    // returns "" because leftLast already holds it. leftPrev2 survives a change of
		    // leftPrev, so reads A, A, B, A, A also accept A on the fifth read.
		    String str = "";
		    if (active) {
		      boolean isReg = false;
		      if (ready) {
		        if (side.equals("left")) {
		          if (leftPrev.equals(originText)) {
		            if (leftPrev2.equals(originText)) {
		              if (!leftLast.equals(originText)) {
		                leftLast = originText;
		                isReg = true;
		              }
		            } else {
		              leftPrev2 = originText;
		            }
		          } else {
		              leftPrev = originText;
		          }
		        } else if (side.equals("right")) {
		          if (rightPrev.equals(originText)) {
		            if (rightPrev2.equals(originText)) {
		              if (!rightLast.equals(originText)) {
		                rightLast = originText;
		                isReg = true;
		              }
		            } else {
		              rightPrev2 = originText;
		            }
		          } else {
		              rightPrev = originText;
		          }
		        } else if (side.equals("pop")) {
		          if (popPrev.equals(originText)) {
		            if (popPrev2.equals(originText)) {
		              if (!popLast.equals(originText)) {
		                popLast = originText;
		                isReg =true;
		              }
		            } else {
		              popPrev2 = originText;
		            }
		          } else {
		              popPrev = originText;
		          }
		        }
		          
		        if (isReg) {
		          if (hasSpecialChar(originText)) {
		            Logger.writeLog("hs=" + originText + "," + side);
		          }
		          
		          // Every E is dropped when the recognizer's marker check on textBuffer with limit
		          // 2 passes.
		          if ((originText.contains("E"))&&(ocrEngine.hasMarkerCount(this.textBuffer,originText, "E", 2)))
		            originText = originText.replace("E", "");
		          
		          originText = stripNoise(originText);
		          
		          // leftLast, rightLast or popLast has already been updated, so text that strips
		          // to empty returns "" and is not accepted again until that region's value
		          // changes.
		          if (originText.length() > 0)
		            str = originText;
		        }
		      }
		    }
		    return str;
		  }
	  
	  /**
	   * True only when resultLength equals paramInt2, the text has paramInt1 characters, and it is
	   * similar to pendingText.
	   */
	  protected boolean isLengthMatch(String paramString, int paramInt1, int paramInt2) {
		    return (resultLength == paramInt2) && (paramString.length() == paramInt1) && (isSameText(paramString, this.pendingText));
		  }

	/**
	 * Same debounce as recognizeSwipe on the same per-region fields, differing only in passing 8
	 * instead of 2 to the marker check. Mixing both methods on one region interleaves their state.
	 */
	protected String recognizeSwipeAlt(String side, String originText) {
		String str = "";
		if (active) {
		      boolean isChange = false;
		      if (ready) {
		        if (side.equals("left")) {
		          if (leftPrev.equals(originText)) {
		            if (leftPrev2.equals(originText)) {
		              if (!leftLast.equals(originText)) {
		            	  leftLast = originText;
		            	  isChange = true;
		              }
		            } else {
		              leftPrev2 = originText;
		            }
		          } else {
		        	  leftPrev = originText;
		          }
		        } else if (side.equals("right")) {
		          if (rightPrev.equals(originText)) {
		            if (rightPrev2.equals(originText)) {
		              if (!rightLast.equals(originText)) {
		            	  rightLast = originText;
		            	  isChange=true;
		              }
		            } else {
		            	rightPrev2 = originText;
		            }
		          } else {
		        	  rightPrev = originText;
		          }
		        } else if (side.equals("pop")){
		          if (popPrev.equals(originText)) {
		            if (popPrev2.equals(originText)) {
		              if (!popLast.equals(originText)) {
		            	  popLast = originText;
		            	  isChange = true;
		              }
		            } else {
		            	popPrev2 = originText;
		            }
		          } else {
		        	  popPrev = originText;
		          }
		        }
		        
		        if (isChange) {
		        	//有变化才查
		        	  if(hasSpecialChar(originText)) {
		        		  Logger.writeLog("hs="+originText+","+side);
		        	  }
		        	  
		          if ((originText.contains("E"))&&(ocrEngine.hasMarkerCount(this.textBuffer,originText, "E", 8)))
		        	   originText = originText.replace("E", "");
		          
		          originText = stripNoise(originText);
		          if (originText.length() > 0)
		            str = originText;
		        }
		      }
		}
		return str;
	}

	protected boolean isSameText(String paramString1, String paramString2) {
		return TextSimilarity.isVerySimilar(paramString1,paramString2);
	}

	/**
	 * Multiset difference. For each value of the first string, the first equal value is removed
	 * from the second list. With [3,3,5] against [3,5,5,7], the list becomes [5,5,7] and then
	 * [5,7], giving "5-7-". An exception leaves the string built so far.
	 */
	public String diffDigits(String paramString1, String paramString2) {
		String str="";
		try {
			ArrayList localArrayList1 = toDigitList(paramString1);
			ArrayList localArrayList2 = toDigitList(paramString2);
			for (int i = 0; i < localArrayList1.size(); i++) {
				int k = ((Integer) localArrayList1.get(i)).intValue();
				for (int j = 0; j < localArrayList2.size(); j++) {
					if (k == ((Integer) localArrayList2.get(j)).intValue()) {
						localArrayList2.remove(j);
						break;
					}
				}
			}
			Iterator localIterator = localArrayList2.iterator();
			while (localIterator.hasNext()) {
				int m = ((Integer) localIterator.next()).intValue();
				str = str + m + "-";
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		return str;
	}
	
	/**
	 * Covers R, T, Y and P but not F, which stripNoise also removes.
	 */
	protected boolean hasSpecialChar(String paramString) {
		boolean bool = false;
		if ((paramString.contains("R"))||(paramString.contains("T"))||(paramString.contains("Y"))
				||(paramString.contains("P"))
				) 
			bool = true;
		return bool;
	}
	
	/**
	 * Spaces are removed everywhere, so the final trim only affects other whitespace such as tabs
	 * or newlines at the ends.
	 */
	protected String stripNoise(String paramString) {
		return paramString.replace("R", "")
				      .replace("T", "")
				      .replace("Y", "")
				      .replace("P", "")
				      .replace("F","")
				      .replace(" ","").trim();
	}
	
	/**
	 * Empty text or a side other than left, right or pop gives false. Otherwise the text is
	 * compared with that region's last accepted value.
	 */
	protected boolean isChanged(String side, String text) {
		boolean bool = false;
		if (text.length() > 0) {
			String str = "";
			if (side.equals("left")) {
				str = leftLast;
			} else if (side.equals("right")) {
				str = rightLast;
			} else if (side.equals("pop")) {
				str = popLast;
			}
			
			if (side.equals("left")||side.equals("right")||side.equals("pop")) {
				bool = isDifferent(str, text);
			}

		}

		return bool;
	}
	
	/**
	 * Each character maps through ocrEngine.toCardValue, so startForegroundCapture must have run.
	 * Any exception is printed and the values collected so far are returned, possibly none.
	 */
	public ArrayList<Integer> toDigitList(String paramString) {
		ArrayList localArrayList1 = new ArrayList();
		if (paramString.length() > 0) {
			try {
				char[] arrayOfChar = paramString.toCharArray();
				int k = arrayOfChar.length;
				for (int i = 0; i < k; i++) {
					char j = arrayOfChar[i];
					localArrayList1.add(Integer.valueOf(ocrEngine
							.toCardValue(j)));
				}
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}

		return localArrayList1;
	}

	/**
	 * True only when the texts differ, the first does not contain the second, and either their
	 * stripped forms differ or the lengths are equal. "3R4" against "34" gives false: both strip
	 * to "34" and the lengths differ.
	 */
	protected boolean isDifferent(String paramString1, String paramString2) {
		boolean bool = false;
		if ((!paramString1.equals(paramString2))
				&& (!paramString1.contains(paramString2))
				&& ((!stripNoise(paramString1)
						.equals(stripNoise(paramString2))) || (paramString2
						.length() == paramString1.length())))
			bool = true;
		return bool;
	}
	
	protected void markIfE(String paramString) {
		if (paramString.contains("E"))
			hasEmark = true;
	}
	
	/**
	 * Shared queues are cleared twice through their aliases, which leaves them empty as before.
	 */
	protected void clearAllQueues() {
		bitmapQueueC.clear();
		bitmapQueueD.clear();
		bitmapQueueE.clear();
		bitmapQueueF.clear();
		bitmapQueueG.clear();
		bitmapQueueH.clear();
		bitmapQueueI.clear();
		bitmapQueueJ.clear();
		bitmapQueueK.clear();
		bitmapQueueL.clear();
		bitmapQueueM.clear();
		bitmapQueueN.clear();
		bitmapQueueO.clear();
		bitmapQueueP.clear();
		bitmapQueueQ.clear();
		bitmapQueueR.clear();
		
	}
	
	/**
	 * E, F and G are skipped, but H is the same queue as F, so outFrameQueue is emptied and only
	 * dipaiQueue keeps its contents.
	 */
	public void clearQueues() {
		bitmapQueueC.clear();
		bitmapQueueD.clear();
		bitmapQueueH.clear();
		bitmapQueueI.clear();
		bitmapQueueJ.clear();
		bitmapQueueK.clear();
		bitmapQueueL.clear();
		bitmapQueueM.clear();
		bitmapQueueN.clear();
		bitmapQueueO.clear();
		bitmapQueueP.clear();
		bitmapQueueQ.clear();
		bitmapQueueR.clear();
	}
	
	/**
	 * Full per-game reset that also clears active and ready. pendingCount, resultBuffer, hasEmark,
	 * cropTop and topBarOffset are kept.
	 */
	protected void resetState() {
		leftPrev="";
		rightPrev="";
		popPrev="";
		aliasBuffer="";
		trailBuffer="";
		
		leftPrev2="";
		rightPrev2="";
		popPrev2="";
		leftBuffer="";
		rightBuffer="";
		
		leftLast="";
		rightLast="";
		popLast="";
		pendingText="";
		scratchBuffer="";
		midText="";
		headText="";
		tailText="";
		active=false;
		ready=false;
		digitCodes=null;
		textBuffer="";
		prefixBuffer="";
		
	}
	
	
	/**
	 * Clears only the debounce and partial-text buffers. active, ready, textBuffer, prefixBuffer
	 * and pendingText are kept, so recognition continues within the same game.
	 */
	protected void resetSwipeState() {
		leftLast="";
		 rightBuffer="";
		 trailBuffer="";
		
		 leftPrev="";
		 rightPrev="";
		 popPrev="";
		 leftPrev2="";
		 rightPrev2="";
		 popPrev2="";
		 leftLast="";
		 rightLast="";
		 popLast="";
		 midText="";
		 headText="";
		 tailText="";
		 scratchBuffer="";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound: any bind request throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
		// Enters the foreground as soon as the service is created, through the static
		// ForegroundNotifier helper.
		com.ixtazo.mn.yhp.service.image.ForegroundNotifier.startForegroundNotification(
			LaySanService.this,this);
    }
	
	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
	
	
	/**
	 * Wraps releaseCapture so a failure while closing is printed instead of propagating, which
	 * lets captureFrame call it from its own catch block.
	 */
	protected void safeStop() {
		  try {
			  releaseCapture();
		  }catch (Exception localException) {
			    localException.printStackTrace();
		  } 
	}
	
	/**
	 * Releases in order reader, display, then projection, nulling each. Repeat calls do nothing,
	 * and captureFrame returns null afterwards.
	 */
	protected void releaseCapture() {
		  if (this.imageReader != null) {
			  imageReader.setOnImageAvailableListener(null,null);
			  imageReader.close();
			  imageReader = null;
		  }
		  
		  if (this.virtualDisplay != null) {
			  virtualDisplay.release();
			  virtualDisplay = null;
		  }
		  
		  if (this.mediaProjection != null) {
			  this.mediaProjection.stop();
			  this.mediaProjection = null;
		  }
	}
	
	
	 protected void logScreenInfo() {
		 // screenWidth must be set first: with both sizes 0 the ratio is NaN and the BigDecimal
		 // constructor throws. The 3-decimal rounded ratio is only logged.
		 double d=(double) screenHeight/screenWidth;
		 BigDecimal b=new BigDecimal(d);
		 b = b.setScale(3, BigDecimal.ROUND_HALF_UP);
	    d = b.doubleValue();

	    // For 1080x2340: heightScale = 2340/1280 = 1.828125 and widthScale = 1080/720 = 1.5.
	    heightScale = (double) screenHeight / referenceHeight;
	    widthScale = (double) screenWidth / referenceWidth;
	    
	    int shw = screenWidth % 10;
	    int shh = screenHeight % 10;
	    int shp = UpdatePrefs.getOpenTopBlack(this);
	    
	    // With the preference at 1, 1080x2340 (both multiples of 10) gives topBarOffset 2, while
	    // 1440x3216 (shh 6) gives 1. Nothing here sets it back to 0.
	    if (shp == 1) {
	    	if((shw>0)||(shh>0)) {
	    		topBarOffset=1;
	    	}else {
	    		topBarOffset=2;
	    	}
	    	
	    } 
	    
	    if(shw>0) {
	    	MyApp.counterY=1;
	    }
	    
	    String str2 = "shw=" + shw +
	                "，shh=" + shh +
	                "，shp=" + shp + 
	    			 "，topb=" + this.topBarOffset;
	    
	    String str1 = "启动：" + SessionInfo.describe() + "：类型—" + this.recognizerType + 
	    		"，分辨=" + screenWidth + " , " + screenHeight + " , " + 
	    		this.heightScale + " , " + this.widthScale + " , " + d;
	    
	    Logger.writeLog(str1);
	    Logger.writeLog(str2);
		    Logger.logError("记牌器", str1);
	  }

	
	protected void startForegroundCapture() {
	    // Creates ocrEngine and ocrRecognizer, which the recognition helpers and the top crop in
	    // captureFrame dereference, then reports the run with sourceKey and the current game id.
	    this.notifier = new ForegroundNotifier();
	    startForeground(1879, this.notifier.buildNotification(this));
	    this.ocrEngine=new CardRecognizer();
	    this.ocrRecognizer=new BitmapEdgeScanner();
	    started=true;
	    AppActions.reportGameRun(this.sourceKey,this,MyApp.currentGameId);
	  }
	
	public boolean hasEmarkSeen() {
		return hasEmark;
	}
	
	public boolean isActive() {
		return active;
	}

	public boolean isReady() {
		return ready;
	}
	
	  public int getRemaining() {
		    // Counts the E characters in prefixBuffer plus textBuffer. With expectedCount 4 and
		    // "3E" + "EE5" it gives 4 - 3 = 1, and more E than expected gives a negative value.
		    int remaining=0;
		    if (expectedCount > 0) {
		      String str = this.prefixBuffer + textBuffer;
		      remaining =expectedCount - (str.length() - str.replaceAll("E", "").length());
		    }  else {
		    	remaining=0;
		    }
		    
		    return remaining;
		  }
	



	// Hooks of the counter bases: each base fills in what its own flow needs.
	public void initHandler() {
	}

	public void initComponents() {
	}

	public void setMode(int mode) {
	}

	public void onResult(String cards) {
	}

	public void onData(String seat, String cards) {
	}

	public void onJokerBomb(String seat) {
	}

	public void setGameStarted(boolean started) {
	}

	// 横竖屏切换时开关截屏
	public void setCapturing(boolean capturing) {
	}

	public void requestBottomCards() {
	}

	public void startLandlordRound(String cards) {
	}

	public void checkEndOfRound() {
	}

	public void pauseModules() {
	}

	public void resumeModules() {
	}

	public void resetGame() {
	}

	public void releaseResources() {
	}

	/**
	 * Empty in this class, like the hooks above it.
	 */
	protected void handleFatalError(String reason) {
	}

}
