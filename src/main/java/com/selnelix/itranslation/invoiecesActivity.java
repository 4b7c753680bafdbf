/*
 * Invoice menu screen that sends the user to write an invoice, or to the invoice record, invoice
 * title or address lists. onCreate applies any saved locale, inflates the layout, has initUI look
 * up the buttons, then attaches a click handler to each. Writing an invoice is gated: the handler
 * reads the stored titles and addresses through FileService and, unless both have a default entry,
 * offers to open the screen where one can be set. Every screen is started with the same request
 * code, 36866.
 */
package com.selnelix.itranslation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

public class invoiecesActivity extends AppCompatActivity {
    private TextView writeInvoiceBtn, recordsBtn, titlesBtn,addressesBtn;
    private ImageButton back;
    private DisplayMetrics metrics;
    private Resources resources;
    private Configuration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same locale override as the title screen: a non-empty tag saved under "local" replaces
        // the resource locale. It has to happen before setContentView so the layout inflates with
        // that locale's strings.
        SharedPreferences spf = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        String local = spf.getString("local", "");
        if (local != null && local.length() > 0) {
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            Locale locale = Locale.forLanguageTag(local);
            config.setLocale(locale);
            resources.updateConfiguration(config, metrics);
        }
        setContentView(R.layout.ivoices_layout);
        // initUI fills in the button fields, so it must run before any setOnClickListener call
        // below.
        initUI();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });
        writeInvoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are read fresh on every click, so defaults set in the title or
                // address screens since the last visit are taken into account.
                FileService fileService = new FileService(invoiecesActivity.this);
                ArrayList<invoicesEntity> titles = fileService.getInvoiceTitle();
                ArrayList<addressEntity> addresses = fileService.getAddress();
                boolean hasDefaultTitle = false;
                boolean hasDefaultAddress = false;
                // Each flag becomes true if any entry is marked default; an empty list leaves it
                // false.
                for (int i = 0; i < titles.size(); i++) {
                    if (titles.get(i).getDefaultSetting()) {
                        hasDefaultTitle = true;
                    }
                }
                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).getDefaultSetting()) {
                        hasDefaultAddress = true;
                    }
                }
                // The title check comes first, so when both defaults are missing only the title
                // prompt appears. For example, with two titles, neither of them default, and one
                // default address, the user is offered the title list.
                if (!hasDefaultTitle){
                    AlertDialog.Builder builder = new AlertDialog.Builder(invoiecesActivity.this);
                    builder.setTitle(R.string.activity25)
                            .setPositiveButton(R.string.activity3, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(invoiecesActivity.this, invoiceTitleActivity.class);
                                    // Confirming opens the title list, where the user can mark a
                                    // default; cancelling just closes the dialog.
                                    startActivityForResult(intent, 36866);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                                }
                            })
                            .setNegativeButton(R.string.activity4, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }else if(!hasDefaultAddress){
                    AlertDialog.Builder builder = new AlertDialog.Builder(invoiecesActivity.this);
                    builder.setTitle(getString(R.string.activity26))
                            .setPositiveButton(getString(R.string.activity3), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(invoiecesActivity.this, addressActivity.class);
                                    startActivityForResult(intent, 36866);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                                }
                            })
                            .setNegativeButton(getString(R.string.activity4), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }else {
                    // Both defaults exist, so the invoice form opens directly.
                    Intent intent = new Intent(invoiecesActivity.this, writeInvoicesActivity.class);
                    startActivityForResult(intent, 36866);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                }
            }
        });
        recordsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(invoiecesActivity.this, InvoicesRecordActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
        titlesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(invoiecesActivity.this, invoiceTitleActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
        addressesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(invoiecesActivity.this, addressActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
    }


    /**
     * Looks up the back button and the four menu entries by id in ivoices_layout.
     */
    public void initUI() {
        back = findViewById(R.id.invoices_back);
        writeInvoiceBtn = findViewById(R.id.invoices_btn1);
        recordsBtn = findViewById(R.id.invoices_btn2);
        titlesBtn = findViewById(R.id.invoices_btn3);
        addressesBtn = findViewById(R.id.invoices_btn4);
    }
}
