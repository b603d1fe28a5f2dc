/*
 * Lists camera device types for the setup wizard and opens the next wizard page when one is
 * picked. buildModelMap groups the WizardData cameras of category "Camera" that have setup data by
 * deviceType, then by modelName. refreshModelList turns each group into a row map holding the
 * name, an icon and the inner map, and hands the rows to ModelListAdapter, which sorts them. A
 * click on a group with one entry stores a SelectDeviceData and opens the power-on page; a group
 * with more entries opens the hardware-version page.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.control.MyScrollList;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.litewizard.WizardData.CameraModel;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelectDeviceModelFragment extends WizardBaseList {
  final String logTag = "Wizard_SelectDeviceModel";
  View rootView;
  MyScrollList deviceList;
  WizardData wizardData;
  
  ModelListAdapter modelAdapter;
  /**
   * One row per deviceType, keyed "modelname", "hwver" and "modelicon". It is cleared and refilled
   * in place, so the adapter keeps the same list object.
   */
  List<HashMap<String, Object>> modelList = new ArrayList<HashMap<String, Object>>();
  /**
   * Maps deviceType to a HashMap of modelName to CameraModel. The values are typed Object, so
   * every read needs an unchecked cast.
   */
  HashMap<String, Object> modelsByName = new HashMap<String, Object>();
  int selectedIndex = 0;
  WizardData.CameraModel selectedHwVer;
  /**
   * Decides whether a back press leaves the page or only rebuilds the list.
   */
  boolean firstShow = true;
  
  /**
   * Step codes for pushNewFragments; stepSetupAp and stepSetupPlc both end in SetupStepFragment.
   */
  final int stepWpsConnection  = 2001;
  final int stepSetupAp        = 1002;
  final int stepSelectType     = 1003;
  final int stepSetupPlc       = 1004;
  final int stepSelectHwVer    = 3001;
  
  String selectedModelName = "";
  String selectedHwVersion = "";
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    initialStep = 6;
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    
    deviceList = getListView();
    
    if (deviceList != null) {
      deviceList.setOnItemClickListener(new ModelClickListener());
    }
    
    // get wizard data
    Object data = getData("WizardLIBDataDef");

    if (data != null && data instanceof WizardData) {
      wizardData = (WizardData) data;
    }

    // With no WizardData in the data manager, an empty WizardData is used.
    if (wizardData == null) {
      wizardData = new WizardData();
    }
    
    buildModelMap();
    refreshModelList();
    loadWizardData();
    
    return rootView;
  }

  private void loadWizardData() {
    try {
      @SuppressWarnings("unused")
      DialogHost host = (DialogHost) getActivity();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Fetches WizardData again when it or its camera list is missing. The map is cleared first, so
   * repeated calls rebuild it from scratch.
   */
  private void buildModelMap() {
    if (wizardData == null || wizardData.cameras == null) {
      Object data = getData("WizardLIBDataDef");

      if (data != null && data instanceof WizardData) {
        wizardData = (WizardData) data;
      }

      if (wizardData == null) {
        wizardData = new WizardData();
      }
    }

    modelsByName.clear();
    for (int i = 0; i < wizardData.cameras.size(); i++) {
      CameraModel model = wizardData.cameras.get(i);
      
      // The category match is exact and case-sensitive, because compareTo must return 0.
      if (0 != model.category.compareTo("Camera")) {
        continue;
      }
      
      if (model.setupQig == null || model.setupQig.size() == 0) {
        continue;
      }
      
      // Example: cameras (type "A", model "X"), (type "A", model "Y") and (type "B", model "X")
      // give {"A": {X, Y}, "B": {X}}, so picking "A" requires a hardware-version choice. A
      // repeated type-and-model pair keeps the first camera.
      if (modelsByName.containsKey(model.deviceType)) {
        HashMap<String, CameraModel> hwver2model = (HashMap<String, CameraModel>)modelsByName.get(model.deviceType);
        if (hwver2model.containsKey(model.modelName)) {
          continue;
        }
        hwver2model.put(model.modelName, model);
        modelsByName.put(model.deviceType, hwver2model);
      }
      else {
        HashMap<String, CameraModel> hwver2model = new HashMap<String, CameraModel>();
        hwver2model.put(model.modelName, model);
        modelsByName.put(model.deviceType, hwver2model);
      }
    }
  }

  /**
   * Builds one row per outer key in HashMap key order; the order shown on screen comes from the
   * adapter's sort.
   */
  private void refreshModelList() {
    if(modelsByName != null) {
      modelList.clear();
      String modelName = null;
      Iterator<String> iter = modelsByName.keySet().iterator();
      while(iter.hasNext()) {
        modelName = iter.next();
        HashMap<String, Object> item = new HashMap<String, Object>();


        item.put("modelname", modelName);
        // icon = default icon
        int icon = R.drawable.outfit_alien;
        try {
          HashMap<String, CameraModel> hwver2model = (HashMap<String, CameraModel>)modelsByName.get(modelName);
          Iterator<String> iter2 = hwver2model.keySet().iterator();
          // The icon comes from whichever inner entry the HashMap iterator returns first, so in a
          // group with several models the choice is not fixed.
          String hwkey = iter2.next();

          CameraModel model = (CameraModel)hwver2model.get(hwkey.toString());
          // The checks run in order and later matches overwrite earlier ones: an "outfit" list
          // holding both "outfit_bullet" and "outfit_dome" shows the dome icon, and
          // "outfit_powderbox" beats every other value.
          if(model.setupQig.containsKey("outfit")) {
            List<String> modelIconArray = (ArrayList<String>)model.setupQig.get("outfit");
            if(modelIconArray.contains("outfit_bullet"))
            {
              icon = R.drawable.outfit_bullet;
            }
            
            if(modelIconArray.contains("outfit_cube"))
            {
              icon = R.drawable.outfit_cube;
            }
            
            if(modelIconArray.contains("outfit_dome"))
            {
              icon = R.drawable.outfit_dome;
            }
            
            if(modelIconArray.contains("outfit_sopher"))
            {
              icon = R.drawable.outfit_sopher;
            }
            
            if(modelIconArray.contains("outfit_cylinder"))
            {
              icon = R.drawable.outfit_cylinder;
            }
            
            if(modelIconArray.contains("outfit_telescope"))
            {
              icon = R.drawable.outfit_telescope;
            }
            
            if(modelIconArray.contains("outfit_lollipop"))
            {
              icon = R.drawable.outfit_lollipop;
            }
            
            if(modelIconArray.contains("outfit_powderbox"))
            {
              icon = R.drawable.outfit_powderbox;
            }
          }
          
          item.put("hwver", hwver2model);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        item.put("modelicon", icon);
        modelList.add(item);
      }

      // The adapter is created once; later refreshes pass the same list to setModels, which
      // re-sorts and redraws.
      if (modelAdapter == null) {
        modelAdapter = new ModelListAdapter(getActivity(), android.R.layout.simple_list_item_1, modelList);
      } else {
        modelAdapter.setModels(modelList);
      }

      // Publishes the grouping under "modellist" for later pages.
      setData("modellist", modelsByName);
    }
  }

  /**
   * Maps a step code to the next page. Only stepSetupAp and stepSetupPlc put a setup type into the
   * arguments.
   */
  private void pushNewFragments(int step) {
    Fragment newFragment = null;
    Bundle args = new Bundle();
    String id = "";
    switch (step) {
    case stepSetupAp: {
      args.putInt(WizardConstants.ARG_SETUP_TYPE,1);
    }
    break;
    case stepSetupPlc:
      args.putInt(WizardConstants.ARG_SETUP_TYPE,3);
      break;
    case stepSelectType:
      // Without manual ethernet support, or with no model selected, stepSelectType does not show
      // the type page. It falls through to a setup step of type 2.
      if (null != selectedHwVer && selectedHwVer.supportsEthernet("manual")) {
        newFragment = new SelectDeviceTypeFragment();
        id = "Wizard_SelectDeviceType";
        
        break;
      }
      args.putInt(WizardConstants.ARG_SETUP_TYPE,2);
      // Changing step lets the shared block below build the SetupStepFragment with the type-2
      // argument.
      step = stepSetupAp;
      break;
      
    case stepSelectHwVer:
      this.deviceLink.logProgress(6);
      newFragment = new SelectDeviceHwVerPage();
      id = "Wizard_SelectDeviceHWVer";

      break;

    case stepWpsConnection:
      newFragment = new WpsConnectionFragment();
      id = "Wizard_WPSConnection";

      break;
      
    default:
      newFragment = new SelectDeviceTypeFragment();
      id = "Wizard_SelectDeviceType";
      break;
    }
    
    if (step == stepSetupAp || step == stepSetupPlc) {
      newFragment = new SetupStepFragment();
      id = "Wizard_SetupStep";
      newFragment.setArguments(args);
    }

    pushFragment(newFragment, id);
  }

  @Override
  public void onHostBack() {
    // When firstShow is false, the flag is reset and the list is rebuilt instead of leaving the
    // page.
    if (firstShow) {
      popFragment();
    } else {
      firstShow = true;
      refreshModelList();
    }
  }

  @Override
  protected ListAdapter createAdapter() {
    // The rows are rebuilt first, so the returned adapter holds current data.
    refreshModelList();
    return modelAdapter;
  }

  @Override
  protected BarConfig createBarConfig() {
    BarConfig action = new BarConfig();
    action.title = getResources().getString(R.string.camera_setup);
    return action;
  }
  
  private class ModelClickListener implements android.widget.AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The position is reduced by one before indexing modelList, so position 1 selects the first
      // row. An index out of range throws, is caught below, and the click does nothing.
      selectedIndex = position - 1;
      try {
        HashMap<String, Object> item = modelList.get(selectedIndex);
        setData("selectmodel", item);
        Logger.debug(logTag, "onItemClick", " select model = " + item.get("modelname"));
        HashMap<String, CameraModel> hwver2model = (HashMap<String, CameraModel>) item.get("hwver");
        if (hwver2model.size() > 1) {
          pushNewFragments(stepSelectHwVer);
        }
        else {
          // selectedModelName holds the outer deviceType key and selectedHwVersion holds the only
          // inner modelName key; both go into SelectDeviceData together with the model.
          selectedModelName = (String) item.get("modelname");
          Iterator<String> iter = hwver2model.keySet().iterator();
          selectedHwVersion = iter.next().toString();
          selectedHwVer = hwver2model.get(selectedHwVersion);
          SelectDeviceData deviceData = new SelectDeviceData();
          deviceData.modelName = selectedModelName;
          deviceData.deviceId = selectedHwVersion;
          deviceData.device = selectedHwVer;

          setData("SelectDeviceData", deviceData);
          Logger.debug(logTag, "onItemClick", " select hardware version = " + selectedHwVersion);
          deviceLink.logProgress(7);
          pushFragment(new PowerOnFragment(), "Wizard_PowerOn");
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  
  /**
   * count, items and views come from the items field. ArrayAdapter's sort reorders the adapter's
   * own list, which is the list passed to the constructor, here modelList.
   */
  class ModelListAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private List<HashMap<String, Object>> items;

    public ModelListAdapter(Context context, int textViewResourceId, List<HashMap<String, Object>> _items) {
      super(context, textViewResourceId, _items);
      inflater = LayoutInflater.from(context);
      this.sort(new DeviceModelComparator());
      this.items = _items;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    public HashMap<String, Object> getModel(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public Object getItem(int position) {
      return getModel(position);
    }

    class ViewHolder {
      public TextView name;
      public ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.item_model_list, parent, false);
        holder.name = (TextView) convertView.findViewById(R.id.model_name);
        holder.icon = (ImageView) convertView.findViewById(R.id.model_icon);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.name.setText( (String) items.get(position).get("modelname"));
      
      Integer icon = (Integer) items.get(position).get("modelicon");
      // An icon id of 0 hides the image but keeps its space, because the view is set INVISIBLE
      // rather than GONE.
      if(icon == 0) {
        holder.icon.setVisibility(View.INVISIBLE);
      }
      else {
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(icon);
      }

      convertView.setBackgroundColor(Color.WHITE);
      
      return convertView;
    }

    /**
     * A null list is ignored and the current rows stay.
     */
    public void setModels(List<HashMap<String, Object>> _items) {
      if (_items != null) {
        items = _items;
        this.sort(new DeviceModelComparator());
        this.notifyDataSetChanged();
      }
    }

  }
}
