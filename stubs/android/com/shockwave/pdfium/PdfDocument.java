// Stand-in for com.shockwave.pdfium.PdfDocument (pdfium-android), whose real library is native
// Android code that this machine cannot run. It holds what PdfiumCore read from a PDF file.
package com.shockwave.pdfium;

public class PdfDocument {
  // Page sizes in points, as a viewer reports them: index 0 is the width, 1 the height.
  final float[][] pageSizes;
  boolean closed;

  PdfDocument(float[][] pageSizes) {
    this.pageSizes = pageSizes;
  }
}
