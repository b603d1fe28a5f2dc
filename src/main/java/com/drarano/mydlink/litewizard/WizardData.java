/*
 * Holds the state shared across the setup wizard. This is a catalogue of camera models parsed from
 * a nested map, the current wizard configuration, a ready flag, a device name and the shared
 * OpenApiHelper. parseCameras walks the map path Camera, then device type, then Hardware, then
 * model. Each model becomes a CameraModel whose Setup_qig and Feature sub-maps answer the
 * supports* queries. The configuration object is created once, and copyConfig overwrites its
 * fields in place rather than replacing it, so references returned by getConfig stay live and
 * callers may write to them directly.
 */
package com.drarano.mydlink.litewizard;

import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.openapi.OpenApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WizardData
{
    /**
     * One catalogue entry. As parseCameras fills it, deviceType is the device-type key and
     * modelName is the model key under that type's Hardware map.
     */
    public static class CameraModel
    {
        public HashMap<String,Object> attributes;
        /**
         * Maps a firmware key, or "default", to a List<Integer> of feature codes. hasFeatureCode
         * reads it with a substring match on the firmware version.
         */
        public HashMap<String,Object> featureCodes;
        /**
         * Maps an exact firmware version to an ArrayList<String> of setup types such as "ble" or
         * "ethernet". A "wps" key is only tested for presence.
         */
        public HashMap<String,Object> setupQig;
        private String note;    
        public String modelName;
        public String deviceType;
        public String category;
        
        public CameraModel()
        {
            attributes = new HashMap<String,Object>();
            featureCodes = new HashMap<String, Object>();
            setupQig = new HashMap<String, Object>();
            note = "";
            modelName = "";
            deviceType = "";
            category = "";
        }
        
        public void setModelName(String str)
        {
            modelName = str;
        }     
    
        public void setDeviceType(String str)
        {
            deviceType = str;
        }       
        
        /**
         * Stores a shallow copy, so later changes to the caller's map do not show here. A null
         * argument keeps the current map.
         */
        public void setFeatureCodes(HashMap<String, Object> codes)
        {
            if (codes != null) {
                featureCodes = new HashMap<String, Object>(codes);
            }
        }
        
        public void setCategory(String str)
        {
            category = str;
        }
        
        public void setSetupQig(HashMap<String, Object> qig)
        {
            if (qig != null) {
                setupQig = new HashMap<String, Object>(qig);
            }
        }      
        
        public void setNote(String str)
        {
            if (str != null) {
                note = str;
            }
        }      
        
        /**
         * Needs an exact key match: the firmware string must equal a setupQig key, unlike the
         * substring match in hasFeatureCode. Non-camera categories and a null firmware give false,
         * and a value that is not an ArrayList throws ClassCastException to the caller.
         */
        public boolean supportsBle(String fw)
        {
            boolean ret = false;
            
            if (!category.equals("Camera") || fw == null) {
                return ret;
            }
            
            ArrayList<String> types = (ArrayList<String>) setupQig.get(fw);
            if (types == null) {
                return ret;
            }
        
            ret = types.contains("ble");
            
            return ret;
        }
            
            /**
             * Unlike the other setup-type checks, this one ignores the firmware and only asks
             * whether a "wps" key exists, whatever its value.
             */
            public boolean supportsWps()
        {
            boolean ret = false;
            
            if (!category.equals("Camera")) {
                return ret;
            }
            
            ret = setupQig.containsKey("wps");
            
            return ret;
        }
        
            /**
             * Same exact-key lookup as supportsBle, testing for "ethernet".
             */
            public boolean supportsEthernet(String fw)
        {
            boolean ret = false;
            
            if (!category.equals("Camera") || fw == null) {
                return ret;
            }        
            
            ArrayList<String> types = (ArrayList<String>) setupQig.get(fw);
            if (types == null) {
                return ret;
            }
            
            ret = types.contains("ethernet");
            
            return ret;
        }
        
            /**
             * Same exact-key lookup as supportsBle, testing for "plc".
             */
            public boolean supportsPlc(String fw)
        {
            boolean ret = false;
            
            if (!category.equals("Camera") || fw == null) {
                return ret;
            }        
            
            ArrayList<String> types = (ArrayList<String>) setupQig.get(fw);
            if (types == null) {
                return ret;
            }
            
            ret = types.contains("plc");
            
            return ret;
        }
        
            /**
             * The supportsCode* wrappers skip the "Camera" category check that the setup-type
             * queries make. resolveProductStage tries 304, 303 and 302 in that order.
             */
            public boolean supportsCode3(String fw)
        {
            return hasFeatureCode(fw,3);
        }
            public boolean supportsCode304(String fw)
        {
            return hasFeatureCode(fw,304);
        }   
            public boolean supportsCode302(String fw)
        {
            return hasFeatureCode(fw,302);
        }          
        public boolean supportsCode303(String fw)
        {
            return hasFeatureCode(fw,303);
        }

        /**
         * Picks a featureCodes entry by substring. The first key, in HashMap iteration order
         * (which is not defined), that occurs inside fw wins; otherwise "default" is used.
         * Example: fw "1.05.03" with keys "1.05" and "default" uses "1.05", while fw "2.00" uses
         * "default". A missing entry, or a value that is not a List, raises an exception that is
         * caught and yields false.
         */
        private boolean hasFeatureCode(String fw,int code)
        {
            boolean ret = false;
            
            // Null or empty firmware is looked up as "default".
            if (fw == null || fw.length() ==0) {
                fw = "default";
            }
            
            try
            {
                Iterator<String> keys = featureCodes.keySet().iterator();
                // the first key contained in the firmware version decides, else the "default" entry
                String key = "default";
                while (keys.hasNext())
                {
                    String candidate = keys.next();
                    
                    if (fw.contains(candidate))
                    {
                        key = candidate;
                        break;
                    }
                }
                
                if (((List<Integer>)featureCodes.get(key)).contains(code)) {
                    ret = true;
                }
            }
            catch(Exception ex)
            {    
                ex.printStackTrace();
            }

            
            return ret;            
        }
        
            /**
             * Same exact-key lookup as supportsBle, testing for "direct".
             */
            public boolean supportsDirect(String fw)
        {
            boolean ret = false;
            
            if (!category.equals("Camera") || fw == null) {
                return ret;
            }        
            
            ArrayList<String> types = (ArrayList<String>) setupQig.get(fw);
            if (types == null) {
                return ret;
            }
            
            ret = types.contains("direct");
            
            return ret;
        }
        
            /**
             * Compares the group letter of this model's modelName with that of fw. Example:
             * this.modelName "b1" and fw "B2" both give "B", so the result is true. An empty
             * this.modelName gives "A".
             */
            public boolean sameGroup(String modelName,String fw)
        {
            String srcGroup = getGroupLetter(modelName,this.modelName);
            String newGroup = getGroupLetter(modelName,fw);
            
            if (srcGroup.equals(newGroup)) {
                return true;
            }
        
            return false;
        }        
        
            /**
             * The group letter is the upper-cased first character of fw. Null, empty or "default"
             * fall back to "A".
             */
            public String getGroupLetter(String modelName,String fw)
        {
            if (fw == null || fw.equals("") || fw.equals("default")) {
                return "A";
            }
            
            return fw.toUpperCase().substring(0,1);
        }           
        
            /**
             * Returns model only when three things hold: modelName is one of the five listed
             * names, it contains the model's deviceType, and the model's modelName contains fw.
             * Otherwise it returns null. findCameraModel calls it only for hardware versions
             * containing "B".
             */
            public CameraModel filterModel(String modelName,String fw,CameraModel model)
        {
            if ((modelName.equals("DCS-930LB1") 
                || modelName.equals("DCS-932LB1") 
                || modelName.equals("DCS-942LB1") 
                || modelName.equals ("DCS-2132LB1") 
                || modelName.equals ("DCS-5222LB1"))
                && modelName.contains(model.deviceType)
                && model.modelName.contains(fw) )
            {
                return model;
            }
            
            return null;
        }
        
    }
    
    /**
     * Mutable settings carried through the wizard. WizardFlow fills the identity fields from the
     * discovered device, with the MAC in deviceId and the serial number in userName, and derives
     * productStage.
     */
    public static class WizardConfig
    {
        public String title;
        public String modelName;
        public String deviceId;
        public String hardwareVersion;
        public String region;
        public String userName;
        public String firmwareVersion;
        public boolean emailVerified;
        public int step;
        public OpenApiHelper.AppType liteType;
        public CameraVendor productStage;
        public boolean autoBind;
        
        public WizardConfig()
        {
            title = "";
            modelName = "";
            deviceId = "";
            hardwareVersion = "";
            region = "";
            userName = "";
            firmwareVersion = "";
            emailVerified = false;
            // Defaults are step 1, the retail app type and the ALPHA stage. setDevicePassword
            // later resets the stage to UNKNOWN so that it is recomputed.
            step = 1;
            liteType = OpenApiHelper.AppType.LITE_RETAIL;
            productStage = CameraVendor.ALPHA;  
            autoBind = false;
        }
    }
 
    /**
     * Filled by parseCameras and searched in list order by WizardFlow.findCameraModel.
     */
    public List<CameraModel> cameras;
    private WizardConfig config;
    private boolean ready;
    private String deviceName;
    private OpenApiHelper device;

    public WizardData()
        {
        cameras = new ArrayList<CameraModel>();        
        config = new WizardConfig();
        ready = false;
        deviceName = "";
        }
        
    /**
     * Null or empty names are ignored, so the previous name is kept.
     */
    public void setDeviceName(String name)
        {
            if (name == null || name.length() == 0) {
                return;
            }
        
            deviceName = name;
        }
        
    public String getDeviceName()
        {
            return deviceName;
        }
        
    public boolean isReady()
        {
            return ready;
        }
        
    public void setReady(boolean value)
        {
            ready = value;
        }
        
    /**
     * Expected shape: {Camera: {type: {Hardware: {model: {Setup_qig: {...}, Feature: {...}}}}}}.
     * The list is cleared only after the Camera map is found and cast, so null input or a missing
     * Camera key keeps the old list. Any exception, such as a type without a Hardware map, is
     * caught and stops the loops, leaving the entries added so far.
     */
    public void parseCameras(HashMap<String,Object> camData)
        {
            if (camData == null) {
                return;
            }
            
        Object camsValue = getNestedValue(camData,"Camera");
            if (camsValue == null) {
                return;
            }

            try
            {            
            HashMap<String,Object> cams = (HashMap<String, Object>) camsValue;
            Set<String> types;HashMap<String,Object> hardware;Set<String> models;HashMap<String,Object> attribute;
            
                types = cams.keySet();
                cameras.clear();
                for (String deviceType: types)
                {
                    hardware = (HashMap<String, Object>) getNestedValue(cams,deviceType+".Hardware");
                    
                    models = hardware.keySet();
                    for (String modelName: models)
                    {
                        CameraModel cameraModel = new CameraModel();
                        
                        cameraModel.setDeviceType(deviceType);
                        // The category is fixed to "Camera" here, which the setup-type queries
                        // require.
                        cameraModel.setCategory("Camera");                
                        cameraModel.setModelName(modelName);
                        
                        attribute = (HashMap<String, Object>) getNestedValue(hardware,modelName+".Setup_qig");
                        cameraModel.setSetupQig(attribute);

                        attribute = (HashMap<String, Object>) getNestedValue(hardware,modelName+".Feature");
                        cameraModel.setFeatureCodes(attribute);                

                        cameras.add(cameraModel);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
    /**
     * Resolves a dot-separated path one segment at a time by recursion, returning null when any
     * level is missing. The remainder of the path is built with replace, which removes each
     * occurrence of the first segment plus a dot, so "Camera.Hardware" gives "Hardware". An
     * intermediate value that is not a HashMap throws ClassCastException to the caller.
     */
    public static Object getNestedValue(HashMap<String,Object> attributes,String name)
        {
        Object ret = null;
            int pos;String subClass;HashMap<String,Object> parent;String newKey;
            
            if (attributes == null || name == null) {
                return null;
            }
            
            if (name.contains("."))
            {
                pos = name.indexOf(".");
                subClass = name.substring(0,pos);
                newKey = name.replace(subClass+".","");
                
                parent = (HashMap<String,Object>) attributes.get(subClass);
                ret = getNestedValue(parent,newKey);
            } else {
                ret = attributes.get(name);
            }
            
            return ret;

        }
        
    /**
     * Copies all twelve fields into the existing config object instead of swapping it, so a
     * reference obtained earlier from getConfig sees the new values. A null value throws
     * NullPointerException.
     */
    public void copyConfig(WizardConfig value)
        {
            config.hardwareVersion = value.hardwareVersion;
            config.deviceId = value.deviceId;
            config.modelName = value.modelName;
            config.userName = value.userName;
            config.title = value.title;
            config.region = value.region;
            config.firmwareVersion = value.firmwareVersion;
            config.step = value.step;
            config.emailVerified = value.emailVerified;
            config.liteType = value.liteType;
            config.productStage = value.productStage;
            config.autoBind = value.autoBind;
        }
        
    /**
     * Returns the live object, not a copy; WizardFlow writes to its fields directly.
     */
    public WizardConfig getConfig()
        {

            return config;
        }

    /**
     * WizardFlow.loadWizardData stores a newly created helper here so that later loads reuse the
     * same instance.
     */
    public void setDevice(OpenApiHelper device) {
            this.device = device;
        }

    public OpenApiHelper getDevice() {
            return device;
        }

    }
