/*
 * Parses the server's usage-time XML into one AppUseTimeBean and inserts or updates it in
 * AppUseTimeDao by user id. The sync time is then stamped in UpdatePrefs. Afterwards
 * checkUserRecord reopens the DAO only to log the current time when the record exists. All
 * failures are logged through Logger and never reach the caller.
 */
package com.ixtazo.mn.check.usetime;

import android.content.Context;
import android.util.Log;

import com.ixtazo.mn.usetime.AppUseTimeBean;
import com.ixtazo.mn.usetime.AppUseTimeDao;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.DateUtil;
import com.ixtazo.mn.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UsageSyncer {

	Context context;

	public UsageSyncer(Context context) {
		this.context = context;
	}

	public String getUserId() {
		String userId = UserSession.getUserId(context);
		return userId;
	}

	/**
	 * The queried record is not used here. The method only logs when a record exists and returns
	 * an empty string in every case.
	 */
	public String checkUserRecord(Context context) {
		String userId = getUserId();
		AppUseTimeDao appUseTimeDao = new AppUseTimeDao(context);
		if (appUseTimeDao.exists(userId)) {
			appUseTimeDao.queryByUserId(userId);
			String currentTime = DateUtil.currentDateTime();
			Log.e("购买用户存在", "," + "当前：" + currentTime);
		}
		appUseTimeDao.close();
		return "";
	}

	public void parseUsageXml(String xml, Context context) {
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		InputStream PostXML = new ByteArrayInputStream(xml.getBytes());
		String userId = "";
		String roleId = "";
		String note = "";
		String inTime = "";
		String outTime = "";
		String upTime = "";
		try {
			DocumentBuilderFactory dbfPostXML = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes in the tree rather than replaced by their text.
			dbfPostXML.setExpandEntityReferences(false);
			DocumentBuilder dbPostXML = dbfPostXML.newDocumentBuilder();
			Document docPostXML = dbPostXML.parse(PostXML);
			Element elePostXML = docPostXML.getDocumentElement();
			NodeList nodeLstPostXML = elePostXML.getElementsByTagName("data");
			// Each <data> element overwrites the same variables, so with several elements only the
			// last is stored. With no elements, every field stays an empty string and that empty
			// record is still written.
			for (int i = 0; i < nodeLstPostXML.getLength(); i++) {
				Element elementtmp = (Element) nodeLstPostXML.item(i);

				// A missing child tag makes item(0) null, so getTextContent throws. The parse then
				// jumps to the catch, and nothing is stored or stamped.
				userId = ((Element) elementtmp.getElementsByTagName("user_id").item(0)).getTextContent();
				roleId = ((Element) elementtmp.getElementsByTagName("role_id").item(0)).getTextContent();
				inTime = ((Element) elementtmp.getElementsByTagName("intime").item(0)).getTextContent();
				outTime = ((Element) elementtmp.getElementsByTagName("outtime").item(0)).getTextContent();
				upTime = ((Element) elementtmp.getElementsByTagName("uptime").item(0)).getTextContent();
				note = ((Element) elementtmp.getElementsByTagName("note").item(0)).getTextContent();

			}
			AppUseTimeDao appUseTimeDao = new AppUseTimeDao(context);
			AppUseTimeBean appUseTimeBean = new AppUseTimeBean();
			appUseTimeBean.setUserId(userId);
			appUseTimeBean.setRoles(roleId);
			appUseTimeBean.setInTime(inTime);
			appUseTimeBean.setOutTime(outTime);
			appUseTimeBean.setUpTime(upTime);
			appUseTimeBean.setNotes(note);

			// Choosing update or insert by exists keeps a single row per user id.
			if (appUseTimeDao.exists(userId)) {
				appUseTimeDao.update(appUseTimeBean);
				System.out.println("更新使用信息：" + userId);
			} else {
				appUseTimeDao.insert(appUseTimeBean);
				System.out.println("添加使用信息：");
			}
			// The sync timestamp is written only after the record has been stored without an
			// exception.
			UpdatePrefs.setUs01date(DateUtil.currentDateTime(), context);
			checkUserRecord(context);
			appUseTimeDao.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("获取时长信息异常—" + e.toString());
		}
	}
}
