package com.dalvinix.homebrite.bll.helpers;

import java.util.ArrayList;

class ScalarQueryListener implements DB.OnSendDatabaseQueryListener<ArrayList<String>> {
    String sql;
    DB db;

    @Override
    public ArrayList<String> perform(DB.QueryTask t) {
        String result = db.queryScalar(sql);
        ArrayList<String> results = new ScalarResultList(this, result);
        // If result was obtained with at least one result, update success flag
        t.setSuccess(!(null == result || null == results || results.size() <= 0));
        return results;
    }
}
