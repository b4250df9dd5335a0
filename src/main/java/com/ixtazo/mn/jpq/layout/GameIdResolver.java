/*
 * Maps a platform name and game title to an internal game key, returning "无" for every pair except
 * the one matched below.
 */
package com.ixtazo.mn.jpq.layout;

import android.util.Log;

public class GameIdResolver {

	public static String resolveGameId(String gameType,
			String gameTitle) {
		String gameID = "无";
		// A null argument can make equals throw inside the try; the exception is then logged and
		// "无" is returned.
		try {
			if (gameType != "" && gameTitle !="") {
				if (gameType.equals("JJ比赛") && gameTitle.equals("经典斗地主")) {// 斗地主
					gameID = "JJ_JDDDZ";
				}
			}
		}catch(Exception e){
			Log.e("plat="+gameType , "game="+gameTitle);
			e.printStackTrace();
		}

		return gameID;

	}

}
