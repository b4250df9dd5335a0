// Stand-in for the tangguna SearchBox library (not served by a Maven registry): what the search
// box reports to its host.
package com.tangguna.searchbox.library.callback;

import java.util.ArrayList;

public interface onSearchCallBackListener {
    void Search(String str);

    void Back();

    void ClearOldData();

    void SaveOldData(ArrayList<String> AlloldDataList);
}
