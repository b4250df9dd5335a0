package com.ixtazo.mn.yhp.service.actself.jlkj;

import com.ixtazo.mn.yhp.service.adz.fcgg.Child_Fcgg_WskService;

/** Child_Fcgg_WskService's counter for this game: it reads the layout kept under this class's own name. */
public class Child_Jlkj_wskService extends Child_Fcgg_WskService {
}
