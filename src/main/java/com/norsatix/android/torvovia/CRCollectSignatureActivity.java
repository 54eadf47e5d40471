package com.norsatix.android.torvovia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.Serializable;

/**
 * Captures a hand-drawn signature for a file-collect question (capture "signature"). The caller
 * passes the file to write in CRSIG_EXTRA_OUTPUT_URI (a file:// Uri) and a serializable
 * {@link SignatureCallback} in CRCSIG_EXTRA_CALLBACK; on save the signature is written there as a
 * PNG and the callback is told, off the UI thread as the file chooser does.
 */
public class CRCollectSignatureActivity extends BaseActivity {

    /**
     * Travels in the intent, so an implementation keeps only what survives serialisation (such
     * as a key to look its view up by).
     */
    public interface SignatureCallback extends Serializable {
        void onSignatureCaptured(Bitmap signature, Uri signaturePath);
    }

    public Uri outputUri;
    public SignatureCallback callback;
    public SignaturePad signaturePad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        outputUri = intent.getParcelableExtra("CRSIG_EXTRA_OUTPUT_URI");
        callback = (SignatureCallback) intent.getSerializableExtra("CRCSIG_EXTRA_CALLBACK");
        if (outputUri == null || callback == null) {
            ToastUtils.showToastRes(this, R.string.signatureFileError, Toast.LENGTH_LONG);
            finish();
            return;
        }

        setContentView(R.layout.collect_signature);
        signaturePad = new SignaturePad(this);
        ((ViewGroup) findViewById(R.id.signaturePadContainer)).addView(signaturePad,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onClearSignature(View v) {
        signaturePad.clear();
    }

    public void onCancelSignature(View v) {
        finish();
    }

    public void onSaveSignature(View v) {
        final Bitmap signature = signaturePad.toBitmap();
        if (!CrcFileUtils.saveBitmapToUri(signature, outputUri)) {
            ToastUtils.showToastRes(this, R.string.signatureFileError, Toast.LENGTH_LONG);
            return;
        }
        // The receiver loads and prepares the file, so it is not called on the UI thread.
        final SignatureCallback target = callback;
        final Uri path = outputUri;
        new Thread(() -> {
            try {
                target.onSignatureCaptured(signature, path);
            } catch (Exception e) {
                Log.e("readr", "Trouble delivering the signature", e);
            }
            runOnUiThread(() -> finish());
        }).start();
    }

    /**
     * Records the strokes drawn with a finger or stylus and draws them black on white.
     */
    public static class SignaturePad extends View {
        public final Path path = new Path();
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    // a tap leaves a dot
                    path.lineTo(event.getX() + 0.1f, event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return true;
            }
            invalidate();
            return true;
        }

        public void clear() {
            path.reset();
            invalidate();
        }

        public Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
