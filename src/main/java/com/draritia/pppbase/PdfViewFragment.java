/*
 * Displays a PDF as a vertical stack of zoomable page images and renders them on one background
 * thread within a memory budget. onViewCreated opens the file with Pdfium for drawing and with
 * PdfReader for each page's rotation and boxes. setupPageViews then adds one view per page and
 * picks the focus and poor DPIs, and renderInitialPages fills the views. Each zoom or scroll
 * reaches onMatrixChanged, which cancels queued work and schedules delayed tasks: off-screen pages
 * fall back to the poor DPI, while visible pages get a base layer plus a sharp overlay clipped to
 * the screen. Worker tasks hand view changes to the UI thread and block until these finish, and
 * cached bitmaps in PageState plus one spare bitmap are shared between the tasks and drawPage.
 */
package com.draritia.pppbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draritia.pppbase.models.ContentFile;
import com.draritia.pppbase.models.Node;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PdfViewFragment extends Fragment implements TabFragment,
    ZoomableLinearLayout.OnMatrixChangedListener, ZoomableLinearLayout.OnSingleTapListener {

  /**
   * Per-page render state, indexed like the page views. renderedDpi records what the view shows: 0
   * for nothing or cleared, a positive DPI after an initial or unfocused render, and -1 after a
   * focused render or a failed initial one.
   */
  private static class PageState {
    Rectangle mediaBox;
    Rectangle cropBox;
    /**
     * Set by a worker before posting a view update and cleared by that update on the UI thread;
     * the worker waits while it is true.
     */
    boolean busy;
    /**
     * Page /Rotate value in degrees, reduced modulo 360.
     */
    int rotation = 0;
    int renderedDpi = 0;
    int pageIndex = -1;
    /**
     * Render at poorDpi, reused by both task kinds instead of rendering again.
     */
    Bitmap renderedBitmapPoor = null;
    /**
     * Whole-page render at focusDpi, used as the base layer of focused renders.
     */
    Bitmap renderedBitmapFull = null;
    /**
     * Clipped overlay bitmap currently shown by the page view, freed when it is replaced.
     */
    Bitmap renderedBitmapFocused = null;
  }

  /**
   * Brings one page to the given DPI, normally poorDpi, or with DPI 0 clears it to a transparent
   * drawable, then releases the page's sharper bitmaps once the view has been swapped.
   */
  private class UnfocusedRenderTask implements Runnable {
    int dpi;
    int pageIndex;

    UnfocusedRenderTask(int pageIndex, int dpi) {
      this.dpi = dpi;
      this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
      final ZoomableImageView iv = (ZoomableImageView) pageLayout.getChildAt(pageIndex);
      PageState ps = pages[pageIndex];

      Util.logDebug("Running unfocused page " + pageIndex + ", renderedDpi = " + ps.renderedDpi);

      // A clearing task on a page whose renderedDpi is already 0 returns here, as does a second
      // request for the same DPI.
      if (ps.renderedDpi == dpi) {
        return;
      }

      Drawable theDrawable;

      if (dpi == 0) {
        theDrawable = new ColorDrawable(Color.TRANSPARENT);
      } else {
        Bitmap newBitmap;
        // The cached poor bitmap is reused, so a page that goes off-screen and back needs no new
        // render.
        if (dpi == poorDpi && ps.renderedBitmapPoor != null) {
          Util.logDebug("Page " + pageIndex + ": Using renderBitmapPoor");
          newBitmap = ps.renderedBitmapPoor;
        } else {
          newBitmap = renderPageBitmap(pageIndex, dpi);
          if (newBitmap == null) {
            Util.logError("Received null bitmap from rendering unfocused. Please report this.");
            return;
          }
          if (dpi == poorDpi) {
            ps.renderedBitmapPoor = newBitmap;
          } else {
            Util.logDebug("Unexpected request for " + dpi + " DPI when poorDpi is " + poorDpi);
          }
        }
        theDrawable = new BitmapDrawable(getResources(), newBitmap);
      }

      // Checked after the render, so no update is posted once onDestroyView has shut the executor
      // down.
      if (renderExecutor.isShutdown()) {
        Util.logDebug("ExecutorService has been shut down.");
        return;
      }
      final Drawable drawable = theDrawable;

      final Runnable updateImageView = new Runnable() {
        @Override
        public void run() {
          Util.logDebug("Setting poorDpi " + poorDpi + " drawable for page " + pageIndex);
          ZoomableImageView newImageView = new ZoomableImageView(iv);
          newImageView.setImageDrawable(drawable);
          pageLayout.replaceView(newImageView, pageIndex);

          // Freed only after the replacement view is in the layout, since until then the old
          // view's drawable draws it.
          if (ps.renderedBitmapFocused != null) {
            Util.logDebug("calling recycle on renderedBitmapFocused of size "
                + String.format(Locale.getDefault(), "%.2f",
                ps.renderedBitmapFocused.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
            ps.renderedBitmapFocused.recycle();
            ps.renderedBitmapFocused = null;
          }

          // The full bitmap is kept as spareBitmap rather than freed, so drawPage can reuse or
          // reconfigure it for its next render; only one spare is held, so an older one is
          // recycled.
          if (ps.renderedBitmapFull != null) {
            if (spareBitmap != null) {
              spareBitmap.recycle();
            }
            Util.logDebug("Recycling page " + pageIndex + " full bitmap to spare");
            spareBitmap = ps.renderedBitmapFull;
            ps.renderedBitmapFull = null;
          }

          // A clearing task also drops the poor cache, leaving the page with no bitmaps at all.
          if (drawable instanceof ColorDrawable) {
            if (ps.renderedBitmapPoor != null) {
              ps.renderedBitmapPoor.recycle();
              ps.renderedBitmapPoor = null;
            }
            Runtime.getRuntime().gc();
          }

          // Inside this anonymous Runnable, this is updateImageView, the same monitor the worker
          // waits on, so notify wakes it.
          synchronized (this) {
            ps.busy = false;
            notify();
          }
        }
      };

      // The worker holds the monitor while posting, so the UI thread cannot reach notify until
      // wait has released it; the loop on busy guards against spurious wakeups. An interrupt from
      // shutdownNow ends the wait early.
      try {
        synchronized (updateImageView) {
          ps.busy = true;
          DataManager.requireTabActivity().runOnUiThread(updateImageView);
          while (ps.busy) {
            updateImageView.wait();
          }
        }
      } catch (InterruptedException e) {
        // Nothing.
      }
      // Recorded even after an interrupted wait.
      ps.renderedDpi = dpi;
    }
  }

  /**
   * Renders a visible page for one layout matrix as a two-layer drawable: the whole page stretched
   * to viewRect, plus an overlay at screen density covering only the on-screen strip, placed by
   * insetRect.
   */
  private class FocusedRenderTask implements Runnable {
    Matrix matrix;
    int pageIndex;
    float[] clipRect;
    float[] viewRect;
    float[] insetRect;

    FocusedRenderTask(int pageIndex, Matrix matrix, float[] clipRect, float[] viewRect,
                      float[] insetRect) {
      this.matrix = matrix;
      this.pageIndex = pageIndex;
      this.clipRect = clipRect;
      this.viewRect = viewRect;
      this.insetRect = insetRect;
    }

    @Override
    public void run() {
      Util.logDebug("Page " + pageIndex + " running...");
      PageState ps = pages[pageIndex];

      final ZoomableImageView iv = (ZoomableImageView) pageLayout.getChildAt(pageIndex);

      final BitmapDrawable[] layers = new BitmapDrawable[2];
      Bitmap newBitmap = null;
      // The overlay is drawn at screen density whatever focusDpi the memory budget chose.
      int focusedDpi = Util.getScreenDensity();
      // Base layer source, in order: the poor cache when the DPIs match, the full cache, else a
      // new render at focusDpi stored in whichever cache its DPI matches.
      if (focusDpi == poorDpi && ps.renderedBitmapPoor != null) {
        newBitmap = ps.renderedBitmapPoor;
      } else if (ps.renderedBitmapFull != null) {
        newBitmap = ps.renderedBitmapFull;
      } else {
        try {
          newBitmap = renderPageBitmap(pageIndex, focusDpi);
        } catch (OutOfMemoryError oom) {
          Util.logDebug("Ran out of memory during rendering. Ceasing off-screen rendering.");
          if (poorDpi != 0) {
            poorDpi = 0;
            scheduleRenders(true);
          }
        }
        if (newBitmap == null) {
          return;
        }
        if (focusDpi == poorDpi) {
          ps.renderedBitmapPoor = newBitmap;
        } else {
          ps.renderedBitmapFull = newBitmap;
        }
      }
      layers[0] = new BitmapDrawable(getResources(), newBitmap);

      try {
        // drawPage returns null when the page lies fully off-screen under this matrix, which ends
        // the task without an update.
        newBitmap = renderPageBitmapMatrix(pageIndex, focusedDpi, matrix);
      } catch (OutOfMemoryError oom) {
        // newBitmap still holds the base layer, which must not become the overlay.
        newBitmap = null;
        Util.logDebug("Ran out of memory during rendering. Ceasing off-screen rendering.");
        if (poorDpi != 0) {
          poorDpi = 0;
          scheduleRenders(true);
        }
      }
      if (newBitmap == null) {
        return;
      }

      layers[1] = new BitmapDrawable(getResources(), newBitmap);

      if (renderExecutor.isShutdown()) {
        Util.logDebug("ExecutorService has been shut down.");
        return;
      }

      final LayerDrawable layered = new LayerDrawable(layers);
      final Runnable updateImageView = new Runnable() {
        @Override
        public void run() {
          // Layer 0 is stretched to the page's whole zoomed size, and the overlay is inset to the
          // visible strip computed in onMatrixChanged.
          layers[0].setBounds((int) viewRect[0], (int) viewRect[1], (int) viewRect[2],
              (int) viewRect[3]);
          layered.setLayerInset(1, (int) insetRect[0], (int) insetRect[1],
              (int) insetRect[2], (int) insetRect[3]);

          float[] compareValues = new float[9];
          matrix.getValues(compareValues);

          // The overlay only fits the matrix it was drawn with; if the layout has zoomed or
          // scrolled since, it is recycled instead of shown.
          if (Arrays.equals(compareValues, pageLayout.getMatrixValues())) {
            Util.logDebug("Setting drawable for page " + pageIndex + ".");
            iv.setImageDrawable(layered);
            pageLayout.invalidate();
            // The previous overlay is freed only after the new drawable is set, and the new
            // overlay bitmap takes its place for the next release.
            if (ps.renderedBitmapFocused != null) {
              Util.logDebug("calling recycle on renderedBitmapFocused of size "
                  + String.format(Locale.getDefault(), "%.2f",
                  ps.renderedBitmapFocused.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
              ps.renderedBitmapFocused.recycle();
              ps.renderedBitmapFocused = null;
            }
            ps.renderedBitmapFocused = layers[1].getBitmap();
          } else {
            Util.logDebug("Not setting drawable for page " + pageIndex + " due to matrix mismatch.");
            layers[1].getBitmap().recycle();
          }
          synchronized (this) {
            ps.busy = false;
            notify();
          }
        }
      };

      try {
        synchronized (updateImageView) {
          ps.busy = true;
          DataManager.requireTabActivity().runOnUiThread(updateImageView);
          while (ps.busy) {
            updateImageView.wait();
          }
        }
      } catch (InterruptedException e) {
        // Nothing.
      }
      // -1 matches no DPI, so the next unfocused task for this page renders or swaps it back
      // instead of returning early.
      ps.renderedDpi = -1;
    }
  }

  /**
   * Tab tag from setTabTag, used when a link opens another node's fragment in the same tab.
   */
  private String tag;

  private ZoomableLinearLayout pageLayout;

  private PdfiumCore pdfiumCore;
  private PdfDocument pdfDocument;
  private android.os.ParcelFileDescriptor descriptor;
  public Node node;
  public SetManager setManager;
  /**
   * One entry per PDF page, parallel to the child views of pageLayout.
   */
  private PageState[] pages;
  /**
   * focusDpi drives initial and base-layer renders and poorDpi off-screen renders; both start at
   * screen density and are halved by setupPageViews to fit memory, and poorDpi becomes 0 after a
   * render runs out of memory, meaning off-screen pages are cleared.
   */
  private int focusDpi;
  private int poorDpi;

  /**
   * Futures of the delayed tasks from the latest onMatrixChanged, cancelled on the next change or
   * on destroy.
   */
  ArrayList pendingTasks;
  /**
   * Single worker thread, so renders run one at a time in order of submission.
   */
  ScheduledExecutorService renderExecutor;
  /**
   * Each matrix change cancels the previous batch, so during a continuous gesture renders start
   * only after 100 ms without a new change.
   */
  private final int renderDelayMs = 100;

  private Bitmap spareBitmap = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_pdf_view, container, false);
  }

  @Override
  public void onDestroyView() {
    Bundle arguments = requireArguments();
    // Stored in the arguments so that the next onViewCreated on this fragment restores the same zoom and
    // scroll.
    arguments.putFloatArray("matrix", pageLayout.getMatrixValues());
    arguments.putFloat("scaleFactor", pageLayout.getScaleFactor());

    // shutdownNow interrupts a worker waiting on a UI update, and awaitTermination gives a running
    // render up to five seconds to end before the document is closed.
    renderExecutor.shutdownNow();
    Iterator it = pendingTasks.iterator();
    while (it.hasNext()) {
      ((ScheduledFuture) it.next()).cancel(false);
    }
    pendingTasks.clear();
    try {
      if (!renderExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
        Util.logDebug("Failed to shut down executor service.");
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored for the caller.
      renderExecutor.shutdownNow();
      Thread.currentThread().interrupt();
    }

    closeDocument();

    Util.logDebug("Removing all views.");
    pageLayout.removeAllViews();

    pages = null;
    spareBitmap = null;

    pdfiumCore = null;

    Runtime.getRuntime().gc();

    super.onDestroyView();
  }

  @Override
  public void onReset() {
    // Do nothing.
  }

  @Override
  public void setTabTag(String tag) {
    this.tag = tag;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Util.logCaller();
    super.onSaveInstanceState(outState);
    // Same keys onDestroyView writes to the arguments; onViewCreated reads them from here only
    // when the arguments hold neither a matrix nor a page.
    outState.putFloatArray("matrix", pageLayout.getMatrixValues());
    outState.putFloat("scaleFactor", pageLayout.getScaleFactor());
  }

  @Override
  public void onViewCreated(View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // A new executor each time the view is created, since onDestroyView shuts the previous one
    // down.
    renderExecutor = Executors.newSingleThreadScheduledExecutor();
    pendingTasks = new ArrayList();

    pageLayout = (ZoomableLinearLayout) view.findViewById(R.id.pdfLinearLayout);
    pageLayout.setOnMatrixChangedListener(this);
    pageLayout.setOnSingleTapListener(this);
    Bundle arguments = getArguments();

    if (arguments == null) {
      Util.logError("PDFViewFragment created without arguments.");
      return;
    }

    int UID = arguments.getInt("protocol");
    setManager = DataManager.getActiveSet();
    if (setManager == null) {
      Util.showSettingsTab();
      return;
    }
    node = setManager.getNode(UID);
    if (node == null) {
      Util.reportFatalError("Passed node UID " + UID + " to new PDFViewFragment but there is no " +
          "such node.");
    }

    // The PDF lives in the set's store directory under the node's file name.
    File file = new File(setManager.getStoreDirectory(), node.requireFile().getName());
    try {
      pdfiumCore = new PdfiumCore(Util.getAppContext());
      descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      pdfDocument = pdfiumCore.newDocument(descriptor);
      PdfReader reader = new PdfReader(file.getAbsolutePath());
      // Pdfium supplies the page count and draws; PdfReader is used only in this loop for /Rotate
      // and page boxes, and numbers pages from 1, hence i + 1.
      pages = new PageState[pdfiumCore.getPageCount(pdfDocument)];
      for (int i = 0; i < pdfiumCore.getPageCount(pdfDocument); ++i) {
        PageState s = new PageState();
        s.pageIndex = i;

        PdfNumber rotationNumber = reader.getPageN(i + 1).getAsNumber(PdfName.ROTATE);
        if (rotationNumber != null) {
          // Example: a /Rotate of 450 becomes 90.
          s.rotation = rotationNumber.intValue() % 360;
        }

        s.mediaBox = reader.getBoxSize(i + 1, "media");
        s.cropBox = reader.getBoxSize(i + 1, "crop");
        if (s.cropBox == null) {
          Util.logDebug("CropBox is null, using MediaBox.");
          s.cropBox = s.mediaBox;
        }

        pages[i] = s;
      }
      reader.close();
    } catch (Exception e) {
      Util.logException(e);
      return;
    }

    setupPageViews();
    // setupPageViews shuts the executor down when not even the screen caches fit, and repeated
    // halving can leave poorDpi at 0; either way no initial render is queued.
    if (poorDpi == 0 || renderExecutor.isShutdown()) {
      // Out of memory. Nothing else to do.
      return;
    }

    // Queued first, so on the single worker it runs before any task from a later matrix change.
    renderExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            renderInitialPages();
          }
        }
    );

    // Priority: a matrix saved in the arguments, then a one-based page number to scroll to, then
    // the saved instance state.
    if (arguments.containsKey("matrix")) {
      pageLayout.setMatrixValues(arguments.getFloatArray("matrix"),
          arguments.getFloat("scaleFactor"));
    } else if (arguments.containsKey("page")) {
      pageLayout.pendingScrollIndex = arguments.getInt("page") - 1;
    } else if (savedInstanceState != null) {
      pageLayout.setMatrixValues(savedInstanceState.getFloatArray("matrix"),
          savedInstanceState.getFloat("scaleFactor"));
    }
  }

  /**
   * Also called by scheduleRenders with a null matrix just to cancel pending tasks; synchronized
   * so that call from the worker and other callers never change pendingTasks at once.
   */
  @Override
  public synchronized void onMatrixChanged(Matrix m, int firstVisiblePage, int lastVisiblePage) {
    if (renderExecutor.isShutdown()) {
      Util.logDebug("ExecutorService has been shut down.");
      return;
    }
    // cancel(false) drops queued tasks but lets a task already running finish.
    Iterator it = pendingTasks.iterator();
    while (it.hasNext()) {
      ((ScheduledFuture) it.next()).cancel(false);
    }
    pendingTasks.clear();

    if (m == null) {
      return;
    }

    // One copy shared by this batch's focused tasks, unaffected if the caller's matrix object
    // changes later.
    Matrix safeMatrix = new Matrix(m);

    for (int i = 0; i < pageLayout.getChildCount(); ++i) {
      // Off-screen pages not already at poorDpi get an unfocused task; when poorDpi is 0 this
      // clears them.
      if ((i < firstVisiblePage || i > lastVisiblePage) && pages[i].renderedDpi != poorDpi) {
        UnfocusedRenderTask task = new UnfocusedRenderTask(i, poorDpi);
        pendingTasks.add(renderExecutor.schedule(task, renderDelayMs, TimeUnit.MILLISECONDS));
      }
    }

    for (int i = firstVisiblePage; i <= lastVisiblePage; ++i) {
      ZoomableImageView iv = (ZoomableImageView) pageLayout.getChildAt(i);

      // viewRect is the view's size mapped through the matrix and moved to the origin, i.e. its
      // zoomed width and height: at scale 2 a 1080 by 1397 view gives 0, 0, 2160, 2794.
      float[] pageRect = new float[]{0, 0, iv.viewWidth, iv.viewHeight};
      float[] viewRect = new float[4];
      safeMatrix.mapPoints(viewRect, pageRect);
      viewRect[2] -= viewRect[0];
      viewRect[0] = 0;
      viewRect[3] -= viewRect[1];
      viewRect[1] = 0;

      float[] viewPort = new float[]{0, iv.getTop(), iv.getRight(), iv.getBottom()};

      float[] newPort = new float[4];
      safeMatrix.mapPoints(newPort, viewPort);

      // clipRect keeps the part of the mapped view inside the layout's height, and insetRect is
      // how far each clip edge lies inside the mapped page. Example: mapped top -500 and bottom
      // 2294 in an 1800 high layout give a clip from 0 to 1800 and insets of 500 at the top and
      // 494 at the bottom.
      float[] clipRect = new float[]{0, Math.max(0, newPort[1]),
          pageLayout.getWidth(), Math.min(pageLayout.getHeight(), newPort[3])};

      float[] insetRect = new float[] {clipRect[0] - newPort[0], clipRect[1] - newPort[1],
          newPort[2] - clipRect[2], newPort[3] - clipRect[3]};

      FocusedRenderTask task = new FocusedRenderTask(i, safeMatrix, clipRect, viewRect, insetRect);
      pendingTasks.add(renderExecutor.schedule(task, renderDelayMs, TimeUnit.MILLISECONDS));
    }
  }

  /**
   * Releases the Pdfium document and its file descriptor; an exception while closing the
   * descriptor is only logged.
   */
  private void closeDocument() {
    // No document is open when onViewCreated or openDocument failed to open one.
    if (pdfDocument != null) {
      pdfiumCore.closeDocument(pdfDocument);
    }
    pdfDocument = null;
    try {
      descriptor.close();
      descriptor = null;
    } catch (Exception e) {
      Util.logException(e);
    }
  }

  /**
   * Reads four numbers, x, y, width and height, from a string split on braces and commas, and
   * turns them into a rectangle relative to the crop box for the page rotation. Example at 90
   * degrees with crop box 0,0,612,792 and 100,200,50,20: x becomes 200, y 512, width 20 and height
   * -50, which the sign fixes below turn into RectF(200, 462, 219, 511).
   */
  private RectF toPageRect(String rect, PageState state) {
    StringTokenizer st = new StringTokenizer(rect, "{},");
    Rectangle r = state.cropBox;

    float x = Float.parseFloat(st.nextToken()), y = Float.parseFloat(st.nextToken()),
        w = Float.parseFloat(st.nextToken()), h = Float.parseFloat(st.nextToken());

    switch (state.rotation) {
    case 0:
      x = x - r.getLeft();
      y = y - r.getBottom();
      break;
    case 90: {
      float newX = y - r.getBottom();
      y = r.getRight() - x;
      x = newX;
      float newW = h;
      h = -w;
      w = newW;
      break;
    }
    case 180:
      x = r.getRight() - x;
      y = r.getTop() - y;
      w = -w;
      h = -h;
      break;
    case 270: {
      float newX = r.getTop() - y;
      y = x - r.getLeft();
      x = newX;
      float newW = -h;
      h = w;
      w = newW;
      break;
    }
    // Any other value, including a negative one since Java's % keeps the sign, is logged and
    // treated as 0.
    default:
      Util.logError("Invalid rotation for page " + state.pageIndex + ": " + state.rotation);
      x = x - r.getLeft();
      y = y - r.getBottom();
      break;
    }

    // Turned axes can leave a negative width or height; the origin moves to the other edge so the
    // size is positive.
    if (w < 0) {
      x += w;
      w = -w;
    }
    if (h < 0) {
      y += h;
      h = -h;
    }

    // Right and bottom are the last covered unit, one less than origin plus size.
    return new RectF(x, y, x + w - 1, y + h - 1);
  }

  /**
   * Called by drawPage only in debug builds: fills a translucent yellow box over each link on this
   * page, flipping the toPageRect rectangle to a top-left origin and mapping it through the matrix
   * the page was drawn with.
   */
  private void drawLinkHighlights(Bitmap newBitmap, int pageNum, Matrix m) {
    ContentFile file = node.requireFile();

    float pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageNum);

    Iterator it = file.getHyperlinks().iterator();
    while (it.hasNext()) {
      ContentFile.Hyperlink hyperlink = (ContentFile.Hyperlink) it.next();
      if (hyperlink.getPageNumber() != pageNum) {
        continue;
      }

      RectF r = toPageRect(hyperlink.getRect(), pages[pageNum]);
      float x = r.left, y = r.top, w = r.width(), h = r.height();

      // Need to correct the coordinates. PDF pages have 0,0 at lower-left, while Android has 0,0
      // at upper-left.
      float[] pdfBox = new float[] {x, pageHeight - y, w + x - 1, pageHeight - (h + y - 1)};
      float[] androidPoints = new float[4];
      m.mapPoints(androidPoints, pdfBox);

      RectF translatedRect = new RectF(androidPoints[0], androidPoints[1], androidPoints[2],
          androidPoints[3]);
      Canvas newCanvas = new Canvas(newBitmap);
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(64, 255, 255, 0));
      newCanvas.drawRect(translatedRect, paint);
    }
  }

  /**
   * Adds one view per page and picks the DPIs from free heap memory. Each view is as wide as the
   * smallest display dimension, with height from the page's aspect ratio; at 4 bytes a pixel a 612
   * by 792 point page on a 1080 wide display costs 1080 × 1397 × 4, about 6 MB.
   */
  private void setupPageViews() {
    int numPages = pdfiumCore.getPageCount(pdfDocument);

    Util.logDebug("MemoryClass is " + Util.getActivityManager().getMemoryClass());
    Util.logDebug("LargeMemoryClass is " + Util.getActivityManager().getLargeMemoryClass());
    Runtime.getRuntime().gc();
    long maxMemory = Runtime.getRuntime().maxMemory();
    long totalMemory = Runtime.getRuntime().totalMemory();
    long freeMemory = Runtime.getRuntime().freeMemory();
    // Headroom is the heap limit minus what is in use.
    long availableMemory = maxMemory - totalMemory + freeMemory;
    Util.logDebug("Available memory is " + availableMemory);

    focusDpi = poorDpi = Util.getScreenDensity();

    int displayDimension = Util.getSmallestDisplayDimension();
    int maxAllocationPerBitmap = 0;
    long totalAllocationPerSet = 0;
    for (int pageNum = 0; pageNum < numPages; ++pageNum) {
      // Each page is opened before Pdfium is asked for its size.
      pdfiumCore.openPage(pdfDocument, pageNum);
      int width = displayDimension;
      int height = (int) (displayDimension
          * ((float) pdfiumCore.getPageHeightPoint(pdfDocument, pageNum) / pdfiumCore.getPageWidthPoint(pdfDocument, pageNum)));

      int bytesThisPage = width * height * 4;
      maxAllocationPerBitmap = Math.max(
          maxAllocationPerBitmap, bytesThisPage);
      totalAllocationPerSet += bytesThisPage;

      ZoomableImageView iv = new ZoomableImageView(Util.getAppContext());
      iv.setMinimumWidth(width);
      iv.setMinimumHeight(height);
      iv.viewWidth = width;
      iv.viewHeight = height;
      iv.pdfPageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageNum);
      iv.pdfPageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, pageNum);
      iv.pageIndex = pageNum;

      pageLayout.addView(iv);
    }

    // One screen's bytes are reserved first, then the three caches come out of what remains.
    int screenPixels = Util.getSmallestDisplayDimension() * Util.getLargestDisplayDimension();
    long screenBytes = screenPixels * 4;
    long memoryRemaining = availableMemory - screenBytes;
    // Three screen-sized caches.
    int memoryForDisplayCaches = screenPixels * 12;
    int allocationRequired = maxAllocationPerBitmap * 2 + memoryForDisplayCaches;

    // Without room for the screen caches after one screen is reserved, rendering is abandoned, as the
    // halving below never shrinks them. onViewCreated sees the shut-down executor and stops.
    if (memoryForDisplayCaches > memoryRemaining) {
      Util.logError(
          Util.getFormattedText(R.string.pdf_unable_to_render, setManager.getSetMetaManager().getDisplayName(),
              setManager.getSetMetaManager().getId(),
              memoryRemaining/1024/1024, Util.getActivityManager().getMemoryClass(),
              Util.getActivityManager().getLargeMemoryClass()));
      renderExecutor.shutdown();
      return;
    }

    // Halve both DPIs until two of the largest page bitmaps fit next to the screen caches.
    while (allocationRequired > memoryRemaining) {
      focusDpi /= 2;
      poorDpi /= 2;
      // Halving the DPI halves both bitmap sides, so each bitmap needs a quarter of the memory.
      // Example: 6 MB pages with 30 MB of caches and 38 MB remaining need 42 MB, and one halving
      // brings that to 33 MB.
      maxAllocationPerBitmap /= 4;
      allocationRequired = maxAllocationPerBitmap * 2 + memoryForDisplayCaches;
    }

    // The user is told when the focus DPI had to drop below screen density.
    if (focusDpi != Util.getScreenDensity()) {
      Util.queueMessage(R.string.pdf_render_insufficient,
          Util.getFormattedText(R.string.pdf_render_reduced, setManager.getSetMetaManager().getDisplayName(),
              setManager.getSetMetaManager().getId(),
              memoryRemaining/1024/1024, Util.getActivityManager().getMemoryClass(),
              Util.getActivityManager().getLargeMemoryClass()),
          setManager.getSetMetaManager().getId(), true, false,
          true, false);
    }

    // Lower the poor DPI further until all pages fit into what is left.
    long memoryForPoorSet = memoryRemaining - allocationRequired;
    while (totalAllocationPerSet > memoryForPoorSet) {
      poorDpi /= 2;
      // Quartering tracks the halved DPI; enough halvings bring poorDpi to 0, which onViewCreated
      // treats as out of memory.
      totalAllocationPerSet /= 4;
    }
  }

  @Override
  public boolean isReady() {
    // False when onViewCreated returned early without a set or node.
    if (setManager == null || node == null) {
      Toast
          .makeText(Util.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG)
          .show();
      return false;
    }
    return true;
  }

  /**
   * Opens the page and draws it with drawPage; errors are logged and rethrown, so an
   * OutOfMemoryError still reaches the task that handles it.
   */
  private Bitmap renderPageBitmapMatrix(int pageIndex, int dpi, Matrix m) {
    pdfiumCore.openPage(pdfDocument, pageIndex);

    try {
      return drawPage(pageIndex, dpi, m);
    } catch (OutOfMemoryError oom) {
      Util.logDebug("Ran out of memory rendering page " + pageIndex);
      throw oom;
    } catch (Exception e) {
      Util.logDebug(e.toString());
      Util.logDebug(e.getMessage());
      Util.logDebug("Failed to render page " + pageIndex + " due to unexpected exception.");
      throw e;
    }
  }

  /**
   * A null matrix makes drawPage draw the whole page at the given DPI rather than a focused strip.
   */
  private Bitmap renderPageBitmap(int pageIndex, int dpi) {
    return renderPageBitmapMatrix(pageIndex, dpi, null);
  }

  /**
   * Runs on the worker right after setup: pages 0 to 2 are drawn at focusDpi and the rest at
   * poorDpi, each posted to its view without waiting and cached in the page state by DPI.
   */
  private void renderInitialPages() {
    Util.logDebug("Rendering initial pages.");
    long maxMemory = Runtime.getRuntime().maxMemory();
    long totalMemory = Runtime.getRuntime().totalMemory();
    long freeMemory = Runtime.getRuntime().freeMemory();
    long availableMemory = maxMemory - totalMemory + freeMemory;
    // This local count shadows the pages field, hence this.pages below.
    int pages = pdfiumCore.getPageCount(pdfDocument);

    for (int i = 0; i < pages; ++i) {
      if (renderExecutor.isShutdown()) {
        return;
      }

      final PageState ps = this.pages[i];
      final int dpi = i > 2 ? poorDpi : focusDpi;
      final ZoomableImageView iv = (ZoomableImageView) pageLayout.getChildAt(i);

      try {
        final Bitmap bitmap = renderPageBitmap(i, dpi);
        Util.logDebug("bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f",
            bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");

        DataManager.requireTabActivity().runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              // isAdded skips the update when the fragment has been removed before the UI thread
              // runs it.
              if (isAdded()) {
                iv.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
              }
            }
          }
        );
        ps.renderedDpi = dpi;
        // When focusDpi equals poorDpi the first branch wins, so every page goes into the poor
        // cache.
        if (dpi == poorDpi) {
          ps.renderedBitmapPoor = bitmap;
        } else if (dpi == focusDpi) {
          ps.renderedBitmapFull = bitmap;
        } else {
          Util.logError("Unexpected DPI in renderInitialPages: " + dpi);
        }
      } catch (OutOfMemoryError oom) {
        // Out of memory: the page is blanked, its poor cache dropped and poorDpi set to 0; the
        // clearing tasks from scheduleRenders run on this single worker only after this method
        // returns, and the user is told.
        DataManager.requireTabActivity().runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (isAdded()) {
                  iv.setImageResource(android.R.color.transparent);
                }
              }
            }
        );

        ps.renderedDpi = -1;
        if (ps.renderedBitmapPoor != null) {
          ps.renderedBitmapPoor.recycle();
          ps.renderedBitmapPoor = null;
        }

        poorDpi = 0;
        scheduleRenders(false);
        Util.queueMessage(R.string.pdf_render_insufficient,
            Util.getFormattedText(R.string.pdf_render_reduced, setManager.getSetMetaManager().getDisplayName(),
                setManager.getSetMetaManager().getId(),
                availableMemory/1024/1024, Util.getActivityManager().getMemoryClass(),
                Util.getActivityManager().getLargeMemoryClass()),
            setManager.getSetMetaManager().getId(), true, false,
            true, false);

        return;
      }
    }
    Util.logDebug("Done rendering initial pages.");
  }

  /**
   * Each caller sets poorDpi to 0 first. A null-matrix onMatrixChanged cancels pending delayed
   * tasks, then a clearing task goes to every page whose renderedDpi differs from poorDpi; these
   * are submitted without delay and not kept in pendingTasks, so a later matrix change does not
   * cancel them.
   */
  private void scheduleRenders(boolean forceRedraw) {
    if (renderExecutor.isShutdown()) {
      Util.logDebug("ExecutorService has been shut down.");
      return;
    }

    onMatrixChanged(null, 0, 0);
    for (int i = 0; i < pageLayout.getChildCount(); ++i) {
      if (pages[i].renderedDpi != poorDpi) {
        UnfocusedRenderTask task = new UnfocusedRenderTask(i, 0);
        renderExecutor.submit(task);
      }
    }
    if (forceRedraw) {
      pageLayout.notifyVisiblePagesChanged();
    }
  }

  /**
   * Without a matrix, returns the whole page at the given DPI, reusing spareBitmap when possible;
   * with one, returns a layout-wide strip of just the visible part at the zoomed scale. The page
   * is scaled to the view size, then for a strip moved down by the view's top, transformed by the
   * layout matrix and shifted up by the strip's top.
   */
  private Bitmap drawPage(int pageIndex, int dpi, Matrix m) {
    Bitmap bitmap = null;

    ZoomableImageView iv = (ZoomableImageView) pageLayout.getChildAt(pageIndex);
    int displayWidth = Util.getSmallestDisplayDimension();

    float pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex);
    float pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);
    float pageAspectRatio = pageHeight/pageWidth;
    int advertisedWidth = displayWidth;
    int advertisedHeight = (int)(advertisedWidth * pageAspectRatio);
    float screenDpi = Util.getScreenDensity();
    // A DPI other than screen density scales the bitmap by these inches: 1080 pixels at 440 DPI
    // are about 2.45 inches, giving 540 pixels at 220 DPI.
    float inches = advertisedWidth / screenDpi;

    // Scales the page to the view; a focused render also translates it.
    Matrix drawPageMatrix = new Matrix();
    drawPageMatrix.postScale(advertisedWidth / pageWidth, advertisedHeight / pageHeight);

    if (m != null) {
      int translation = iv.getTop();
      drawPageMatrix.postTranslate(0, translation);

      drawPageMatrix.postConcat(m);

      float compareTop = iv.getTop();
      float compareBottom = iv.getBottom();
      float[] compareSrc = {0, compareTop, 0, compareBottom};
      m.mapPoints(compareSrc);
      // Visible span of the view after the matrix, clipped to the layout: top 1500 and bottom 2900
      // shifted by -1000 in an 1800 high layout give a strip from 500 to 1800, 1300 pixels high.
      int clipY = Math.max(0, (int) compareSrc[1]);
      int clipHeight = Math.min(pageLayout.getHeight(), (int) compareSrc[3]);
      if (clipY >= clipHeight) {
        // The page lies entirely outside the visible area.
        Util.logDebug("Page " + pageIndex + " is already off-screen. Cancelling rendering: " + clipY
            + ", " + clipHeight);
        return null;
      }
      bitmap = Bitmap.createBitmap(pageLayout.getWidth(), clipHeight - clipY, Bitmap.Config.ARGB_8888);
      Util.logDebug("Page " + pageIndex + " created a focused bitmap of size " + bitmap.getWidth() + ", " + bitmap.getHeight() + " ( " +
          String.format(Locale.getDefault(), "%.2f", (float) bitmap.getAllocationByteCount()/1024/1024) + "MB)");

      /* Our bitmap only shows part of the page, so we need to translate to show the right part. */
      drawPageMatrix.postTranslate(0, -clipY);

      // Starts white, since only the page area within the strip is drawn over.
      bitmap.eraseColor(Color.WHITE);
    }

    int passedWidth = advertisedWidth;
    int passedHeight = advertisedHeight;

    /* Setting it if dpi differs from advertised dpi. */
    if (dpi != getResources().getDisplayMetrics().densityDpi) {
      passedWidth = (int) (inches * dpi);
      passedHeight = (int) (passedWidth * pageAspectRatio);
    }

    // Only whole-page renders use the spare. It is erased first; for another size, reconfigure
    // reuses its memory if the allocation is large enough and otherwise throws, which keeps the
    // spare and leads to a new bitmap below.
    if (bitmap == null && spareBitmap != null) {
      spareBitmap.eraseColor(Color.WHITE);
      if (spareBitmap.getWidth() == passedWidth && spareBitmap.getHeight() == passedHeight) {
        // The spareBitmap has the desired dimensions - use it.
        bitmap = spareBitmap;
        spareBitmap = null;
        Util.logDebug("Page " + pageIndex + ": Using DPI " + dpi + ", utilizing spare bitmap.");
      } else {
        try {
          // Attempt to reconfigure the spareBitmap.
          spareBitmap.reconfigure(passedWidth, passedHeight, Bitmap.Config.ARGB_8888);
          bitmap = spareBitmap;
          spareBitmap = null;
          Util.logDebug("Page " + pageIndex + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap.");
        } catch (java.lang.IllegalArgumentException iae) {
          Util.logDebug("Unable to reconfigure spare.");
        }
      }
    }

    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(passedWidth, passedHeight, Bitmap.Config.ARGB_8888);
      Util.logDebug("Page " + pageIndex + ": Using DPI " + dpi + ", bitmap allocated size is " +
          String.format(Locale.getDefault(), "%.2f",
              bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
    }
    // Target in the bitmap: all of it for a page render, or the page's corners mapped by
    // drawPageMatrix for a strip, which may extend past its edges.
    float[] processRect = {0, 0, passedWidth, passedHeight};
    float[] translatedRect = {0, 0, pageWidth, pageHeight};
    if (m != null) {
      drawPageMatrix.mapPoints(processRect, translatedRect);
    }

    // The final true asks Pdfium to draw annotations too.
    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, (int) processRect[0], (int) processRect[1],
        (int) (processRect[2] - processRect[0]), (int) (processRect[3] - processRect[1]), true);
    // The document is closed and opened again after every render, replacing pdfDocument and
    // descriptor.
    openDocument();

    if (Util.isDebugBuild()) {
      drawLinkHighlights(bitmap, pageIndex, drawPageMatrix);
    }

    return bitmap;
  }

  /**
   * Follows the first link on the tapped page whose toPageRect rectangle contains the tap: a node
   * target opens as a new fragment in this tab, optionally at a page, otherwise a URL is opened.
   */
  @Override
  public void onPageTapped(PointF xy, int page) {
    Iterator it = node.requireFile().getHyperlinks().iterator();
    while (it.hasNext()) {
      ContentFile.Hyperlink l = (ContentFile.Hyperlink) it.next();
      if (l.getPageNumber() != page) {
        continue;
      }

      RectF r = toPageRect(l.getRect(), pages[page]);
      if (r.contains(xy.x, xy.y)) {
        if (l.getTargetUID() != null) {
          int targetUid = l.getTargetUID();
          final Fragment f = setManager.createFragment(targetUid, tag);
          if (f == null) {
            return;
          }
          if (l.getTargetUIDPage() != null) {
            // onViewCreated reads this one-based value as the scroll target.
            f.requireArguments().putInt("page", l.getTargetUIDPage());
          }
          DataManager.requireTabActivity().pushFragment(f, tag);
        } else if (l.getTargetURI() != null) {
          Util.openUrl(l.getTargetURI());
        } else {
          Util.logError("Invalid link: " + l);
        }
        break;
      }
    }
  }

  /**
   * Replaces the open document with a fresh one for the same file; on failure the exception is
   * logged and pdfDocument stays null, which closeDocument checks for.
   */
  private void openDocument() {
    closeDocument();

    try {
      File file = new File(setManager.getStoreDirectory(), node.requireFile().getName());

      descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      pdfDocument = pdfiumCore.newDocument(descriptor);
    } catch (Exception e) {
      Util.logException(e);
    }
  }

}
