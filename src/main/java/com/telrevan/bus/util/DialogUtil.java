/*
 * Builds and shows the app's modal dialogs: wheel pickers for date, hour and address, plus tip,
 * loading, message, call, order, seat and success dialogs. Most methods store their dialog in the
 * shared static field, so that dissmiss and isShow can close or query it later. showGPSDialog and
 * showOrderDialog instead keep their dialog local and return it to the caller. Picker dialogs fill
 * CycleWheelView wheels from Constant's label builders and report the choice through
 * DialogCallback.sureBack; the others pass their buttons to a caller's OnClickListener. Everything
 * here touches views, so calls belong on the Android UI thread.
 */
package com.telrevan.bus.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.bean.BanciEntity;
import com.telrevan.bus.interfaces.DialogCallback;
import com.telrevan.bus.widgets.CycleWheelView;

import java.util.HashMap;
import java.util.List;

public class DialogUtil {
    /**
     * One shared dialog. Each show method replaces it, and dissmiss and isShow act on the most
     * recently created one. Only showTipDialog, showTipDialog2 and CreatLoadingDialog dismiss the
     * previous one first.
     */
    private static Dialog dialog = null;

    // 日期 小时
    public static void showTimeZulinDialog(final Context context, final int index, String day, final DialogCallback callback) {
        dialog = new Dialog(context, R.style.MyDialogStyle);
        // timeDialog pins this dialog, so the cancel button still closes it after a later show
        // call replaces the shared field.
        final Dialog timeDialog = dialog;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_time_zulin, null);
        final CycleWheelView cbv = (CycleWheelView) view.findViewById(R.id.cyc1);
        final CycleWheelView cbv2 = (CycleWheelView) view.findViewById(R.id.cyc2);
        // A wheel size error is only logged; the labels below are set anyway.
        try {
            cbv.setWheelSize(5);
            cbv2.setWheelSize(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The day wheel lists the seven days after day, and the hour wheel lists 00:00 to 23:00.
        cbv.setLabels(Constant.getDays(day));
        cbv2.setLabels(Constant.getHours());

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        view.findViewById(R.id.cancel_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeDialog.isShowing()) {
                    timeDialog.dismiss();
                }
            }
        });
        // Sure does not close the dialog; it sends the day label, a space and the hour label, such
        // as " 08:00" appended to the day, and leaves closing to the callback or dissmiss.
        view.findViewById(R.id.sure_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.sureBack(index, cbv.getSelectLabel() + " " + cbv2.getSelectLabel());
            }
        });
        dialog.setContentView(view);
        // With outside touches ignored, only the buttons or the back key close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showTimeZhuancheDialog(final Context context, int seats, List<BanciEntity> banciList, final DialogCallback callback) {
        dialog = new Dialog(context, R.style.MyDialogStyle);
        // mMap's keys are the same friendly-date strings getTimeKeys puts on the day wheel, which
        // the scroll callback relies on when it looks them up.
        final HashMap<String, List<String>> mMap = Constant.getHours(banciList, seats);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_time_zulin, null);
        final CycleWheelView cbv = (CycleWheelView) view.findViewById(R.id.cyc1);
        final CycleWheelView cbv2 = (CycleWheelView) view.findViewById(R.id.cyc2);
        // A CycleWheelViewException anywhere in setup skips the rest, leaving the dialog unshown
        // though it already sits in the shared field.
        try {
            cbv.setWheelSize(5);
            cbv2.setWheelSize(5);
            cbv.setLabels(Constant.getTimeKeys(banciList));
            // Each time the day wheel stops, the hour wheel reloads that day's labels; mMap.get
            // gives null for a label not in the map.
            cbv.setScrollStopCallback(new CycleWheelView.ScrollStopCallback() {
                @Override
                public void doEvent() {
                    cbv2.setLabels(mMap.get(cbv.getSelectLabel()));
                }
            });
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            view.findViewById(R.id.cancel_dialog).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the shared field at click time, so it closes whichever dialog the
                    // field holds then.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            view.findViewById(R.id.sure_dialog).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = cbv2.getSelectLabel();
                    // 标签形如 "HH:mm (n)",取括号内的座位数
                    String temp = value.split(" ")[1];
                    // Strips the parentheses, so "(3)" becomes "3".
                    temp = temp.substring(1, temp.length() - 1);
                    // Zero seats shows a toast and keeps the dialog open; otherwise the callback
                    // gets the hour wheel position and the day label, not the hour text.
                    if (Integer.parseInt(temp) < 1) {
                        ToastUtil.showToast(context, "座位数为0");
                    } else {
                        callback.sureBack(cbv2.getSelection(), cbv.getSelectLabel());
                    }
                }
            });
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
    }

    public static void showAddressDialog(final Context context, final int index, List<String> list, final DialogCallback callback) {
        dialog = new Dialog(context, R.style.MyDialogStyle);
        Log.e("test", "showDialog carType");
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_adress_zulin, null);
        final CycleWheelView cbv = (CycleWheelView) view.findViewById(R.id.cyc);
        try {
            cbv.setWheelSize(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Labels come straight from the caller, and the choice goes back as the selected label
        // text with the caller's index.
        cbv.setLabels(list);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        view.findViewById(R.id.cancel_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.sure_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.sureBack(index, cbv.getSelectLabel());
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static Dialog showGPSDialog(final Activity context) {
        // Stays null when building or showing fails, since the catch swallows the error, so
        // callers must check the result.
        Dialog shown=null;
        try{
            // This dialog is local rather than the shared field, so dissmiss does not close it.
            final Dialog gpsDialog = new Dialog(context, R.style.MyDialogStyle);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_gps, null);
            view.findViewById(R.id.sure_dialog).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog first, then opens the system location settings.
                    gpsDialog.dismiss();
                    DeviceUtil.gotoGpsSystemSetting(context);
                }
            });
            gpsDialog.setContentView(view);
            // The back key closes it; outside touches don't.
            gpsDialog.setCancelable(true);
            gpsDialog.setCanceledOnTouchOutside(false);
            gpsDialog.show();
            shown = gpsDialog;
        }catch (Exception w){
        }
        return shown;
    }

    public static void showMsgDialog(final Context context, String title, String content, String headurl) {
        dialog = new Dialog(context, R.style.MyDialogStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_msg_detail, null);

        TextView msgtt = (TextView) view.findViewById(R.id.msgtt);
        TextView msgcc = (TextView) view.findViewById(R.id.msgcc);
        ImageView personImage = (ImageView) view.findViewById(R.id.img);

        msgtt.setText(title);
        msgcc.setText(content);
        ImageLoaderUtils.display(headurl, personImage);

        view.findViewById(R.id.cancel_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the pickers, this closes whatever the shared field holds at click time.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 显示呼叫
     */
    public static void showCallDialog(Context context, OnClickListener click) {
        dialog = new Dialog(context, R.style.MyDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.call_dialog, null);

        // One listener gets clicks from both buttons and nothing here dismisses the dialog, so the
        // listener tells them apart by view id and closes it.
        view.findViewById(R.id.cancel_dialog).setOnClickListener(click);
        view.findViewById(R.id.call_dialog).setOnClickListener(click);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showTipDialog(Context context, String tipsString, OnClickListener click) {

        // Closes a still-visible earlier dialog before the field is replaced, so tips don't stack.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.MyDialogStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_fanwei, null);

        view.findViewById(R.id.sure_dialog).setOnClickListener(click);

        view.findViewById(R.id.cancel_dialog).setOnClickListener(click);

        TextView tipTextView = (TextView) view.findViewById(R.id.tipcc);

        // Only a non-empty tip replaces the layout's default text.
        if (!StringUtils.isEmpty(tipsString)) {
            tipTextView.setText(tipsString);
        }
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showTipDialog2(Context context, String tipsString, OnClickListener click) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.MyDialogStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_fanwei2, null);

        view.findViewById(R.id.sure_dialog_ci).setOnClickListener(click);

        TextView tipTextView = (TextView) view.findViewById(R.id.tipscc);

        if (!StringUtils.isEmpty(tipsString)) {
            tipTextView.setText(tipsString);
        }
        dialog.setContentView(view);
        // With the back key blocked and outside touches ignored, only the single button's listener
        // or dissmiss can close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * 加载dialog
     */
    public static void CreatLoadingDialog(Context context, String text) {
        // Dismisses a visible earlier dialog, as the tip dialogs do, before building the loading
        // one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        try {
            View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);// 得到加载view
            // Only the inner dialog_view layout becomes the content, stretched to match the
            // parent.
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);
            ImageView loadImg = (ImageView) v.findViewById(R.id.img);
            TextView loadTipTextView = (TextView) v.findViewById(R.id.tipTextView);
            // 加载动画
            Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_loading);
            // The spin animation starts on the image before the dialog is shown.
            loadImg.startAnimation(loadAnimation);
            loadTipTextView.setText(text);
            // 创建自定义样式dialog
            dialog = new Dialog(context, R.style.loading_dialog);
            dialog.setCancelable(false);// 是否可以按“返回键”消失
            dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)); // 设置布局
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭dialog
     */
    public static void dissmiss() {
        if (dialog != null && dialog.isShowing()) {

        }
        // Runs dismiss even when the dialog is not showing; a null field throws here and is only
        // logged.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回dialog是否显示
     */
    public static boolean isShow() {
        // Throws NullPointerException if no show method has set the field yet, since it starts
        // null.
        return dialog.isShowing();
    }

    public static Dialog showOrderDialog(Activity context, String title, String price, String total, String detail, int count, OnClickListener onClickListener) {
        // Uses its own dialog, not the shared field; the caller gets it back to dismiss it.
        final Dialog dialog2 = new Dialog(context, R.style.MyDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_order, null);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView btncc = (TextView) view.findViewById(R.id.btncc);
        TextView value1 = (TextView) view.findViewById(R.id.value1);
        TextView value2 = (TextView) view.findViewById(R.id.value2);
        TextView value3 = (TextView) view.findViewById(R.id.value3);

        // The cancel and order buttons share one listener, which decides by view id.
        view.findViewById(R.id.cancel_dialog).setOnClickListener(onClickListener);
        view.findViewById(R.id.order_dialog).setOnClickListener(onClickListener);

        // total is appended as given, with no money formatting; count shows as "x2" for 2.
        btncc.setText("订单金额" + total);
        value1.setText(price);
        value2.setText(detail);
        name.setText(title);
        value3.setText("x" + count);

        dialog2.setContentView(view);
        Window dialogWindow = dialog2.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Both the back key and outside touches close this one.
        dialog2.setCancelable(true);
        dialog2.setCanceledOnTouchOutside(true);
        dialog2.show();
        return dialog2;
    }

    public static void showSeatsDialog2(Context context, int seats) {
        dialog = new Dialog(context, R.style.MyDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_zuowei, null);

        view.findViewById(R.id.cancel_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through the shared field at click time.
                dialog.dismiss();
            }
        });
        TextView tipstt = (TextView) view.findViewById(R.id.tipstt);

        // HTML makes the text parts black while the seat count keeps the TextView's own colour;
        // seats 3 gives 该时间只剩3个座位.
        StringBuffer bb = new StringBuffer();
        bb.append("<font color='black'>该时间只剩</font>");
        bb.append(seats);
        bb.append("<font color='black'>个座位</font>");
        tipstt.setText(Html.fromHtml(bb.toString()));

        dialog.setContentView(view);
        // Unlike most dialogs here, an outside touch closes it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static void showSucJourneyDialog(Context context, OnClickListener click) {
        dialog = new Dialog(context, R.style.MyDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_chenggong, null);
        // Only the cancel button is wired, and back and outside touches are blocked, so the
        // listener or dissmiss is the only way to close it.
        view.findViewById(R.id.cancel_dialog).setOnClickListener(click);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
