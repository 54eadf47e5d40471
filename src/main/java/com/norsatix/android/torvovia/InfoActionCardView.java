/*
 * A compound card view that inflates a layout holding a title, a subtitle and an action button,
 * and configures them from custom XML attributes. The constructor reads each text attribute either
 * as a string resource reference or as literal text. It may also swap the plain button for a
 * primary one before the button text and id are applied. The setters keep the public fields and
 * the child views in step, and setListener forwards clicks on whichever button is current to an
 * ActionListener.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoActionCardView extends LinearLayout {

    public int buttonId;
    public String title;
    public String subtitle;
    public String buttonText;
    public final TextView titleView;
    public final TextView subtitleView;
    public Button button;

    public InfoActionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(context, LayoutIds.infoActionCard, this);
        titleView = findViewById(ResourceIds.cardTitle);
        subtitleView = findViewById(ResourceIds.cardSubtitle);
        button = findViewById(ResourceIds.cardButton);

        if (attrs != null) {
            String namespace = "http://schemas.android.com/apk/res-auto";
            // -1 marks an absent resource reference; the attribute is then read as literal text,
            // and a missing attribute becomes "" through setTitle.
            int titleResource = attrs.getAttributeResourceValue(namespace, "title", -1);
            if (titleResource != -1) {
                setTitle(getResources().getString(titleResource));
            } else {
                setTitle(attrs.getAttributeValue(namespace, "title"));
            }
            int subtitleResource = attrs.getAttributeResourceValue(namespace, "subtitle", -1);
            if (subtitleResource != -1) {
                setSubtitle(getResources().getString(subtitleResource));
            } else {
                setSubtitle(attrs.getAttributeValue(namespace, "subtitle"));
            }

            // The swap must come before buttonText and buttonId below, so that both apply to the
            // visible primary button rather than the hidden plain one.
            boolean isButtonPrimary = attrs.getAttributeBooleanValue(namespace, "isPrimaryButton", false);
            if(isButtonPrimary) {
                button.setVisibility(GONE);
                button = findViewById(ResourceIds.cardPrimaryButton);
                button.setVisibility(VISIBLE);
            }

            int buttonTextResource = attrs.getAttributeResourceValue(namespace, "buttonText", -1);
            if (buttonTextResource != -1) {
                setButtonText(getResources().getString(buttonTextResource));
            } else {
                setButtonText(attrs.getAttributeValue(namespace, "buttonText"));
            }
            int buttonIdResource = attrs.getAttributeResourceValue(namespace, "buttonId", -1);
            // Without a buttonId attribute, the button keeps its layout id and buttonId stays 0.
            if (buttonIdResource != -1) {
                setButtonId(buttonIdResource);
            }
        }
    }

    public int getButtonId() {
        return buttonId;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    /** Sets the button id. */
    public void setButtonId(int id) {
        // Changing the view id means later lookups must use the new id.
        this.buttonId = id;
        button.setId(id);
    }

    /** Sets the button text. */
    public void setButtonText(String text) {
        buttonText = (text != null) ? text : "";
        button.setText(buttonText);
    }

    /** Sets the button widget click listener. */
    public void setListener(final ActionListener listener) {
        // A null listener is ignored, leaving any listener set earlier in place.
        if (listener != null && button != null) {
            button.setOnClickListener(view -> listener.onClickListener(view));
        }
    }

    /** Sets the secondary text. */
    public void setSubtitle(String text) {
        subtitle = (text != null) ? text : "";
        subtitleView.setText(subtitle);
    }

    /** Sets the title. */
    public void setTitle(String text) {
        title = (text != null) ? text : "";
        titleView.setText(title);
    }

    public interface ActionListener {

        void onClickListener(View v);
    }

}
