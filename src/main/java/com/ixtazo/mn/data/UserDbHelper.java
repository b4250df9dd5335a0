/*
 * Defines the schema of two tables, userInfo and use01, and relies on the SQLiteOpenHelper
 * lifecycle to create them on first open. onCreate runs both create statements. onDowngrade drops
 * whichever tables exist and then calls onCreate, so existing rows are lost. onUpgrade only logs
 * the two versions and leaves the tables as they are.
 */
package com.ixtazo.mn.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @Description:
 * 用户账号数据库辅助类
 */
public class UserDbHelper  extends SQLiteOpenHelper{
    private Context context;

    private static String userInfoTableName="userInfo";/*表名*/
    /**
     * Every column is text. UserDao reads columns by position, so reordering them here changes
     * what each index returns there.
     */
    public static final String createUserInfoSql = "create table "+userInfoTableName+
            " (userid text primary key " +//用户id
            ", agentid text" +
            ", roles text" +//角色
            ", elderid text" +//上级id
            ", agentname text" +
            ", e_coins text" +
            ", e_mons text" +
            ",e_mon_post text" +
            ",e_mon_gett text" +
            ",expiretime text" +//过期时间
            ",bail text" +
            ")";

    private static String use01TableName="use01";/*表名*/
    public static final String createUse01Sql = "create table "+use01TableName+
            " (userid text primary key " +// 登录id
            ", roles text" +// 登录时角色
            ", intime text" +// 登录时间
            ", outime text" +// 登出时间
            ", uptime text" +// 修改时间
            ", notes text" +// 说明
            " )";

    public UserDbHelper(Context context,String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context=context;
    }

    /*删除表*/
    public void dropTable(SQLiteDatabase database,String tableName){
        // Checking first keeps a plain drop table statement from failing when the table is absent.
        if(!tableExists(database,tableName)){
            return;
        }
        database.execSQL("drop table "+tableName);
    }

    /*表是否存在*/
    public boolean tableExists(SQLiteDatabase database,String table) {

        if (table == null) {
            return false;
        }
        Cursor cursor;
        boolean tableExists=false;
        try {
            //通过查询SQLITE_MASTER这张系统生成的表,来查找相应表名的表是否存在
            String countTable = "select name from sqlite_master where type='table';";
            cursor = database.rawQuery(countTable, null);
            ///循环遍历
            while (cursor.moveToNext()){
                //比较表名
                String tableName=cursor.getString(0);
                Log.e("表名打印：",tableName);
                if(tableName.equals(table)){
                    tableExists=true;
                }
            }
        }catch (Exception e){

        }
        // Stays false when table is null, when no name matches, or when the query throws.
        return tableExists;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createUserInfoSql);
        db.execSQL(createUse01Sql);
        Log.e("数据库","新建");
    }

    //降级时删除并重建表
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("数据库版降级","老版本："+oldVersion+",新版本："+newVersion);
        // Both drops run before onCreate, so its create table statements never meet tables that
        // already exist.
        dropTable(db,userInfoTableName);
        dropTable(db,use01TableName);
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("数据库升级","老版本："+oldVersion+",新版本："+newVersion );
    }

}
