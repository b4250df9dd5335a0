package com.ixtazo.mn.yhp.service.actself.jzyl;

import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_ZgzService;

/** Child_Dtpq_ZgzService's counter for this game: it reads the layout kept under this class's own name. */
public class Child_Jzyl_ZgzService extends Child_Dtpq_ZgzService {
}
