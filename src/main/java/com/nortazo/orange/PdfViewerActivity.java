/*
 * Shows a local PDF full-screen with PDFView. The file path is read from the launching intent's
 * "filePath" extra into a static field, then init looks up the view and loads the file. onDestroy
 * clears the static view reference only if it still belongs to this instance, so a newer
 * instance's view is not cleared by an older one being destroyed.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewerActivity extends NoInternetBarActivity {
    private View root;
    private Activity activity;
    /**
     * Static, so it outlives the activity unless onDestroy clears it.
     */
    private static PDFView pdfView;
    public static String filePath;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_pdf_viewer);

        activity = this;

        final Bundle args = getIntent().getExtras();

        // The extra must be a String; the cast throws for any other type.
        filePath = (String) args.get("filePath");

        init(activity, savedInstanceState);


    }

    private void init(Activity activity, Bundle bundle) {
        pdfView = activity.findViewById(R.id.pdfView);
        showResult();
    }

    private void showResult() {
        try {

            // Exceptions thrown while building or starting the load are logged, and the view stays
            // empty.
            pdfView.fromFile(new File(filePath))
                    .load();

        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The context check matters because the field is static and may already point at another
        // instance's view.
        if (pdfView != null && pdfView.getContext() == this) {
            pdfView = null;
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
