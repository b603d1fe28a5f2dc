/*
 * Lets the user mark cells of a 5x5 motion-detection grid over a camera preview and set a
 * sensitivity percentage, and writes both back into the shared CameraConfig. On creation it reads
 * the AppState stored under "id_camera_data", turns the stored mask into grid cells with
 * gridMaskFrom and starts the slider at sdStatus. The slider writes sdStatus as it moves. On
 * destroy the grid is encoded in the vendor's hex format (NIPCA or APPRO, otherwise the grid
 * string itself), uppercased and stored in deviceName. ledOn is set when the sensitivity or the
 * mask differs from the values loaded.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.fragment.view.MotionDetection;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.ViewState;
import java.math.BigInteger;
import java.util.Locale;

public class ActiveAreaFragment extends BaseFragment {

	private static String logTag = "LullabyPanel";

	private AppState cameraData;
	private ViewState deviceConfig;
	private CameraConfig motionSettings;

	private MotionDetection motionView;
	private ImageView previewImage;

	private TextView clearText;
	private SeekBar sensitivitySlider;

	/**
	 * Both defaults are overwritten in onCreateView with the loaded values, which onDestroy
	 * compares against to decide ledOn.
	 */
	private int initialSensitivity = 30;
	private String initialMask = "";
	private TextView percentageText;

	@Override
	protected int getLayoutId() {
		return R.layout.cam_motion_activearea;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The shared AppState is read before the layout is built; createBarConfig reads cameraData
		// too.
		cameraData = (AppState) getData("id_camera_data");
		deviceConfig = cameraData.getDevice();
		motionSettings = cameraData.getConfig();

		View result = super.onCreateView(inflater, container, savedInstanceState);

		motionView = (MotionDetection) getContentView().findViewById(R.id.motionView);
		motionView.setLandCount(5);
		motionView.setPortCount(5);
		// For NIPCA and APPRO the stored mask is vendor hex and is read back into 25 '1'/'0'
		// cells; other vendors pass the string through unchanged.
		motionView.setMask(gridMaskFrom(motionSettings.deviceName));

		previewImage = (ImageView) getContentView().findViewById(R.id.imageView);
		Boolean privacyMode = (Boolean) getData("id_camera_privacy_mode");
		// A null or false privacy flag shows the cached thumbnail if one exists; privacy mode
		// leaves the preview blank.
		if (privacyMode != null && privacyMode) {
			previewImage.setImageBitmap(null);

		} else {
			Bitmap bmpThumbnail = (Bitmap) getData("id_camera_thumnail");
			if (bmpThumbnail != null) {
				previewImage.setImageBitmap(bmpThumbnail);
			}
		}

		clearText = (TextView) getContentView().findViewById(R.id.txtClear);
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				motionView.clear();
			}
		});

		sensitivitySlider = (SeekBar) getContentView().findViewById(R.id.sliderSensitivity);
		// The progress is set before the listener is registered, because the listener writes to
		// percentageText, which is only looked up further down.
		sensitivitySlider.setProgress(motionSettings.sdStatus);
		sensitivitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each move writes straight into the shared config, so the new value is kept
				// without any confirm step.
				motionSettings.sdStatus = progress;
				percentageText.setText(motionSettings.sdStatus + "%");
			}
		});

		// Snapshots taken before any user input, for the change check in onDestroy.
		initialMask = motionSettings.deviceName;
		initialSensitivity = motionSettings.sdStatus;
		percentageText = (TextView) getContentView().findViewById(R.id.textPercentage);
		percentageText.setText(motionSettings.sdStatus + "%");

		return result;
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
		BarConfig config = new BarConfig();
		config.backgroundColor = cameraData.getSelectedIndex();
		config.titleColor = cameraData.getAccentColor();
		config.title = getString(R.string.camrea_setting_active_area);
		return config;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	public void onDestroy() {
		String bitmask = motionView.getMaskString();
		// getMaskString gives the raw grid string, which other vendors store as is.
		if (deviceConfig.getVendor() == CameraVendor.NIPCA) {
			bitmask = convertMaskForNipca(motionView.getMaskString());
		} else if (deviceConfig.getVendor() == CameraVendor.APPRO) {
			bitmask = convertMaskForAppro(motionView.getMaskString());
		}
		if (bitmask != null)
			bitmask = bitmask.toUpperCase(Locale.ENGLISH);
		motionSettings.deviceName = bitmask;

		// Null-safe comparison: if the loaded mask was null, any non-null result counts as a
		// change.
		if (initialSensitivity != motionSettings.sdStatus || (initialMask == null ? motionSettings.deviceName != null : !initialMask.equals(motionSettings.deviceName)))
			motionSettings.ledOn = true;
		else
			motionSettings.ledOn = false;

		super.onDestroy();
	}

	// Expands the 5x5 grid mask into bit columns (7 bits for the outer columns, 6 for the inner ones),
	// hex-encodes the result and repeats each row (4 times for the middle row, 3 times otherwise).
	public String convertMaskForAppro(String originalString) {
		String finalString = "";
		String valueHex = "";
		StringBuilder valueBin = new StringBuilder();
		try {
			// Cells are read row by row; mod 1 and mod 0 are the first and last columns, which get
			// 7 bits, so each row is 7+6+6+6+7 = 32 bits. A null or short input throws here, and
			// the catch then returns "".
			for (int i = 1; i < 26; i++) {
				int mod = i % 5;
				if (originalString.charAt(i - 1) == '1') {
					if (mod == 1 || mod == 0)
						valueBin.append("1111111");
					else
						valueBin.append("111111");
				} else {
					if (mod == 1 || mod == 0)
						valueBin.append("0000000");
					else
						valueBin.append("000000");
				}
			}
			// 25 cells give 160 bits, or 40 hex digits, 8 per row. Example: row "10001" gives
			// 1111111 000000 000000 000000 1111111, which is "fe00007f".
			valueHex = this.binaryToHex(valueBin.toString());
			for (int i = 0; i < 5; i++) {
				String subHex = valueHex.substring(i * 8, i * 8 + 8);
				// Copies are 3, 3, 4, 3, 3, so the result has 16 rows of 8 digits, 128 hex digits
				// in all.
				int count = i == 2 ? 4 : 3;
				for (int j = 0; j < count; j++) {
					finalString += subHex;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "convertMaskStringForAPPro", "Exception: " + e.getMessage());
		}
		return finalString;
	}

	// The reverse of convertMaskForNipca and convertMaskForAppro: reads the first copy of each row
	// of the camera's mask back into the grid's '1'/'0' cells. Other vendors keep the grid string.
	public String gridMaskFrom(String mask) {
		// A null mask, or a vendor with no hex format, is returned as given.
		if (mask == null || (deviceConfig.getVendor() != CameraVendor.NIPCA && deviceConfig.getVendor() != CameraVendor.APPRO))
			return mask;
		StringBuilder grid = new StringBuilder();
		try {
			int at = 0;
			for (int row = 0; row < 5; row++) {
				if (deviceConfig.getVendor() == CameraVendor.NIPCA) {
					// one hex byte a cell, each row of 10 digits repeated 6 times
					for (int column = 0; column < 5; column++)
						grid.append(Integer.parseInt(mask.substring(at + column * 2, at + column * 2 + 2), 16) != 0 ? '1' : '0');
					// A row is 5 cells of 2 digits, and six copies of it make 60 digits, so the
					// next row starts 60 digits on.
					at += 60;
				} else {
					// 7+6+6+6+7 bits a row in 8 hex digits, rows repeated 3, 3, 4, 3, 3 times
					String bits = String.format("%32s", new BigInteger(mask.substring(at, at + 8), 16).toString(2)).replace(' ', '0');
					for (int column = 0, bit = 0; column < 5; bit += (column == 0 || column == 4) ? 7 : 6, column++)
						grid.append(bits.charAt(bit));
					// Skips past every copy of the row: 3 or 4 copies of 8 digits.
					at += (row == 2 ? 4 : 3) * 8;
				}
			}
		} catch (Exception e) {
			// A short or non-hex mask falls back to the original string unchanged.
			Logger.error(logTag, "gridMaskFrom", "Exception: " + e.getMessage());
			return mask;
		}
		return grid.toString();
	}

	// Maps each grid cell to one hex byte and repeats every completed row six times.
	public String convertMaskForNipca(String originalString) {
		StringBuilder maskString = new StringBuilder();
		String finalString = "";
		for (int i = 1; i < 26; i++) {
			int mod = i % 5;

			if (originalString.charAt(i - 1) == '1') {
				// Example: row "10001" becomes "FF000000FF", and six copies of it give 60
				// characters. All 5 rows give 300.
				maskString.append("FF");
			} else {
				maskString.append("00");
			}

			if (mod == 0) {
				for (int j = 0; j < 6; j++) {
					finalString += maskString;
				}
				// The builder is emptied after each fifth cell, so it holds one row at a time.
				maskString.delete(0, maskString.length());
			}
		}
		return finalString;
	}

	public String binaryToHex(String bin) {
		String str = "";
		try {
			int size = 4, index = 0;
			// Returns "" for null or for a length that is not a multiple of 4.
			if (null == bin || bin.length() % size != 0) {
				return "";
			}
			index = bin.length() / size;
			String sub = "";
			for (int i = 0; i < index; i++) {
				sub = bin.substring(i * size, i * size + size);
				BigInteger bInt = new BigInteger(sub, 2);
				// Each 4-bit group becomes exactly one lowercase hex digit ("0000" gives "0"), so
				// the output is a quarter of the input length; "11111110" gives "fe".
				sub = bInt.toString(16);
				str += sub;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "binary_to_hex", "Exception: " + e.getMessage());
		}
		return str;
	}
}
