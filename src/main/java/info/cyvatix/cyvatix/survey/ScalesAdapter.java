/*
 * Builds one slider row per Scale for a ListView and stores each slider position back into its
 * Scale. The constructor reads three preferences once: whether labels show, a granularity code
 * that sets the step size, and a default value scaled by 5. getView gives any unselected scale
 * that default, snapped to the step, and marks it selected, so every displayed scale ends up
 * holding a value. A row shown again has its saved value snapped down to the current step. A touch
 * on the slider stores the new position in its Scale.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.android.material.textview.MaterialTextView;

import app.chart.ColorUtils2;
import app.sorting.Scale;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

public class ScalesAdapter extends ArrayAdapter {
	/**
	 * A copy of the constructor list, so setItems can replace it without changing the list held by
	 * ArrayAdapter.
	 */
	private ArrayList items;
	private int defaultValue;
	private int granularity;
	private boolean showLabels;

	private final Context context;
	public ScalesAdapter(Context context, ArrayList values) {
		super(context, R.layout.listitem_scale, values);
		this.context = context;
		this.items = new ArrayList<>(values);

		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		showLabels =
				sharedPref.getBoolean(context.getString(R.string.pref_key_slider_label), true);
		// The preference is stored as a string code; 1, 2 and 3 choose steps of 5, 10 and 20, and
		// anything else a step of 1.
		granularity = Integer.parseInt(sharedPref.getString(context.getString(R.string.pref_key_slider_granularity), "0"));
		// The stored default is multiplied by 5: the fallback of 10 gives a slider value of 50.
		defaultValue = sharedPref.getInt(context.getString(R.string.pref_slider_default_value_key), 10) * 5;
	}

	public void setItems(List items) {
		this.items = new ArrayList(items);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so each row's slider and listener are set up from
		// scratch.
		View rowView = inflater.inflate(R.layout.listitem_scale, parent, false);

		MaterialTextView tv_start = rowView.findViewById(R.id.tv_scale_start);
		MaterialTextView tv_end = rowView.findViewById(R.id.tv_scale_end);
		Slider seekBar = rowView.findViewById(R.id.seekBar);

		boolean isSelected = ((Scale) items.get(position)).isSelected();

		switch (granularity) {
			case 3: {
				seekBar.setStepSize(20);
				break;
			}
			case 2: {
				seekBar.setStepSize(10);
				break;
			}
			case 1: {
				seekBar.setStepSize(5);
				break;
			}
			default: {
				seekBar.setStepSize(1);
			}
		}

		int value;
		// An unselected scale gets the default snapped down to the step. For example, with a
		// default of 50 and granularity 3, it becomes (50 / 20) * 20 = 40. Granularity 1 needs no
		// rounding, since the default is already a multiple of 5.
		if (!isSelected) {
			switch (granularity) {
				case 3: {
					value = (defaultValue / 20) * 20;
					break;
				}
				case 2: {
					value = (defaultValue / 10) * 10;
					break;
				}
				default: {
					value = defaultValue;
				}
			}
			seekBar.setValue(value);
			((Scale) items.get(position)).setSortOrder(value);
			((Scale) items.get(position)).setSelected(true);
		} else {
			float savedValue = ((Scale) items.get(position)).getSortOrder();
			// The stored value may come from a finer step; it is snapped down, for example 47 with
			// a step of 10 shows as 40.
			float snappedValue = ((int) (savedValue/seekBar.getStepSize()))*seekBar.getStepSize();
			seekBar.setValue(snappedValue);
		}

		// The Scale's color string must be one that Color.parseColor accepts, or this throws
		// IllegalArgumentException.
		int color = Color.parseColor(((Scale) items.get(position)).getColor());
		seekBar.setThumbTintList(ColorStateList.valueOf(color));
		seekBar.setTrackActiveTintList(ColorStateList.valueOf(color));
		seekBar.setTrackInactiveTintList(
				ColorStateList.valueOf(
						ColorUtils2.withAlpha(
								color,
								.25f
						)
				)
		);

		seekBar.setTickActiveTintList(ColorStateList.valueOf(color));
		// Alpha 0 hides the ticks on the inactive part of the track.
		seekBar.setTickInactiveTintList(
				ColorStateList.valueOf(
						ColorUtils2.withAlpha(
								color,
								0f
						)
				)
		);

		if (!showLabels) {
			seekBar.setLabelBehavior(LabelFormatter.LABEL_GONE);
		} else {
			seekBar.setLabelBehavior(LabelFormatter.LABEL_FLOATING);
		}
		// The subtitle labels the start of the slider and the title labels its end.
		tv_start.setText(((Scale) items.get(position)).getSubtitle());
		tv_end.setText(((Scale) items.get(position)).getTitle());
		// The listener keeps the row's position and writes into the Scale at that index in items.
		seekBar.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
			@Override
			public void onStartTrackingTouch(@NonNull Slider slider) {
				if (!((Scale) items.get(position)).isSelected()) {
					((Scale) items.get(position)).setSelected(true);
				}
			}

			@Override
			public void onStopTrackingTouch(@NonNull Slider slider) {
				((Scale) items.get(position)).setSortOrder((int) slider.getValue());
			}
		});

		return rowView;
	}



}
