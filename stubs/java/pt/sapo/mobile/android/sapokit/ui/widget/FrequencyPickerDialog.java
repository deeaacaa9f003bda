// Stand-in for the SAPO kit's FrequencyPickerDialog: an AlertDialog with minute and second pickers
// (layout frequency_picker_dialog) that reports the chosen values on OK.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import ao.unitel.android.banca.R;

public class FrequencyPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnFrequencySetListener {
        void onFrequencySet(NumberPicker minutePicker, NumberPicker secondPicker, int minutes, int seconds);
    }

    private final OnFrequencySetListener listener;
    private final NumberPicker minPicker, secPicker;

    public FrequencyPickerDialog(Context context, OnFrequencySetListener listener, int minutes, int seconds) {
        super(context);
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.frequency_picker_dialog, null);
        minPicker = (NumberPicker) view.findViewById(R.id.min_picker);
        secPicker = (NumberPicker) view.findViewById(R.id.sec_picker);
        minPicker.setRange(0, 59);
        minPicker.setCurrent(minutes);
        secPicker.setRange(0, 59);
        secPicker.setCurrent(seconds);
        setView(view);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onFrequencySet(minPicker, secPicker, minPicker.getCurrent(), secPicker.getCurrent());
        }
    }
}
