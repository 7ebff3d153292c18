/*
 * Switches the main screen between tab fragments through the activity's support FragmentManager.
 * show hides every other tab's fragment found by tag, then shows or creates the chosen one, all in
 * one transaction; deleteAll removes them all. Each enum title is both the label and the fragment
 * tag, so titles must stay distinct.
 */
package com.alvitra.patient.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.MallHomeFragment;
import com.alvitra.patient.fragment.ConversationListFragment;
import com.alvitra.patient.fragment.MyProfileFragment;
import com.alvitra.patient.fragment.SearchDoctorFragment;
import com.alvitra.patient.fragment.ServiceFragment;

/**
 * The main screen's five tabs. Each tab's fragment lives in R.id.main under its title as tag:
 * showing a tab hides the others and adds its fragment the first time.
 */
public class MenuManager {

    public enum MenuType {
        /**
         * The title doubles as the fragment tag, so changing it means fragments saved under the
         * old tag are no longer found.
         */
        SERVICE("服务"),
        FIND_DOCTORS("找医生"),
        COMMODITY_MALL("商城"),
        MESSAGE("消息"),
        PROFILE("我");

        private final String title;

        MenuType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    private FragmentManager fragmentManager;

    public MenuManager(FragmentActivity activity) {
        fragmentManager = activity.getSupportFragmentManager();
    }

    public void show(MenuType type) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Tabs with no fragment yet are skipped; only existing fragments other than the target are
        // hidden.
        for (MenuType other : MenuType.values()) {
            Fragment fragment = fragmentManager.findFragmentByTag(other.getTitle());
            if (fragment != null && other != type) {
                transaction.hide(fragment);
            }
        }
        Fragment fragment = fragmentManager.findFragmentByTag(type.getTitle());
        if (fragment == null) {
            // On the first visit the fragment is created and added under its tag, so later calls
            // find it instead of making another.
            transaction.add(R.id.main, createFragment(type), type.getTitle());
        } else {
            transaction.show(fragment);
        }
        // The hides and the add or show are committed together; commit posts the transaction
        // rather than running it at once.
        transaction.commit();
    }

    /**
     * Removes every tab's fragment, such as those restored with a recreated activity.
     */
    public void deleteAll() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (MenuType type : MenuType.values()) {
            Fragment fragment = fragmentManager.findFragmentByTag(type.getTitle());
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commit();
    }

    /**
     * PROFILE, and any type without its own case, gets MyProfileFragment.
     */
    private Fragment createFragment(MenuType type) {
        switch (type) {
            case SERVICE:
                return new ServiceFragment();
            case FIND_DOCTORS:
                return new SearchDoctorFragment();
            case COMMODITY_MALL:
                return new MallHomeFragment();
            case MESSAGE:
                return new ConversationListFragment();
            default:
                return new MyProfileFragment();
        }
    }
}
