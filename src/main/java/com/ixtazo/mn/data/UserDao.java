/*
 * Reads and writes rows of the userInfo table in the local SQLite database that UserDbHelper
 * creates, mapping each row to and from a UserInfo. The constructor opens the database once and
 * keeps it in a field that queryUser, insertUser and update all use, so close belongs after the
 * last of those calls. Column positions and names here must stay in step with the create statement
 * in UserDbHelper.
 */
package com.ixtazo.mn.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * @Description:
 * 信息表-数据库辅助管理器
 */
public class UserDao {
    private UserDbHelper dbHelper;
    private SQLiteDatabase database;

    private String userInfoTable = "userInfo";//表名
    private String userInfoTableName = "userInfo";//数据库名兼表名
    private String use01Table = "use01";//表名
    private String use01TableName = "use01";

    public UserDao(Context context){
        try{
            // The name doubles as the database file name, and version 1 is the number the helper
            // compares with the stored version to decide on a downgrade.
            dbHelper=new UserDbHelper(context,this.userInfoTableName,null,1);
            // If opening fails, the exception is only printed and the database field stays null.
            database = dbHelper.getWritableDatabase();
        }catch (Exception e){
            System.out.println("创建数据库异常："+e);
        }
    }

    public void close(){
        if(database != null){
            database.close();
        }
    }

    /**
     * 获取用户信息
     */
    public UserInfo queryUser(String userId){
        UserInfo user = new UserInfo();
        // The id is bound through the ? placeholder rather than joined into the SQL text.
        Cursor cursor = database.rawQuery("select * from  " + userInfoTableName + " where userid= ?", new String[]{userId});
        // Columns are read by position in the order of the create statement, from userid at 0 to
        // bail at 10. With no matching row the loop never runs, and a UserInfo with every field
        // null is returned. Because userid is the primary key, at most one row is copied.
        while (cursor.moveToNext()) {
            user.setUserId(cursor.getString(0));
            user.setAgentId(cursor.getString(1));
            user.setRoles(cursor.getString(2));
            user.setElderId(cursor.getString(3));
            user.setAgentName(cursor.getString(4));
            user.setCoins(cursor.getString(5));
            user.setMons(cursor.getString(6));
            user.setMonPost(cursor.getString(7));
            user.setMonGet(cursor.getString(8));
            user.setExpireTime(cursor.getString(9));
            user.setBail(cursor.getString(10));
        }
        cursor.close();
        return user;
    }

    /**
     * 插入用户信息
     */
    public void insertUser(UserInfo target){
        // Eleven placeholders fill every column in table order. userid is the primary key, so
        // inserting an id that already exists makes execSQL throw; callers can check hasUser first
        // and call update instead.
        database.execSQL("insert into "
                        +userInfoTableName+" values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{target.getUserId(),
                        target.getAgentId(),
                        target.getRoles(),
                        target.getElderId(),
                        target.getAgentName(),
                        target.getCoins(),
                        target.getMons(),
                        target.getMonPost(),
                        target.getMonGet(),
                        target.getExpireTime(),
                        target.getBail()
                });
    }

    /**
     * 检查是否存在
     */
    public boolean hasUser(String key){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //判断是否存在该账号
        Cursor cur = db.rawQuery("Select * from " + userInfoTableName + " where userid =? ", new String[]{key});
        // Only the row count matters here, and the cursor is closed on both paths.
        if (cur.getCount() > 0) {
            cur.close();
            return true;
        }
        cur.close();
        return false;
    }

    /**
     * 更新用户信息。
     */
    public void update(UserInfo target){
        // Every column except userid is overwritten, so a field left null in target becomes null
        // in the row. The id is bound last to match the placeholder in the where clause.
        database.execSQL("update "+userInfoTableName+" set " +
                        "agentid=?" +
                        ",roles=?" +
                        ",elderid=?" +
                        ",agentname=?" +
                        ",e_coins=?" +
                        ",e_mons=?" +
                        ",e_mon_post=?" +
                        ",e_mon_gett=?" +
                        ",expiretime=?" +
                        ",bail=?" +
                        " where userid=?",
                new Object[]{target.getAgentId(),
                        target.getRoles(),
                        target.getElderId(),
                        target.getAgentName(),
                        target.getCoins(),
                        target.getMons(),
                        target.getMonPost(),
                        target.getMonGet(),
                        target.getExpireTime(),
                        target.getBail(),
                        target.getUserId()});
    }
}
