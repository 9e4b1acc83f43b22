/*
 * A template for preference screens. onCreate inflates the shared layout, fills the spinner from
 * the subclass's string-array resource, asks the subclass to restore the stored value, and wires
 * the Ok and Cancel buttons. Subclasses supply the prompt and array resource ids, react to each
 * selection in onSpinnerItemSelected, and in onOk write the value from mSpinner or mCustomEditText
 * before the screen finishes.
 */
package com.belnelia.browser.ui.activities.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.belnelia.browser.R;

/**
 * A preference screen with a spinner of preset values and a text field for a custom one; Ok
 * saves through onOk, Cancel leaves the preference as it was.
 */
public abstract class BaseSpinnerCustomPreferenceActivity extends Activity {

    protected Spinner mSpinner;
    protected EditText mCustomEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_spinner_custom_preference_activity);

        mCustomEditText = (EditText) findViewById(R.id.BaseSpinnerCustomPreferenceEditText);

        mSpinner = (Spinner) findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
        mSpinner.setPromptId(getSpinnerPromptId());
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, getSpinnerValuesArrayId(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // The listener is attached before setSpinnerValueFromPreferences, so the restored
        // selection is also reported to onSpinnerItemSelected once the spinner lays out.
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSpinnerItemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This runs after the adapter is set, so subclasses can select a position in it.
        setSpinnerValueFromPreferences();

        Button okButton = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceOk);
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // onOk runs before finish, so the value is stored before the screen closes.
                onOk();
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceCancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected abstract int getSpinnerPromptId();

    /**
     * Id of a string-array resource; the positions given to onSpinnerItemSelected index into it.
     */
    protected abstract int getSpinnerValuesArrayId();

    protected abstract void onOk();

    protected abstract void onSpinnerItemSelected(int position);

    protected abstract void setSpinnerValueFromPreferences();
}
