/*
 * Stores usage-time records in SQLite, one row per user id, through UserDbHelper. The constructor
 * opens the writable database that every query below uses. Call close() when done.
 */
package com.ixtazo.mn.usetime;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtazo.mn.data.UserDbHelper;

public class AppUseTimeDao {
    private SQLiteDatabase database;
    private UserDbHelper dbHelper;
    private String dbName = "use01";
    private String tableName = "use01";//表名

    //数据库构造函数
    public AppUseTimeDao(Context context) {
        //创建数据库
        try {
            // The helper is given tableName as its database name. If opening fails, the error is
            // only printed and database stays null, so later calls throw.
            dbHelper = new UserDbHelper(context, tableName, null, 1);
            database = dbHelper.getWritableDatabase();//返回数据库
        } catch (Exception e) {
            System.out.println("创建数据库异常："+e);

        }
    }
    //根据用户id查询
    public AppUseTimeBean queryByUserId(String userId) {
        AppUseTimeBean appUseTimeBean = new AppUseTimeBean();
        Cursor cursor = null;
        try{
            String sql = "select * from  "+tableName+" where userid= ?";
            cursor = database.rawQuery(sql, new String[]{userId});
            while (cursor.moveToNext()) {
                appUseTimeBean.setUserId(cursor.getString(0));
                //将数据从数据库查出来存到AppUseTimeBean里面
                appUseTimeBean.setRoles(cursor.getString(1));
                appUseTimeBean.setInTime(cursor.getString(2));
                appUseTimeBean.setOutTime(cursor.getString(3));
                appUseTimeBean.setUpTime(cursor.getString(4));
                appUseTimeBean.setNotes(cursor.getString(5));
            }
        }catch (Exception e) {

        }

        if (cursor != null) {
            cursor.close();
        }

        return appUseTimeBean;
    }


    public void close() {
        if (database != null) {
            database.close();
        }
    }

    //数据库中插入数据
    public void insert(AppUseTimeBean appUseTimeBean) {
        String sql = "insert into " + tableName + " values(?,?,?,?,?,?)";
        database.execSQL(sql, new Object[]{appUseTimeBean.getUserId(), appUseTimeBean.getRoles(),
                appUseTimeBean.getInTime(),
                appUseTimeBean.getOutTime(), appUseTimeBean.getUpTime(), appUseTimeBean.getNotes()});
    }
    //数据库中更新数据
    public void update(AppUseTimeBean appUseTimeBean) {

        String sql = "update " + tableName + " set roles=?,intime=?,outime=?,uptime=?,notes=? where userid=?";
        database.execSQL(sql, new Object[]{appUseTimeBean.getRoles(), appUseTimeBean.getInTime(),
                appUseTimeBean.getOutTime(), appUseTimeBean.getUpTime(), appUseTimeBean.getNotes(), appUseTimeBean.getUserId()});
    }

    //判定指定的用户是否待在数据表里面
    public boolean exists(String userid) {
        String clm="userid";
        String sql = "Select * from " + tableName + " where " + clm + " =? " ;
        // The cursor is closed on both branches before returning.
        Cursor cursor = database.rawQuery(sql, new String[]{userid});

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }

    }

}
