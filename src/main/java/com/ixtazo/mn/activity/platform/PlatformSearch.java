/*
 * Turns a search term typed by the user into a platform launch, a platform picker or a notice
 * dialog. The constructor stores the context and activity in static fields and refills the shared
 * platforms list from MyApp.gameRepository, so an instance has to be created before any search.
 * onSearch handles a few exact commands. Every other term goes to routeSearch, which filters
 * platforms by their mtc keyword. With no hit, it tries three ordered keyword tables that map
 * spellings to a canonical keyword and retry the filter. A StatusReporter report is sent only when
 * the direct filter finds nothing, tagged 1 if a table matched and 2 otherwise.
 */
package com.ixtazo.mn.activity.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixtazo.mn.activity.dialog.DialogHelper;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.model.PlatformInfo;
import com.ixtazo.app.util.net.StatusReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 游戏平台搜索
 *
 */
public class PlatformSearch {
	/**
	 * Static, so the context and activity from the latest constructor call are the ones every
	 * instance uses for its dialogs.
	 */
	private static Context appContext;
	private static Activity activity;
	/**
	 * This list is shared. Each constructor call clears it and rebuilds it from
	 * MyApp.gameRepository.platforms.
	 */
	public static List<Map<String, Object>> platforms = new ArrayList<Map<String, Object>>();

	public PlatformSearch(Context appContext, Activity activity) {
		this.appContext = appContext;
		this.activity = activity;
		// Clearing first keeps repeated construction from appending duplicate entries to the
		// shared list.
		platforms.clear();
		loadPlatforms();
	}
	
	private void loadPlatforms() {
		try {
			// Each map copies five PlatformInfo fields under the keys that DialogHelper and
			// filterPlatforms read. An exception part-way through leaves the entries already
			// added.
			for (PlatformInfo platformInfo : MyApp.gameRepository.platforms) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", platformInfo.name);
				map.put("icon", platformInfo.icon);
				map.put("id", platformInfo.id);
				map.put("packs", platformInfo.packs);
				map.put("mtc", platformInfo.mtc);
				platforms.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onSearch(String name) {
		// These are exact, case-sensitive comparisons: only these whole strings trigger the
		// special actions, and a term that merely contains them goes to routeSearch.
		if (name.equals("外挂") || name.equals("透视")) {
			DialogHelper.showNotSupported(appContext, name);
		}
		else if (name.equals("大家乐旧版本")) {
			DialogHelper.openPlatform(appContext);
		} else if (name.equals("取图")) {
			DialogHelper.openPicActivity(appContext);
		} else {
			routeSearch(name);
		}
	}
	/**
	 * 路由搜索
	 * 
	 * @param name
	 */
	protected void routeSearch(String name) {
		List list = filterPlatforms(name);// 匹配多个
		if (list.size() > 0) {
			// One hit launches directly with no picker; two or more open the picker.
			if (list.size() == 1) {
				DialogHelper.launchGame(list, 0, appContext);// 启动唯一一个
			} else {
				DialogHelper.showPlatformPicker(appContext, list);// 选择
			}
		} else {
			// 2 marks a search that no keyword table recognised; it stays 2 in the consult and
			// not-found branches.
			int searchType = 2;
			// A single-character term skips the keyword tables, so "斗" on its own shows not-found
			// instead of reaching the catch-all in matchCardGame.
			if (name.length() > 1) {
				// The tables are tried in order and the first one that returns true wins; each has
				// already shown its own picker or not-found dialog.
				if (matchSpecialPlatform(name)) {
					searchType = 1;
				} else if (matchCardGame(name)) {
					searchType = 1;
				} else if (matchProvince(name)) {
					searchType = 1;
				} else if (!name.contains("微乐") && (name.contains("保皇") || name.contains("够级")) || name.contains("多乐") || name.contains("楚天")) {
					DialogHelper.showConsultDialog(appContext, activity, name);
				} else {
					DialogHelper.showNotFoundWithService(appContext, activity, name);
				}
			} else {
				DialogHelper.showNotFoundWithService(appContext, activity, name);
			}
			StatusReporter.sendStatusReport(appContext, name, searchType);
		}
	}

	/**
	 * Checks substrings in a fixed order and stops at the first hit, mapping variant spellings to
	 * one keyword; for example, "邊鋒麻将" becomes "边锋". Returns true as soon as a keyword is
	 * recognised, even when showResults then finds no platform and shows the not-found dialog.
	 */
	protected boolean matchSpecialPlatform(String name) {
		String mtc = null;
		if (name.contains("微乐") || name.contains("薇乐") || name.contains("微嘞") || name.contains("威乐")) {
			mtc = "微乐";
			showResults(mtc);
		} else if (name.contains("边锋") || name.contains("邊鋒") || name.contains("边峰")) {
			mtc = "边锋";
			showResults(mtc);
		} else if (name.contains("中至")) {
			mtc = "中至";
			showResults(mtc);
		} else if (name.contains("闲来")) {
			mtc = "闲来";
			showResults(mtc);
		} else if (name.contains("哈灵") || name.contains("哈林")) {
			mtc = "哈灵";
			showResults(mtc);
		} else if (name.contains("哈狗")) {
			mtc = "哈狗";
			showResults(mtc);
		} else if (name.contains("牵手")) {
			mtc = "牵手";
			showResults(mtc);
		} else if (name.contains("大唐")) {
			mtc = "大唐";
			showResults(mtc);
		} else if (name.contains("东游")) {
			mtc = "东游";
			showResults(mtc);
		} else if (name.contains("茶苑")) {
			mtc = "茶苑";
			showResults(mtc);
		} else if (name.contains("吉祥")) {
			mtc = "吉祥";
			showResults(mtc);
		} else if (name.contains("情怀")) {
			mtc = "情怀";
			showResults(mtc);
		} else if (name.contains("大同")) {
			mtc = "大同";
			showResults(mtc);
		} else if (name.contains("科乐")) {
			mtc = "科乐";
			showResults(mtc);
		} else if (name.contains("天天")) {
			mtc = "天天";
			showResults(mtc);
		} else if (name.contains("JJ") || name.contains("jj")) {
			mtc = "JJ";
			showResults(mtc);
		} else if (name.contains("QQ") || name.contains("qq") || name.contains("腾讯")) {
			mtc = "QQ";
			showResults(mtc);
		} else if (name.contains("微信")) {
			mtc = "微信";
			showResults(mtc);
		} else if (name.contains("小程序")) {
			mtc = "小程序";
			showResults(mtc);
		} else {
			return false;
		}
		return true;
	}

	// 匹配棋牌平台关键字
	protected boolean matchCardGame(String name) {
		String mtc = null;
		// Order matters: the bare "斗" entry comes last, so 斗其, 斗棋 and 斗琪 are all mapped to "斗棋"
		// first, while "斗地主" falls through to "斗".
		if (name.contains("乐游")) {
			mtc = "乐游";
			showResults(mtc);
		} else if (name.contains("开心")) {
			mtc = "开心";
			showResults(mtc);
		} else if (name.contains("途游") || name.contains("涂游")) {
			mtc = "途游";
			showResults(mtc);
		} else if (name.contains("禅游")) {
			mtc = "禅游";
			showResults(mtc);
		} else if (name.contains("斗其") || name.contains("斗棋") || name.contains("斗琪")) {
			mtc = "斗棋";
			showResults(mtc);
		} else if (name.contains("河洛")) {
			mtc = "河洛";
			showResults(mtc);
		} else if (name.contains("和和")) {
			mtc = "和和";
			showResults(mtc);
		} else if (name.contains("黄金岛")) {
			mtc = "黄金岛";
			showResults(mtc);
		} else if (name.contains("白金岛")) {
			mtc = "白金岛";
			showResults(mtc);
		} else if (name.contains("胡乐")) {
			mtc = "胡乐";
			showResults(mtc);
		} else if (name.contains("宝宝")) {
			mtc = "宝宝";
			showResults(mtc);
		} else if (name.contains("网易")) {
			mtc = "网易";
			showResults(mtc);
		} else if (name.contains("晋赵")) {
			mtc = "晋赵";
			showResults(mtc);
		} else if (name.contains("小闲")) {
			mtc = "小闲";
			showResults(mtc);
		} else if (name.contains("皮球")) {
			mtc = "皮球";
			showResults(mtc);
		} else if (name.contains("玉海")) {
			mtc = "玉海";
			showResults(mtc);
		} else if (name.contains("斗")) {
			mtc = "斗";
			showResults(mtc);
		} else {
			return false;
		}
		return true;
	}

	protected boolean matchProvince(String name) {
		String mtc = null;
		// Regional names also act as keywords; "四川麻将", for example, shows every platform whose mtc
		// contains "四川" or is contained in it.
		if (name.contains("四川")) {
			mtc = "四川";
			showResults(mtc);
		} else if (name.contains("丰城")) {
			mtc = "丰城";
			showResults(mtc);
		} else if (name.contains("烟台")) {
			mtc = "烟台";
			showResults(mtc);
		} else if (name.contains("河南")) {
			mtc = "河南";
			showResults(mtc);
		} else if (name.contains("内蒙")) {
			mtc = "内蒙";
			showResults(mtc);
		} else if (name.contains("浙江")) {
			mtc = "浙江";
			showResults(mtc);
		} else if (name.contains("石家庄")) {
			mtc = "石家庄";
			showResults(mtc);
		} else if (name.contains("山东")) {
			mtc = "山东";
			showResults(mtc);
		} else if (name.contains("温州")) {
			mtc = "温州";
			showResults(mtc);
		} else if (name.contains("黑龙江")) {
			mtc = "黑龙江";
			showResults(mtc);
		} else if (name.contains("山西")) {
			mtc = "山西";
			showResults(mtc);
		} else if (name.contains("陕西")) {
			mtc = "陕西";
			showResults(mtc);
		} else if (name.contains("宁波")) {
			mtc = "宁波";
			showResults(mtc);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Always shows the picker, even for a single platform, unlike routeSearch. With no platforms,
	 * the not-found dialog names the canonical keyword, not the user's term.
	 */
	protected void showResults(String name) {
		List list = filterPlatforms(name);
		if (list.size() > 0) {
			DialogHelper.showPlatformPicker(appContext, list);
		} else {
			DialogHelper.showNotFoundWithService(appContext, activity, name);
		}
	}

	/**
	 * 搜索平台匹配列表
	 * 
	 * @param name
	 * @return
	 */
	public List filterPlatforms(String name) {
		// Fills a new list with the shared map objects themselves; an empty platforms list yields
		// an empty result.
		List list = new ArrayList();
		if (platforms.size() > 0) {
			// Pattern.quote makes the term literal, so characters such as '+' or '.' do not act as
			// regex syntax.
			Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE); // 不区分大小写搜索
			Log.e("匹配开始", "name=" + name);
			for (int i = 0; i < platforms.size(); i++) {
				String mtc = platforms.get(i).get("mtc").toString(); // 平台关键字
				// Either string containing the other counts as a match, so a short term matches
				// longer keywords and a long term matches shorter ones. The pattern adds
				// case-insensitive matching: the term "jj" finds mtc "JJ", which plain contains
				// misses.
				boolean flag = mtc.contains(name) || name.contains(mtc) || pattern.matcher(mtc).find(); // 匹配
				if (flag) {
					list.add(platforms.get(i));
				}
			}
		}
		return list;
	}

}
