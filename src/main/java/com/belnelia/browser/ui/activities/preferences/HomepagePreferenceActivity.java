/*
 * Lets the user pick the browser home page from a spinner and stores the choice under the
 * "GeneralHomePage" key in the default shared preferences. Position 0 stands for "about:start",
 * position 1 for "about:blank" and position 2 for a custom address typed into the text field. The
 * spinner selection sets the field's text and whether it can be edited. onOk saves the field as
 * shown. setSpinnerValueFromPreferences maps a stored value back to a spinner position and field
 * state, using the same position order.
 */
package com.belnelia.browser.ui.activities.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belnelia.browser.R;

public class HomepagePreferenceActivity extends BaseSpinnerCustomPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getSpinnerPromptId() {
        return R.string.HomepagePreferenceActivity_Prompt;
    }

    @Override
    protected int getSpinnerValuesArrayId() {
        return R.array.HomepageValues;
    }

    @Override
    protected void onOk() {
        // Only the field's text is saved, so positions 0 and 1 save the fixed address that
        // onSpinnerItemSelected put there; commit writes synchronously before returning.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("GeneralHomePage", mCustomEditText.getText().toString());
        editor.commit();
    }

    @Override
    protected void onSpinnerItemSelected(int position) {
        switch (position) {
        case 0:
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:start");
            break;
        case 1:
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:blank");
            break;
        case 2:
            mCustomEditText.setEnabled(true);
            // The field is cleared only while it still shows one of the two fixed addresses, so an
            // address the user typed earlier stays when they reselect the custom entry.
            if (mCustomEditText.getText().toString().equals("about:start") || mCustomEditText.getText().toString().equals("about:blank")) {
                mCustomEditText.setText(null);
            }
            break;
        // Any position outside 0 to 2 falls back to the start page.
        default:
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:start");
            break;
        }        
    }

    @Override
    protected void setSpinnerValueFromPreferences() {
        // A missing key yields "about:start", so a first run selects position 0.
        String currentHomepage = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralHomePage", "about:start");
        if (currentHomepage.equals("about:start")) {
            mSpinner.setSelection(0);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:start");
        } else if (currentHomepage.equals("about:blank")) {
            mSpinner.setSelection(1);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:blank");
        } else {
            mSpinner.setSelection(2);
            mCustomEditText.setEnabled(true);
            mCustomEditText.setText(currentHomepage);
        }
    }
}
