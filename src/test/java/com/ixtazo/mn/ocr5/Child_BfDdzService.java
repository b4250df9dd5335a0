package com.ixtazo.mn.ocr5;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bf counter service, named as the app names it (its result bridge dispatches on the simple
 * name), keeping each hand the worker hands it.
 */
public class Child_BfDdzService extends com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService {
    final List<String> hands = new ArrayList<>();

    @Override
    public void onResult(String sp) {
        synchronized (hands) {
            hands.add(sp);
        }
        super.onResult(sp);
    }
}
