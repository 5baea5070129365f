// Stand-in for com.shockwave.pdfium.PdfiumCore (pdfium-android), whose real library is native
// Android code that this machine cannot run. It parses the file with OpenPDF, so that a file that
// is not a PDF fails to open and page counts and sizes are real; rendering leaves the bitmap as a
// plain page.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {
  private static final Object lock = new Object();

  public PdfiumCore(Context context) {}

  public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
    byte[] bytes = readAll(fd);
    PdfReader reader;
    try {
      reader = new PdfReader(bytes);
    } catch (RuntimeException e) {
      // OpenPDF reports some malformed files with unchecked exceptions; pdfium reports them all
      // as a failure to open.
      throw new IOException("cannot open the file as a PDF", e);
    }
    try {
      int count = reader.getNumberOfPages();
      float[][] sizes = new float[count][];
      for (int i = 0; i < count; i++) {
        sizes[i] = viewerSize(reader, i + 1);
      }
      return new PdfDocument(sizes);
    } finally {
      reader.close();
    }
  }

  public int getPageCount(PdfDocument doc) {
    synchronized (lock) {
      return open(doc).pageSizes.length;
    }
  }

  /**
   * Answers from the sizes read when the document opened, whether or not openPage was called.
   * pdfium-android answers 0 for a page that openPage has not opened.
   */
  public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
    synchronized (lock) {
      return (int) page(doc, pageIndex)[0];
    }
  }

  public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
    synchronized (lock) {
      return (int) page(doc, pageIndex)[1];
    }
  }

  // Sizes are read when the document opens, so opening a page only checks it and returns a
  // handle that is never zero.
  public long openPage(PdfDocument doc, int pageIndex) {
    synchronized (lock) {
      page(doc, pageIndex);
      return pageIndex + 1L;
    }
  }

  /**
   * Only marks the document closed and leaves the descriptor open. pdfium-android's closeDocument
   * also closes the ParcelFileDescriptor the document was opened from.
   */
  public void closeDocument(PdfDocument doc) {
    synchronized (lock) {
      doc.closed = true;
    }
  }

  // Nothing is drawn: the bitmap keeps its contents, as for a page without marks.
  public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX,
      int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
    synchronized (lock) {
      page(doc, pageIndex);
      if (bitmap == null || bitmap.isRecycled()) {
        throw new IllegalArgumentException("bitmap is missing or recycled");
      }
    }
  }

  private static PdfDocument open(PdfDocument doc) {
    if (doc.closed) {
      throw new IllegalStateException("document is closed");
    }
    return doc;
  }

  private static float[] page(PdfDocument doc, int pageIndex) {
    float[][] sizes = open(doc).pageSizes;
    if (pageIndex < 0 || pageIndex >= sizes.length) {
      throw new IndexOutOfBoundsException("page " + pageIndex + " of " + sizes.length);
    }
    return sizes[pageIndex];
  }

  // The visible area is the crop box clipped to the media box (the media box alone when there is
  // no crop box); a page turned by 90 or 270 degrees shows its sides swapped.
  private static float[] viewerSize(PdfReader reader, int pageNumber) {
    Rectangle media = reader.getPageSize(pageNumber);
    Rectangle crop = reader.getCropBox(pageNumber);
    float width = media.getWidth();
    float height = media.getHeight();
    if (crop != null) {
      float left = Math.max(media.getLeft(), crop.getLeft());
      float right = Math.min(media.getRight(), crop.getRight());
      float bottom = Math.max(media.getBottom(), crop.getBottom());
      float top = Math.min(media.getTop(), crop.getTop());
      if (right > left && top > bottom) {
        width = right - left;
        height = top - bottom;
      }
    }
    int rotation = ((reader.getPageRotation(pageNumber) % 360) + 360) % 360;
    return rotation == 90 || rotation == 270
        ? new float[] {height, width}
        : new float[] {width, height};
  }

  // Reads the file from the descriptor's offset (the start, for a freshly opened descriptor) with
  // plain reads, which a thread interrupt does not abort, as it does not abort a native read. The
  // stream is not closed, since closing it would close the caller's descriptor.
  private static byte[] readAll(ParcelFileDescriptor fd) throws IOException {
    FileInputStream in = new FileInputStream(fd.getFileDescriptor());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    int read;
    while ((read = in.read(buffer)) > 0) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }
}
