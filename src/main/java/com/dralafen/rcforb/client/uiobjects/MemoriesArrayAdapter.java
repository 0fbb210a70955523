/*
 * Adapter that renders FrequencyMemory entries into memories_list_item rows. Each getView fills
 * the row's number, name, formatted frequency, mode, info, CTCSS and DCS. A null value, or the
 * literal text "null" in any case, is shown as blank. The frequency and mode use a font loaded
 * from the app's assets.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;
import com.dralafen.rcforb.client.objects.FrequencyMemory;

import java.util.List;

public class MemoriesArrayAdapter extends ArrayAdapter<FrequencyMemory> {
    private Context context;
    /**
     * The same list that is handed to the superclass. Count and items are read from this field.
     */
    private List<FrequencyMemory> memories;
    /**
     * These row view references are overwritten on every getView call and hold no per-row state.
     */
    private TextView memoryName;
    private TextView memoryFrequency;
    private TextView memoryNumber;
    private TextView memoryMode;
    private TextView memoryInfo;
    private TextView memoryCTCSS;
    private TextView memoryDCS;

    public MemoriesArrayAdapter(Context context, int textViewResourceId,
                                List<FrequencyMemory> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.memories = objects;
    }

    @Override
    public int getCount() {
        return (this.memories != null) ? this.memories.size() : 0;
    }

    @Override
    public FrequencyMemory getItem(int position) {
        return this.memories.get(position);
    }

    /**
     * Splits a frequency in Hz into MHz, kHz and tens of Hz, padding kHz to three digits and the
     * last part to two. For 14074500 this gives MHz 14, kHz 74 and 500/10 = 50, so "14.074.50".
     * Single hertz are dropped.
     */
    public String freqtostring(int freq) {
        String res;
        int MHzInt, KHzInt, HzInt;
        MHzInt  = freq/1000000;
        KHzInt =  (freq-MHzInt*1000000)/1000;
        HzInt =   (freq-MHzInt*1000000-KHzInt*1000)/10;

        res = MHzInt + "." + String.format("%03d", KHzInt) + "." + String.format("%02d", HzInt);

        return res;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. Every field is set again below, so no value
        // from an earlier row stays visible.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.memories_list_item, parent, false);
        }

        FrequencyMemory mem = getItem(position);

        // The font is loaded from assets again on every row bind.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/radioland1.ttf");

        memoryFrequency = (TextView) row.findViewById(R.id.memory_frequency);
        memoryFrequency.setTypeface(tf);

        memoryFrequency.setText(freqtostring(mem.frequency));

        memoryNumber = (TextView) row.findViewById(R.id.memory_number);
        memoryNumber.setText(mem.id + ".");


        memoryName = (TextView) row.findViewById(R.id.memory_name);
        memoryName.setText(mem.name);


        memoryMode = (TextView) row.findViewById(R.id.memory_mode);
        // Both null and the text "null", in any case, are shown as an empty mode.
        if ((mem.mode == null) || (mem.mode.toLowerCase().equals("null")))
            memoryMode.setText("");
        else
            memoryMode.setText(mem.mode);
        memoryMode.setTypeface(tf);

        memoryInfo= (TextView) row.findViewById(R.id.memory_info);
        if  ((memoryInfo == null)  || (mem.info == null) || (mem.info.toLowerCase().equals("null")))
        {
            memoryInfo.setText("");
        }
        else
        {
            memoryInfo.setText(mem.info);
        }

        memoryCTCSS= (TextView) row.findViewById(R.id.memory_ctcss);
        if  ((memoryCTCSS == null) || (mem.ctcss == null) || (mem.ctcss.toLowerCase().equals("null")))
        {
            memoryCTCSS.setText("");
        }
        else
        {
            memoryCTCSS.setText(mem.ctcss);
        }

        memoryDCS= (TextView) row.findViewById(R.id.memory_dcs);
        if   ((memoryDCS == null) || (mem.dcs == null) || (mem.dcs.toLowerCase().equals("null")))
        {
         memoryDCS.setText("");
        }
        else
        {
            memoryDCS.setText(mem.dcs);
        }

        return row;
    }
}
