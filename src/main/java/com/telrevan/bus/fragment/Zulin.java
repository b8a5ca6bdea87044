/*
 * Runs a car-rental request form. The user picks one of three car types, a pick-up place, a start
 * time, the rental hours, the car count, whether a driver is needed and a contact phone. Place and
 * time come back from DialogUtil dialogs through sureBack, keyed by DIALOG_ADDRESS or DIALOG_TIME.
 * Car taps come through onChange, and phone edits come through onActivityResult with request code
 * 101. The submit button checks that place and time are set, then opens a confirm dialog whose
 * confirm button calls posData. posData posts the form and, when the server returns code 200,
 * resets it with defaultView.
 */
package com.telrevan.bus.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.activity.ContactPhone;
import com.telrevan.bus.activity.WebViewActivity;
import com.telrevan.bus.interfaces.BoxCallback;
import com.telrevan.bus.interfaces.DialogCallback;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.telrevan.bus.widgets.ImageViewCheckBox;
import com.telrevan.bus.widgets.NumberChoose;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class Zulin extends Fragment implements BoxCallback, OnClickListener, DialogCallback
{

    /**
     * Shared instance handed out by getInstatnce; onDestroy sets it back to null so the next call
     * builds a new fragment.
     */
    private static Zulin zulinFragment;
    private ImageViewCheckBox car1, car2, car3, daijia;
    private TextView tv1, tv2, tv3, adressTV, timeTV, phoneTv;
    private NumberChoose hours, carCount;


    /**
     * Request keys passed to DialogUtil; they return as the first argument of sureBack, which uses
     * them to tell whether a place or a time was picked.
     */
    private static final int DIALOG_ADDRESS = 1;
    private static final int DIALOG_TIME = 2;
    /**
     * Cache of pick-up places; once a request has filled it, getAddress shows the dialog straight
     * from it without asking the server again.
     */
    private List<String> address = new ArrayList<>();
    /**
     * Value sent as carType; it starts as the first box's label, matching the box that defaultView
     * checks.
     */
    private String type = "4座高级轿车";


    /**
     * Clears all three car boxes and greys their labels; onChange and defaultView then check one
     * box and colour its label, so one car type stays selected.
     */
    private void defaultCar()
    {
        car1.setChecked(false);
        car2.setChecked(false);
        car3.setChecked(false);
        tv1.setTextColor(getResources().getColor(R.color.text_99A29F));
        tv2.setTextColor(getResources().getColor(R.color.text_99A29F));
        tv3.setTextColor(getResources().getColor(R.color.text_99A29F));
    }

    private void getAddress()
    {
        // With an empty cache the server is asked; if it returns no places, the cache stays empty
        // and the next tap requests again.
        if (address.size() > 0)
        {
            DialogUtil.showAddressDialog(getActivity(), DIALOG_ADDRESS, address, this);
        }
        else
        {
            OkHttpUtils.post("https://rental.example/common/getRentPlaces")
                    .execute(new StringCallback()
                    {
                        @Override
                        public void onSuccess(String s, Call call, Response response)
                        {
                            JSONObject json = JSON.parseObject(s);
                            int code = json.getIntValue("code");
                            if (code == 200)
                            {
                                JSONObject object = json.getJSONObject("data");
                                JSONArray jsonArray = object.getJSONArray("places");

                                // Each place is appended to the shared cache, and the address
                                // dialog is reopened on the growing list.
                                for (int i = 0; i < jsonArray.size(); i++)
                                {
                                    address.add((String) jsonArray.get(i));
                                    DialogUtil.dissmiss();
                                    DialogUtil.showAddressDialog(getActivity(), DIALOG_ADDRESS, address, Zulin.this);
                                }
                            }
                            else
                            {
                                // Any code other than 200 only shows a toast; the cache is left
                                // unchanged.
                                ToastUtil.showToast(getContext(), "获取取车地址信息失败");
                            }
                        }
                    });
        }

    }

    public static Zulin getInstatnce()
    {
        // Built lazily on first call, and rebuilt after onDestroy has cleared the field.
        if (zulinFragment == null)
        {
            zulinFragment = new Zulin();
        }
        return zulinFragment;
    }

    private void initView(View rootView)
    {
        car1 = (ImageViewCheckBox) rootView.findViewById(R.id.box1);
        car1.setBoxCallback(this);
        car2 = (ImageViewCheckBox) rootView.findViewById(R.id.box2);
        car2.setBoxCallback(this);
        car3 = (ImageViewCheckBox) rootView.findViewById(R.id.box3);
        car3.setBoxCallback(this);

        tv1 = (TextView) rootView.findViewById(R.id.cartv1);
        tv2 = (TextView) rootView.findViewById(R.id.cartv2);
        tv3 = (TextView) rootView.findViewById(R.id.cartv3);
        adressTV = (TextView) rootView.findViewById(R.id.adr);
        timeTV = (TextView) rootView.findViewById(R.id.qzsj);

        rootView.findViewById(R.id.qzsjLayout).setOnClickListener(this);

        rootView.findViewById(R.id.adrLayout).setOnClickListener(this);

        phoneTv = (TextView) rootView.findViewById(R.id.phone);
        // Phone is prefilled from the saved user preferences; a result from ContactPhone can
        // replace it later.
        phoneTv.setText(PreferenceHelper.readString(getContext(), "user", "cellphone"));
        rootView.findViewById(R.id.phLayout).setOnClickListener(this);
        rootView.findViewById(R.id.submit).setOnClickListener(this);
        rootView.findViewById(R.id.call).setOnClickListener(this);
        rootView.findViewById(R.id.scan).setOnClickListener(this);

        daijia = (ImageViewCheckBox) rootView.findViewById(R.id.box);

        //租车时数
        hours = (NumberChoose) rootView.findViewById(R.id.choose1);
        //租车数量
        carCount = (NumberChoose) rootView.findViewById(R.id.choose2);
        // Car count is bounded to 1..9 and hours to 1..99; hours start at 4, the same value
        // defaultView restores.
        carCount.setMin(1);
        carCount.setMax(9);
        hours.setMin(1);
        hours.setMax(99);
        //一些默认值的设置
        hours.setNumber(4);
    }

    /**
     * Puts the form back to its start state after a successful submit: first car type, empty place
     * and time, 4 hours, 1 car, driver checked. With place and time empty, a new submit is refused
     * until both are picked again.
     */
    private void defaultView()
    {
        defaultCar();
        car1.setChecked(true);
        type = "4座高级轿车";
        tv1.setTextColor(getResources().getColor(R.color.themeColor));
        adressTV.setText("");
        timeTV.setText("");
        hours.setNumber(4);
        carCount.setNumber(1);
        daijia.setChecked(true);
    }

    /**
     * Reads every field at send time. Place and time are checked again here because the
     * sure_dialog branch of onClick calls this method without the submit branch's check.
     */
    private void posData()
    {

        String adress = adressTV.getText().toString();
        String time = timeTV.getText().toString();
        int hoursConut = hours.getNumber();
        int carCountNum = carCount.getNumber();
        boolean needDriver = daijia.isChecked();
        String phone = phoneTv.getText().toString();

        if (TextUtils.isEmpty(adress))
        {
            ToastUtil.showToast(getContext(), "请选择取车地点");
            return;
        }

        if (TextUtils.isEmpty(time))
        {
            ToastUtil.showToast(getContext(), "请选起租时间");
            return;
        }

        // Seconds are appended to the picked time; if the dialog returns hours and minutes such as
        // 09:30, the value sent is 09:30:00.
        time = time + ":00";
        // The saved login token goes with the form; car type is the label string set by onChange,
        // not a box id.
        OkHttpUtils.post("https://rental.example/rent/submit")
                .params("token", PreferenceHelper.readString(getContext(), "user", "token"))
                .params("carType", type)
                .params("rentPlace", adress)
                .params("beginTime", time)
                .params("hours", hoursConut)
                .params("carQty", carCountNum)
                .params("needDriver", needDriver)
                .params("cellphone", phone)
                .execute(new StringCallback()
                {
                    @Override
                    public void onSuccess(String s, Call call, Response response)
                    {
                        JSONObject object = JSON.parseObject(s);
                        int code = object.getIntValue("code");

                        // On 200 the form is reset before the success dialog opens; any other code
                        // is shown in a toast with its number, and the entered values are kept.
                        if (code == 200)
                        {
                            defaultView();
                            DialogUtil.showSucJourneyDialog(getActivity(), Zulin.this);
                        }
                        else
                        {
                            ToastUtil.showToast(getContext(), "数据提交失败" + code);
                        }
                    }
                });
    }

    /**
     * Builds its own confirm dialog rather than using DialogUtil. Cancel only closes it, and so do
     * back and outside touches; confirm closes it and then calls posData.
     */
    private void showExitDialog()
    {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogStyle);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_normal, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText("是否提交需求？");
        view.findViewById(R.id.cancel_dialog).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.sure_dialog).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                posData();
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 101 is the request code used when ContactPhone is started from phLayout.
        if (resultCode == Activity.RESULT_OK)
        {
            // Results other than RESULT_OK are ignored, so backing out of ContactPhone keeps the
            // current phone text.
            switch (requestCode)
            {
                case 101:
                    phoneTv.setText(data.getStringExtra("phone"));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by each car box through BoxCallback. All boxes are cleared and the tapped one is
     * checked again, so tapping the selected box keeps it selected; the view id picks the type
     * string and the label to highlight.
     */
    @Override
    public void onChange(ImageViewCheckBox box)
    {
        defaultCar();
        box.setChecked(true);
        switch (box.getId())
        {
            case R.id.box1:
                type = "4座高级轿车";
                tv1.setTextColor(getResources().getColor(R.color.themeColor));
                break;
            case R.id.box2:
                type = "6座豪华商务";
                tv2.setTextColor(getResources().getColor(R.color.themeColor));
                break;
            case R.id.box3:
                type = "4座SUV越野";
                tv3.setTextColor(getResources().getColor(R.color.themeColor));
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Besides the form's own views, this handles cancel_dialog, call_dialog and sure_dialog
        // ids; initView sets no listener on these, so they arrive from dialogs opened with this
        // fragment as listener.
        switch (v.getId())
        {
            case R.id.scan:
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "租车计价规则及车型展示");
                intent.putExtra("url", "http://rental.example/common/rentIntroduce");
                startActivity(intent);
                break;
            case R.id.submit:
                String address = adressTV.getText().toString();
                String time = timeTV.getText().toString();
                // Submit needs both place and time; any open DialogUtil dialog is closed before
                // the confirm dialog is shown.
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(time))
                {
                    DialogUtil.dissmiss();
                    showExitDialog();
                }
                else
                {
                    ToastUtil.showToast(getContext(), "信息不完整，请核对");
                }
                break;
            case R.id.cancel_dialog:
                DialogUtil.dissmiss();
                break;
            case R.id.call_dialog:
                DialogUtil.dissmiss();
                // The number dialled is read from the "CommomFile" preferences under "KeFuNumber",
                // not from the form.
                DeviceUtil.callPhone(getActivity(), PreferenceHelper.readString(getActivity(), "CommomFile", "KeFuNumber"));
                break;
            case R.id.sure_dialog:
                posData();
                break;
            case R.id.phLayout:
                Intent intent2 = new Intent(getContext(), ContactPhone.class);
                intent2.putExtra("phone", phoneTv.getText().toString());
                // Request code 101 is the case onActivityResult handles; the current phone text is
                // passed so ContactPhone can start from it.
                startActivityForResult(intent2, 101);
                break;
            case R.id.call:
                DialogUtil.dissmiss();
                DialogUtil.showCallDialog(getActivity(), Zulin.this);
                break;
            case R.id.adrLayout:
                // 地址
                getAddress();
                break;
            case R.id.qzsjLayout:
                DialogUtil.dissmiss();
                DialogUtil.showTimeZulinDialog(getActivity(), DIALOG_TIME, null, Zulin.this);
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // 释放静态实例，它的控件属于已销毁的Activity
        zulinFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_zulin, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void sureBack(int type, Object backData)
    {
        // backData is cast to String for both keys; any other type value is ignored, and the open
        // dialog is left as it is.
        switch (type)
        {
            case DIALOG_ADDRESS:
                DialogUtil.dissmiss();
                String adresss = (String) backData;
                adressTV.setText(adresss);
                break;
            case DIALOG_TIME:
                DialogUtil.dissmiss();
                String time = (String) backData;
                timeTV.setText(time);
                break;
        }

    }
}
