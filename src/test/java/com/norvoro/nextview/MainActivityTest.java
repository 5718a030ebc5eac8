/*
 * Robolectric tests of MainActivity's tabs, tile grid, list download, drawer, key focus and about
 * screen. Most tests start the activity as the splash does, with a three-stream list whose News
 * and Sports categories interleave, then switch ViewPager2 pages and read the titles of the tiles
 * the RecyclerView has laid out. The download test uses TestSupport's server, its channel fixture
 * and waitUntil, polling for the result instead of idling the looper once. The helpers idle the
 * main looper after acting, so posted work finishes before the assertions.
 */
package com.norvoro.nextview;

import static android.os.Looper.getMainLooper;
import static com.norvoro.nextview.TestSupport.CHANNELS;
import static com.norvoro.nextview.TestSupport.serve;
import static com.norvoro.nextview.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gamma is in News, so the News tab holds Alpha and Gamma in list order, and the Sports tab
     * holds only Beta, whose position in the whole list is 1.
     */
    static ArrayList<Stream> streams() {
        return new ArrayList<>(List.of(new Stream(0, "", "Alpha", "http://tv/a", "News"),
                new Stream(1, "", "Beta", "http://tv/b", "Sports"),
                new Stream(2, "", "Gamma", "http://tv/c", "News")));
    }

    /** Started as the splash starts it, with the list as "dataList". */
    private static MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("dataList", streams());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * Without smooth scrolling the page is in place after a single idle; ViewPager2's fragment
     * adapter tags each page's fragment "f" plus its item id, which by default is the position.
     */
    private static RecyclerView page(MainActivity main, int position) {
        ((ViewPager2) main.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        shadowOf(getMainLooper()).idle();
        return ((MainActivity.StreamListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("f" + position)).getRecyclerView();
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Titles are taken in the order of the children the grid has attached.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    private static List<String> tabs(MainActivity main) {
        TabLayout tabLayout = main.findViewById(R.id.tabLayout);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) tabs.add(tabLayout.getTabAt(i).getText().toString());
        return tabs;
    }

    @Test
    public void tabsAreAllThenSortedCategoriesEachWithItsTiles() {
        MainActivity main = start();
        // "All" comes first, then the categories in sorted order.
        assertEquals(List.of("All", "News", "Sports"), tabs(main));
        assertEquals(List.of("Alpha", "Beta", "Gamma"), titles(page(main, 0)));
        assertEquals(List.of("Alpha", "Gamma"), titles(page(main, 1)));
        assertEquals(List.of("Beta"), titles(page(main, 2)));
    }

    @Test
    public void toastsWhenAVpnIsUp() {
        // The VPN is marked up before the activity starts, so its check sees that state.
        TestSupport.vpnUp();
        start();
        assertEquals("VPN Connected: true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridHasFourColumnsOnAPortraitPhoneAndEightOnTv() {
        // The first activity starts on the default portrait phone and must have 4 columns; after
        // FEATURE_LEANBACK is set, a newly started one must have 8.
        assertEquals(4, ((GridLayoutManager) page(start(), 0).getLayoutManager()).getSpanCount());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(8, ((GridLayoutManager) page(start(), 0).getLayoutManager()).getSpanCount());
    }

    @Test
    public void withoutAListDownloadsItAndToastsWhenThatFails() throws Exception {
        // With no dataList extra and no server running yet, the download fails and must toast.
        MainActivity failing = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error loading streams", ShadowToast.getTextOfLatestToast());

        // The server serves the channel fixture at /channels.json and is stopped in finally, with
        // no delay, even when an assertion fails.
        HttpServer server = serve(Map.of("/channels.json", CHANNELS));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The loading layout must show straight after setup, before the download finishes.
            assertEquals(View.VISIBLE, main.findViewById(R.id.loadingLayout).getVisibility());
            waitUntil(() -> main.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, main.findViewById(R.id.loadingLayout).getVisibility());
            assertEquals(List.of("All", "News", "Sports"), tabs(main));
            assertEquals(List.of("Alpha", "Beta", "Gamma"), titles(page(main, 0)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tileOpensThePlayerWithItsPlaceInTheWholeList() {
        MainActivity main = start();
        // Page 2 is Sports, whose only tile is Beta; the intent must carry position 1, Beta's
        // place in the whole list, and all three streams rather than just that page's one.
        page(main, 2).getChildAt(0).performClick();

        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://tv/b", player.getStringExtra("url"));
        assertEquals("Beta", player.getStringExtra("title"));
        assertEquals(1, player.getIntExtra("position", -1));
        assertEquals("Sports", player.getStringExtra("category"));
        assertEquals(3, ((ArrayList<Stream>) player.getSerializableExtra("dataList")).size());
    }

    /** Robolectric draws no frames: the drawer's slide is run to its end here. */
    private static boolean pressHomeAndSettle(MainActivity main, DrawerLayout drawer) {
        // android.R.id.home is the toolbar's home button; the first press opens the drawer and the
        // next closes it, and the result is the drawer's state after settling.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void homeTogglesTheDrawerWhoseItemsOpenAboutAndExit() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(pressHomeAndSettle(main, drawer));
        assertFalse(pressHomeAndSettle(main, drawer));

        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction with flags 0 runs the item's action as a tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_item_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_item_exit, 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void dpadDownOnTheTabStripFocusesTheFirstTile() {
        MainActivity main = start();
        RecyclerView grid = page(main, 1);
        View tabStrip = main.findViewById(R.id.tabLayout);
        assertTrue(tabStrip.requestFocus());

        // Only the down event is sent; focus must land on the News page's first tile, Alpha.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(getMainLooper()).idle();
        assertSame(grid.getChildAt(0), main.getWindow().getDecorView().findFocus());
    }

    @Test
    public void aboutShowsNameVersionBuildDateAndCompany() {
        MainActivity main = start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_item_about, 0);
        // The intent the menu started is fed to a new AboutActivity, so it runs as the menu
        // launched it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertEquals("NextView", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
        // Only the yyyy-MM-dd shape is checked, as the value depends on the day the build ran.
        assertTrue(((TextView) about.findViewById(R.id.tv_build_date)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));
        // The company line is compared with the string resource, not a literal.
        assertEquals(about.getString(R.string.company_xyz), ((TextView) about.findViewById(R.id.tv_company_text)).getText().toString());
    }
}
