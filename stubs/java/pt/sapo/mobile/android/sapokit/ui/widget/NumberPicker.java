// Stand-in for the SAPO kit's NumberPicker: layout number_picker (increment / input / decrement) holding a
// value within a range; the buttons step it with wrap-around, typed input is taken when read.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.unitel.android.banca.R;

public class NumberPicker extends LinearLayout implements View.OnClickListener {

    private final TextView input;
    private int min, max = Integer.MAX_VALUE, current;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        input = (TextView) findViewById(R.id.timepicker_input);
        findViewById(R.id.increment).setOnClickListener(this);
        findViewById(R.id.decrement).setOnClickListener(this);
        setCurrent(0);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        setCurrent(current);
    }

    public void setCurrent(int value) {
        current = Math.max(min, Math.min(max, value));
        input.setText(String.valueOf(current));
    }

    public int getCurrent() {
        try {
            setCurrent(Integer.parseInt(input.getText().toString().trim()));
        } catch (NumberFormatException e) {
            setCurrent(current);
        }
        return current;
    }

    @Override
    public void onClick(View v) {
        int next = getCurrent() + (v.getId() == R.id.increment ? 1 : -1);
        setCurrent(next > max ? min : next < min ? max : next);
    }
}
