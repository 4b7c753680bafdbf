/*
 * Checks the traffic screens reached from the drawer: the user's packages and total, claiming a
 * free package, ordering a paid plan, and how both offer lists handle failed replies. openTraffic
 * runs before each test, resets the Backend, signs in and opens trafficMainActivity, then waits
 * until its list shows the single registration package, so each test starts from a total of 200.
 * Rows are read through row, which takes a drawn child when one exists and otherwise builds the
 * view from the adapter. The Backend's quota and orders are read directly to confirm what the
 * server side recorded.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;



import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    /**
     * Set anew by openTraffic for each test; the helpers click its buttons and read its views.
     */
    private trafficMainActivity traffic;

    /** Signed in with the registration gift (200 characters); the traffic screen opened from the drawer's nav_0. */
    @Before
    public void openTraffic() throws Exception {
        TestSupport.freshBackend();
        MainInterfaceActivity main = TestSupport.openMain();
        TestSupport.drawerItem(main, R.id.nav_0);
        traffic = TestSupport.follow(main, trafficMainActivity.class);
        waitForList(traffic, R.id.listView, 1);
    }

    @Test
    public void trafficScreenShowsOwnPackagesAndTotal() {
        // Totals are shown as decimals, so 200 appears as 200.0.
        assertEquals("200.0", text(traffic, R.id.totalTraffic));
        View row = row(traffic, R.id.listView, 0);
        assertEquals("注册赠送免费套餐", text(row, R.id.traffic2_id));
        assertEquals(traffic.getString(R.string.activity73), text(row, R.id.traffic2_type));
        assertEquals("有效", text(row, R.id.traffic2_status));
    }

    @Test
    public void claimedFreePackageRaisesTotalAndSecondClaimGivesServerMessage() {
        networkFreeTrafficActivity free = claimFirstFree();
        // The offer screen finishes only after the claim succeeds, so the test waits for it.
        TestSupport.idleUntil("the claim", () -> free.isFinishing());
        assertEquals(free.getString(R.string.activity59), ShadowToast.getTextOfLatestToast());
        // The result is handed back by hand as RESULT_CANCELED with no data, and the traffic
        // screen is still expected to reload its list.
        shadowOf(traffic).receiveResult(free.getIntent(), Activity.RESULT_CANCELED, null);
        waitForList(traffic, R.id.listView, 2);
        // 200 plus the claimed package gives 1200.0, so the new-user package adds 1000.
        TestSupport.idleUntil("the new total", () -> "1200.0".equals(text(traffic, R.id.totalTraffic)));
        assertEquals("新用户免费套餐", text(row(traffic, R.id.listView, 1), R.id.traffic2_id));

        claimFirstFree();
        // A second claim of the same package is refused with the server's own message, and the
        // quota stays at 1200.
        TestSupport.idleUntil("the server's message", () -> "该套餐已领取过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1200, Backend.quota(TestSupport.TEL));
    }

    @Test
    public void paidPlanOrderStaysUnpaidAndPayGoesToWeChat() {
        traffic.findViewById(R.id.traffic_get).performClick();
        networkTrafficActivity plans = TestSupport.follow(traffic, networkTrafficActivity.class);
        // Four plans are listed, named with their position counted from 1.
        waitForList(plans, R.id.network_traffic, 4);
        for (int i = 0; i < 4; i++)
            assertEquals("流量套餐" + (i + 1), text(row(plans, R.id.network_traffic, i), R.id.traffic_name));
        // Row 1 is the second plan, priced at 30 yuan, and is the one bought below.
        assertEquals("¥30", text(row(plans, R.id.network_traffic, 1), R.id.traffic_price));

        row(plans, R.id.network_traffic, 1).findViewById(R.id.buy).performClick();
        payActivity pay = TestSupport.follow(plans, payActivity.class);
        assertEquals(pay.getString(R.string.pay1) + "流量套餐2", text(pay, R.id.pay_info));
        assertEquals("Amount: ¥30", text(pay, R.id.pay_money));
        Backend.User user = Backend.user(TestSupport.TEL);
        // Opening the pay screen creates the order before any payment, so the test waits for it to
        // reach the Backend.
        TestSupport.idleUntil("the order", () -> user.orders.size() == 1);
        Map<String, Object> order = user.orders.get(0);
        assertEquals("流量套餐2", order.get("package_name"));

        pay.findViewById(R.id.pay_payBtn).performClick();
        // the SDK takes the PayReq (type 5); WeChat is not installed, so nothing is paid
        TestSupport.idleUntil("the WeChat SDK", () -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(l -> l.msg.equals("sendReq, req type = 5")));
        // The order stays unpaid and the quota stays at 200.
        assertEquals(false, order.get("paid"));
        assertEquals(200, Backend.quota(TestSupport.TEL));
    }

    @Test
    public void offerListsThatFailCloseTheirDialogAndSaySo() {
        for (int status : new int[] {500, 200}) { // a server error, then a reply that is not JSON
            // A 500 reply must show network_wrong, while a 200 reply whose body is not JSON shows
            // network_check.
            int said = status == 500 ? R.string.network_wrong : R.string.network_check;
            failingListSaysSo(R.id.traffic_free, networkFreeTrafficActivity.class, "/api/getfreepackages", status, said);
            failingListSaysSo(R.id.traffic_get, networkTrafficActivity.class, "/api/getpackages", status, said);
        }
    }

    private void failingListSaysSo(int button, Class<? extends Activity> screen, String path, int status, int said) {
        // Cleared first so that a toast from the previous round cannot satisfy the wait below.
        ShadowToast.reset();
        Backend.fail(path, status);
        traffic.findViewById(button).performClick();
        TestSupport.follow(traffic, screen);
        TestSupport.idleUntil("the message", () -> traffic.getString(said).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog the offer screen opened must be closed once the failure is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens the free offers, checks that the single one is the new-user package and taps buy; the
     * caller waits for the outcome.
     */
    private networkFreeTrafficActivity claimFirstFree() {
        traffic.findViewById(R.id.traffic_free).performClick();
        networkFreeTrafficActivity free = TestSupport.follow(traffic, networkFreeTrafficActivity.class);
        waitForList(free, R.id.network_traffic, 1);
        assertEquals("新用户免费套餐", text(row(free, R.id.network_traffic, 0), R.id.traffic_name));
        row(free, R.id.network_traffic, 0).findViewById(R.id.buy).performClick();
        return free;
    }

    private static void waitForList(Activity a, int list, int rows) {
        ListView v = a.findViewById(list);
        TestSupport.idleUntil(rows + " rows", () -> v.getAdapter().getCount() == rows);
        // The adapter count changes once the reply is parsed, but the rows are laid out on a later
        // pass, hence the short clock move before the children are checked.
        TestSupport.later(100);
        assertTrue(v.getChildCount() > 0);
    }

    /** Row i as the list draws it: a shown row, or one the list would bind when scrolled to it. */
    private static View row(Activity a, int list, int i) {
        ListView v = a.findViewById(list);
        // Rows beyond the laid-out children are built from the adapter, with the same bound
        // content that scrolling to them would show.
        return i < v.getChildCount() ? v.getChildAt(i) : v.getAdapter().getView(i, null, v);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
