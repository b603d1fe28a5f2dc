/*
 * Shows the details of one selected order on an Android fragment screen. setupView looks up every
 * label in the inflated layout, then reads a HashMap stored under "SelOrderInfo" whose
 * "itemdataorder", "itemdataimage" and "itemdatastatus" entries supply the order, its device icon
 * and its display status. The status string is compared with localized status strings to choose
 * between a service period or an expiry date, and whether the price block is shown. The price, tax
 * and total labels are filled only when that block ends up visible. The remaining overrides supply
 * the layout id, a bar title, no header and no bottom bar.
 */
package com.drarano.mydlink.cameranvr.subscription;


import com.drarano.mydlinkbaby.R;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.cloud.openapi.model.OrderItem;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class OrderDetailFragment extends NvrDeviceFragment{
        /**
         * Used only as the tag for the two Logger.error calls in setupView.
         */
        private final String TAG="FragmentMyOrders";
        private View rootView;
        private ImageView deviceIconView;
        private TextView deviceView;
        private TextView deviceNumView;
        private TextView orderNumView;
        private TextView statusTitleView;
        private TextView statusView;
        private TextView itemTitleView;
        private TextView itemView;
        private TextView billingTitleView;
        private TextView billingPeriodView;
        private TextView datePeriodTitleView;
        private TextView datePeriodView;
        private TextView orderDateTitleView;
        private TextView orderDateView;
        private TextView priceTitleView;
        private TextView pricesView;
        private TextView taxesTitleView;
        private TextView taxesView;
        private TextView totalPriceTitleView;
        private TextView totalPriceView;
        private LinearLayout priceLayout;
        /**
         * Set only when the hash holds an OrderItem under "itemdataorder"; if it stays null,
         * setupView leaves every value view as the layout defines it.
         */
        private OrderItem orderData;

        /**
         * Shared by every date shown here: abbreviated month, two-digit day, then the year after a
         * comma with no space, in the device's default locale.
         */
        SimpleDateFormat dateFormat=new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());

        @Override
        protected void setupView() {
            // getContentView must already return the view inflated from getLayoutId, because every
            // findViewById below reads from it.
            rootView = getContentView();
            deviceIconView=(ImageView)rootView.findViewById(R.id.imgDeviceIcon);
            deviceView=(TextView)rootView.findViewById(R.id.txtOrderDevice);
            deviceNumView=(TextView)rootView.findViewById(R.id.txtOrderDeviceNum);
            orderNumView=(TextView)rootView.findViewById(R.id.txtOrderNum);
            statusTitleView=(TextView)rootView.findViewById(R.id.txtStatusTitle);
            statusView=(TextView)rootView.findViewById(R.id.txtStatus);
            itemTitleView=(TextView)rootView.findViewById(R.id.txtOrderItemTitle);
            itemView=(TextView)rootView.findViewById(R.id.txtOrderItem);
            billingTitleView=(TextView)rootView.findViewById(R.id.txtBillingTitle);
            billingPeriodView=(TextView)rootView.findViewById(R.id.txtBillingPeriod);
            datePeriodTitleView=(TextView)rootView.findViewById(R.id.txtDatePeriodTitle);
            datePeriodView=(TextView)rootView.findViewById(R.id.txtDatePeriod);
            orderDateTitleView=(TextView)rootView.findViewById(R.id.txtOrderDateTitle);
            orderDateView=(TextView)rootView.findViewById(R.id.txtOrderDate);
            priceTitleView=(TextView)rootView.findViewById(R.id.txtPriceTitle);
            pricesView=(TextView)rootView.findViewById(R.id.txtPrices);
            taxesTitleView=(TextView)rootView.findViewById(R.id.txtTaxesTitle);
            taxesView=(TextView)rootView.findViewById(R.id.txtTaxes);
            totalPriceTitleView=(TextView)rootView.findViewById(R.id.txtTotalPriceTitle);
            totalPriceView=(TextView)rootView.findViewById(R.id.txtTotalPrice);
            priceLayout=(LinearLayout)rootView.findViewById(R.id.pricelayout);
            Object itemobject =null;
            HashMap<String, Object> itemhash = null;
            try{
                // The value is cast to HashMap without a check, so a non-map value throws
                // ClassCastException; the catch below logs it and orderData stays null.
                itemobject = getData("SelOrderInfo");
                if(itemobject != null){
                    itemhash = (HashMap<String, Object>) itemobject;
                    itemobject = itemhash.get("itemdataorder");
                    // The instanceof check makes an entry of the wrong type leave orderData null
                    // instead of throwing.
                    if(itemobject != null && (itemobject instanceof OrderItem)){
                        orderData=(OrderItem)itemobject;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                Logger.error(TAG,"iniRes"," ");
            }
            Bitmap bmp=null;

            // itemhash is needed as well as orderData because the icon and the status text come
            // from the hash, not from the order.
            if(null!=orderData && null!=itemhash){
                try{
                    String orderNumber = orderData.getOrderNumber();
                    // An empty order number falls back to the order id; a null number throws here,
                    // the catch at the end logs it, and every view after this one stays unset.
                    if(orderNumber.length()==0){
                        orderNumber = orderData.getOrderId();
                    }
                    // With order number "123" this shows the localized label followed by " :
                    // #123".
                    orderNumView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_ORDER_NUMBER) + " : #" + orderNumber);
                    String device=orderData.getDeviceName();
                    // An empty device name falls back to the model name.
                    if(device.length()==0){
                        device=orderData.getModelName();
                    }
                    deviceView.setText(device);
                    deviceNumView.setText(orderData.getDeviceNumber());
                    itemobject = itemhash.get("itemdataimage");
                    if(itemobject != null && (itemobject instanceof Bitmap)){
                        bmp=(Bitmap)itemobject;
                    }
                    // bmp is still null when the hash has no Bitmap entry, so the icon view is
                    // then cleared.
                    deviceIconView.setImageBitmap(bmp);
                    itemobject = itemhash.get("itemdatastatus");
                    // Defaults to "" so the equals checks below can't throw and match none of the
                    // status branches.
                    String status="";
                    if(itemobject != null && (itemobject instanceof String)){
                        status=(String)itemobject;
                    }
                    statusView.setText(status);
                    itemView.setText(orderData.getItemName());
                    // both times are in seconds
                    long expDate=orderData.getExpiryTime();
                    long orderDate=orderData.getOrderTime();
                    statusTitleView.setText(getString(R.string.CNVR_MYORDERS_DETAILS_STATUS)+":");
                    itemTitleView.setText(getString(R.string.CNVR_MYORDERS_DETAILS_ITEM)+":");
                    billingTitleView.setText(getString(R.string.CNVR_MYORDERS_DETAILS_PAYMENT_PERIOD)+":");
                    orderDateTitleView.setText(getString(R.string.CNVR_MYORDERS_DETAILS_ORDER_DATE)+":");
                    // The status text is matched against localized resource strings, so it only
                    // selects a branch when it was built from the same strings in the same locale.
                    // This branch shows the order-to-expiry range and reveals the price block.
                    if( status.equals(getActivity().getString(R.string.CNVR_MYORDERS_STATUS_SUBSCRIBED))
                            ||status.equals(getActivity().getString(R.string.CNVR_MYORDERS_STATUS_RENEWED))
                            ||status.equals(getActivity().getString(R.string.CNVR_MYORDERS_STATUS_PLAN_CHANGED))
                    ){
                        // The seconds are multiplied by 1000 because Date takes milliseconds; an
                        // orderDate of 1500 becomes new Date(1500000).
                        String date=dateFormat.format(new Date(orderDate*1000))+" - "+dateFormat.format(new Date(expDate*1000));
                        datePeriodView.setText(date);
                        datePeriodTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_SERVICE_PERIOD) + ":");
                        priceLayout.setVisibility(View.VISIBLE);
                    }else if(status.equals(getActivity().getString(R.string.CNVR_MYORDERS_STATUS_CANCELLED_NOW))){
                        priceLayout.setVisibility(View.VISIBLE);
                        datePeriodTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_SERVICE_EXPIRY_DATE) + ":");
                        datePeriodView.setText(dateFormat.format(new Date(expDate*1000)));
                    }else if(status.equals(getActivity().getString(R.string.CNVR_MYORDERS_STATUS_UNSUBSCRIBED))
                            ||status.equals(getActivity().getString(R.string.CNVR_MYORDERS_STATUS_FREE_TRIAL))){
                        // INVISIBLE hides the price block but keeps its space in the layout. A
                        // status matching no branch changes neither this visibility nor the
                        // date-period views.
                        priceLayout.setVisibility(View.INVISIBLE);
                        datePeriodTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_SERVICE_EXPIRY_DATE) + ":");
                        datePeriodView.setText(dateFormat.format(new Date(expDate*1000)));
                    }
                    // The plan's period is upper-cased and matched on three-letter codes: "mon"
                    // becomes the localized monthly text, while "day" is shown as "DAY". A null
                    // plan or period throws and is caught below.
                    String billingPeriod=orderData.getBillingPlan().getPeriod().toUpperCase();
                    if(billingPeriod.equals("MON")){
                        billingPeriod=getString(R.string.CNVR_MYORDERS_DETAILS_MONTHLY);
                    }else if(billingPeriod.equals("YEA")){
                        billingPeriod=getString(R.string.CNVR_MYORDERS_DETAILS_YEARLY);
                    }else if(billingPeriod.equals("WEE")){
                        billingPeriod=getString(R.string.CNVR_MYORDERS_DETAILS_WEEKLY);
                    }
                    billingPeriodView.setText(billingPeriod);
                    orderDateView.setText(dateFormat.format(new Date(orderDate*1000)));
                    // Reads back the visibility chosen by the status branches. Prices are filled
                    // for subscribed, renewed, plan-changed and cancelled-now orders, or when no
                    // branch matched and the layout leaves the block visible.
                    if(priceLayout.getVisibility()==View.VISIBLE){
                        double prices=orderData.getPrice();
                        double taxes=orderData.getTax();
                        // The doubles are concatenated as Java prints them: a price of 10.0 and
                        // tax of 0.5 show "$10.0", "$0.5" and a total of "$10.5".
                        pricesView.setText("$"+prices);
                        taxesView.setText("$"+taxes);
                        totalPriceView.setText("$" + (prices + taxes));
                        // For an immediate cancellation the first line is titled as a refund and
                        // the tax line as a rest fee. Both cases append the tax rate, so a rate of
                        // 8 gives "(8%):".
                        if(status.equals(getActivity().getString(R.string.CNVR_MYORDERS_STATUS_CANCELLED_NOW))){
                            priceTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_REFUND) + ":");
                            totalPriceTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_TOTAL_PRICE) + ":");
                            taxesTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_REST_FEE) + " (" + orderData.getTaxRate() + "%):");
                        }else{
                            priceTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_PLAN_PRICE)+":");
                            totalPriceTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_TOTAL_PRICE)+":");
                            taxesTitleView.setText(getActivity().getString(R.string.CNVR_MYORDERS_DETAILS_TAXES)+" ("+orderData.getTaxRate()+"%):");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Logger.error(TAG,"initRes"," ");
                }
            }
        }

        @Override
        protected void loadData() {

        }

        @Override
        protected int getLayoutId() {
            // The layout must contain every id looked up in setupView; the tablet subclass
            // overrides only this value.
            return R.layout.fragment_order_detail;
        }

        @Override
        protected BarConfig createBarConfig() {
            BarConfig config = new BarConfig();
            Resources res=getActivity().getResources();
            // Only the title is set; the rest of BarConfig keeps its defaults.
            config.title = res.getString(R.string.CNVR_MYORDERS_DETAILS_TITLE);
            return config;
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
        protected void onLeftBarClick() {

        }

        @Override
        protected void onRightBarClick() {

        }

        @Override
        protected void onLeftClick() {

        }

        @Override
        protected void onRightClick() {
        }

}
