/*
 * Static helpers reach StepDao through the application's common session on every call, then wrap
 * its insert, load, delete and query methods for Step rows. getTopOneStepByDate keeps one Step per
 * date. It returns a new unsaved Step when none exists and deletes the extras when several do.
 */
package com.alvitra.patient.greenDao.common.repository;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.common.Step;
import com.alvitra.patient.greenDao.common.StepDao;

import java.util.List;

public class StepRepository {

    public static final String STEP = "step_";
    public static final String STEP_OFFSET_DATE = "step_offset_date";

    public static void insertOrUpdate(Step t) {
        getStepDao().insertOrReplace(t);
    }

    public static void clearSteps(){
        getStepDao().deleteAll();
    }

    public static void deleteStepWithId(long id) {
        getStepDao().delete(getStepForId(id));
    }

    public static List<Step> getAllSteps(){
        return getStepDao().loadAll();
    }

    public static Step getStepForId(long id) {
        return getStepDao().load(id);
    }

    public static void insertInTx(Iterable<Step> entities) {
        getStepDao().insertInTx(entities);
    }

    private static StepDao getStepDao(){
        return MyApplication.getInstance().getCommonSession().getStepDao();
    }

    private static void deleteStepsForTypeWithoutId(String date, long id) {
        // The id is formatted into the SQL and the date is bound as a parameter. This removes
        // every row with that date except the one whose _id equals id.
        String sql = String.format("delete from %s where %s = ? and _id != %d", "STEP", StepDao.Properties.Date.columnName, id);
            getStepDao().getDatabase().execSQL(sql, new Object[]{date});
    }

    public static Step getTopOneStepByDate(String date, String type) {
        Step targetT = null;
        List<Step> cList = getStepDao().queryBuilder().where(StepDao.Properties.Date.eq(date)).list();
        if (cList == null) {
            targetT = new Step(type);
        } else {
            if (cList.size() == 0 || cList.isEmpty()) {
                targetT = new Step(type);
            } else {
                if (cList.size() == 1) {
                    getStepDao().refresh(cList.get(0));
                    targetT = cList.get(0);
                } else {
                    // With several rows for one date, the first returned row is kept and the rest
                    // are deleted. For example, three rows leave one, and that one is returned
                    // without a refresh.
                    deleteStepsForTypeWithoutId(date, cList.get(0).getId());
                    targetT = cList.get(0);
                }
            }
        }
        return targetT;
    }

    public static int getTotalCount() {
        // Counts the rows whose step column is not the string "0".
        return (int)getStepDao().queryBuilder().where(StepDao.Properties.Step.notEq("0")).count();
    }
}
