/*
 * Runs the binding of a wizard-selected device to the user's account as a chain of Handler
 * messages. bindDevice collects the WizardData and posts the first step, and each device request's
 * listener posts the next step back onto the same handler. The device's register flag is set,
 * repeating while the reported user name stays the same; the device is then bound through
 * OpenApiHelper, whose reply arrives in onEvent, and is restarted. On failure the flag is cleared
 * before the error is reported. Progress is kept in fields of the one shared instance, setDevice
 * must be called before bindDevice, and every path ends in finish.
 */
package com.drarano.mydlink.litewizard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.mydlink.lite20.AesCrypto;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.litewizard.WizardData.WizardConfig;

public class BindDeviceController implements EventListener {
	final String logTag = "BindDeviceController";
	private Context context;
	private WizardConfig wizardListener;
	private DcpDevice sessionListener;
	private BindDeviceHandler handler;
	private DcpController deviceController;
	/**
	 * Lazily created singleton: the Context from the first getInstance call is kept for every
	 * later call, and bindDevice casts it to DialogHost.
	 */
	private static BindDeviceController instance = null;
	/**
	 * Counts register-flag replies in the flag loop; the setRegisterFlag step resets it to 0.
	 */
	private int restartCount;
	private BindDeviceCallback callback;
	private OpenApiHelper apiClient = null;
	private SetupLogger deviceInfoSender;

	public interface BindDeviceCallback {
		public abstract void onSuccess();

		public abstract void onCancel();

		public abstract void onError(OpenApiUtils.ApiResult apiResult);
	}

	private BindDeviceController(Context ctx) {
		context = ctx;
		// A Handler built without a Looper argument binds to the calling thread's Looper, so the
		// first getInstance call must come from a thread that has one; every step below runs on
		// that thread.
		handler = new BindDeviceHandler();
	}

	public static BindDeviceController getInstance(Context context) {
		if (instance == null) {
			instance = new BindDeviceController(context);
		}
		return instance;
	}

	public void setDevice(DcpDevice device) {
		this.sessionListener = device;
	}

	/**
	 * Reports onError(null) at once when no WizardData is found or no device was set.
	 * wizardListener and apiClient keep their values from an earlier call when no WizardData is
	 * found.
	 */
	public void bindDevice(BindDeviceCallback callback) {
		this.callback = callback;
		WizardData wizard = null;
		String deviceName = "";
		DataManager dataManager = ((DialogHost) this.context).getDataManager();
		if (dataManager != null) {
			wizard = (WizardData) dataManager.getData("WizardLIBDataDef");
		}
		if (wizard != null) {
			wizardListener = wizard.getConfig();
			apiClient = wizard.getDevice();
			deviceName = wizard.getDeviceName();
		}

		if (wizardListener == null || this.sessionListener == null) {
			finish(3, null);
			return;
		}
		// A new SetupLogger is made for each bind, and every later step writes its request and
		// outcome to it.
		deviceInfoSender = new SetupLogger(context, apiClient, deviceName);

		Logger.debug(logTag, "bindDeviceToAccount", " forceRestartDevice");
		deviceController = DcpController.getInstance(context);
		deviceController.setDevice(this.sessionListener);
		// modeRegisterFlag has the value 3, the same as setRegisterFlag, so the first message
		// handled is the setRegisterFlag case.
		handler.sendMessage(handler.obtainMessage(modeRegisterFlag, null));
	}

	/**
	 * Takes the user name, device name and MAC from the device held by DcpController. It reuses
	 * the wizard's OpenApiHelper or creates one for the configured liteType, and registers this
	 * object so the reply with id 1004 reaches onEvent.
	 */
	private void bindToAccountByOpenapi() {
		String userName = deviceController.getDevice().getUserName();
		String deviceName = deviceController.getDevice().getDeviceName();
		String mac = deviceController.getDevice().getMac();
		String macString = mac;

		if (apiClient == null) {
			apiClient = new OpenApiHelper(context, wizardListener.liteType);
		}
		apiClient.addListener(this);
		apiClient.getAccountInfo();
		apiClient.bindDevice(deviceName, macString, userName, 1004);
	}

	// cb: 1 = success, 2 = cancelled, 3 = error
	private void finish(int cb, OpenApiUtils.ApiResult result) {
		// Cleanup runs before the callback, so a callback that starts another bind finds the
		// listener already detached.
		if (apiClient != null) {
			apiClient.removeListener(this);
		}
		if (deviceController != null) {
			deviceController.resetClient();
		}

		if (cb == 1) {
			callback.onSuccess();
		} else if (cb == 2) {
			callback.onCancel();
		} else if (cb == 3) {
			callback.onError(result);
		}
	}

	@Override
	public void onEvent(int event, Object obj) {
		switch (event) {
		case 1004:
			OpenApiUtils.ApiResult result = (OpenApiUtils.ApiResult) obj;
			deviceInfoSender.logConnect(result.getRequestUrl());

			boolean logToRecord = true;
			String outputJsonString = result.getBody();
			deviceInfoSender.logRecord(outputJsonString, logToRecord);

			if (result.getCode() == 200) {
				Logger.debug(logTag, "onOpenApiRcv", " id_bindDevice Success");
				handler.sendMessage(handler.obtainMessage(restartServerForOpenapi, null));
			} else {
				handler.sendMessage(handler.obtainMessage(setRegisterFlagError, obj));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * These mode values equal the step values with the same numbers, and the handler switches on
	 * the step names, so posting mode 3 runs the setRegisterFlag case.
	 */
	final private int modeForceRestart = 1;
	final private int modeRestartServer = 2;
	final private int modeRegisterFlag = 3;

	/**
	 * Message ids for the handler. Listeners also store one as a tag and compare against it to
	 * choose the next message.
	 */
	final private int forceRestart = 1;
	final private int restartServer = 2;
	final private int setRegisterFlag = 3;
	final private int setRegisterFlagInLoop = 4;
	final private int bindDeviceToAccountByOpenapi = 5;
	final private int restartServerForOpenapi = 6;
	final private int setRegisterFlagError = 7;
	final private int finished = 8;
	final private int finishedAfterForceRestart = 9;

	private String registeredAccount = "";
	/**
	 * The flag loop stops when restartCount reaches this value, so it sends at most 10 flag-1
	 * requests while the user name stays unchanged.
	 */
	final private int maxRegisterRetries = 10;

	private class BindDeviceHandler extends Handler {
		private OpenApiUtils.ApiResult pendingResult;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case bindDeviceToAccountByOpenapi:
				Logger.debug(logTag, "BindDeviceHandler", " bindDeviceToAccountByOpenapi");
				bindToAccountByOpenapi();
				break;
			case setRegisterFlag:
				pendingResult = null;
				// For protocol "2.0" the expected account is the current user name and the loop
				// starts after 1 ms. Otherwise notification settings are sent first, and the
				// listener tagged 3 either starts the loop 30 s later or clears the flag.
				if ("2.0".equals(sessionListener.getProtocolVersion())) {
					restartCount = 0;
					registeredAccount = sessionListener.getUserName();
					handler.sendMessageDelayed(handler.obtainMessage(setRegisterFlagInLoop, null), 1);
				} 
				else {
					restartCount = 0;
					// An empty expected account lets the first loop reply fill it in.
					registeredAccount = "";
					Logger.debug(logTag, "BindDeviceHandler", " restartServer");
					deviceController.sendNotificationSettings(false, true, new RestartServerListener(modeRegisterFlag));
					deviceInfoSender.logConnect(deviceController.getMaskedLastMessage());
				}
				break;
			case setRegisterFlagInLoop:
				Logger.debug(logTag, "BindDeviceHandler", " setRegisterFlag 1");
				// The listener's onFailure callback either reposts this case or moves on to the
				// OpenAPI bind.
				deviceController.sendRegisterFlagRequest(1, new SetRegisterFlagListener(setRegisterFlagInLoop));
				deviceInfoSender.logConnect(deviceController.getMaskedLastMessage());
				break;
			case restartServerForOpenapi:
				// This case is posted by onEvent after a 200 reply. Neither listener here gets the
				// forceRestart or setRegisterFlag tag, so any outcome posts
				// finishedAfterForceRestart, which reports success.
				if ("2.0".equals(sessionListener.getProtocolVersion())) {
					Logger.debug(logTag, "BindDeviceHandler", " restartServer");
					deviceController.sendNotificationSettings(false, true, new RestartServerListener(restartServerForOpenapi));
					deviceInfoSender.logConnect(deviceController.getMaskedLastMessage());
					
				} else {
					Logger.debug(logTag, "BindDeviceHandler", " forceRestartDevice");
					deviceController.sendResultRequest(new ForceRestartListener(restartServerForOpenapi));
					deviceInfoSender.logConnect(deviceController.getMaskedLastMessage());
				}
				break;
			case restartServer:
				// Clears the flag only when the device reports itself registered. A listener
				// tagged restartServer reposts this case from onSuccess and posts finished
				// otherwise. An unregistered device ends as a cancel.
				if (sessionListener.isRegistered()) {
					Logger.debug(logTag, "BindDeviceHandler", " setRegisterFlag 0");
					deviceController.sendRegisterFlagRequest(0, new SetRegisterFlagListener(restartServer));
					deviceInfoSender.logConnect(deviceController.getMaskedLastMessage());
				} else {
					finish(2, null);
				}
				break;
			case setRegisterFlagError:
				if (sessionListener.isRegistered()) {
					Logger.debug(logTag, "BindDeviceHandler", " setRegisterFlag 0");
					deviceController.sendRegisterFlagRequest(0, new SetRegisterFlagListener(setRegisterFlagError));
					deviceInfoSender.logConnect(deviceController.getMaskedLastMessage());
					// Keeping the failed result makes the later finished case report an error
					// rather than a cancel.
					pendingResult = (OpenApiUtils.ApiResult) msg.obj;
				} else {
					finish(3, (OpenApiUtils.ApiResult) msg.obj);
				}
				break;
			case finishedAfterForceRestart:
				finish(1, null);
				break;
			case finished:
				// pendingResult is null here only when the flag was cleared without a bind error,
				// and that ends as a cancel.
				if (pendingResult != null) {
					finish(3, pendingResult);
				} else {
					finish(2, null);
				}
				break;
			}
		}
	}

	/**
	 * With the forceRestart tag, onStart goes to restartServer and onDone goes to setRegisterFlag;
	 * with any other tag both callbacks end in success.
	 */
	private class ForceRestartListener implements DcpController.ResultCallback {
		private int step;

		public ForceRestartListener(int step) {
			this.step = step;
		}

		@Override
		public void onStart() {
			Logger.debug(logTag, "myOnForceRestartListener", " onForceRestartTimeout");
			deviceInfoSender.logMessage("TIMEOUT");
			if (step == forceRestart) {
				handler.sendMessage(handler.obtainMessage(restartServer, null));
			} else {
				handler.sendMessage(handler.obtainMessage(finishedAfterForceRestart, null));
			}
		}

		@Override
		public void onDone() {
			Logger.debug(logTag, "myOnForceRestartListener", " onFinish");
			deviceInfoSender.logMessage(deviceController.getMaskedSourceMac());
			if (step == forceRestart) {
				handler.sendMessage(handler.obtainMessage(setRegisterFlag, null));
			} else {
				handler.sendMessage(handler.obtainMessage(finishedAfterForceRestart, null));
			}
		}
	}

	/**
	 * With the setRegisterFlag tag (3), local-only and remote-only outcomes clear the flag through
	 * restartServer, and onBoth starts the flag loop 30000 ms later. Any other tag reports success
	 * on every outcome.
	 */
	private class RestartServerListener implements DcpController.ModeCallback {
		private int step;

		public RestartServerListener(int step) {
			this.step = step;
		}

		@Override
		public void onLocalOnly() {
			Logger.debug(logTag, "myOnRestartServerListener", "onRestartServerTimeout");
			deviceInfoSender.logMessage("TIMEOUT");
			if (step == setRegisterFlag) {
				handler.sendMessage(handler.obtainMessage(restartServer, null));
			} else {
				handler.sendMessage(handler.obtainMessage(finishedAfterForceRestart, null));
			}

		}

		@Override
		public void onRemoteOnly() {
			Logger.debug(logTag, "myOnRestartServerListener", " onRestartServerFail");
			deviceInfoSender.logMessage(deviceController.getMaskedSourceMac());
			if (step == setRegisterFlag) {
				handler.sendMessage(handler.obtainMessage(restartServer, null));
			} else {
				handler.sendMessage(handler.obtainMessage(finishedAfterForceRestart, null));
			}
		}

		@Override
		public void onBoth() {
			Logger.debug(logTag, "myOnRestartServerListener", " onRestartServerSuccess");
			deviceInfoSender.logMessage(deviceController.getMaskedSourceMac());
			if (step == setRegisterFlag) {
				handler.sendMessageDelayed(handler.obtainMessage(setRegisterFlagInLoop, null), 30000);
			} else {
				handler.sendMessage(handler.obtainMessage(finishedAfterForceRestart, null));
			}

		}
	}

	/**
	 * onSuccess reposts restartServer for that tag and posts finished for any other tag. onCancel
	 * always posts finished. onFailure drives the flag loop.
	 */
	private class SetRegisterFlagListener implements DcpController.RegisterCallback {
		private int step;

		public SetRegisterFlagListener(int step) {
			this.step = step;
		}

		@Override
		public void onSuccess() {
			Logger.debug(logTag, "myOnSetRegisterFlagListener", " onSetRegisterFlagTimeout");
			deviceInfoSender.logMessage("TIMEOUT");
			if (step == restartServer) {
				handler.sendMessage(handler.obtainMessage(restartServer, null));
			} else {
				handler.sendMessage(handler.obtainMessage(finished, null));
			}

		}

		@Override
		public void onFailure() {
			Logger.debug(logTag, "myOnSetRegisterFlagListener", " onSetRegisterFlagSuccess");
			deviceInfoSender.logMessage(deviceController.getMaskedSourceMac());
			// Trace: if the expected account is "alice" and the device keeps reporting "alice",
			// restartCount goes from 1 to 9 with a repost each time; on the tenth reply it reaches
			// 10 and the bind starts. A different name, compared ignoring case, moves to the bind
			// at once.
			if (step == setRegisterFlagInLoop) {
				String account = sessionListener.getUserName();
				if (registeredAccount == null || registeredAccount.length() == 0) {
					registeredAccount = account;
				}
				if (account.equalsIgnoreCase(registeredAccount)) {
					restartCount++;
					if (restartCount < maxRegisterRetries) {
						handler.sendMessage(handler.obtainMessage(setRegisterFlagInLoop, null));
						return;
					}
				}
				account = registeredAccount;
				handler.sendMessage(handler.obtainMessage(bindDeviceToAccountByOpenapi, null));
			} else {
				handler.sendMessage(handler.obtainMessage(finished, null));
			}
		}

		@Override
		public void onCancel() {
			deviceInfoSender.logMessage(deviceController.getMaskedSourceMac());
			handler.sendMessage(handler.obtainMessage(finished, null));
		}
	}
}
