package com.drarano.mydlink.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the CustomDialog for each DialogHost hook. Tags follow one rule: the left of two buttons
 * gets CODE_1701, the right CODE_1700, a lone button CODE_1702, the password field CODE_1703, the
 * content frame CODE_1704 and a shown title CODE_1705.
 */
public abstract class DialogFactory extends DialogHost {

    /**
     * Generic Dialog construction helper
     *
     * @param contentView The content view (optional, can be null)
     * @param titleText   The title text (optional, can be null)
     * @param button1Text The button label text (optional, can be null)
     * @param button2Text The button label text (optional, can be null)
     * @param listeners   The callbacks to dispatch events to
     * @param cancelable  Whether the dialog can be canceled
     * @return The constructed dialog
     */
    @Override
    public CustomDialog createContentDialog(View contentView, String titleText, String button1Text,
                          String button2Text, CustomDialog.ViewEventListener listeners, boolean cancelable) {
        // numButtons counts the labels that are given. lastLabel keeps the last given label, so a
        // lone button shows whichever label was passed. Example: button1Text null and button2Text
        // "OK" give numButtons 1 and lastLabel "OK".
        int numButtons = 0;
        String lastLabel = "";
        List<Integer> viewListAddrIdList = new ArrayList<Integer>();


        // A null label and an empty label both count as no button.
        if (button1Text != null && !button1Text.isEmpty()) {
            lastLabel = button1Text;
            numButtons = 1;
        }
        if (button2Text != null && !button2Text.isEmpty()) {
            lastLabel = button2Text;
            numButtons++;
        }


        // The lone button always uses buttonL, even when only button2Text was given.
        if (numButtons == 1) {
            viewListAddrIdList.add(R.id.buttonL);
        } else if (numButtons == 2) {
            viewListAddrIdList.add(R.id.buttonL);
            viewListAddrIdList.add(R.id.buttonR);
        }

        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutId(R.layout.custom_contect_one_dialog);
        // The content frame and the title are always listed, after any button ids.
        viewListAddrIdList.add(R.id.contentlayout);
        viewListAddrIdList.add(R.id.customTitle);

        config.setViewIds(viewListAddrIdList);

        CustomDialog dialog = new CustomDialog(this, config);

        // also registers listeners
        dialog.registerListeners(listeners);
        dialog.setCancelable(cancelable);


        // The lookups below depend on the layout set in config containing these ids.
        FrameLayout layout = (FrameLayout) dialog
                .findViewById(R.id.contentlayout);
        // The frame is tagged even when contentView is null. In that case it stays empty.
        if (layout != null) {
            layout.setTag(CustomDialog.CODE_1704);
            if (contentView != null) {
                layout.addView(contentView);
            }
        }

        TextView titleView = (TextView) dialog.findViewById(R.id.customTitle);
        LinearLayout line = (LinearLayout) dialog.findViewById(R.id.title_line);

        // Only null hides the title and its divider line. An empty string keeps both shown with no
        // text.
        if (titleText == null) {
            titleView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            titleView.setTag(CustomDialog.CODE_1705);
        }

        Button buttonL = (Button) dialog.findViewById(R.id.buttonL);
        Button buttonR = (Button) dialog.findViewById(R.id.buttonR);

        if (numButtons == 2) {
            buttonL.setText(button1Text);
            buttonR.setText(button2Text);
            buttonL.setTag(CustomDialog.CODE_1701);
            buttonR.setTag(CustomDialog.CODE_1700);
        } else if (numButtons == 1) {
            // A lone button hides buttonR and takes CODE_1702, not the left-button CODE_1701.
            buttonR.setVisibility(View.GONE);
            buttonL.setText(lastLabel);
            buttonL.setTag(CustomDialog.CODE_1702);
        } else if (numButtons == 0) {
            // With no labels both buttons are hidden, and neither id was listed in config.
            buttonL.setVisibility(View.GONE);
            buttonR.setVisibility(View.GONE);
        }


        return dialog;
    }

    /**
     * Generic Dialog construction helper
     *
     * @param button1Text The left button label text
     * @param button2Text The right button label text
     * @param titleText   The title text (optional, can be null)
     * @param contentMsg  The content message
     * @param listeners   The callbacks to dispatch events to
     * @param cancelable  Whether the dialog can be canceled
     * @return The constructed dialog
     */
    @Override
    public CustomDialog createTwoButtonDialog(String button1Text, String button2Text,
                          String titleText, String contentMsg,
                          CustomDialog.ViewEventListener listeners, boolean cancelable) {

        // Unlike createContentDialog, the labels are not checked here, so both buttons always stay
        // shown.
        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutId(R.layout.custom_two_button_dialog2);

        List<Integer> viewListAddrIdList = new ArrayList<Integer>();
        viewListAddrIdList.add(R.id.buttonL);
        viewListAddrIdList.add(R.id.buttonR);
        config.setViewIds(viewListAddrIdList);

        CustomDialog dialog = new CustomDialog(this, config);

        // also registers listeners
        dialog.registerListeners(listeners);
        dialog.setCancelable(cancelable);

        TextView tvCustomMessage = (TextView) dialog.findViewById(R.id.customMessage);
        TextView titleView = (TextView) dialog.findViewById(R.id.customTitle);
        LinearLayout line = (LinearLayout) dialog.findViewById(R.id.title_line);

        Button buttonL = (Button) dialog.findViewById(R.id.buttonL);
        Button buttonR = (Button) dialog.findViewById(R.id.buttonR);

        buttonL.setText(button1Text);
        buttonR.setText(button2Text);
        buttonL.setTag(CustomDialog.CODE_1701);
        buttonR.setTag(CustomDialog.CODE_1700);

        tvCustomMessage.setText(contentMsg);

        if (titleText == null) {
            titleView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            titleView.setTag(CustomDialog.CODE_1705);
        }

        return dialog;
    }


    /**
     * Builds a dialog with a single done button. That button takes CODE_1702, the same tag as a
     * lone button in createContentDialog.
     */
    @Override
    public CustomDialog createOneButtonDialog(String buttonText,
                          String titleText, String contentMsg,
                          CustomDialog.ViewEventListener listeners, boolean cancelable) {


        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutId(R.layout.custom_one_button_dialog2);
        List<Integer> viewListAddrIdList = new ArrayList<Integer>();
        viewListAddrIdList.add(R.id.buttonDone);
        config.setViewIds(viewListAddrIdList);

        CustomDialog dialog = new CustomDialog(this, config);

        // also registers listeners
        dialog.registerListeners(listeners);
        dialog.setCancelable(cancelable);


        TextView tvCustomMessage = (TextView) dialog.findViewById(R.id.customMessage);
        TextView titleView = (TextView) dialog.findViewById(R.id.customTitle);
        LinearLayout line = (LinearLayout) dialog.findViewById(R.id.title_line);
        Button buttonDone = (Button) dialog.findViewById(R.id.buttonDone);

        tvCustomMessage.setText(contentMsg);
        buttonDone.setText(buttonText);
        buttonDone.setTag(CustomDialog.CODE_1702);

        if (titleText == null) {
            titleView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            titleView.setTag(CustomDialog.CODE_1705);
        }

        return dialog;
    }

    /**
     * Builds a two-button dialog with a hint line and a password text. The title follows the same
     * null rule as the other dialogs.
     */
    @Override
    public CustomDialog createPasswordDialog(String button1Text, String button2Text,
                          String titleText, String passwordHint, String password,
                          CustomDialog.ViewEventListener listeners, boolean cancelable) {
        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutId(R.layout.input_pwd_dialog2);
        List<Integer> viewListAddrIdList = new ArrayList<Integer>();
        viewListAddrIdList.add(R.id.buttonL);
        viewListAddrIdList.add(R.id.buttonR);
        viewListAddrIdList.add(R.id.editPassword);
        config.setViewIds(viewListAddrIdList);

        CustomDialog dialog = new CustomDialog(this, config);

        // also registers listeners
        dialog.registerListeners(listeners);
        dialog.setCancelable(cancelable);

        TextView ssid = (TextView) dialog.findViewById(R.id.msgSSID);
        TextView pwd = (TextView) dialog.findViewById(R.id.msgPWD);
        TextView titleView = (TextView) dialog.findViewById(R.id.customTitle);
        LinearLayout line = (LinearLayout) dialog.findViewById(R.id.title_line);

        Button buttonL = (Button) dialog.findViewById(R.id.buttonL);
        Button buttonR = (Button) dialog.findViewById(R.id.buttonR);

        buttonL.setText(button1Text);
        buttonR.setText(button2Text);
        buttonL.setTag(CustomDialog.CODE_1701);
        buttonR.setTag(CustomDialog.CODE_1700);

        // The hint is shown in the msgSSID view and the password label in msgPWD. The
        // password field, editPassword, carries CODE_1703.
        ssid.setText(passwordHint);
        pwd.setText(password);
        dialog.findViewById(R.id.editPassword).setTag(CustomDialog.CODE_1703);

        if (titleText == null) {
            titleView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            titleView.setTag(CustomDialog.CODE_1705);
        }

        return dialog;
    }

    /**
     * Builds a loading dialog with a fixed message. A timeout of zero or less becomes 180000 ms
     * inside the dialog.
     */
    @Override
    public DialogCallback createLoadingDialog(String msg, int timeout,
                                             TimeoutListener callback) {
        LoadingDialog loading = new LoadingDialog(this, callback, timeout);
        loading.onMessage(msg);
        return loading;
    }


    /**
     * Builds a loading dialog whose text shows fronMsg, then the whole seconds left, then lastMsg.
     * The text is set only once the first tick arrives.
     */
    @Override
    public DialogCallback createCountdownDialog(String fronMsg, String lastMsg,
                                             int timeout, TimeoutListener callback) {
        LoadingDialog loading = new LoadingDialog(this, callback, timeout);
        loading.updateMessage(fronMsg, lastMsg);

        return loading;
    }


}
