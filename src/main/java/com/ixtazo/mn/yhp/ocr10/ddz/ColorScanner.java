package com.ixtazo.mn.yhp.ocr10.ddz;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.aclay.shub.LaySanShubService;
import com.ixtazo.mn.yhp.card.reader.ServiceBridge;
import com.ixtazo.mn.yhp.card.reader.SpCardReader;
import com.ixtazo.mn.yhp.ocr10.OcrHelper;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * 竖版手牌线程：即 card.reader 的 SpCardReader（手牌区、底牌区截图，静止的手牌图放入 ocr10 的
 * OcrThread 读取的队列），服务状态经 ocr10 的 OcrHelper 查询，找到底牌时通知服务取底牌。
 * 竖版手牌分两排时，第二排在第一排下方 top 像素处：截同高的一条接在第一排右边，成一排再识别。
 */
public class ColorScanner extends SpCardReader {

	private ImageComparator joiner = new ImageComparator();
	private double virH = 0;
	private int cutRight = 0;
	// 非 0 时为两排手牌，只截每排上部这么高的一条
	private int rowHeight = 0;
	// 第二排相对第一排的下移像素
	private int top = 0;

	public ColorScanner(Context context, final Service service) {
		super(context, service);
		final OcrHelper helper = new OcrHelper(context, service);
		frameSaver = new ServiceBridge(context, service) {
			@Override
			public boolean isServiceReady() {
				return helper.isReady();
			}

			@Override
			public void activateService() {
				((LaySanShubService) service).setGameStarted(true);
			}
		};
	}

	public void setParams(double vrH, double vrW, int vx, int KPY, float[] KPX, int kcutw, int count, int count1, int top) {
		setParams(vrH, vrW, vx, KPY, KPX, kcutw, count, count1);
		this.virH = vrH;
		this.cutRight = kcutw;
		this.rowHeight = KPY;
		this.top = top;
	}

	/** 裁掉右侧边距，有第二排时接上第二排，再判断手牌画面是否静止 */
	@Override
	public void checkkhjd(Mat mat, Mat hsvMat, String cutTag) {
		try {
			Rect rect = new Rect(0, 0, mat.cols() - (int) (cutRight * virH), mat.rows());
			Bitmap hand = MatBitmapConverter.toBitmapArgb8888(new Mat(mat, rect));
			Size whole = new Size();
			Point ofs = new Point();
			mat.locateROI(whole, ofs);
			if (rowHeight != 0 && top > 0 && ofs.y + top + mat.rows() <= whole.height) {
				// 同一张原图上把截取框下移 top 像素，得到第二排
				Mat second = mat.submat(0, mat.rows(), 0, mat.cols()).adjustROI(-top, top, 0, 0);
				Bitmap row1 = hand;
				Bitmap row2 = MatBitmapConverter.toBitmapArgb8888(new Mat(second, rect));
				hand = joiner.concatHorizontal(row1, row2);
				row1.recycle();
				row2.recycle();
			}
			checkSameFrame(hand, MatBitmapConverter.toBitmapArgb8888(new Mat(hsvMat, rect)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
