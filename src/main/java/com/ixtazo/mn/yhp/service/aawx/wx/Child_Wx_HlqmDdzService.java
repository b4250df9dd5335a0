package com.ixtazo.mn.yhp.service.aawx.wx;

import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_DdzService;

/** Child_Kele_DdzService's counter for this game: it reads the layout kept under this class's own name. */
public class Child_Wx_HlqmDdzService extends Child_Kele_DdzService {
}
