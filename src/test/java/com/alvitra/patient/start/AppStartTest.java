/*
 * Drives the app from its launcher through Robolectric against the server that WithStandInServer
 * provides. One test checks that a fresh start lands on LoginMobileActivity. The other logs in
 * with Screens.loginToMain, starts again from the launcher to see the login kept, and walks the
 * five bottom tabs. Both tests begin from Screens.freshStart, run before each of them.
 */
package com.alvitra.patient.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.LoginMobileActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.menu.MenuManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * The app's start as its user meets it, against the stand-in server: the splash, then the screen it
 * chooses; a login on that screen, then the main screen and each of its five tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends WithStandInServer {

    @Before
    public void freshStart() {
        Screens.freshStart();
    }

    @Test
    public void aFreshStartShowsTheSplashThenTheLoginScreen() {
        Activity login = Screens.startFromLauncher();
        // The message is the activity's string form, so a failure names the screen that was
        // actually reached.
        assertTrue(String.valueOf(login), login instanceof LoginMobileActivity);
    }

    @Test
    public void aLoggedInPatientReachesTheMainScreenAndEachTabShowsTheServersData() {
        // the patient that the server's seed data holds, with its password
        assertTrue(Screens.loginToMain() instanceof MainActivity);

        // the next start finds the patient logged in
        Activity main = Screens.startFromLauncher();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // each tab, with something the server holds for it: a doctor, a product, a conversation, the name
        String[] seen = {"值班室提问", "王建国", "复合维生素片 60片", "李秀英", "刘洋"};
        // The tab views, the seen texts and MenuManager.MenuType.values() are matched by index i,
        // so adding or reordering a menu type means reordering all three; e.g. i = 2 clicks
        // R.id.layout2, looks for the fragment tagged with values()[2]'s title and expects 复合维生素片
        // 60片.
        int[] tabs = {R.id.layout0, R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // Gives the tab time to load its data before its texts are read.
            Screens.settle(1000);
            List<String> texts = Screens.show(main);
            // The fragment is looked up by the menu type's title used as its tag, and it must also
            // be visible, so a tab that exists only behind another fails.
            Fragment tab = ((FragmentActivity) main).getSupportFragmentManager()
                    .findFragmentByTag(MenuManager.MenuType.values()[i].getTitle());
            assertTrue(MenuManager.MenuType.values()[i].getTitle(), tab != null && tab.isVisible());
            // Matches on the joined list's string form, so the seen text may be part of any one
            // shown text.
            assertTrue(texts.toString(), texts.toString().contains(seen[i]));
        }
    }
}
