/*
 * Shows the barcode symbologies as a column of checkboxes and returns the checked names as a
 * comma-separated string. onCreate reads the intent extras for editability, engine and current
 * selection, then picks the supported types and the default string for that engine. It builds one
 * checkbox per type. The button handlers call applySelection with null for defaults, "*" for all,
 * or "" for none. finish puts buildSelectionString into the result only when the screen is
 * editable.
 */
package com.norsatix.android.torvovia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.Collection;

public class SymbologyActivity extends BaseActivity {
	public LinearLayout checkBoxContainer;

	/**
	 * One box per supported type, in the same order; onCreate must fill it before applySelection
	 * or buildSelectionString runs.
	 */
	public CompoundButton checkBoxes[];
	public String engineType;
	public boolean sdEngineAvailable;
	public boolean editable = true;
	public String defaultSymbology;

	@Override
	public void finish() {
		// In read-only mode the activity finishes without setting a result.
		if (editable) {
			Intent intent = new Intent(getIntent().getAction());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// Send the selected symbologies back to the caller.
			intent.putExtra("SYMBOLOGY_SELECTED", buildSelectionString());
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	// Build a comma separated string of all checked symbology names;
	// only the last box (unless it is also the first) gets no separator.
	// Returns null when there are no boxes.
	public final String buildSelectionString() {
		String selectedSymbologies = "";
		int i;

		for (i = 0; i < this.checkBoxes.length; i++) {
			if (checkBoxes[i].isChecked()) {
				// The separator depends only on the index. Boxes A, B, C with A and C checked give
				// "A,C"; with A and B checked they give "A,B,".
				String sep = (i == this.checkBoxes.length - 1 && i != 0) ? "" : ",";
				selectedSymbologies += checkBoxes[i].getText() + sep;
			}
		}

		// After the loop i equals the box count, so null means there are no boxes; boxes with none
		// checked give "".
		return (i > 0 ? selectedSymbologies : null);
	}

	public final void applySelection(String symbologies) {
		Collection list = null;
		// Null input falls back to defaultSymbology. Any other non-"*" string checks exactly the
		// boxes whose label is in its split list.
		boolean selectAll = "*".equals(symbologies);

		if (!selectAll) {
			if (symbologies == null) {
				symbologies = this.defaultSymbology;
			}
			list = BarcodeTypes.splitTrimmed(symbologies);
		}

		for (CompoundButton cb : this.checkBoxes) {
			String label = cb.getText().toString();
			if (selectAll) {
				// Composite types are left as they are when selecting all
				boolean isComposite = label.equalsIgnoreCase(BarcodeTypes.BarcodeType.COMPOSITE_WITH_UPC.toString()) || label.equalsIgnoreCase( BarcodeTypes.BarcodeType.COMPOSITE.toString());
				if (!isComposite) {
					cb.setChecked(true);
				}
			} else {
				cb.setChecked(list != null && list.contains(label));
			}

			// Enabled state is reapplied on every call and follows the editable flag.
			cb.setEnabled(editable);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TorvoVia.setCustomTitle(this, LayoutIds.symbologyActivity, StringIds.symbologyTitle, null);

		Intent intent = getIntent();
		// The screen is editable when the extra is absent.
		this.editable = intent.getBooleanExtra("SYMBOLOGY_EDITABLE", true);

		findViewById(ResourceIds.symbologyReadOnlyView).setVisibility(this.editable ? View.GONE : View.VISIBLE);
		findViewById(ResourceIds.symbologyEditControls).setVisibility(this.editable ? View.VISIBLE : View.GONE);

		this.engineType = intent.getStringExtra("SYMBOLOGY_ENGINE");

		String symbologiesString = intent.getStringExtra("SYMBOLOGY_SELECTED");
		BarcodeTypes.BarcodeType supportedTypes[];

		// SD engine with a running service: a basic engine gets fallbackTypes with the standard
		// defaults, otherwise extendedTypes with the restricted ones. SD without a service also
		// gets extended/restricted. Any other engine, including null, gets all types.
		if ("ENGINE_SD".equals(this.engineType) && MainActivities.instance != null && MainActivities.instance.service != null) {
			ServiceConfig service = MainActivities.instance.service;
			this.sdEngineAvailable = service.isBasicEngine();
			supportedTypes = sdEngineAvailable ? BarcodeTypes.fallbackTypes : BarcodeTypes.extendedTypes;
			this.defaultSymbology = sdEngineAvailable ? BarcodeTypes.standardTypesString : BarcodeTypes.restrictedTypesString;
		} else {
			if ("ENGINE_SD".equals(this.engineType)) {
				supportedTypes = BarcodeTypes.extendedTypes;
				this.defaultSymbology = BarcodeTypes.restrictedTypesString;
			} else {
				supportedTypes = BarcodeTypes.allBarcodeTypes;
				this.defaultSymbology = BarcodeTypes.allTypesString;
			}
		}

		Collection list = BarcodeTypes.splitTrimmed(symbologiesString != null ? symbologiesString : this.defaultSymbology);

		this.checkBoxContainer = (LinearLayout) findViewById(ResourceIds.symbologyList);
		this.checkBoxes = new CheckBox[supportedTypes.length];

		float scale = getResources().getDisplayMetrics().density;
		// 15 density-independent pixels converted to pixels; for example, a density of 2.0 gives
		// 30.
		int padding = (int)(15 * scale);

		// Counts the checked boxes placed so far, so in read-only mode checked boxes stay in their
		// original order ahead of all the unchecked ones.
		int selectedInsertion = 0;

		for (int i = 0; i < this.checkBoxes.length; i++) {
			this.checkBoxes[i] = new CheckBox(this);
			this.checkBoxes[i].setPadding(padding, padding, 0, padding);
			this.checkBoxes[i].setText(supportedTypes[i].toString().trim());

			boolean isChecked = (list != null && list.contains(supportedTypes[i].toString()));

			if (this.editable || !isChecked) {
				this.checkBoxContainer.addView(this.checkBoxes[i]);
			} else {
				// In read-only mode the selected types are listed first
				this.checkBoxContainer.addView(this.checkBoxes[i], selectedInsertion++);
			}

			this.checkBoxes[i].setEnabled(this.editable);
			this.checkBoxes[i].setChecked(isChecked);
		}
	}

	public void resetToDefault(View v) {
		applySelection(null);
	}

	public void selectAll(View v) {
		applySelection("*");

		// The warning is shown only for the SD engine when the service did not report a basic
		// engine, including when no service was available.
		if ("ENGINE_SD".equalsIgnoreCase(this.engineType) && !this.sdEngineAvailable) {
			AppUtils.showConfirmDialog(this, getString(StringIds.symbologySelectAllTitle), getString(StringIds.symbologySelectAllMessage), null, null, true, null);
		}
	}

	public void selectNone(View v) {
		applySelection("");
	}
}
