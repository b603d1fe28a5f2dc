/*
 * Lets the user choose the unit and the lower and upper bounds of the temperature alarm, writing
 * straight into the CameraConfig taken from the AppState under "id_camera_data": sharpness is the
 * lower bound, hue the upper, autoConnect true means Celsius. The unit buttons convert both bounds
 * in place and redraw them; tapping a bound opens a dialog with two number pickers whose ranges
 * depend on the unit, and its confirm button writes both values back. Nothing is sent to the
 * camera here; TempDetectionFragment compares the config with its snapshot when it resumes.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
public class TemperatureRangeFragment extends BaseFragment implements View.OnClickListener {

	private TextView lowerBoundText;
	private TextView upperBoundText;
	private Button buttonCelsius;
	private Button buttonFahrenheit;
	private CameraConfig tempSettings;
	private CustomDialog rangeDialog;
	private AppState cameraData;

	@Override
	protected int getLayoutId() {
		return R.layout.cam_temperature;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		cameraData = (AppState) getData("id_camera_data");
		tempSettings = cameraData.getConfig();
		
		View view = super.onCreateView(inflater, container, savedInstanceState);

		buttonCelsius = (Button) getContentView().findViewById(R.id.buttonCelcius);
		buttonFahrenheit = (Button) getContentView().findViewById(R.id.buttonFahrenheit);
		lowerBoundText = (TextView) getContentView().findViewById(R.id.textLowerBound);
		upperBoundText = (TextView) getContentView().findViewById(R.id.textUpperBound);
		buttonCelsius.setOnClickListener(this);
		buttonFahrenheit.setOnClickListener(this);
		lowerBoundText.setOnClickListener(this);
		upperBoundText.setOnClickListener(this);
		// Exactly one unit button is selected, matching autoConnect.
		buttonCelsius.setSelected(tempSettings.autoConnect);
		buttonFahrenheit.setSelected(!tempSettings.autoConnect);

		showRange(tempSettings.sharpness, tempSettings.hue);
		return view;
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if(id  == R.id.buttonCelcius)
		{
			// Converting only when the unit actually changes keeps repeated taps on the selected
			// button from converting the bounds again.
			if (!tempSettings.autoConnect)
			{
				tempSettings.autoConnect = true;
				buttonCelsius.setSelected(true);
				buttonFahrenheit.setSelected(false);
				// Both bounds are converted and rounded to whole degrees before being redrawn.
				tempSettings.sharpness = Math.round(AppUtils.fahrenheitToCelsius(tempSettings.sharpness));
				tempSettings.hue = Math.round(AppUtils.fahrenheitToCelsius(tempSettings.hue));
				showRange(tempSettings.sharpness, tempSettings.hue);
			}
		}
		else if(id == R.id.buttonFahrenheit)
		{
			if (tempSettings.autoConnect)
			{
				tempSettings.autoConnect = false;
				buttonCelsius.setSelected(false);
				buttonFahrenheit.setSelected(true);
				tempSettings.sharpness = Math.round(AppUtils.celsiusToFahrenheit(tempSettings.sharpness));
				tempSettings.hue = Math.round(AppUtils.celsiusToFahrenheit(tempSettings.hue));
				showRange(tempSettings.sharpness, tempSettings.hue);
			}
		}
		else if(id == R.id.textLowerBound || id == R.id.textUpperBound)
		{
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View v = inflater.inflate(R.layout.popup_temperaturepicker, null);
			final NumberPicker fromPicker = (NumberPicker) v.findViewById(R.id.pickerFrom);
			// Blocks focus on the picker's text field, so values are chosen by scrolling rather
			// than typing.
			fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			fromPicker.setWrapSelectorWheel(false);
			// Celsius gives the lower picker 0 to 44 and the upper 1 to 45; Fahrenheit gives 32 to
			// 112 and 33 to 113.
			if (tempSettings.autoConnect)
			{
				fromPicker.setMinValue(0);
				fromPicker.setMaxValue(44);
				fromPicker.setValue(tempSettings.sharpness);
			}
			else
			{
				fromPicker.setMinValue(32);
				fromPicker.setMaxValue(112);
				fromPicker.setValue(tempSettings.sharpness);
			}
			final NumberPicker toPicker = (NumberPicker) v.findViewById(R.id.pickerTo);
			toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			toPicker.setWrapSelectorWheel(false);
			if (tempSettings.autoConnect)
			{
				toPicker.setMinValue(1);
				toPicker.setMaxValue(45);
				toPicker.setValue(tempSettings.hue);
			}
			else
			{
				toPicker.setMinValue(33);
				toPicker.setMaxValue(113);
				toPicker.setValue(tempSettings.hue);
			}
			rangeDialog = ((DialogHost) getActivity()).createContentDialog(v, getString(R.string.set_temp_range_unit), getString(R.string.cancel),
			getString(R.string.done), new CustomDialog.ViewEventListener() {
				@Override
				public void onViewClick(View view) {
					if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
						rangeDialog.dismiss();
					} else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
						// showRange reads only autoConnect from the config, so drawing before
						// storing the picker values gives the same text.
						showRange(fromPicker.getValue(), toPicker.getValue());
						tempSettings.sharpness = fromPicker.getValue();
						tempSettings.hue = toPicker.getValue();
						rangeDialog.dismiss();
					}
				}

				@Override
				public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

				}

				@Override
				public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

				}
			}, false);
			rangeDialog.show();
		}
	}

	/**
	 * Example: lower 20 with autoConnect true shows "20 " followed by the Celsius string.
	 */
	private void showRange(int lower, int upper)
	{
		String units;
		if (tempSettings.autoConnect)
			units = getString(R.string.celsius);
		else
			units = getString(R.string.fahrenheit);
		String t1 = lower + " " + units;
		String t2 = upper + " " + units;
		lowerBoundText.setText(t1);
		upperBoundText.setText(t2);
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = new BarConfig();
		barConfig.backgroundColor = cameraData.getSelectedIndex();
		barConfig.titleColor = cameraData.getAccentColor();
		barConfig.title = getString(R.string.set_temp_range_unit);
		return barConfig;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	public void onDestroy() {
		// Closes an open range dialog so it does not outlive the fragment.
		if ((rangeDialog != null) && (rangeDialog.isShowing())) {
			rangeDialog.dismiss();
		}
		super.onDestroy();
	}
}
