// Stand-in for the platform's native PDF engine (pdfium behind android.graphics.pdf.PdfProcessor),
// which the JVM host (Robolectric) lacks: a Robolectric shadow that reads a PDF's pages and their
// size (the first MediaBox) and draws nothing on them, so PdfRenderer opens a PDF with blank pages.
// Registered for every run in src/test/resources/robolectric.properties.
package com.pelnenix.stubs.robolectric;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A file that isn't a PDF can't be loaded (IOException), as on a device. */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");

    private int pages;
    private int width = 612;
    private int height = 792;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("Unable to load the document!");
        for (Matcher page = PAGE.matcher(text); page.find(); ) pages++;
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            // Every page reports the size of the first MediaBox found, whatever index is asked.
            // The platform engine gives each page its own size.
            width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
            height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
        }
    }

    @Implementation
    protected int getNumPages() {
        return pages;
    }

    @Implementation
    protected int getPageWidth(int index) {
        return width;
    }

    @Implementation
    protected int getPageHeight(int index) {
        return height;
    }

    @Implementation
    protected void retainPage(int index) {}

    @Implementation
    protected void releasePage(int index) {}

    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {}
}
