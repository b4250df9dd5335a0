package com.ixtazo.mn.core2;

import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.model.FontInfo;
import com.ixtazo.mn.model.KeyValue;
import com.ixtazo.mn.model.Layout;
import com.ixtazo.mn.model.PercentSet;
import com.ixtazo.mn.model.PlatformInfo;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.model.TextInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器配置（ConfigLoader 从 config_s.txt 解析，存于 MyApp.gameRepository）
 */
public class AppConfig {
	// [base]
	public String baseUrl;
	public Integer commonNum;
	public Integer platNum;
	public Integer menuNum;
	public Integer paidNum;
	public Integer gameNum;
	public String appVersion;
	public Integer mainadNum;
	public String notice;
	public String updateInfo;
	public String configVersion;
	public Integer configCount;
	public Integer bannerInterval;
	public String exchangeBanner;
	public String dataVersion;
	public String openSwitch;
	public String wechatSwitch;
	public Integer fullAdNum;
	public Integer adCount;
	public Integer adRate = 100;
	public String updateSwitch;
	public String serviceWechat;
	public String helpUrl;
	public String extraInfo;

	// 列表段落
	public ArrayList<DownloadEntry> downloadEntries = new ArrayList<DownloadEntry>();
	public ArrayList<FontInfo> bannerItems = new ArrayList<FontInfo>();
	public ArrayList<TextInfo> adList = new ArrayList<TextInfo>();
	public ArrayList<PercentSet> menus = new ArrayList<PercentSet>();
	public ArrayList<Layout> exchangeItems = new ArrayList<Layout>();
	public ArrayList<KeyValue> configList = new ArrayList<KeyValue>();
	public ArrayList<PlatformInfo> platforms = new ArrayList<PlatformInfo>();
	public ArrayList<ProjectInfo> projects = new ArrayList<ProjectInfo>();

	/**
	 * 游戏所属平台：按平台 id 查找
	 */
	public PlatformInfo parseCategory(String platformId) {
		for (PlatformInfo platform : platforms) {
			if (platform.id.equals(platformId)) {
				return platform;
			}
		}
		return null;
	}

	/**
	 * 游戏的兑换套餐：按 [menuN] 的标题查找
	 */
	public PercentSet parseManifest(String menuTitle) {
		for (PercentSet menu : menus) {
			if (menu.title.equals(menuTitle)) {
				return menu;
			}
		}
		return null;
	}

	/**
	 * 按游戏 id（[gameN] 的第一项）查找
	 */
	public ProjectInfo getGame(String gameId) {
		for (ProjectInfo project : projects) {
			if (project.path.equals(gameId)) {
				return project;
			}
		}
		return null;
	}

	/**
	 * 平台下的游戏
	 */
	public List<ProjectInfo> findGamesByPlatform(String platformId) {
		List<ProjectInfo> list = new ArrayList<ProjectInfo>();
		for (ProjectInfo project : projects) {
			if (project.category != null && project.category.id.equals(platformId)) {
				list.add(project);
			}
		}
		return list;
	}
}
