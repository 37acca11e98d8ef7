package com.brilemex.llegando.services;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.brilemex.llegando.data.PDFModel;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Downloads the documents of the route in the "itineraryId" extra that have a url and are not yet
 * downloaded, into the app's external files dir "documents", and records each file. Enqueued by
 * ItineraryActivity through the inherited JobIntentService.enqueueWork.
 */
public class DowloadService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        List<PDFModel> documents = dataSource.getDocuments(intent.getStringExtra("itineraryId"));
        dataSource.close();
        try {
            File dir = getExternalFilesDir("documents");
            for (PDFModel pdf : documents) {
                if (pdf.hasUrl() && pdf.status == 0) {
                    File file = new File(dir, pdf.document.filename);
                    PendingDataService.copy(new URL(pdf.document.url).openStream(), new FileOutputStream(file));
                    dataSource.open();
                    dataSource.updateDocumentFile(pdf.id, file.getAbsolutePath());
                    dataSource.close();
                }
            }
            Util.savePDFDownload(this, true);
            PendingDataService.notifyStatus(this, "download_success");
        } catch (IOException e) {
            // Documents already downloaded stay recorded; a new try fetches the rest.
            Util.log("DOWNLOAD", "Descarga fallida: " + e.getMessage());
            PendingDataService.notifyStatus(this, "download_failure");
        }
    }
}
