package com.ixtazo.mn.yhp.service.constants;

import android.graphics.Bitmap;

import com.ixtazo.mn.util.TextSimilarity;

public class BitmapHelper
{
	public static Bitmap.Config PIXEL_CONFIG = Bitmap.Config.ARGB_8888;

	public static int MAX_QUEUE_SIZE = 15;
	
	public static int FRAME_LIMIT = 20;

	// 基准高度为 0 时按 540 计算
	public static double getScaleHeight(Bitmap bitmap, int standardHeight)
	{
		int h = standardHeight != 0 ? standardHeight : 540;

		// Ratio of the frame height to the base height; e.g. a 1080-high frame with base 0 uses
		// 540 and gives 2.0.
		return (double) bitmap.getHeight() / h;
	}

	public static Bitmap scaleBitmap(Bitmap source, double scale)
	{
		// Only shrinks: a scale of 2.0 halves each side, while a scale of 1 or less returns the
		// source itself.
		if(scale > 1)
		{
			return Bitmap
					.createScaledBitmap(source, (int) (source.getWidth() / scale), (int) (source.getHeight() / scale), true);
		}
		return source;
	}
	
	public static boolean isEqual(String a, String b){
		return TextSimilarity.isVerySimilar(a, b);
	}
	
}
