/*
 * Drives the invoice screens reached from the drawer's nav_7 against Backend: invoice titles,
 * mailing addresses, choosing paid orders to invoice, and the invoice record list. Each test
 * resets the backend, opens the main screen and follows into the invoice menu. Child screens are
 * reached with TestSupport.follow, and back() hands each finished child's result to its parent by
 * hand. Orders are bought and marked paid through direct HTTP calls that carry the app's saved
 * cookie, and Backend.user(TEL) exposes what the app sent to the server.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;



import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Invoice titles, mailing addresses, writing an invoice, invoice records; all from the drawer's nav_7. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
    /**
     * The account whose server-side titles, addresses, orders and invoices the tests read through
     * Backend.user.
     */
    private static final String TEL = TestSupport.TEL;
    /**
     * The invoice menu opened in setUp; each test starts from it.
     */
    private invoiecesActivity menu;

    @Before
    public void invoiceMenu() throws Exception {
        TestSupport.freshBackend();
        MainInterfaceActivity main = TestSupport.openMain();
        TestSupport.drawerItem(main, R.id.nav_7);
        menu = TestSupport.follow(main, invoiecesActivity.class);
    }

    @Test
    public void titlesAddEditDefaultDeleteAndKept() {
        // With no title saved, button 1 first asks for one; the dialog title is checked, and the
        // positive button leads to the title list.
        menu.findViewById(R.id.invoices_btn1).performClick();
        assertEquals(menu.getString(R.string.activity25), answer(DialogInterface.BUTTON_POSITIVE));
        invoiceTitleActivity titles = TestSupport.follow(menu, invoiceTitleActivity.class);
        String def = menu.getString(R.string.activity24);
        title(titles, titles.findViewById(R.id.invoicesAdd_btn), "甲公司", true);
        // Only a title saved as the default is sent to the server, so the first default title is
        // what makes defTitle appear.
        TestSupport.idleUntil("the default title sent", () -> Backend.user(TEL).defTitle != null);
        Map<String, Object> sent = Backend.user(TEL).titles.get(0);
        assertEquals(sent.get("titleid"), Backend.user(TEL).defTitle);
        // The order of the joined fields shows that form fields Edit1 to Edit6 map to title, tax
        // number, bank, account, phone and address.
        assertEquals("甲公司 91530000 工商银行 6222 0871-1234567 昆明", sent.get("title") + " " + sent.get("taxnum") + " "
                + sent.get("bank") + " " + sent.get("acount") + " " + sent.get("phone") + " " + sent.get("address"));
        TestSupport.idleUntil("the saved notice", () -> menu.getString(R.string.activity22).equals(ShadowToast.getTextOfLatestToast()));
        title(titles, titles.findViewById(R.id.invoicesAdd_btn), "乙公司", false);
        // The default title's name is shown with the activity24 text appended.
        assertEquals(List.of("甲公司" + def, "乙公司"), rows(titles, R.id.invoicesTitle_list, R.id.invoiceTitleName));
        // The second title, saved without the default box ticked, shows in the list but does not
        // reach the server.
        assertEquals(1, Backend.user(TEL).titles.size()); // a title that is not the default stays local

        // Editing row 1 and making it the default moves the mark off the first title; the edited
        // title is sent as a second server title and becomes defTitle.
        title(titles, row(titles, R.id.invoicesTitle_list, 1).findViewById(R.id.invoiceTitleEdit), "丙公司", true);
        assertEquals(List.of("甲公司", "丙公司" + def), rows(titles, R.id.invoicesTitle_list, R.id.invoiceTitleName));
        TestSupport.idleUntil("the new default sent", () -> Backend.user(TEL).titles.size() == 2
                && Backend.user(TEL).titles.get(1).get("titleid").equals(Backend.user(TEL).defTitle));

        // Deleting the first title after confirming leaves only the default one.
        row(titles, R.id.invoicesTitle_list, 0).findViewById(R.id.invoiceTitleDel).performClick();
        assertEquals(menu.getString(R.string.activity1), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of("丙公司" + def), rows(titles, R.id.invoicesTitle_list, R.id.invoiceTitleName));

        // Button 3 reopens the title list, which must still show the same single default title.
        menu.findViewById(R.id.invoices_btn3).performClick();
        invoiceTitleActivity again = TestSupport.follow(menu, invoiceTitleActivity.class);
        assertEquals(List.of("丙公司" + def), rows(again, R.id.invoicesTitle_list, R.id.invoiceTitleName));
        // With a title but no address, button 1 now asks for an address (activity26) and leads to
        // the address list.
        menu.findViewById(R.id.invoices_btn1).performClick();
        assertEquals(menu.getString(R.string.activity26), answer(DialogInterface.BUTTON_POSITIVE));
        TestSupport.follow(menu, addressActivity.class);
    }

    @Test
    public void addressWithRegionMissingFieldAndDefault() {
        menu.findViewById(R.id.invoices_btn4).performClick();
        addressActivity list = TestSupport.follow(menu, addressActivity.class);
        list.findViewById(R.id.addressAdd_btn).performClick();
        addressEditActivity edit = TestSupport.follow(list, addressEditActivity.class);
        type(edit, R.id.addressEdit_addr, "北京路1号");
        type(edit, R.id.addressEdit_name, "张三");
        type(edit, R.id.addressEdit_tel, TEL);
        edit.findViewById(R.id.addressEdit_save).performClick(); // no region yet
        // Saving is refused with the address9 toast, and the edit screen stays open.
        assertEquals(edit.getString(R.string.address9), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        edit.findViewById(R.id.addressEdit_choice).performClick();
        // The region picker is a ListView tagged JDCityPicker inside the latest dialog; each
        // click, made after a layout pass, picks the next level in the order province, city,
        // district.
        ListView picker = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("JDCityPicker");
        for (int i : new int[] {2, 0, 1}) { // 云南省, 昆明市, 盘龙区
            TestSupport.later(100);
            shadowOf(picker).performItemClick(i);
        }
        TextView region = edit.findViewById(R.id.addressEdit_choice);
        assertEquals("云南省昆明市盘龙区", region.getText().toString());
        // Ticking the default box makes this the default address, so it gets the default mark in
        // the list and is sent to the server.
        edit.findViewById(R.id.addressEditCheckBox).performClick();
        edit.findViewById(R.id.addressEdit_save).performClick();
        back(list, edit);
        // A list row joins the region and the street and appends the default mark.
        assertEquals(List.of("云南省昆明市盘龙区北京路1号（默认邮寄地址）"), rows(list, R.id.address_list, R.id.addressName));
        // The stored address carries the default flag too.
        assertTrue(new FileService(list).getAddress().get(0).getDefaultSetting());

        TestSupport.idleUntil("the default address sent", () -> Backend.user(TEL).defAddr != null);
        Map<String, Object> sent = Backend.user(TEL).addresses.get(0);
        assertEquals(sent.get("addressid"), Backend.user(TEL).defAddr);
        assertEquals("云南省昆明市盘龙区北京路1号 张三 " + TEL, sent.get("address") + " " + sent.get("name") + " " + sent.get("phone"));
        TestSupport.idleUntil("the saved notice", () -> menu.getString(R.string.activity6).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void writeInvoiceSelectTotalsAndSubmit() throws Exception {
        // A default title and address are written locally, so button 1 goes straight to the write
        // screen.
        saveDefaults();
        String first = paidOrder(2), second = paidOrder(3); // 流量套餐1 ¥10, 流量套餐2 ¥30

        menu.findViewById(R.id.invoices_btn1).performClick();
        writeInvoicesActivity write = TestSupport.follow(menu, writeInvoicesActivity.class);
        ListView orders = write.findViewById(R.id.write_invoice_listView);
        // The paid orders load asynchronously, so the test waits for both rows.
        TestSupport.idleUntil("the paid orders", () -> orders.getAdapter().getCount() == 2);
        assertEquals(List.of(write.getString(R.string.invoice_record1) + 10, write.getString(R.string.invoice_record1) + 30), rows(write, R.id.write_invoice_listView, R.id.write_invoice_price));
        assertEquals(write.getString(R.string.activity78) + first, ((TextView) row(write, R.id.write_invoice_listView, 0).findViewById(R.id.write_invoice_id)).getText());
        // Next with nothing ticked is refused with the activity76 toast.
        write.findViewById(R.id.write_invoice__next).performClick();
        assertEquals(write.getString(R.string.activity76), ShadowToast.getTextOfLatestToast());

        // totals reads as count then sum: one row gives 1 ¥10, select-all gives 2 ¥40 (10 + 30),
        // and unticking row 1 drops it back to 1 ¥10.
        tick(write, 0);
        assertEquals("1 ¥10", totals(write));
        write.findViewById(R.id.write_invoice_checkButton).performClick(); // select all
        assertEquals("2 ¥40", totals(write));
        tick(write, 1); // unticking one row turns select-all off but keeps the other row
        assertEquals("1 ¥10", totals(write));
        assertFalse(((CheckBox) write.findViewById(R.id.write_invoice_checkButton)).isChecked());
        assertTrue(((CheckBox) row(write, R.id.write_invoice_listView, 0).findViewById(R.id.write_invoice_listCheckBtn)).isChecked());

        write.findViewById(R.id.write_invoice__next).performClick();
        sendInvoicesActivity send = TestSupport.follow(write, sendInvoicesActivity.class);
        // The send screen shows the ticked sum together with the locally saved default title and
        // address.
        assertEquals("¥10 甲公司 云南省昆明市盘龙区北京路1号 张三 " + TEL, text(send, R.id.send_money) + " "
                + text(send, R.id.send_title) + " " + text(send, R.id.send_address));
        send.findViewById(R.id.send_send).performClick();
        // Submitting finishes the send screen with result code 301; once that result is handed
        // back, the write screen finishes as well.
        TestSupport.idleUntil("the submitted invoice", send::isFinishing);
        assertEquals(301, shadowOf(send).getResultCode());
        assertEquals(write.getString(R.string.activity61), ShadowToast.getTextOfLatestToast());
        back(write, send);
        assertTrue(write.isFinishing());
        // The invoice stored by the server names only the ticked first order.
        assertEquals(first, Backend.user(TEL).invoices.get(0).get("orders"));
        assertEquals(false, Backend.user(TEL).orders.get(1).get("invoiced")); // the unticked order stays open
    }

    @Test
    public void recordsListTheInvoiceMade() throws Exception {
        String id = paidOrder(3);
        api("invoice/" + id); // as the send screen submits it
        menu.findViewById(R.id.invoices_btn2).performClick();
        InvoicesRecordActivity records = TestSupport.follow(menu, InvoicesRecordActivity.class);
        ListView list = records.findViewById(R.id.invoice_record__listView);
        // The records load asynchronously, so the test waits for the single row.
        TestSupport.idleUntil("the invoice records", () -> list.getAdapter().getCount() == 1);
        View row = row(records, R.id.invoice_record__listView, 0);
        // The row shows the invoice id the server assigned, the price 30 of plan 3, and the type
        // and status texts.
        assertEquals(records.getString(R.string.invoice_record2) + Backend.user(TEL).invoices.get(0).get("invoice_id") + " "
                + records.getString(R.string.invoice_record1) + 30 + " " + records.getString(R.string.invoice_record7) + "普通发票 已申请",
                text(row, R.id.invoice_record_id) + " " + text(row, R.id.invoice_record_price) + " "
                        + text(row, R.id.invoice_record_type) + " " + text(row, R.id.invoice_record_status));
    }

    @Test
    public void failedCallsCloseTheDialogAndSaySo() throws Exception {
        saveDefaults();
        paidOrder(2);
        String wrong = menu.getString(R.string.network_wrong);
        for (int status : new int[] {500, 200}) { // an error status, then a reply that is not JSON
            // Backend.fail makes the named path answer with that status; in both rounds each
            // screen must show the network_wrong toast and close its loading dialog.
            Backend.fail("/api/getinvoice", status);
            menu.findViewById(R.id.invoices_btn1).performClick();
            TestSupport.follow(menu, writeInvoicesActivity.class);
            notice(wrong);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            Backend.fail("/api/showinvoice", status);
            menu.findViewById(R.id.invoices_btn2).performClick();
            TestSupport.follow(menu, InvoicesRecordActivity.class);
            notice(wrong);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // After Backend.fail(null, 0) the write screen loads its one paid order again.
        Backend.fail(null, 0);
        menu.findViewById(R.id.invoices_btn1).performClick();
        writeInvoicesActivity write = TestSupport.follow(menu, writeInvoicesActivity.class);
        TestSupport.idleUntil("the paid order", () -> ((ListView) write.findViewById(R.id.write_invoice_listView)).getAdapter().getCount() == 1);
        tick(write, 0);
        write.findViewById(R.id.write_invoice__next).performClick();
        sendInvoicesActivity send = TestSupport.follow(write, sendInvoicesActivity.class);
        // The submit call fails in the same two ways.
        for (int status : new int[] {500, 200}) {
            Backend.fail("/api/invoice/", status);
            send.findViewById(R.id.send_send).performClick();
            notice(wrong);
        }
        // After both failed submissions the send screen must still be open.
        assertFalse(send.isFinishing());
        api("logout"); // the server refuses the order list: its reason is shown
        menu.findViewById(R.id.invoices_btn1).performClick();
        TestSupport.follow(menu, writeInvoicesActivity.class);
        // The toast is the server's own message rather than network_wrong.
        notice("请先登录");
    }

    /** Waits for this toast, then forgets the toasts shown. */
    private static void notice(String text) {
        TestSupport.idleUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toasts makes the next notice wait for a new toast instead of matching this
        // one.
        ShadowToast.reset();
    }

    private void saveDefaults() {
        FileService files = new FileService(menu);
        // Of these fields, the send screen later shows only the title name and the address parts.
        files.saveInvoiceTitle(new ArrayList<>(List.of(new invoicesEntity("甲公司", "9153", null, "昆明", "0871", "工行", "6222", true))));
        addressEntity address = new addressEntity();
        address.setAddress1("云南省昆明市盘龙区");
        address.setAddress2("北京路1号");
        address.setName("张三");
        address.setTel(TEL);
        address.setDefaultSetting(true);
        // Saved as a single address with its default flag set.
        files.saveAddress(new ArrayList<>(List.of(address)));
    }

    /** Fills the title form opened by button (the fields after the title fixed), sets its default box, saves. */
    private static void title(invoiceTitleActivity list, View button, String title, boolean def) {
        button.performClick();
        invoiceEditActivity edit = TestSupport.follow(list, invoiceEditActivity.class);
        type(edit, R.id.invoice_Edit1, title);
        type(edit, R.id.invoice_Edit2, "91530000");
        type(edit, R.id.invoice_Edit3, "工商银行");
        type(edit, R.id.invoice_Edit4, "6222");
        type(edit, R.id.invoice_Edit5, "0871-1234567");
        type(edit, R.id.invoice_Edit6, "昆明");
        CheckBox box = edit.findViewById(R.id.invoice_Edit_CheckBox);
        // The box is clicked only when its state differs, because a click toggles it.
        if (box.isChecked() != def) box.performClick();
        edit.findViewById(R.id.invoice_Edit_save).performClick();
        back(list, edit);
    }

    /** Hands the finished child's result to its parent, as the framework does. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // receiveResult matches the child's intent against the parent's started requests, so the
        // child must be one the parent started.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Presses a button of the latest dialog and returns the dialog's title. */
    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(button).performClick();
        return title;
    }

    private static String paidOrder(int plan) throws Exception {
        // Buys the plan, takes the id of the newest order Backend recorded and marks it paid; the
        // write test's totals show plans 2 and 3 cost 10 and 30.
        api("purchaseorder/" + plan);
        List<Map<String, Object>> orders = Backend.user(TEL).orders;
        String id = (String) orders.get(orders.size() - 1).get("order_id");
        Backend.markPaid(id);
        return id;
    }

    /** A call to the stand-in with the app's saved session cookie. */
    private static void api(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://translate-service.example/api/" + path).openConnection();
        // Sends the cookie FileService saved for the app, so the call acts as the signed-in user;
        // any status other than 200 fails the test, and the body is read in full.
        c.setRequestProperty("Cookie", new FileService(RuntimeEnvironment.getApplication()).getCookie());
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    private static void tick(writeInvoicesActivity write, int i) {
        row(write, R.id.write_invoice_listView, i).findViewById(R.id.write_invoice_listCheckBtn).performClick();
    }

    private static String totals(writeInvoicesActivity write) {
        // The assertion message is the count text itself, so a failure shows what was on screen.
        String count = text(write, R.id.write_invoices_sumOfOrder);
        assertTrue(count, count.endsWith(write.getString(R.string.write_invoice_orders)));
        // Strips the write_invoice_orders suffix from the count and appends the sum, so a count of
        // 2 with a sum of ¥40 gives 2 ¥40.
        return count.substring(0, count.length() - write.getString(R.string.write_invoice_orders).length())
                + " " + text(write, R.id.write_invoices_sumOfMoney);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row i as shown, after a layout pass. */
    private static View row(Activity a, int list, int i) {
        // later(100) lets the list lay out first; getChildAt only covers rows on screen, so i is a
        // screen position, not an adapter position.
        TestSupport.later(100);
        return ((ListView) a.findViewById(list)).getChildAt(i);
    }

    private static List<String> rows(Activity a, int list, int textId) {
        // Collects the text of every row currently laid out, in screen order.
        TestSupport.later(100);
        ListView lv = a.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) out.add(text(lv.getChildAt(i), textId));
        return out;
    }
}
