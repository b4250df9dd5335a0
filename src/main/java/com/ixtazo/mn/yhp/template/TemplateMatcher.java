/*
 * Picks card-suit template images by the calling service and checks which of the four suits appear
 * in a bitmap. The constructor picks the asset folder once. Either match method then loads any
 * template still null from that folder, runs four native matches against the image and builds a
 * letter code. Templates are cached in public fields and shared by both match methods, so they
 * come from whichever folder was set at first load.
 */
package com.ixtazo.mn.yhp.template;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import org.opencv.core.Mat;

/**
 * 花色模版匹配
 */
public class TemplateMatcher {

	/**
	 * 文件夹名称
	 */
	public String assetDir = "jj/";
	
	//花色模版
	public Mat templateMh = null;
	/**
	 * Stay null until the first match call; after that they are reused and never released here.
	 */
	public Mat templateFk=null;
	public Mat templateHt = null;
	public Mat templateRt = null;
	
	private Context context;
	
	/**
	 * 服务名称
	 */
	private String serviceName="";
	
	public TemplateMatcher(Context context){
		this.context = context;
		
		// The simple name of the passed context is the only input to folder selection.
		serviceName = ServiceStopper2.getContextSimpleName(context);
		resolveAssetDir(serviceName);
	}
	
	/**
	 * Checks substrings in order and the first hit wins; a name with no match keeps the default
	 * "jj/".
	 */
	private void resolveAssetDir(String serviceName){
		if(serviceName.contains("Child_FhSkService")) {
			assetDir = "nbgame/sk/";
		}else if(serviceName.contains("Child_JJ_GdyService")) {
			assetDir = "jj/gdy2/";
		}else if(serviceName.contains("Child_Wl_")) {
			assetDir = "wl/";
		}else if(serviceName.contains("Child_WxBfDdz_Ddz2")){
			assetDir = "wx/xcx_bf/";
		}else if(serviceName.contains("Child_Hggame")){
			assetDir = "hg/";
		}else if(serviceName.contains("Child_GdyService")){
			assetDir = "jj_gdy/";
		}else if(serviceName.contains("Child_Xlhnphz_Pdk")){
			assetDir = "xianlai_xlhnphz/";
		}else if(serviceName.contains("Child_FeiyDdz_")){
			// A FeiyDdz name that is neither Pdk nor Ddz also falls through to the default folder.
			if(serviceName.contains("Child_FeiyDdz_Pdk")){
				assetDir = "wx/xcx_feiyangddz/pdk/";
			}else if(serviceName.contains("Child_FeiyDdz_Ddz")){
				assetDir = "wx/xcx_feiyangddz/ddz/";
			}else{
				return;
			}
		}else if(serviceName.contains("Child_Baxixx_")){
			assetDir = "baxixx/pdk/";
		}else if(serviceName.contains("Child_Gmmj_DdzService")){
			assetDir = "gmmj/ddz/";
		}else if(serviceName.contains("Child_Rmqpttmj_DdzService")){
			assetDir = "rmqpttmj/ddz/";
		}else if(serviceName.contains("Child_Qyyl_DdzService")) {
			assetDir = "qyyl/";
		}else{
			return;
		}
		
	}
	

	/**
	 * 模版匹配
	 */
	public String matchTemplates(Bitmap im,String spModel){
		String roPo="";
		
		// Loads each template lazily using the app-wide scale, so a scale change after the first
		// load has no effect on cached templates.
		if(templateMh == null) {
			templateMh = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_mh.png");
		}
		if(templateHt==null){
			templateHt = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_ht.png");
		}
		
		if(templateRt==null){
			templateRt = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_rt.png");
		}
		if(templateFk==null){
			templateFk =TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_fk.png");
		}
		
		Mat dst= MatBitmapConverter.toMat(im);
		
		// One result Mat is reused as scratch output by all four native calls.
		Mat result = new Mat();
		int qA=0;
		int qC=0;
		int qD=0;
		qA= CopencvUtil.imgtemp3(dst.getNativeObjAddr(), templateMh.getNativeObjAddr(), result.getNativeObjAddr(),101, 0);
		
		qC=CopencvUtil.imgtemp3(dst.getNativeObjAddr(), templateHt.getNativeObjAddr(), result.getNativeObjAddr(),102, 0);
		qD=CopencvUtil.imgtemp3(dst.getNativeObjAddr(), templateRt.getNativeObjAddr(), result.getNativeObjAddr(),103, 0);
		
		int qE = CopencvUtil.imgtemp3(dst.getNativeObjAddr(), templateFk.getNativeObjAddr(), result.getNativeObjAddr(),104, 0);
		// Only the per-call image and result Mats are freed; the cached templates must stay alive.
		dst.release();
		result.release();
		// Letters are appended in a fixed R, T, Y, P order whatever order the matches ran in. For
		// example, if only the rt and fk templates score above zero, the code is "RP".
		if(qD>0){
			roPo="R";
		}
		if(qC>0){
			roPo+="T";
		}
		
		if(qA>0){
			roPo+="Y";
		}
		if(qE>0) {
			roPo+="P";
		}
		// Returns an empty string when no template scores above zero.
		return roPo;
	}
	
	


	/**
	 * 模版匹配
	 */
	public String matchTemplatesColor(Bitmap im,String spModel){
		String roPo="";
		
		if(templateMh == null) {
			templateMh = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_mh.png");
		}
		if(templateHt==null){
			templateHt = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_ht.png");
		}
		
		if(templateRt==null){
			templateRt = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_rt.png");
		}
		if(templateFk==null){
			templateFk =TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, assetDir+"hs_fk.png");
		}
		
		Mat dst= MatBitmapConverter.toMat(im);
		
		Mat result = new Mat();
		int qA=0;
		int qC=0;
		int qD=0;
		// Same flow as matchTemplates, but scores come from the native imgtempcolor routine
		// instead of imgtemp3.
		qA= CopencvUtil.imgtempcolor(dst.getNativeObjAddr(), templateMh.getNativeObjAddr(), result.getNativeObjAddr(),101, 0);
		
		qC=CopencvUtil.imgtempcolor(dst.getNativeObjAddr(), templateHt.getNativeObjAddr(), result.getNativeObjAddr(),102, 0);
		qD=CopencvUtil.imgtempcolor(dst.getNativeObjAddr(), templateRt.getNativeObjAddr(), result.getNativeObjAddr(),103, 0);
		
		int qE = CopencvUtil.imgtempcolor(dst.getNativeObjAddr(), templateFk.getNativeObjAddr(), result.getNativeObjAddr(),104, 0);
		dst.release();
		result.release();
		// The order and letters match matchTemplates, so callers can treat both results the same
		// way.
		if(qD>0){
			roPo="R";
		}
		if(qC>0){
			roPo+="T";
		}
		
		if(qA>0){
			roPo+="Y";
		}
		if(qE>0) {
			roPo+="P";
		}
		return roPo;
		
	}
}
