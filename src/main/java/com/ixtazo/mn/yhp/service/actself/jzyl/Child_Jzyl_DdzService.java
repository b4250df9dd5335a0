package com.ixtazo.mn.yhp.service.actself.jzyl;

import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_DdzService;

/** Child_Kele_DdzService's counter for this game: it reads the layout kept under this class's own name. */
public class Child_Jzyl_DdzService extends Child_Kele_DdzService {
}
