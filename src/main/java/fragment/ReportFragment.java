/*
 * Builds, entirely in code, a scrolling screen: each page of the PDF named by the host activity's
 * intent data is rendered as an image, followed by a signature pad, a name field and Clear, Cancel
 * and Sign buttons. SignatureView collects finger strokes into one Path and notes whether any
 * stroke actually moved. sendSignature needs that, a non-blank name and a "config" extra with a
 * uuid before it hands the trimmed name and a bitmap of the pad to SaveSignedReportTask. The
 * fields signatureView, nameEdit and signButton are set in onCreateView and read by sendSignature,
 * so signing only works once the view exists.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;

import java.io.File;

import app.model.ResultCallback;
import app.task.SaveSignedReportTask;

/**
 * Signing of a generated site diary (PdfReportViewer): shows the pages of the PDF the activity was started with,
 * takes the signer's name and a hand-written signature, and sends both with SaveSignedReportTask for the report
 * of the activity's extra "config" (its uuid). When the server took the signature the activity finishes with
 * RESULT_OK and the signed report's address as extra "URL"; the caller then downloads the signed PDF.
 */
public class ReportFragment extends Fragment {

    /**
     * Prefixed to the message text of the log calls below, after the fixed log tag.
     */
    private static final String TAG = ReportFragment.class.getSimpleName() + ",";

    private SignatureView signatureView = null;
    private EditText nameEdit = null;
    private Button signButton = null;

    /** A plain pad that draws the finger's strokes. */
    private static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Becomes true only on a MOVE event, so a tap alone (DOWN then UP) counts as unsigned and
         * sendSignature rejects it.
         */
        private boolean signed = false;

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the enclosing ScrollView from treating the drag as a scroll, so
                    // strokes on the pad draw instead of moving the page.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Each new touch starts a new sub-path, so separate strokes are not joined by
                    // a straight line.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    signed = true;
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true claims the whole gesture; otherwise the following MOVE events would
            // not be delivered to this view.
            return true;
        }

        void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        boolean isSigned() {
            return signed;
        }

        Bitmap toBitmap() {
            // The max with 1 keeps createBitmap from throwing for a pad that was never laid out;
            // such a pad yields a 1x1 white bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view's white background is not part of the path, so the bitmap is filled white
            // first instead of staying transparent.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 160 at density 2.0 gives 320; the cast drops any fraction.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** Adds the pages of the PDF as images; a PDF that can't be read is left out (the signature can still be given). */
    private void addPages(LinearLayout pages, Uri pdf) {
        // The URI is only read as a local file path; a null URI or path simply shows no pages.
        if (pdf == null || pdf.getPath() == null) {
            return;
        }
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            descriptor = ParcelFileDescriptor.open(new File(pdf.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // Every page is scaled to the full screen width.
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Keeps the page's aspect ratio with integer math: a 595x842 page at width 1080
                // gives 1080*842/595 = 1528; the max guards against a zero page width.
                int height = Math.max(1, width * page.getHeight() / Math.max(page.getWidth(), 1));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // render draws onto the existing pixels, so the white fill gives transparent page
                // areas a paper background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                ImageView image = new ImageView(getActivity());
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
        } catch (Exception e) {
            // Any failure stops adding pages; the pages already added stay on screen.
            Log.e("bau-mobil", TAG + " show pdf:" + e.getMessage());
        } finally {
            try {
                // The renderer is closed before the descriptor it reads from.
                if (renderer != null) renderer.close();
                if (descriptor != null) descriptor.close();
            } catch (Exception e) {
                Log.e("bau-mobil", TAG + " close pdf:" + e.getMessage());
            }
        }
    }

    private void sendSignature() {
        final Activity activity = getActivity();
        ActivitySavedConfiguration config = activity.getIntent().getParcelableExtra("config");
        // All four conditions share one hint toast; nothing is sent unless each holds.
        if (config == null || config.uuid == null || !signatureView.isSigned()
                || nameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(activity, R.string.report_sign_here);
            return;
        }
        // Blocks a second submission while the task runs; only a failed result enables the button
        // again.
        signButton.setEnabled(false);
        new SaveSignedReportTask(activity.getApplicationContext(), config.uuid, nameEdit.getText().toString().trim(),
                signatureView.toBitmap(), new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // The result can arrive after the fragment was detached; then the views
                        // and activity are left alone.
                        if (!isAdded()) {
                            return;
                        }
                        if (result != null) {
                            // A non-null result counts as success, and its text becomes the "URL"
                            // extra.
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("URL", result.toString()));
                            activity.finish();
                        } else {
                            // The pad and name are kept, so the user can retry without signing
                            // again.
                            signButton.setEnabled(true);
                            AppUtils.showToast(activity, R.string.report_sign_failed);
                        }
                    }
                }).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);

        // Pages are added first, so the signature pad follows below the document.
        addPages(content, getActivity().getIntent().getData());

        TextView hint = new TextView(context);
        hint.setText(R.string.report_sign_here);
        content.addView(hint);

        signatureView = new SignatureView(context);
        // The pad spans the full width at a fixed height of 160 dp.
        content.addView(signatureView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));

        nameEdit = new EditText(context);
        nameEdit.setHint(R.string.report_sign_name);
        nameEdit.setSingleLine(true);
        content.addView(nameEdit);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(buttons);

        Button clearButton = new Button(context);
        clearButton.setText(R.string.report_sign_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        buttons.addView(clearButton);

        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.btn_abbrechen);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
                getActivity().finish();
            }
        });
        buttons.addView(cancelButton);

        signButton = new Button(context);
        signButton.setText(R.string.report_sign_button);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSignature();
            }
        });
        buttons.addView(signButton);

        return scroll;
    }
}
