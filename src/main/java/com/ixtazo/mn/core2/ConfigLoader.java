/*
 * Parses an INI-like text config, held in the public lines list, into an AppConfig. readFileLines
 * turns a UTF-8 file into trimmed first-token lines, and loadConfig reads only lines, so lines
 * must be filled before it runs. loadConfig first reads the [base] section by position, then uses
 * the counts found there to read numbered sections such as common0, menu0 or plat0 into lists on
 * the config. A section is its header line plus every following line up to the first blank line,
 * and values are mostly taken after the first '='.
 */
package com.ixtazo.mn.core2;

import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.model.DownloadFile;
import com.ixtazo.mn.model.FontInfo;
import com.ixtazo.mn.model.KeyValue;
import com.ixtazo.mn.model.Layout;
import com.ixtazo.mn.model.Percent;
import com.ixtazo.mn.model.PercentSet;
import com.ixtazo.mn.model.PlatformInfo;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.model.TextInfo;
import com.ixtazo.mn.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ConfigLoader {

	public String configUrl = "http://www.config-server.example/test/set.php";
	public List<String> lines = new ArrayList<String>();

	/**
	 * Any missing [base] line or non-numeric base number throws out of this method, since adRate
	 * is the only base value that is caught; the numbered sections each have their own catch.
	 */
	public AppConfig loadConfig() {
		normalizeLines();
		AppConfig cfg = new AppConfig();

		// Index 0 holds the header line itself, so base.get(1) is the first line after [base].
		ArrayList<String> base = readSection("base");
		cfg.baseUrl = base.get(1);
		cfg.commonNum = Integer.parseInt(base.get(2));
		cfg.platNum = Integer.parseInt(base.get(3));
		cfg.menuNum = Integer.parseInt(base.get(4));
		cfg.paidNum = Integer.parseInt(base.get(5));
		cfg.gameNum = Integer.parseInt(base.get(6));
		cfg.appVersion = base.get(7);
		cfg.mainadNum = Integer.parseInt(base.get(8));
		cfg.notice = base.get(9);
		cfg.updateInfo = base.get(10);
		cfg.configVersion = base.get(11);
		cfg.configCount = Integer.parseInt(base.get(12));
		cfg.bannerInterval = Integer.parseInt(base.get(13));
		cfg.exchangeBanner = base.get(14);
		cfg.dataVersion = base.get(15);
		cfg.openSwitch = base.get(16);
		cfg.wechatSwitch = base.get(17);
		cfg.fullAdNum = Integer.parseInt(base.get(18));
		cfg.adCount = Integer.parseInt(base.get(19));
		try {
			// If this value is missing or not a number, adRate keeps the value AppConfig gave
			// it and loading continues.
			cfg.adRate = Integer.parseInt(base.get(20));
		} catch (Exception e) {
			e.printStackTrace();
		}
		cfg.updateSwitch = base.get(21);
		cfg.serviceWechat = base.get(22);
		cfg.helpUrl = base.get(23);
		cfg.extraInfo = base.get(24);

		// [common]
		try {
			// Each section's try wraps its whole loop, so a failure at index i stops that section
			// but keeps entries 0 to i-1; with commonNum 3 and no [common1], only common0's entry
			// is added, and later sections still load.
			for (int i = 0; i < cfg.commonNum; i++) {
				ArrayList<String> common = readSection("common" + i);
				DownloadEntry e = new DownloadEntry();
				e.url = common.get(1);
				e.fileName = common.get(2);
				e.size = Integer.parseInt(common.get(3));
				e.checksum = common.get(4);
				// findValue returns null for a missing key and Integer.parseInt(null) throws, so a
				// missing size lands in the inner catch and the entry is still added, just without
				// a child file.
				try {
					// Raw lines are needed because findValue looks for the literal key= text,
					// which readSection strips off.
					ArrayList<String> comSubDir = readSectionRaw("common" + i);
					// The loop body runs once, giving each entry a single child file.
					for (int j = 0; j < 1; j++) {
						DownloadFile file = new DownloadFile();
						file.name = findValue(comSubDir, "name");
						file.url = findValue(comSubDir, "url");
						file.size = Integer.parseInt(findValue(comSubDir, "size"));
						e.children.add(file);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					Logger.writeLog("[common]文件下载失败！！" + "\n");
					System.out.print("[common]文件下载失败！");
				}
				cfg.downloadEntries.add(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[common]数据格式出错或给定的common_num的值与实际不符！" + "\n");
			System.out.print("[common]数据格式出错或给定的common_num的值与实际不符！");
		}
		// [mainad]
		try {
			for (int i = 0; i < cfg.mainadNum; i++) {
				ArrayList<String> mainad = readSection("mainad" + i);// [mainad0]
				FontInfo it = new FontInfo();
				it.key = mainad.get(1);
				it.value = mainad.get(2);
				it.label = mainad.get(3);
				it.remark = mainad.get(4);
				cfg.bannerItems.add(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[mainad]数据格式出错或给定的mainad_num的值与实际不符！" + "\n");
			System.out.print("[mainad]数据格式出错或给定的mainad_num的值与实际不符！");
		}
		// [FullAd]
		try {
			for (int i = 0; i < cfg.fullAdNum; i++) {
				ArrayList<String> fullad = readSection("fullad" + i);// [fullad0]
				TextInfo it = new TextInfo();
				it.code = fullad.get(1);
				it.value = fullad.get(2);
				it.label = fullad.get(3);
				it.remark = fullad.get(4);
				cfg.adList.add(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[FullAd]数据格式出错或给定的base_fullad的值与实际不符！" + "\n");
			System.out.print("[FullAd]数据格式出错或给定的base_fullad的值与实际不符！" + "\n");
		}

		// [menu]
		try {
			for (int i = 0; i < cfg.menuNum; i++) {
				ArrayList<String> menu = readSection("menu" + i);// [menu0]
				PercentSet ps = new PercentSet();
				ps.title = menu.get(1);
				ps.items.add(new Percent(1, Integer.parseInt(menu.get(2))));
				ps.items.add(new Percent(7, Integer.parseInt(menu.get(3))));
				ps.items.add(new Percent(30, Integer.parseInt(menu.get(4))));
				ps.items.add(new Percent(90, Integer.parseInt(menu.get(5))));
				ps.items.add(new Percent(180, Integer.parseInt(menu.get(6))));
				cfg.menus.add(ps);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[menu]数据格式出错或给定的menu_num的值与实际不符！" + "\n");
			System.out.print("[menu]数据格式出错或给定的menu_num的值与实际不符！");
		}
		// [paid]
		try {
			for (int i = 0; i < cfg.paidNum; i++) {
				ArrayList<String> paid = readSection("paid" + i);// [paid0]
				Layout l = new Layout();
				l.left = Integer.parseInt(paid.get(1));
				l.top = Integer.parseInt(paid.get(2));
				l.height = Integer.parseInt(paid.get(3));
				l.width = Integer.parseInt(paid.get(4));
				l.right = Integer.parseInt(paid.get(5));
				l.bottom = Integer.parseInt(paid.get(6));
				l.label = paid.get(7);
				cfg.exchangeItems.add(l);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[paid]数据格式出错或给定的paid_num的值与实际不符！" + "\n");
			System.out.print("[paid]数据格式出错或给定的paid_num的值与实际不符！");
		}
		// [siteAddrs]
		try {
			for (int i = 0; i < cfg.configCount; i++) {
				// Headers here are Sitee0, Sitee1 and so on, and the count comes from configCount,
				// not a dedicated base number.
				ArrayList<String> sites = readSection("Sitee" + i);// [Sitee0]
				KeyValue kv = new KeyValue();
				kv.key = sites.get(1);
				kv.value = sites.get(2);
				cfg.configList.add(kv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[siteAddrs]数据格式出错或给定的base_siteAddrs的值与实际不符！" + "\n");
			System.out.print("[siteAddrs]数据格式出错或给定的base_siteAddrs的值与实际不符！");
		}
		// [plat]
		try {
			for (int i = 0; i < cfg.platNum; i++) {
				ArrayList<String> plat = readSection("plat" + i);// [plat0]
				PlatformInfo platform = new PlatformInfo();
				platform.id = plat.get(1);
				platform.name = plat.get(2);
				platform.packs = plat.get(3);
				platform.version = plat.get(4);
				platform.downloadUrl = plat.get(5);
				platform.icon = plat.get(6);
				platform.mtc = plat.get(7);
				cfg.platforms.add(platform);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[plat]数据格式出错或给定的palt_num的值与实际不符！" + "\n");
			System.out.print("[plat]数据格式出错或给定的palt_num的值与实际不符！" + cfg.platNum);
		}
		// [game]
		try {
			for (int i = 0; i < cfg.gameNum; i++) {
				ArrayList<String> game = readSection("game" + i);// [game0]
				readSectionRaw("game" + i);
				ProjectInfo project = new ProjectInfo();
				project.path = game.get(1);
				project.code = game.get(2);
				// Field 3 feeds both category, through parseCategory, and title as the raw text.
				project.category = cfg.parseCategory(game.get(3));
				project.title = game.get(3);
				project.name = game.get(4);
				project.order = Integer.parseInt(game.get(5));
				project.manifest = cfg.parseManifest(game.get(6));
				project.icon = game.get(7);
				project.description = game.get(8);
				project.author = game.get(9);
				project.createTime = game.get(10);
				project.remark = game.get(11);
				cfg.projects.add(project);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("[game]数据格式出错或给定的game_num的值与实际不符！" + "\n");
			System.out.print("[game]数据格式出错或给定的game_num的值与实际不符！");
		}
		return cfg;
	}

	/**
	 * 去除数据尾部的说明文字
	 * 
	 */
	public String firstToken(String str) {
		// Trims, then cuts at the first space: " size=120 bytes " becomes "size=120", so values
		// cannot hold spaces; a blank line becomes "", which later ends a section.
		str = str.trim();
		int idx = str.indexOf(" ");
		return idx > 0 ? str.substring(0, idx) : str;
	}

	/**
	 * 根据key查找value
	 */
	public String findValue(List<String> data, String key) {
		// Returns the text after the first '=' of the first line containing key=, or null when no
		// line does; with lines "url=a" and "size=9", key "size" gives "9".
		String value = "";
		boolean result = false;
		for (String d : data) {
			int in = d.indexOf(key + "=");
			if (in > -1) {
				result = true;
				value = d;
				break;
			}
		}
		if (result) {
			int idx = value.indexOf("=");
			return idx > 0 ? value.substring(idx + 1) : value;
		} else {
			return null;
		}
	}

	/**
	 * 取第一个=之后的内容
	 */
	public String valueAfterEquals(String str) {
		// Only the first '=' splits, so "url=a=b" gives "a=b"; since idx must be above 0, a line
		// starting with '=' or without one is returned unchanged.
		int idx = str.indexOf("=");
		if (idx > 0) {
			str = str.substring(idx + 1);
		}
		return str;
	}

	/**
	 * 对每行调用firstToken，结果不写回lines。
	 */
	public void normalizeLines() {
		for (String line : lines) {
			firstToken(line);
		}
	}

	/**
	 * 根据参数，读取数据段落。
	 */
	public ArrayList<String> readSection(String sectionName) {
		// Collection starts at any line containing [name] and ends at the first blank line, not at
		// the next header, so sections must be separated by blank lines. With lines "[plat0]",
		// "id=7" and "", the result is ["[plat0]", "7"]. An absent header gives an empty list, so
		// get(1) then throws.
		ArrayList<String> section = new ArrayList<String>();
		boolean inSection = false;
		for (String line : lines) {
			if (line.indexOf("[" + sectionName + "]") >= 0) {
				inSection = true;
			}
			if (inSection && line.trim().equals(""))// 空行
				break;
			if (inSection) {
				section.add(valueAfterEquals(line));
			}
		}
		return section;
	}

	/**
	 * Same bounds as readSection, but whole key=value lines are kept so findValue can locate keys
	 * by name.
	 */
	public ArrayList<String> readSectionRaw(String sectionName) {
		ArrayList<String> section = new ArrayList<String>();
		boolean inSection = false;
		for (String line : lines) {
			if (line.indexOf("[" + sectionName + "]") >= 0) {
				inSection = true;
			}
			if (inSection && line.trim().equals(""))// 空行
				break;
			if (inSection) {
				section.add(line);
			}
		}
		return section;
	}

	/*
	 * 读取配置文件
	 */
	public List<String> readFileLines(String fileName) {
		// Each line passes through firstToken before it is stored. A missing path or a directory
		// gives an empty list, and an IOException in the middle of reading returns the lines read
		// so far.
		List<String> list = new ArrayList<String>();
		File file = new File(fileName);
		if (file.isFile() && file.exists()) {
			System.out.println("******************** file  exist!");
			try {
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt;
				try {
					while ((lineTxt = bufferedReader.readLine()) != null) {
						list.add(firstToken(lineTxt));
					}
					bufferedReader.close();
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("已完全读入");
				}
			} catch (UnsupportedEncodingException e) {
				Logger.writeLog("[config] 0 file read fail！" + "\n" + e);
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				Logger.writeLog("[config] 1 file read fail！" + "\n" + e);
				e.printStackTrace();
			}
		} else {
			Logger.writeLog("[config] file not exist！" + "\n");
			System.out.println("file not exist!");
		}
		return list;
	}
}
