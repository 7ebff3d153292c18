/*
 * Keeps popular science rows in a greenDAO table and serves them in cumulative pages of LIMIT
 * rows. Rows flagged as top are excluded from the list.
 */
package com.alvitra.patient.greenDao.repository;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.PopularScience;
import com.alvitra.patient.greenDao.PopularScienceDao;

import java.util.List;

public class PopularScienceRepository {

    /**
     * Rows per page; getPopularSciencesBeforePk multiplies it by the page number.
     */
    public static final int LIMIT=20;

    public static void insertOrUpdate(PopularScience popularScience) {
        getPopularScienceDao().insertOrReplace(popularScience);
    }

    public static void clearPopularSciences() {
        getPopularScienceDao().deleteAll();
    }

    public static void deletePopularScienceWithId(long id) {
        getPopularScienceDao().delete(getPopularScienceForId(id));
    }

    public static List<PopularScience> getAllPopularSciences(){
        return getPopularScienceDao().loadAll();
    }
    
    public static PopularScience getPopularScienceForId(long id) {
        return getPopularScienceDao().load(id);
    }

    public static void insertInTx(Iterable<PopularScience> popularSciences){
        getPopularScienceDao().insertInTx(popularSciences);
    }

    public static void insertOrReplaceInTx(Iterable<PopularScience> popularSciences) {
        getPopularScienceDao().insertOrReplaceInTx(popularSciences);
    }

    private static PopularScienceDao getPopularScienceDao() {
        return MyApplication.getInstance().getDaoSession().getPopularScienceDao();
    }

    /**
     * Not offset paging: it returns the first pageNum*20 non-top rows, highest Id first, so page 3
     * returns 60 rows, pages 1 and 2 included.
     */
    public static List<PopularScience> getPopularSciencesBeforePk(int pageNum) {
        return getPopularScienceDao().queryBuilder().
                where(PopularScienceDao.Properties.IsTop.notEq(true)).
                orderDesc(PopularScienceDao.Properties.Id).
                limit(pageNum * LIMIT).
                build().list();
    }

}
