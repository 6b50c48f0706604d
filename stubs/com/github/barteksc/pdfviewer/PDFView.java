// Stand-in for barteksc's android-pdf-viewer PDFView (not served here): a scrolling list of the
// document's pages, each rendered to the view's width with android.graphics.pdf.PdfRenderer.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

public class PDFView extends ListView {

    private PdfRenderer renderer;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDividerHeight((int) (4 * context.getResources().getDisplayMetrics().density));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void open(File file) throws IOException {
        recycle();
        renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return renderer == null ? 0 : renderer.getPageCount();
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
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int w = width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
            int h = Math.max(1, w * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    public void recycle() {
        if (renderer != null) {
            renderer.close();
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

        public void load() {
            try {
                open(file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open " + file, e);
            }
        }
    }
}
