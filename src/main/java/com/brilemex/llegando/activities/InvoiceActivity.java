/*
 * Shows the documents of one package and opens the downloaded ones. onCreate reads the package and
 * the header texts from the Intent extras and styles the toolbar. showDocuments then loads the
 * package's stored documents for the current route and adds one button per document. A click goes
 * to openDocument, which either says the file is not downloaded yet or hands it to a PDF viewer
 * through a content URI.
 */
package com.brilemex.llegando.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.data.DocumentUrl;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.data.PDFModel;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;

import java.util.List;

/**
 * Lists the documents of one package. A downloaded document opens in the phone's PDF viewer; one
 * not downloaded yet says so.
 */
public class InvoiceActivity extends BaseActivity {

    private ItineraryPackage pack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        // pack must be present, because showDocuments reads pack.itinerary_item_id at the end of
        // onCreate.
        pack = getIntent().getParcelableExtra("package");

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The empty action bar title leaves toolbar_title as the only visible title.
            actionBar.setTitle("");
        }
        Style.toolbar(toolbar, sessionData);
        View back = toolbar.findViewById(R.id.toolbar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> onBackPressed());

        ((TextView) findViewById(R.id.invoice_subtitle)).setText(getIntent().getStringExtra("subtitle"));
        ((TextView) findViewById(R.id.invoice_contact_name)).setText(getIntent().getStringExtra("contact_name"));

        showDocuments();
    }

    /**
     * One button per document of the package (an item of the current route).
     */
    private void showDocuments() {
        LinearLayout list = findViewById(R.id.invoice_documents);
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        // The current route id and this package's item id, turned into text, select the documents.
        List<PDFModel> documents = dataSource.getDocumentsPdfForSign(sessionData.getCurrentItinerary(this), String.valueOf(pack.itinerary_item_id));
        // The list is fully loaded at this point, so the data source can be closed before the
        // buttons are built.
        dataSource.close();
        for (PDFModel pdf : documents) {
            DocumentUrl doc = pdf.document;
            Button button = new Button(this);
            // A document with no file name is labelled by its nid; for example filename "" and nid
            // "77" gives a button reading "77".
            button.setText(TextUtils.isEmpty(doc.filename) ? doc.nid : doc.filename);
            button.setOnClickListener(v -> openDocument(pdf));
            list.addView(button);
        }
        // If the loop added no child views, the empty-state view is shown in place of the list.
        if (list.getChildCount() == 0) {
            findViewById(R.id.invoice_empty).setVisibility(View.VISIBLE);
        }
    }

    private void openDocument(PDFModel pdf) {
        // Status 0 means the file has not been stored yet, so there is nothing to open.
        if (pdf.status == 0) {
            Util.showToast(this, getString(R.string.invoice_not_downloaded));
            return;
        }
        // A content URI from the FileProvider lets another app read the file, and the read-grant
        // flag below limits that access to this Intent.
        Uri uri = FileProvider.getUriForFile(this, "com.routinguc.llegando.mobile.android.FileProvider", pdf.file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // resolveActivity returns null when no installed app can view PDFs. startActivity would
        // then throw ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Util.showToast(this, getString(R.string.invoice_no_viewer));
        }
    }
}
