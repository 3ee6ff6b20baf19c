package com.jalvarel.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：登录用户(user_info)、新手提示(experience)、租用车辆(car_info)。
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "liabar.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// isLogin: '0' 已登录, '1' 已退出
		db.execSQL("CREATE TABLE IF NOT EXISTS user_info ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "userId TEXT,shareUrl TEXT,isUseInviteCode TEXT,isShowShare TEXT,inviteCode TEXT,"
				+ "username TEXT,password TEXT,balance TEXT,imgUrl TEXT,"
				+ "isLogin TEXT DEFAULT '1',isSavePass TEXT DEFAULT '0',"
				+ "token TEXT,tokenTime TEXT,nick TEXT,name TEXT,"
				+ "status INTEGER DEFAULT 0,deposit TEXT)");
		// 新手提示，'0' 未显示
		db.execSQL("CREATE TABLE IF NOT EXISTS experience ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "menu_first TEXT DEFAULT '0',blue_first TEXT DEFAULT '0')");
		db.execSQL("INSERT INTO experience(menu_first,blue_first) VALUES('0','0')");
		db.execSQL("CREATE TABLE IF NOT EXISTS car_info ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "username TEXT,carId TEXT,orderId TEXT,bluetoothId TEXT,"
				+ "blueAddress TEXT,bluePwd TEXT,isFirst TEXT DEFAULT '0')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 查询，出错时返回空游标（不返回null）
	 */
	public Cursor querySql(String sql) {
		try {
			return getReadableDatabase().rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			return new MatrixCursor(new String[] { "_id" });
		}
	}

	/**
	 * 执行增删改
	 */
	public void execSql(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
