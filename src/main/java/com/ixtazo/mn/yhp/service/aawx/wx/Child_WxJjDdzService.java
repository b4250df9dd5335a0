package com.ixtazo.mn.yhp.service.aawx.wx;

import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;

/** Child_TtDdzService's counter for this game: it reads the layout kept under this class's own name and looks for the bottom cards as "wx". */
public class Child_WxJjDdzService extends Child_TtDdzService {
    public Child_WxJjDdzService() {
        bottomGame = "wx";
    }
}
