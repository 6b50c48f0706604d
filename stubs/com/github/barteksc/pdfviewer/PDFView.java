// Stand-in for barteksc's android-pdf-viewer PDFView (not served here): a scrolling list of the
// document's pages, each rendered to the view's width by pdfbox-android (android.graphics.pdf's
// PdfRenderer can't open a file under Robolectric; pdfbox-android renders on both).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * This is a ListView here; the library's PDFView is a RelativeLayout with its own zoom and
 * scrolling.
 */
public class PDFView extends ListView {

    private PDDocument document;
    private PDFRenderer renderer;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pages sit 4dp apart here; the library's page spacing defaults to 0.
        setDividerHeight((int) (4 * context.getResources().getDisplayMetrics().density));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void open(File file) throws IOException {
        recycle();
        PDFBoxResourceLoader.init(getContext().getApplicationContext());
        document = PDDocument.load(file);
        renderer = new PDFRenderer(document);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return document == null ? 0 : document.getNumberOfPages();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setAdjustViewBounds(true);
                image.setImageBitmap(render(position, parent.getWidth()));
                return image;
            }
        });
    }

    private synchronized Bitmap render(int index, int width) {
        try {
            int w = width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
            float pageWidth = document.getPage(index).getMediaBox().getWidth();
            return renderer.renderImage(index, pageWidth > 0 ? w / pageWidth : 1f);
        } catch (IOException e) {
            return null;
        }
    }

    public void recycle() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignore) {
            }
            document = null;
            renderer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        /**
         * The file is opened synchronously here, and a bad file throws; the library decodes in the
         * background and hands failures to its error callback.
         */
        public void load() {
            try {
                open(file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open " + file, e);
            }
        }
    }
}
