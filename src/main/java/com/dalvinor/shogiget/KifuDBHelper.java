/*
 * Stores downloaded game records in one SQLite table, kifu_table, and runs the app's queries and
 * updates on it. The open helper creates the full schema on a fresh install and adds missing
 * columns to older databases in onUpgrade. Every other method takes an SQLiteDatabase from the
 * caller, so opening and closing it stay with the caller. All three select methods return each row
 * as a String[] of the twelve columns in one fixed order, with numbers turned into text, so
 * callers read fields by position.
 */
package com.dalvinor.shogiget;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class KifuDBHelper extends SQLiteOpenHelper {
    //コンストラクタ
    public KifuDBHelper(Context c) {
        //第二引数(kifu.db)はデータベース名になる
        super(c, "kifu.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get every column at once and never run onUpgrade. url is unique, so there
        // is one record per url: inserting a second row with the same url fails, while updateKifu
        // rewrites the existing row by url.
        String sql = "create table kifu_table ("
                + " _id  integer primary key autoincrement not null,"
                + " type text not null,"
                + " url text unique not null,"
                + " kifu text not null,"
                + " favorite Integer not null default 0,"
                + " memo text,"
                + " zumenFlg Integer default 0,"
                + " zumenSetNum Integer default 0,"
                + " zumenRotationFlg Integer default 0,"
                + " senteLevel text,"
                + " goteLevel text,"
                + " date text not null"
                + " )";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //お気に入りカラム追加
        if(oldVersion <= 2){
            // SQLite allows adding a NOT NULL column only when it has a non-null default; existing
            // rows get 0.
            String sql = "alter table kifu_table add column favorite Integer not null default 0";
            db.execSQL(sql);
        }

        //メモカラム追加
        if(oldVersion <= 3){
            String sql = "alter table kifu_table add column memo text";
            db.execSQL(sql);
        }

        //図面関連カラム追加
        if(oldVersion <= 4){
            // Rows that existed before the upgrade get 0 in all three zumen columns.
            String sql = "alter table kifu_table add column zumenFlg Integer default 0";
            db.execSQL(sql);
            sql = "alter table kifu_table add column zumenSetNum Integer default 0";
            db.execSQL(sql);
            sql = "alter table kifu_table add column zumenRotationFlg Integer default 0";
            db.execSQL(sql);
        }

        //段級位カラム追加
        if(oldVersion <= 5){
            // Rows that existed before the upgrade get NULL for both levels, which the select
            // methods pass on as null elements in the array.
            String sql = "alter table kifu_table add column senteLevel text";
            db.execSQL(sql);
            sql = "alter table kifu_table add column goteLevel text";
            db.execSQL(sql);
        }
    }

    //SELECT 種別・キーワード検索
    public ArrayList<String[]> searcKifu(SQLiteDatabase db, String type, String keyWord,int sort,int listStart, int addCount) {

        // The order of these names does not shape the result, since readCursor looks each column
        // up by name.
        String[] columns = new String[]{"_id","type","url","kifu","favorite","memo","zumenFlg","zumenSetNum","zumenRotationFlg","senteLevel","goteLevel","date"};

        Cursor cursor = null;
        try {
            String orderByStr;

            //並び順 0：お気に入り順  それ以外:対局日時順
            if(sort == 0){
                orderByStr = "favorite DESC, date DESC";
            }else{
                orderByStr = "date DESC";
            }

            String whereStr = " type = ?";

            String[] args;
            // A null keyWord drops the url filter. Otherwise the keyword is wrapped in % so it can
            // match anywhere in the url, and any % or _ inside it also act as LIKE wildcards.
            if(keyWord != null){
                args = new String[]{type, "%"+keyWord+"%"};
                whereStr += " and url like ?";
            }else{
                args = new String[]{type};
            }

            String limitStr = null;

            // The limit string is "offset,count": listStart 20 and addCount 10 give "20,10", which
            // returns rows 21 to 30 of the ordered list. When addCount is 0 or below there is no
            // limit, and listStart is ignored.
            if(addCount > 0){
                limitStr = String.valueOf(listStart)+ "," +String.valueOf(addCount);
            }


            cursor = db.query("kifu_table", columns, whereStr, args, null, null,orderByStr,limitStr);

            // readCursor reads the whole cursor before the finally block closes it, so the
            // returned list stays usable.
            return readCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //Cursorから一覧取得
    public ArrayList<String[]> readCursor(Cursor cursor){
        ArrayList<String[]> results = new ArrayList<String[]>();

        int columnIndexId = cursor.getColumnIndex("_id");
        int columnIndexType = cursor.getColumnIndex("type");
        int columnIndexUrl = cursor.getColumnIndex("url");
        int columnIndexKifu = cursor.getColumnIndex("kifu");
        int columnIndexFavorite = cursor.getColumnIndex("favorite");
        int columnIndexMemo = cursor.getColumnIndex("memo");
        int columnIndexZumenFlg = cursor.getColumnIndex("zumenFlg");
        int columnIndexZumenSetNum = cursor.getColumnIndex("zumenSetNum");
        int columnIndexZumenRotationFlg = cursor.getColumnIndex("zumenRotationFlg");
        int columnIndexSenteLevel = cursor.getColumnIndex("senteLevel");
        int columnIndexGoteLevel = cursor.getColumnIndex("goteLevel");
        int columnIndexDate = cursor.getColumnIndex("date");

        while (cursor.moveToNext()) {
            int id = cursor.getInt(columnIndexId);
            String type = cursor.getString(columnIndexType);
            String url = cursor.getString(columnIndexUrl);
            String kifu = cursor.getString(columnIndexKifu);
            int favorite = cursor.getInt(columnIndexFavorite);
            String memo = cursor.getString(columnIndexMemo);
            int zumenFlg = cursor.getInt(columnIndexZumenFlg);
            int zumenSetNum = cursor.getInt(columnIndexZumenSetNum);
            int zumenRotationFlg = cursor.getInt(columnIndexZumenRotationFlg);
            String senteLeval = cursor.getString(columnIndexSenteLevel);
            String goteLevel = cursor.getString(columnIndexGoteLevel);
            String date = cursor.getString(columnIndexDate);

            // Array positions are 0 id, 1 type, 2 url, 3 kifu, 4 favorite, 5 memo, 6 zumenFlg, 7
            // zumenSetNum, 8 zumenRotationFlg, 9 senteLevel, 10 goteLevel and 11 date; searcKifuId
            // and searcKifuUrl build the same order.
            String[] result = {String.valueOf(id), type, url, kifu,String.valueOf(favorite),memo,String.valueOf(zumenFlg),String.valueOf(zumenSetNum),String.valueOf(zumenRotationFlg),senteLeval,goteLevel,date};
            results.add(result);
        }

        return results;
    }


    //SELECT 主キー検索
    public ArrayList<String[]> searcKifuId(SQLiteDatabase db, String id) {

        String[] columns = new String[]{"_id","type","url","kifu","favorite","memo","zumenFlg","zumenSetNum","zumenRotationFlg","senteLevel","goteLevel","date"};

        Cursor cursor = null;
        try {
            cursor = db.query("kifu_table", columns, "_id = ?", new String[]{id}, null, null, null);

            int columnIndexId = cursor.getColumnIndex("_id");
            int columnIndexType = cursor.getColumnIndex("type");
            int columnIndexUrl = cursor.getColumnIndex("url");
            int columnIndexKifu = cursor.getColumnIndex("kifu");
            int columnIndexFavorite = cursor.getColumnIndex("favorite");
            int columnIndexMemo = cursor.getColumnIndex("memo");
            int columnIndexZumenFlg = cursor.getColumnIndex("zumenFlg");
            int columnIndexZumenSetNum = cursor.getColumnIndex("zumenSetNum");
            int columnIndexZumenRotationFlg = cursor.getColumnIndex("zumenRotationFlg");
            int columnIndexSenteLevel = cursor.getColumnIndex("senteLevel");
            int columnIndexGoteLevel = cursor.getColumnIndex("goteLevel");
            int columnIndexDate = cursor.getColumnIndex("date");

            ArrayList<String[]> results = new ArrayList<String[]>();

            while (cursor.moveToNext()) {
                int id_num = cursor.getInt(columnIndexId);
                String type = cursor.getString(columnIndexType);
                String url = cursor.getString(columnIndexUrl);
                String kifu = cursor.getString(columnIndexKifu);
                int favorite = cursor.getInt(columnIndexFavorite);
                String memo = cursor.getString(columnIndexMemo);
                int zumenFlg = cursor.getInt(columnIndexZumenFlg);
                int zumenSetNum = cursor.getInt(columnIndexZumenSetNum);
                int zumenRotationFlg = cursor.getInt(columnIndexZumenRotationFlg);
                String senteLeval = cursor.getString(columnIndexSenteLevel);
                String goteLevel = cursor.getString(columnIndexGoteLevel);
                String date = cursor.getString(columnIndexDate);

                String[] result = {String.valueOf(id_num), type, url, kifu,String.valueOf(favorite),memo,String.valueOf(zumenFlg),String.valueOf(zumenSetNum),String.valueOf(zumenRotationFlg),senteLeval,goteLevel,date};
                results.add(result);

            }

            return  results;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    //SELECT URL検索
    public ArrayList<String[]> searcKifuUrl(SQLiteDatabase db, String url) {

        String[] columns = new String[]{"_id","type","url","kifu","favorite","memo","zumenFlg","zumenSetNum","zumenRotationFlg","senteLevel","goteLevel","date"};

        Cursor cursor = null;
        try {
            cursor = db.query("kifu_table", columns, "url = ?", new String[]{url}, null, null, null);

            int columnIndexId = cursor.getColumnIndex("_id");
            int columnIndexType = cursor.getColumnIndex("type");
            int columnIndexUrl = cursor.getColumnIndex("url");
            int columnIndexKifu = cursor.getColumnIndex("kifu");
            int columnIndexFavorite = cursor.getColumnIndex("favorite");
            int columnIndexMemo = cursor.getColumnIndex("memo");
            int columnIndexZumenFlg = cursor.getColumnIndex("zumenFlg");
            int columnIndexZumenSetNum = cursor.getColumnIndex("zumenSetNum");
            int columnIndexZumenRotationFlg = cursor.getColumnIndex("zumenRotationFlg");
            int columnIndexSenteLevel = cursor.getColumnIndex("senteLevel");
            int columnIndexGoteLevel = cursor.getColumnIndex("goteLevel");
            int columnIndexDate = cursor.getColumnIndex("date");

            ArrayList<String[]> results = new ArrayList<String[]>();

            while (cursor.moveToNext()) {
                int id_num = cursor.getInt(columnIndexId);
                String type = cursor.getString(columnIndexType);
                String urlWK = cursor.getString(columnIndexUrl);
                String kifu = cursor.getString(columnIndexKifu);
                int favorite = cursor.getInt(columnIndexFavorite);
                String memo = cursor.getString(columnIndexMemo);
                int zumenFlg = cursor.getInt(columnIndexZumenFlg);
                int zumenSetNum = cursor.getInt(columnIndexZumenSetNum);
                int zumenRotationFlg = cursor.getInt(columnIndexZumenRotationFlg);
                String senteLeval = cursor.getString(columnIndexSenteLevel);
                String goteLevel = cursor.getString(columnIndexGoteLevel);
                String date = cursor.getString(columnIndexDate);

                String[] result = {String.valueOf(id_num), type, urlWK, kifu,String.valueOf(favorite),memo,String.valueOf(zumenFlg),String.valueOf(zumenSetNum),String.valueOf(zumenRotationFlg),senteLeval,goteLevel,date};
                results.add(result);

            }

            return  results;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //kifuテーブル登録処理
    public void insertKifu(SQLiteDatabase db,String type,String url,String kifu,String senteLevel,String goteLevel,String date){
        // Only six columns are given: _id comes from autoincrement, favorite and the zumen columns
        // take their default 0, and memo stays NULL. execSQL throws if the url already exists.
        String sql = "insert into kifu_table (type,url,kifu,senteLevel,goteLevel,date) values(?,?,?,?,?,? )";
        db.execSQL(sql, new Object[]{String.valueOf(type), String.valueOf(url), String.valueOf(kifu), String.valueOf(senteLevel), String.valueOf(goteLevel), String.valueOf(date)});
    }


    //kifuテーブル更新処理
    public void updateKifu(SQLiteDatabase db,String type,String url,String kifu,String senteLevel,String goteLevel,String date){
        // Matches by url rather than _id and leaves favorite, memo and the zumen settings
        // untouched; if no row has that url, nothing changes and no error is raised.
        String sql = "update kifu_table set type = ?, kifu = ?, senteLevel = ?, goteLevel = ?, date = ? where url = ?";
        db.execSQL(sql, new Object[]{String.valueOf(type), String.valueOf(kifu), String.valueOf(senteLevel), String.valueOf(goteLevel), String.valueOf(date), String.valueOf(url)});
    }

    //favoriteカラム更新処理
    public void updateFavorite(SQLiteDatabase db,String id,int value){
        String sql = "update kifu_table set favorite = ? where _id = ?";
        // The value is stored as given, with no range check.
        db.execSQL(sql, new Object[]{value, String.valueOf(id)});
    }

    //memoカラム更新処理
    public void updateMemo(SQLiteDatabase db,String id,String memo){
        String sql = "update kifu_table set memo = ? where _id = ?";
        db.execSQL(sql, new Object[]{String.valueOf(memo), String.valueOf(id)});
    }

    //zumen関連カラム更新処理
    public void updateZumen(SQLiteDatabase db,String id,int zumenFlg,int zumenSetNum,int zumenRotationFlg){
        String sql = "update kifu_table set zumenFlg = ?, zumenSetNum = ?, zumenRotationFlg = ? where _id = ?";
        db.execSQL(sql, new Object[]{zumenFlg, zumenSetNum, zumenRotationFlg, String.valueOf(id)});
    }

    //kifuテーブル削除処理
    public void deleteKifu(SQLiteDatabase db,String id){
        // Deleting an unknown id changes nothing and raises no error.
        String sql = "delete from kifu_table where _id = ?";
        db.execSQL(sql, new Object[]{String.valueOf(id)});
    }

    //COUNT件数取得
    public long selectKifuCount(SQLiteDatabase db,String type,String keyWord){


        // Uses the same filter as searcKifu, without order or limit, so the count equals the
        // number of rows searcKifu can page through for that type and keyword.
        String whereStr = " type = ?";

        String[] args;
        if(keyWord != null){
            args = new String[]{type, "%"+keyWord+"%"};
            whereStr += " and url like ?";
        }else{
            args = new String[]{type};
        }

        return DatabaseUtils.queryNumEntries(db, "kifu_table", whereStr, args);
    }
}
