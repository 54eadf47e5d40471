/*
 * Form field for a question answered by scanning: it shows the answer text and a scan button that
 * opens BroadcastScanActivity. The intent carries the answer text view's id, plus the question's
 * decoder profile when it has one. The view and its answer text get ids derived from the question
 * name, so the same question gets the same ids each time the form is built. setEditable and
 * setAnswer change only the text and the button.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BarcodeInputView extends LinearLayout implements Answerable {

    public Activity activity;
    public View actionButton;
    public TextView answerText;

    public BarcodeInputView(final Activity activity, String questionName, final Question question) {
        super(activity.getApplicationContext());
        this.activity = activity;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        addView(View.inflate(activity, LayoutIds.barcodeInput, new LinearLayout(activity)));
        actionButton = findViewById(ResourceIds.scanButton);
        answerText = (TextView) findViewById(ResourceIds.answerText);
        // The id comes from the name plus "_answer", so it differs from the container id set just
        // below.
        answerText.setId(Math.abs((questionName + "_answer").hashCode()));
        setId(Math.abs(questionName.hashCode()));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BarcodeInputView.this.activity.getApplicationContext(), BroadcastScanActivity.class);
                // The scan screen receives only the id of the text view, not the view itself.
                intent.putExtra("ANSWER_EXTRA_VIEW_ID", answerText.getId());
                if (question.decoderConfigText != null) {
                    intent.putExtra("EXTRA_DECODER_PROFILE", question.decoderConfigText);
                }
                BarcodeInputView.this.activity.startActivity(intent);
            }
        });
    }

    public void setAnswer(String answer) {
        // A null answer leaves the current text unchanged.
        if (answer != null)
            answerText.setText(answer);
    }

    @Override
    public String getAnswer() {
        return answerText.getText().toString();
    }

    /**
     * Passing true re-enables only the button; answerText is disabled on false and is not
     * re-enabled here.
     */
    public void setEditable(boolean editable) {
        if (!editable) {
            QnaFormBuilder.disableView(answerText);
        }
        actionButton.setEnabled(editable);
    }
}
