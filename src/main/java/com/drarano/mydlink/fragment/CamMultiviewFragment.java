/*
 * Shows up to four camera streams for one pager page; page n takes devices n*4 to n*4+3 of the
 * shared device list. Creation or resume posts INITVIEWS to the action handler, and initViews
 * binds each slot, registers for tunnel events and schedules staggered CHECKCONNECT messages,
 * which lead through doConnect to an existing or new tunnel. A tunnel-ready event reaches
 * handleConnectionReady, which attaches a cached or new client and controller to the slot's player
 * and starts the privacy check. Errors go through the message handler, keyed by device id, to
 * per-slot error views; per-slot ready and playing flags feed the listener and the destroy
 * request.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarano.connection.ApiFactory;
import com.drarano.live.player.PlayerCache;
import com.drarano.connection.PlayerController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.SystemToolsController;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.core.tunnel.TunnelEventListener;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.log.Logger;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.TunnelWorker.ConnectionType;
import com.drarano.mydlink.TunnelWorker.ErrorCode;
import com.drarano.mydlink.TunnelWorker.TunnelState;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CamMultiviewFragment extends Fragment implements TunnelEventListener, MydlinkCamPlayer.PlayerCallback {
	private final static String TAG="CamMultiview";
	/**
	 * paused makes tunnel events, frame callbacks, errors and connection readiness return early;
	 * it is set by onPause and by initViews when this page is not the active one, and cleared by
	 * onResume. exiting is set by goBack so that onStreamStopped posts READYTODESTROY once no slot
	 * is playing.
	 */
	private boolean paused = false, exiting = false;
	/**
	 * Overwritten in initViews from the data manager's "id_activepage" entry, so a value set
	 * through setActivePage only holds until the next initViews.
	 */
	private int nActivePage = 0;
	/**
	 * Page index read from the fragment arguments in onCreate; with 4 slots per page it gives the
	 * first device index as nPage*4.
	 */
	private int nPage = 0;
	
	/**
	 * Shared application state from the activity's data manager; setActiveView writes the selected
	 * device back into it so other screens see the same selection.
	 */
	private AppState cameraData;
	private ViewState activeDevice;

	/**
	 * Slot k (1 to 4) holds the device at list index nPage*4+k-1, the externally supplied
	 * MediaView and the player inflated from the layout; device fields stay null for slots past
	 * the end of the list.
	 */
	private ViewState device1;
	private MediaView view1;
	private MydlinkCamPlayer player1;
	private ViewState device2;
	private MediaView view2;
	private MydlinkCamPlayer player2;
	private ViewState device3;
	private MediaView view3;
	private MydlinkCamPlayer player3;
	private ViewState device4;
	private MediaView view4;
	private MydlinkCamPlayer player4;
	/**
	 * Receives onConnectionChanged with the four ready flags, onLiveView after a qualifying double
	 * tap, and onDestroyRequested from the READYTODESTROY action.
	 */
	private MultiviewFragment.MultiviewCallback listener;
	
	/**
	 * A slot with a device shows its player layout and hides its dummy layout; onPause shows all
	 * dummy layouts again.
	 */
	private LinearLayout playerLayout1, playerLayout2, playerLayout3, playerLayout4;
	private LinearLayout dummyLayout1, dummyLayout2, dummyLayout3, dummyLayout4;

	/**
	 * Taken from cameraData.getPlayer() in initViews, so it stays null until initViews has run
	 * past the page check.
	 */
	private CameraSettings tunnelManager;

	/**
	 * Set to true by checkConnect for the matching slot, and cleared by initViews and releaseAll.
	 */
	private boolean connectPending1 = false, connectPending2 = false, 
					connectPending3 = false, connectPending4 = false;
	/**
	 * A true flag means the slot needs no more waiting: it is empty, offline, failed, showing
	 * privacy mode or has produced a frame. onDoubleTap2 acts only when all four are true.
	 */
	private boolean ready1 = false, ready2 = false, 
					ready3 = false, ready4 = false;
	/**
	 * Set when a slot's first frame arrives and cleared when its stream stops; goBack and
	 * onStreamStopped use them to decide when destruction can be requested.
	 */
	private boolean playing1 = false, playing2 = false, 
					playing3 = false, playing4 = false;
	
	/**
	 * The page index goes into the arguments bundle so it survives fragment re-creation; onCreate
	 * reads it back.
	 */
	public static CamMultiviewFragment newInstance(int page) {
		CamMultiviewFragment fragment = new CamMultiviewFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
	}

	public void setActivePage(int activePage) {
		this.nActivePage = activePage; 
	}
	
	/**
	 * Must be called before initViews runs, because bindPlayer hands these views to the players; a
	 * slot whose view was never set is bound with null.
	 */
	public void setViews(MediaView view1, MediaView view2, MediaView view3, MediaView view4) {
		this.view1 = view1;
		this.view2 = view2;
		this.view3 = view3;
		this.view4 = view4;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get page index
		nPage = getArguments() != null ? getArguments().getInt("page") : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.cam_multiview, container, false);
		
		playerLayout1 = (LinearLayout) root.findViewById(R.id.layoutPlayer1);
		playerLayout2 = (LinearLayout) root.findViewById(R.id.layoutPlayer2);
		playerLayout3 = (LinearLayout) root.findViewById(R.id.layoutPlayer3);
		playerLayout4 = (LinearLayout) root.findViewById(R.id.layoutPlayer4);

		player1 = (MydlinkCamPlayer) root.findViewById(R.id.camPlayer1);
		player2 = (MydlinkCamPlayer) root.findViewById(R.id.camPlayer2);
		player3 = (MydlinkCamPlayer) root.findViewById(R.id.camPlayer3);
		player4 = (MydlinkCamPlayer) root.findViewById(R.id.camPlayer4);
		
		dummyLayout1 = (LinearLayout) root.findViewById(R.id.layoutDummy1);
		dummyLayout2 = (LinearLayout) root.findViewById(R.id.layoutDummy2);
		dummyLayout3 = (LinearLayout) root.findViewById(R.id.layoutDummy3);
		dummyLayout4 = (LinearLayout) root.findViewById(R.id.layoutDummy4);
		
		// Both flags are cleared so a freshly created view starts live and not in exit mode.
		paused = false; exiting = false;
		// The handler was created with the fragment and is bound to that thread's Looper, so the
		// posted INITVIEWS runs there later, after onCreateView has returned its view.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mActionHandler.sendMessage(mActionHandler.obtainMessage(Action.INITVIEWS.ordinal(), null));
			}
		}).start();
		
		return root;
	}

	/**
	 * Requires the activity to implement DialogHost and hold "id_camera_data" and "id_activepage";
	 * any exception thrown here is caught and logged by ActionHandler.
	 */
	private void initViews() {
    	cameraData = (AppState) ((DialogHost)getActivity()).getDataManager().getData("id_camera_data");
    	nActivePage = (Integer) ((DialogHost)getActivity()).getDataManager().getData("id_activepage");
    	activeDevice = cameraData.getDevice();

 		// Multiview always runs in quad mode, and night mode mutes audio through the shared mute
 		// flag.
 		ViewManager.getInstance(getActivity()).setViewMode(ViewManager.ViewMode.Quad); 
 		ViewManager.setMuteFlag(cameraData.isNightModeOn());
 		
		Logger.info(TAG, "initViews", "nPage "+nPage+", nActivePage "+nActivePage);
 		// A page that is not on screen stays idle: paused blocks all callbacks, and onResume will
 		// re-run initViews because paused is true.
 		if (nPage!=nActivePage) {
 			paused = true;
 			return;
 		} 
 		
		// All slots start hidden and ready; each slot that gets a device below becomes visible and
		// not ready. Example: 6 devices on page 1 give nStartIdx 4, so slots 1 and 2 take indices
		// 4 and 5 while slots 3 and 4 stay hidden with ready true.
		playerLayout1.setVisibility(View.INVISIBLE);
		playerLayout2.setVisibility(View.INVISIBLE);
		playerLayout3.setVisibility(View.INVISIBLE);
		playerLayout4.setVisibility(View.INVISIBLE);
		connectPending1 = connectPending2 = connectPending3 = connectPending4 = false;
		ready1 = ready2 = ready3 = ready4 = true;

		int nStartIdx = nPage*4;
		if(nStartIdx < cameraData.getDevices().size()) {
			device1 = cameraData.getDevices().get(nStartIdx+0);
			if (device1!=null) {
				Logger.info(TAG, "initViews", "START "+ nStartIdx +", "+ device1.getMydlinkNo());
				ready1 = false;
				playerLayout1.setVisibility(View.VISIBLE);
				dummyLayout1.setVisibility(View.GONE);
				bindPlayer(player1, view1, device1);
				
				// Devices are matched by mydlink number throughout; the slot holding the
				// previously selected device becomes the active one.
				if (device1.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					setActiveView(device1);
				}
			} 
		}
		if(nStartIdx+1 < cameraData.getDevices().size()) {
			device2 = cameraData.getDevices().get(nStartIdx+1);
			if (device2!=null) {
				Logger.info(TAG, "initViews", "START "+ nStartIdx +", "+ device2.getMydlinkNo());
				ready2 = false;
				playerLayout2.setVisibility(View.VISIBLE);
				dummyLayout2.setVisibility(View.GONE);
				bindPlayer(player2, view2, device2);
				
				if (device2.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					setActiveView(device2);
				}
			} 
		}
		if(nStartIdx+2 < cameraData.getDevices().size()) {
			device3 = cameraData.getDevices().get(nStartIdx+2);
			if (device3!=null) {
				Logger.info(TAG, "initViews", "START "+ nStartIdx +", "+ device3.getMydlinkNo());
				ready3 = false;
				playerLayout3.setVisibility(View.VISIBLE);
				dummyLayout3.setVisibility(View.GONE);
				bindPlayer(player3, view3, device3);
				
				if (device3.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					setActiveView(device3);
				}
			} 
		}
		if(nStartIdx+3 < cameraData.getDevices().size()) {
			device4 = cameraData.getDevices().get(nStartIdx+3);
			if (device4!=null) {
				Logger.info(TAG, "initViews", "START "+ nStartIdx +", "+ device4.getMydlinkNo());
				ready4 = false;
				playerLayout4.setVisibility(View.VISIBLE);
				dummyLayout4.setVisibility(View.GONE);
				bindPlayer(player4, view4, device4);
				
				if (device4.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					setActiveView(device4);
				}
			} 
		}
		
		// The listener is registered only after the slot devices are set, so isDeviceValid can
		// recognise events for this page.
		tunnelManager = cameraData.getPlayer();
		tunnelManager.addListener(this);
		
		// stagger the first connection check of each slot
		if(device1!=null && !connectPending1) {
			mActionHandler.sendMessageDelayed(mActionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), device1), 1000);
		}
		if(device2!=null && !connectPending2) {
			mActionHandler.sendMessageDelayed(mActionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), device2), 3000);
		}
		if(device3!=null && !connectPending3) {
			mActionHandler.sendMessageDelayed(mActionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), device3), 5000);
		}
		if(device4!=null && !connectPending4) {
			mActionHandler.sendMessageDelayed(mActionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), device4), 7000);
		}
	}

	/**
	 * Clears the device's own listener first, then binds it to the player in quad mode with PTZ
	 * off and this fragment as callback. The spinner shows until onFrameReady or an error; offline
	 * devices show the offline message instead.
	 */
	private void bindPlayer(MydlinkCamPlayer player, MediaView view, ViewState device) {
		if (device!=null) {
			device.setListener(null); // cancel callback
			player.bindDevice(device, view, ViewManager.ViewMode.Quad);
			player.setPtzViewEnable(false);
			player.setListener(this); 
			player.setActive(false);
			player.showMessage(false, "");
			player.showSpinner(true);
			if (!device.isOnline()) {
				player.showSpinner(false);
				player.showMessage(true, getString(R.string.offline));
			}
		}
	}

	/**
	 * Marks exactly one player active, the first slot whose device matches, and stores the
	 * selection in cameraData; updateControllers then re-applies the playback rule, since it
	 * depends on which device is active.
	 */
	private void setActiveView(ViewState device) {
		Logger.info(TAG, "setActiveView", "id "+ device.getMydlinkNo());
		this.activeDevice = device;
		cameraData.setDevice(activeDevice);
		player1.setActive(false);
		player2.setActive(false);
		player3.setActive(false);
		player4.setActive(false);

		if (device1!=null && device1.getMydlinkNo() == device.getMydlinkNo()) {
			player1.setActive(true);
		} else if (device2!=null && device2.getMydlinkNo() == device.getMydlinkNo()) {
			player2.setActive(true);
		} else if (device3!=null && device3.getMydlinkNo() == device.getMydlinkNo()) {
			player3.setActive(true);
		} else if (device4!=null && device4.getMydlinkNo() == device.getMydlinkNo()) {
			player4.setActive(true);
		}
		updateControllers();
	}

	/**
	 * An offline device is marked ready at once and reported. An online device is reported while
	 * its ready flag is still false, and DOCONNECT is posted so the connection runs as a separate
	 * handler step.
	 */
	private void checkConnect(ViewState device) {
		setConnectPending(device.getMydlinkNo(), true); 
		if (!device.isOnline()) {
			Logger.info(TAG, "checkConnect", "offline " + device.getMydlinkNo() );
			setReady(device.getMydlinkNo(), true);
			if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);
		} else {
			Logger.info(TAG, "checkConnect", "start connect " + device.getMydlinkNo() );
			if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);
			mActionHandler.sendMessage(mActionHandler.obtainMessage(Action.DOCONNECT.ordinal(), device));
		}
	}
	
	/**
	 * If the tunnel manager already holds a tunnel for the device, its host and ports are copied
	 * into the device and playback setup starts immediately. Otherwise a new tunnel is requested,
	 * and the result comes back later as onTunnelEvent.
	 */
	private void doConnect(ViewState device) { 
		if (device!=null) {
			Logger.debug(TAG, "doConnect", "id "+ device.getMydlinkNo());
			
			if (tunnelManager.getTunnel(device.getMydlinkNo())!=null) {
				CameraSettings.TunnelInfo info = tunnelManager.getTunnel(device.getMydlinkNo());
				if (info!=null) {
					Logger.info(TAG, "doConnect", "tunnel found " + device.getMydlinkNo() );
					device.setHost(info.getHost());
					device.setPort(info.getPort(1));
					device.setHttpsPort(info.getPort(2));
					device.setPublicPort(info.getStreamPort(1));
					// Capability flag 2 marks HTTPS support and is set only when the tunnel
					// reports a non-zero port 2; handleConnectionReady tests this bit.
					device.setCapabilityFlags(info.getPort(2) != 0 ? 2 : 0);
					final TunnelState tunnelState = info.getMode();
					if (tunnelState == TunnelState.LOCAL) {
						device.setConnectionType(ConnectionType.TUNNEL_CONN_TYPE_LOCAL);
					}
					else if (tunnelState == TunnelState.REMOTE) {
						device.setConnectionType(ConnectionType.TUNNEL_CONN_TYPE_REMOTE);
					}
					else {
						device.setConnectionType(ConnectionType.TUNNEL_CONN_TYPE_RELAY);
					}
					
					handleConnectionReady(device);
					return;
				}
			}
			
			Logger.info(TAG, "doConnect", "createTunnel " + device.getMydlinkNo() );
			BaseConfig request = buildTunnelRequest(device);
			tunnelManager.startTunnel(request, true);
		}
	}
	
	/**
	 * Updates the flag of the first slot whose device has this id; ids not on this page change
	 * nothing.
	 */
	private void setConnectPending(int nId, boolean connectPending) {
		if (device1!=null && device1.getMydlinkNo() == nId) {
			connectPending1 = connectPending; 
		} else if (device2!=null && device2.getMydlinkNo() == nId) {
			connectPending2 = connectPending; 
		} else if (device3!=null && device3.getMydlinkNo() == nId) {
			connectPending3 = connectPending; 
		} else if (device4!=null && device4.getMydlinkNo() == nId) {
			connectPending4 = connectPending; 
		}
	}
	
	/**
	 * Same slot lookup as setConnectPending; unknown ids are ignored.
	 */
	private void setReady(int nId, boolean ready) {
		if (device1!=null && device1.getMydlinkNo() == nId) {
			ready1 = ready; 
		} else if (device2!=null && device2.getMydlinkNo() == nId) {
			ready2 = ready; 
		} else if (device3!=null && device3.getMydlinkNo() == nId) {
			ready3 = ready; 
		} else if (device4!=null && device4.getMydlinkNo() == nId) {
			ready4 = ready; 
		}
	}

	/**
	 * Builds the tunnel request from the device's stored fields; the device host is used both as
	 * IP address and as local IP.
	 */
	private BaseConfig buildTunnelRequest(ViewState device) {
		BaseConfig cfg = new BaseConfig();
		cfg.setMac(device.getMacAddress());
		cfg.setMydlinkNo(device.getMydlinkNo());
		cfg.setDescription(device.getModelName());
		cfg.setSerial(device.getSerialNumber());
		cfg.setCameraName(device.getName());
		cfg.setIpAddress(device.getHost());
		cfg.setPassword(device.getPassword());
		cfg.setLocalIp(device.getHost());
		return cfg;
	}

	/**
	 * Returns early while paused. HTTPS is chosen only for local, remote or relay connections with
	 * capability bit 2. Relay devices can be forced back to HTTP by a stored false under their id
	 * in the "IsHttps" preferences, which default to true. Example: relay with flags 2 and a
	 * stored false gives HTTP; local with flags 0 gives HTTP.
	 */
	private void handleConnectionReady(ViewState device) {
	 	if (paused) return;
	 	
		Logger.debug(TAG, "handleConnectionReady", "id "+device.getMydlinkNo());
		boolean useHttps;
        if ( (device.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_LOCAL)
          || (device.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_REMOTE)
          || (device.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_RELAY)
         ) {
        	useHttps = (device.getCapabilityFlags() & 2) != 0 ? true : false;
    		
        	if (device.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_RELAY) { 
				try {
					SharedPreferences prefs = getActivity().getSharedPreferences("IsHttps", Context.MODE_PRIVATE);
					if (!prefs.getBoolean(String.valueOf(device.getMydlinkNo()), true)) {
						useHttps = false;
						Logger.info("tagsecurity", "", "get prefs, mIsHttps=false");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        } else {
        	useHttps = false;
        }
		
		ConnectionConfig connectionConfig = new ConnectionConfig();
		connectionConfig.host = device.getHost();
		connectionConfig.httpPort = device.getHttpPort();
		connectionConfig.httpsPort = device.getHttpsPort();
		// The user name is fixed; only the password comes from the device.
		connectionConfig.username = "admin";
		connectionConfig.password = device.getPassword();
		connectionConfig.context = getActivity();
		connectionConfig.query = String.valueOf(device.getMydlinkNo());
		if(useHttps){
			connectionConfig.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
		}else {
			connectionConfig.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
		}
		
		// Clients are cached by MAC address, so a client built earlier with other settings is
		// reused as is; stopDevice removes it so the next connection builds a new one.
		CommandFacade client = ApiFactory.getClientFactory().getClient(device.getMacAddress());
		if(client == null){
			client = new CommandFacade(connectionConfig, device.getVendor());
			client.setPort(device.getTotal());	
			client.setAuthType(connectionConfig.protocol);
			client.setRequestOptions(device.getPtzInfo());
			ApiFactory.getClientFactory().putClient(device.getMacAddress(), client);
		}
		
		// Controllers are cached by MAC as well; a new one is stored at the end of this method so
		// updateControllers and later connections find it.
		PlayerController controller = PlayerCache.getInstance().getController(device.getMacAddress());
		if (controller==null) {
			controller = new PlayerController(getActivity(), device, useHttps, tunnelManager);
			controller.setDevice(device);
		}

		// For the matching slot, the active device's controller follows the relay flag, while
		// every other slot always has playback enabled; the privacy check then decides whether
		// live view starts.
		if (device1!=null && device1.getMydlinkNo() == device.getMydlinkNo()) {
			player1.setDevice(device1);
			player1.setPlayerController(controller);
			controller.setMediaView(player1.getSurfaceView());
			if (device1.getMydlinkNo() == activeDevice.getMydlinkNo()) {
				controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
			} else {
				controller.setPlaybackEnabled(true);
			}
			checkPrivacyMode(device1, client, player1);

		} else if (device2!=null && device2.getMydlinkNo() == device.getMydlinkNo()) {
			player2.setDevice(device2);
			player2.setPlayerController(controller);
			controller.setMediaView(player2.getSurfaceView());
			if (device2.getMydlinkNo() == activeDevice.getMydlinkNo()) {
				controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
			} else {
				controller.setPlaybackEnabled(true);
			}
			checkPrivacyMode(device2, client, player2);

		}else if (device3!=null && device3.getMydlinkNo() == device.getMydlinkNo()) {
			player3.setDevice(device3);
			player3.setPlayerController(controller);
			controller.setMediaView(player3.getSurfaceView());
			if (device3.getMydlinkNo() == activeDevice.getMydlinkNo()) {
				controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
			} else {
				controller.setPlaybackEnabled(true);
			}
			checkPrivacyMode(device3, client, player3);

		}else if (device4!=null && device4.getMydlinkNo() == device.getMydlinkNo()) {				
			player4.setDevice(device4);
			player4.setPlayerController(controller);
			controller.setMediaView(player4.getSurfaceView());
			if (device4.getMydlinkNo() == activeDevice.getMydlinkNo()) {
				controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
			} else {
				controller.setPlaybackEnabled(true);
			}
			checkPrivacyMode(device4, client, player4);
		}
		PlayerCache.getInstance().putController(device.getMacAddress(), controller);		
	}

    /**
     * First posts HIDE_PRIVACYMODE, then asks the client for its config. A null config, a missing
     * "enable" entry, or a value other than "1" or "yes" (any case) starts live view; "1" or "yes"
     * posts SHOW_PRIVACYMODE instead. An exception while registering also starts live view.
     */
    protected void checkPrivacyMode(final ViewState device, CommandFacade client, final MydlinkCamPlayer player) {
    	if (client==null || player==null) return;
		try {
	    	// Messages on this handler carry the device id in what and the MessageType in obj.
	    	mMsgHandler.sendMessage(mMsgHandler.obtainMessage(device.getMydlinkNo(), MessageType.HIDE_PRIVACYMODE));
			client.setConfigCallback(new SystemToolsController.ConfigCallback() {

				@Override
				public void onConfig(Map<String, String> config) {
					if(config == null){
						releasePlayer(player);
					}else{
						String enable = config.get("enable");
						if(enable != null){
							enable = enable.toLowerCase();
							if(enable.equals("1")|| enable.equals("yes")){//enable == true
						    	mMsgHandler.sendMessage(mMsgHandler.obtainMessage(device.getMydlinkNo(), MessageType.SHOW_PRIVACYMODE));
							}else{
								releasePlayer(player);
							}
						}else{
							releasePlayer(player);
						}
					}
				}
			});
		} catch (Exception e) {
			releasePlayer(player);
			e.printStackTrace();
		}
	}

    /**
     * Starting live view is what makes the player produce the frames that onFrameReady reports.
     */
    void releasePlayer(MydlinkCamPlayer player) {
    	if (player!=null) player.startLiveView();
	}

	@Override
	public void onFrameReady(MydlinkCamPlayer player, ViewState device) {
		if (paused) return;
		Logger.debug(TAG, "onCamPlay", "id " + device.getMydlinkNo() );
		if (device1!=null && device1.getMydlinkNo() == device.getMydlinkNo()) {
			if (player1!=null) {
				playing1 = true;
				player1.showMessage(false, "");
				player1.showSpinner(false);
			}
			
		} else if (device2!=null && device2.getMydlinkNo() == device.getMydlinkNo()) {
			if (player2!=null) {
				playing2 = true;
				player2.showMessage(false, "");
				player2.showSpinner(false);
			}
			
		} else if (device3!=null && device3.getMydlinkNo() == device.getMydlinkNo()) {			
			if (player3!=null) {
				playing3 = true;
				player3.showMessage(false, "");
				player3.showSpinner(false);
			}
			
		} else if (device4!=null && device4.getMydlinkNo() == device.getMydlinkNo()) {
			if (player4!=null) {
				playing4 = true;
				player4.showMessage(false, "");
				player4.showSpinner(false);
			}
		}
		
		setReady(device.getMydlinkNo(), true);
		if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);
	}

	@Override
	public void onGestureSwitch(MydlinkCamPlayer player, ViewState device) {
	}

	@Override
	public void onSingleTap(MydlinkCamPlayer player, ViewState device) {
		// A single tap only changes the selection; no connection is started or stopped.
		setActiveView(device);
	}

	@Override
	public void onDoubleTap2(MydlinkCamPlayer player, ViewState device) {
		// Ignored in night mode, and until all four slots are ready, so live view cannot be
		// entered while a connection is still pending; offline devices are never opened.
		if (cameraData==null || cameraData.isNightModeOn()) return; 
		if (ready1&&ready2&&ready3&&ready4) {
			if (device.isOnline()) {
				setActiveView(device);
				if (listener!=null) listener.onLiveView();
			}
		}
	}

	@Override
	public void onScrollStart() {
	}

	@Override
	public void onReconnect(MydlinkCamPlayer player, ViewState device) {
		setReady(device.getMydlinkNo(), false);
		if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);

		mActionHandler.sendMessage(mActionHandler.obtainMessage(Action.DOCONNECT.ordinal(), device));
	}

	@Override
	public void onError(MydlinkCamPlayer player, ViewState device, MessageType type) {
		Logger.debug(TAG, "onCamError", "id " + device.getMydlinkNo() + ", page "+nPage);
		// Logged before the paused check so errors on a paused page still show in the log.
		if (paused) return;

		// A failed slot counts as ready so it no longer blocks double tap; the error type is
		// handled later by the message handler.
		setReady(device.getMydlinkNo(), true);
		if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);

		mMsgHandler.sendMessage(mMsgHandler.obtainMessage(device.getMydlinkNo(), type));
	}

	@Override
	public void onStreamStopped(MydlinkCamPlayer player, ViewState device) {
		Logger.info(TAG, "onCamDestroy", "id " + device.getMydlinkNo() + ", page "+nPage);
		if (device1!=null && device1.getMydlinkNo() == device.getMydlinkNo()) {
			playing1 = false;
			
		} else if (device2!=null && device2.getMydlinkNo() == device.getMydlinkNo()) {
			playing2 = false;
			
		} else if (device3!=null && device3.getMydlinkNo() == device.getMydlinkNo()) {			
			playing3 = false;
			
		} else if (device4!=null && device4.getMydlinkNo() == device.getMydlinkNo()) {
			playing4 = false;
		}

		// Example: after goBack with slots 1 and 3 playing, exiting is true; stopping slot 1
		// leaves playing3 true, so nothing is posted, and the stop of slot 3 posts READYTODESTROY.
		if (!(playing1 || playing2 || playing3 || playing4) && exiting) {
			mActionHandler.sendMessage(mActionHandler.obtainMessage(Action.READYTODESTROY.ordinal(), null));
		}
	}

	/**
	 * Runs on the UI thread; when called from onPause, which is already on that thread, the
	 * requests run before the players are stopped.
	 */
	public void pauseAll() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (device1!=null && player1!=null) {
					player1.requestInfo();
				}
				if (device2!=null && player2!=null) {
					player2.requestInfo();
				}
				if (device3!=null && player3!=null) {
					player3.requestInfo();
				}
				if (device4!=null && player4!=null) {
					player4.requestInfo();
				}
			}
		});
	}
	
	/**
	 * Re-applies the playback rule to each slot that already has a cached controller: the active
	 * device follows the relay flag, others are always enabled. Slots still connecting are skipped
	 * and get the rule in handleConnectionReady.
	 */
	public void updateControllers() {
		if (device1!=null) {
			PlayerController controller = PlayerCache.getInstance().getController(device1.getMacAddress());
			if (controller!=null) {
				if (device1.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
				} else {
					controller.setPlaybackEnabled(true);
				}
			}
		}
		if (device2!=null) {
			PlayerController controller = PlayerCache.getInstance().getController(device2.getMacAddress());
			if (controller!=null) {
				if (device2.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
				} else {
					controller.setPlaybackEnabled(true);
				}
			}
		}
		if (device3!=null) {
			PlayerController controller = PlayerCache.getInstance().getController(device3.getMacAddress());
			if (controller!=null) {
				if (device3.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
				} else {
					controller.setPlaybackEnabled(true);
				}
			}
		}
		if (device4!=null) {
			PlayerController controller = PlayerCache.getInstance().getController(device4.getMacAddress());
			if (controller!=null) {
				if (device4.getMydlinkNo() == activeDevice.getMydlinkNo()) {
					controller.setPlaybackEnabled(ViewManager.getRelayFlag() ? true : false);
				} else {
					controller.setPlaybackEnabled(true);
				}
			}
		}
	}

	/**
	 * The tunnel manager is shared by every page, so events and messages for devices on other
	 * pages are dropped here.
	 */
	private boolean isDeviceValid(int deviceId) {
		if (!(device1!=null && device1.getMydlinkNo() == deviceId)
		&& !(device2!=null && device2.getMydlinkNo() == deviceId)
		&& !(device3!=null && device3.getMydlinkNo() == deviceId) 
		&& !(device4!=null && device4.getMydlinkNo() == deviceId)
		) {
			Logger.info(TAG, "isDeviceValid", "Not my device!!! " + deviceId);
			return false;
		}
		return true;
	}
	
	@Override
	public void onTunnelEvent(int id, Object data) { 
		if (paused) {
			return;
		}
		try {
			if (!isDeviceValid(id)) return;
			CameraSettings.TunnelEvent evt = (CameraSettings.TunnelEvent)data;
			if(null != evt) {
				switch(evt.getState()) {
				case TUNNEL_CONN_STATE_READY:
					Logger.info(TAG, "onEventRcv", "TUNNEL_CONN_STATE_READY " + id);
					Logger.info(TAG, "onEventRcv", "getType "+evt.getType());
					Logger.info(TAG, "onEventRcv", "getState "+evt.getState());
					if (device1!=null && device1.getMydlinkNo() == id) {
						// Recomputes HTTPS capability and copies the tunnel's host and ports; if
						// no tunnel info is found, playback setup does not start and the slot
						// stays not ready.
						device1.setCapabilityFlags(tunnelManager.getTunnel(id) != null && tunnelManager.getTunnel(id).getPort(2) != 0 ? 2 : 0);
						device1.setConnectionType(evt.getType());
						CameraSettings.TunnelInfo info = tunnelManager.getTunnel(device1.getMydlinkNo());
						if (info!=null) {
							device1.setHost(info.getHost());
							device1.setPort(info.getPort(1));
							device1.setHttpsPort(info.getPort(2));
							device1.setPublicPort(info.getStreamPort(1));
							
							handleConnectionReady(device1);
						}

					} else if (device2!=null && device2.getMydlinkNo() == id) {
						device2.setCapabilityFlags(tunnelManager.getTunnel(id) != null && tunnelManager.getTunnel(id).getPort(2) != 0 ? 2 : 0);
						device2.setConnectionType(evt.getType());
						CameraSettings.TunnelInfo info = tunnelManager.getTunnel(device2.getMydlinkNo());
						if (info!=null) {
							device2.setHost(info.getHost());
							device2.setPort(info.getPort(1));
							device2.setHttpsPort(info.getPort(2));
							device2.setPublicPort(info.getStreamPort(1));
							
							handleConnectionReady(device2);
						}

					} else if (device3!=null && device3.getMydlinkNo() == id) {
						device3.setCapabilityFlags(tunnelManager.getTunnel(id) != null && tunnelManager.getTunnel(id).getPort(2) != 0 ? 2 : 0);
						device3.setConnectionType(evt.getType());
						CameraSettings.TunnelInfo info = tunnelManager.getTunnel(device3.getMydlinkNo());
						if (info!=null) {
							device3.setHost(info.getHost());
							device3.setPort(info.getPort(1));
							device3.setHttpsPort(info.getPort(2));
							device3.setPublicPort(info.getStreamPort(1));
							
							handleConnectionReady(device3);
						}

					} else if (device4!=null && device4.getMydlinkNo() == id) {
						device4.setCapabilityFlags(tunnelManager.getTunnel(id) != null && tunnelManager.getTunnel(id).getPort(2) != 0 ? 2 : 0);
						device4.setConnectionType(evt.getType());
						CameraSettings.TunnelInfo info = tunnelManager.getTunnel(device4.getMydlinkNo());
						if (info!=null) {
							device4.setHost(info.getHost());
							device4.setPort(info.getPort(1));
							device4.setHttpsPort(info.getPort(2));
							device4.setPublicPort(info.getStreamPort(1));
							
							handleConnectionReady(device4);
						}
					}
					break;
					
				case TUNNEL_CONN_STATE_ERROR:
					Logger.info(TAG, "onEventRcv", "TUNNEL_CONN_STATE_ERROR " + id);
					// Any error marks the slot ready and reports it; only the listed codes also
					// post a message, so other codes show no error in the slot.
					setReady(id, true);
					if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);

					if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Establish_Time_Out));
						
					} else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Unexpected_Content));
						
					} else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Establish_Fail));
						
					} else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_MAX_USERS) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Maximum_Connections));
						
					}else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Invalid_Information_1));
						
					}else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Device_Not_Ready));
						
					}else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Establish_Fail));
					
					}else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Server_Full));
						
					}else if(evt.getErrorCode() == ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT) {
						mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Msg_Not_Sent));
						
					}
					break;
					
				case TUNNEL_CONN_STATE_CLOSED:
					Logger.info(TAG, "onEventRcv", "TUNNEL_CONN_STATE_CLOSED " + id);
					// A closed tunnel is reported with the same message type as a connection
					// timeout.
					setReady(id, true);
					if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);

					mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Establish_Time_Out));
					break;
					
				case TUNNEL_CONN_STATE_NOT_READY:
					Logger.info(TAG, "onEventRcv", "TUNNEL_CONN_STATE_NOT_READY " + id);
					setReady(id, true);
					if (listener!=null) listener.onConnectionChanged(ready1, ready2, ready3, ready4);

					mMsgHandler.sendMessage(mMsgHandler.obtainMessage(id, MessageType.Tunnel_Device_Not_Ready));
					break;
					
				default:
					break;
				}
			}
		} catch(Exception e) {
			Logger.error(TAG, "onEventRcv", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * Either showing or hiding privacy mode marks the slot ready; because checkPrivacyMode posts a
	 * hide first, slots become ready before their first frame.
	 */
	private void setPrivacyMode(boolean show, int id) {
		if (device1!=null && device1.getMydlinkNo() == id) {
			if (player1!=null) {
				if (show) player1.showPrivacyMode();
				else player1.hidePrivacyMode();
				
				setReady(id, true);
			}
			
		} else if (device2!=null && device2.getMydlinkNo() == id) {
			if (player2!=null) {
				if (show) player2.showPrivacyMode();
				else player2.hidePrivacyMode();
				
				setReady(id, true);
			}
			
		} else if (device3!=null && device3.getMydlinkNo() == id) {
			if (player3!=null) {
				if (show) player3.showPrivacyMode();
				else player3.hidePrivacyMode();
				
				setReady(id, true);
			}
			
		} else if (device4!=null && device4.getMydlinkNo() == id) {
			if (player4!=null) {
				if (show) player4.showPrivacyMode();
				else player4.hidePrivacyMode();
				
				setReady(id, true);
			}
		}
	}	

	/**
	 * Tunnel errors pass reConnect true, which stops the player and releases the device's client,
	 * controller and, for non-active devices, its tunnel; stream errors only stop the player. Both
	 * then clear the view and show the message.
	 */
	private void showError(int id, boolean reConnect, String message) {
		if (device1!=null && device1.getMydlinkNo() == id) {
			if (player1!=null) {
				if (reConnect) resetTunnel(device1);
				else player1.stopAndNotify(false);
				player1.showSpinner(false);
				player1.clearView();
				player1.showMessage(true, message);
			}
			
		} else if (device2!=null && device2.getMydlinkNo() == id) {
			if (player2!=null) {
				if (reConnect) resetTunnel(device2);
				else player2.stopAndNotify(false);
				player2.showSpinner(false);
				player2.clearView();
				player2.showMessage(true, message);
			}
			
		} else if (device3!=null && device3.getMydlinkNo() == id) {
			if (player3!=null) {
				if (reConnect) resetTunnel(device3);
				else player3.stopAndNotify(false);
				player3.showSpinner(false);
				player3.clearView();
				player3.showMessage(true, message);
			}
			
		} else if (device4!=null && device4.getMydlinkNo() == id) {
			if (player4!=null) {
				if (reConnect) resetTunnel(device4);
				else player4.stopAndNotify(false);
				player4.showSpinner(false);
				player4.clearView();
				player4.showMessage(true, message);
			}
		}
	}

	/**
	 * Only shows the timeout text; the stream and tunnel are left running.
	 */
	private void showTimeout(int id) {
		if (device1!=null && device1.getMydlinkNo() == id) {
			if (player1!=null) {
				player1.showMessage(true, getString(R.string.connection_timeout_info));
			}
			
		} else if (device2!=null && device2.getMydlinkNo() == id) {
			if (player2!=null) {
				player2.showMessage(true, getString(R.string.connection_timeout_info));
			}
			
		} else if (device3!=null && device3.getMydlinkNo() == id) {
			if (player3!=null) {
				player3.showMessage(true, getString(R.string.connection_timeout_info));
			}
			
		} else if (device4!=null && device4.getMydlinkNo() == id) {
			if (player4!=null) {
				player4.showMessage(true, getString(R.string.connection_timeout_info));
			}
		}
	}

    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
    }

	@Override
	public void onResume() { 
		super.onResume(); 
		
		if (paused) {
			Logger.debug(TAG, "onResume", "nPage "+nPage);
			paused = false; exiting = false;
			new Thread(new Runnable() { 
				@Override 
				public void run() {
					mActionHandler.sendMessage(mActionHandler.obtainMessage(Action.INITVIEWS.ordinal(), null)); 
				}
			}).start();
		}
	}
	
	@Override 
	public void onPause() { 
		super.onPause(); 
		
		Logger.debug(TAG, "onPause", "nPage "+nPage);
		paused = true; 

		dummyLayout1.setVisibility(View.VISIBLE);
		dummyLayout2.setVisibility(View.VISIBLE);
		dummyLayout3.setVisibility(View.VISIBLE);
		dummyLayout4.setVisibility(View.VISIBLE);
		if (tunnelManager!=null) tunnelManager.removeListener(this);
		ViewManager.setLoginFlag(false);
		pauseAll();
		if (player1!=null) player1.stopAndNotify(false);
		if (player2!=null) player2.stopAndNotify(false);
		if (player3!=null) player3.stopAndNotify(false);
		if (player4!=null) player4.stopAndNotify(false);
	}

	/**
	 * Everything is released. If nothing is playing, destruction is requested at once. Otherwise
	 * onStreamStopped requests destruction once the last stream has stopped.
	 */
	public void goBack() {
		Logger.debug(TAG, "goBack", "nPage "+nPage);
		if (!( playing1 || playing2 || playing3 || playing4 ) ) {
			// released before exiting is set, so the stop notices do not request destruction again
			releaseAll();
			exiting = true;
			mActionHandler.sendMessage(mActionHandler.obtainMessage(Action.READYTODESTROY.ordinal(), null));
		} else {
			exiting = true;
			releaseAll();
		}
	}
	
	@Override 
	public void onDestroy() { 
		Logger.debug(TAG, "onDestroy", "nPage "+nPage);
		if (!exiting) releaseAll();
		
		super.onDestroy(); 
	}

	/**
	 * Unregisters first so no tunnel events arrive mid-teardown, stops every player, then releases
	 * each slot's device and clears its pending flag.
	 */
	private void releaseAll() {
		if (tunnelManager!=null) tunnelManager.removeListener(this);
		if (player1!=null) player1.stopAndNotify(true);
		if (player2!=null) player2.stopAndNotify(true);
		if (player3!=null) player3.stopAndNotify(true);
		if (player4!=null) player4.stopAndNotify(true);
		if (device1!=null) {
			stopDevice(device1);
			connectPending1 = false;
		}
		if (device2!=null) {
			stopDevice(device2);
			connectPending2 = false;
		}
		if (device3!=null) {
			stopDevice(device3);
			connectPending3 = false;
		}
		if (device4!=null) {
			stopDevice(device4);
			connectPending4 = false;
		}
	}

	/**
	 * Removes the cached client and controller so the next connection builds new ones. The active
	 * device's tunnel is kept open; tunnels of the other devices are stopped. Example: with slot 2
	 * active, releasing slots 1 to 4 stops three tunnels.
	 */
	private void stopDevice(ViewState device) {
		if (device!=null) {
			Logger.debug(TAG, "stopAll", "nPage "+nPage+", "+device.getMydlinkNo());
			device.setListener(null); // cancel callback
			ApiFactory.getClientFactory().removeClient(device.getMacAddress());
			PlayerCache.getInstance().removeController(device.getMacAddress());
	 		// release tunnel
	 		if (device.getMydlinkNo()!=activeDevice.getMydlinkNo()) {
	 			if (tunnelManager!=null) tunnelManager.stopTunnel(device.getMydlinkNo());
	 		} 
		}
	}

	/**
	 * Stops only the matching slot's player, then releases that device through stopDevice.
	 */
	private void resetTunnel(ViewState device) {
		Logger.debug(TAG, "resetTunnel", "nPage "+nPage+", "+device.getMydlinkNo());

		if (device1!=null && device1.getMydlinkNo() == device.getMydlinkNo()) {
			if (player1!=null) player1.stopAndNotify(false);
			
		} else if (device2!=null && device2.getMydlinkNo() == device.getMydlinkNo()) {
			if (player2!=null) player2.stopAndNotify(false);
			
		} else if (device3!=null && device3.getMydlinkNo() == device.getMydlinkNo()) {
			if (player3!=null) player3.stopAndNotify(false);
			
		} else if (device4!=null && device4.getMydlinkNo() == device.getMydlinkNo()) {
			if (player4!=null) player4.stopAndNotify(false);
		}
		
		stopDevice(device);
	}

	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; messages for a collected
	 * fragment or for devices not on this page are dropped. obj must be a MessageType, since it is
	 * cast before the checks for logging.
	 */
	private final MessageHandler   mMsgHandler   = new MessageHandler(this);
	private static class MessageHandler extends Handler {
		private final WeakReference<CamMultiviewFragment> owner;
		
		public MessageHandler(CamMultiviewFragment owner) {
			this.owner = new WeakReference<CamMultiviewFragment>(owner);
		}
		
		@Override
	    public void handleMessage(Message msg)  {
	    	Logger.info(TAG, "mMsgHandler ", "Handler " + ((MessageType)msg.obj).name());
	    	try {
	    		CamMultiviewFragment fragment = owner.get();
	            if(fragment == null)
	                return;
	            
	        	int deviceId = msg.what;
	            if (!fragment.isDeviceValid(deviceId)) {
	            	return; 
	            }
	            
	    		MessageType messageTyp = (MessageType) msg.obj ;
				
				switch (messageTyp) {
				case SHOW_PRIVACYMODE:
					fragment.setPrivacyMode(true, deviceId);
					break;

				case HIDE_PRIVACYMODE:
					fragment.setPrivacyMode(false, deviceId);
					break;

				case NO_INTERNET:
				case AIRPLANE_MODE:
				case WaitView_Timeout: 
				case Tunnel_Server_Full:
				case Tunnel_Msg_Not_Sent:
				case Tunnel_Invalid_Information_1:
				case Tunnel_Unexpected_Content:
				case Tunnel_Device_Not_Ready:
				case Tunnel_Establish_Time_Out:
				case Tunnel_Establish_Fail:
					Logger.info(TAG, "mMsgHandler", "tunnel error " + deviceId);
					fragment.showError(deviceId, true, fragment.getString(R.string.could_not_connect_device_content));
					break;
					
				case Tunnel_Maximum_Connections:
					fragment.showError(deviceId, true, fragment.getString(R.string.MSI_EVENT_TUNNEL_EXCEED_MAX_CONNS));
					break;
					
				// Stream errors stop the player without touching the tunnel.
				case Stream_Video_Time_Out: 
				case Stream_Video_Unexpected_Header:
				case Stream_Video_Unexpected_Content:
				case Stream_Video_Init_Fail:
				case Stream_Video_Error:
					Logger.info(TAG, "mMsgHandler", "stream error " + deviceId);
					fragment.showError(deviceId, false, fragment.getString(R.string.MSI_EVENT_CAM_CONFIG_ERROR));
					break;
					
				case Relay_Limit_Timeout: 
					fragment.showTimeout(deviceId);
					break;
				}	
			}catch(Exception e) {
	            e.printStackTrace();
	    		Logger.error(TAG, "mMsgHandler", "Exception: " + e.getMessage());
	        }
	    	
			super.handleMessage(msg);
	    }
	}

	/**
	 * Messages carry the ordinal in what, and ActionHandler turns it back with values(), so both
	 * sides rely on the same declaration order.
	 */
	private enum Action {
		INITVIEWS, DOCONNECT, CHECKCONNECT, READYTODESTROY
	}
	
	/**
	 * Also holds the fragment weakly; every action runs on the Looper this handler was created on,
	 * and exceptions from the fragment methods are logged rather than thrown.
	 */
	private final ActionHandler   mActionHandler   = new ActionHandler(this);
	private static class ActionHandler extends Handler {
		private final WeakReference<CamMultiviewFragment> owner;
		
		public ActionHandler(CamMultiviewFragment owner) {
			this.owner = new WeakReference<CamMultiviewFragment>(owner);
		}
		
		@Override
	    public void handleMessage(Message msg)  {
	    	try {
	    		CamMultiviewFragment fragment = owner.get();
	            if(fragment == null)
	                return;
	            
	            Action action = Action.values()[msg.what];
	            if (action == Action.INITVIEWS) {
	            	fragment.initViews();
	            	
	            } else if (action == Action.DOCONNECT) {
	            	final ViewState device = (ViewState) msg.obj;
	            	if (device!=null) {
	            		fragment.doConnect(device);
	            	}
	            	
	            } else if (action == Action.CHECKCONNECT) {
	            	final ViewState device = (ViewState) msg.obj;
	            	if (device!=null) {
	            		fragment.checkConnect(device);
	            	}
	            	
	            } else if (action == Action.READYTODESTROY) {
					if (fragment.listener!=null) fragment.listener.onDestroyRequested();
	            } 
			}catch(Exception e) {
				e.printStackTrace();
	    		Logger.error(TAG, "mActionHandler", "Exception: " + e.getMessage());
	        }
	    	
			super.handleMessage(msg);
	    }
	}
	

	/**
	 * Must be set for connection changes, live view and destroy requests to reach the host; every
	 * call site checks for null.
	 */
	public void setListener3(MultiviewFragment.MultiviewCallback callback) {
		listener = callback; 
	}
}
