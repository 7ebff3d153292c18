/*
 * Stores timestamps keyed by a pk and a type string in the ObjectTs table. The lookups return an
 * empty ObjectTs rather than null, so callers can read or fill in a record without checking for
 * null. isShowArticleDot compares an article's timestamp against the stored one for that article
 * pk. When no stored value exists it falls back to the "TAG_FIRST_LAUNCH_APP" record.
 */
package com.alvitra.patient.greenDao.repository;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.ObjectTsDao;

import java.util.List;

public class ObjectTsRepository {


    public enum ObjectType {
        ART
    }

    public static void insertOrUpdate(ObjectTs objectTs) {
        getObjectTsDao().insertOrReplace(objectTs);
    }

    public static void clearObjectTses() {
        getObjectTsDao().deleteAll();
    }

    public static void deleteObjectTsWithId(long id) {
        getObjectTsDao().delete(getObjectTsForId(id));
    }

    public static List<ObjectTs> getAllObjectTses(){
        return getObjectTsDao().loadAll();
    }
    
    public static ObjectTs getObjectTsForId(long id) {
        return getObjectTsDao().load(id);
    }

    public static void insertInTx(Iterable<ObjectTs> objectTs){
        getObjectTsDao().insertInTx(objectTs);
    }

    private static ObjectTsDao getObjectTsDao() {
        return MyApplication.getInstance().getDaoSession().getObjectTsDao();
    }

    /**
     * The returned empty object has no id or ts set, so getTs may be null and saving it inserts a
     * new row.
     */
    public static ObjectTs getObjectTsForType(String type) {
        ObjectTs objectTs = getObjectTsDao().queryBuilder().where(ObjectTsDao.Properties.Type.eq(type)).limit(1).build().unique();
        if (objectTs == null) {
            objectTs = new ObjectTs();
        }
        return objectTs;
    }

    /**
     * Deletes every row of this type through raw SQL; SQLite column names are case-insensitive, so
     * "type" matches the TYPE column.
     */
    public static void deleteObjectTsForType(String type) {
        getObjectTsDao().getDatabase().delete("OBJECT_TS", "type = ?", new String[]{type});
    }


    public static ObjectTs getObjectByTsAndType(long pk,String type){
        ObjectTs objectTs = getObjectTsDao().queryBuilder().where(
                ObjectTsDao.Properties.Pk.eq(pk),
                ObjectTsDao.Properties.Type.eq(type)
        ).limit(1).build().unique();
        if (objectTs == null) {
            objectTs = new ObjectTs();
        }
        return objectTs;
    }

    /**
     * True when the article ts is the same as or newer than the stored ts. For example, stored 100
     * and article 150 gives true, while stored 200 gives false. With no stored or first-launch ts,
     * 0 is used, so any non-negative article ts gives true.
     */
    public static boolean isShowArticleDot(long pk,long articleTs) {
        long localArticleTs = getArticleTs(pk, ObjectType.ART.name());
        // 0 covers both a missing row and a row whose ts is null.
        if (0 == localArticleTs) {
            ObjectTs objectTs = getObjectTsForType("TAG_FIRST_LAUNCH_APP");
            if (objectTs.getTs() != null) {
                localArticleTs = objectTs.getTs();
            }
        }
        return (localArticleTs <= articleTs);
    }

    private static long getArticleTs(long pk,String type) {
        long ts = 0;
        ObjectTs objectTs = getObjectTsDao().queryBuilder().where(
                ObjectTsDao.Properties.Pk.eq(pk),
                ObjectTsDao.Properties.Type.eq(type)
        ).limit(1).build().unique();
        if (objectTs != null) {
            if (objectTs.getTs() != null) {
                ts = objectTs.getTs();
            }
        }
        return ts;
    }
}
