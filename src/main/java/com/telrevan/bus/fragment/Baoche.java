/*
 * Runs a charter-booking form. The user picks outbound and return addresses in
 * InputAddressActivity, start and end times and a bus type from DialogUtil dialogs, and a contact
 * phone in ContactPhone, then the form is posted to the travel submit endpoint. The TextViews are
 * the only store of the form: onActivityResult and sureBack write into them, and the submit check
 * and postData read them back. initView must run, via onCreateView, before any click, dialog or
 * result handler touches those views. An end time can only be picked after a start time, and
 * picking a new start time clears the end time.
 */
package com.telrevan.bus.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.R;
import com.telrevan.bus.activity.ContactPhone;
import com.telrevan.bus.activity.InputAddressActivity;
import com.telrevan.bus.activity.WebViewActivity;
import com.telrevan.bus.interfaces.DialogCallback;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.DialogUtil;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.util.ToastUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Every tappable row is routed to one onClick. DialogUtil pickers report back through sureBack,
 * and the DIALOG_* code tells it which field to fill.
 */
public class Baoche extends Fragment implements View.OnClickListener, DialogCallback {
    private TextView phoneTv, wangTv, fanTv, sTv, eTv, typeTv;
    /**
     * Shared instance handed out by getInstance; onDestroy resets it to null.
     */
    private static Baoche baocheFragment;
    /**
     * These codes are passed to DialogUtil and come back as the type argument of sureBack.
     */
    private final static int DIALOG_START = 3;//出发时间
    private final static int DIALOG_END = 4;  // 结束时间
    private final static int DIALOG_TYPE = 5;  // 车型
    /**
     * Bus-type cache. Once a successful request has filled it, later taps show the picker without
     * a network call.
     */
    private List<String> types = new ArrayList<>();

    /**
     * Creates the fragment lazily and returns the same object until onDestroy clears the field.
     */
    public static Baoche getInstance() {
        if (baocheFragment == null) {
            baocheFragment = new Baoche();
        }
        return baocheFragment;
    }


    /**
     * 获取车型
     */
    private void getType() {
        // A filled cache opens the picker at once, after closing any open DialogUtil dialog.
        if (types != null && types.size() > 0) {
            DialogUtil.dissmiss();
            DialogUtil.showAddressDialog(getActivity(), DIALOG_TYPE, types, this);
        } else {
            OkHttpUtils.post("https://bus-service.example/common/getTravelBusTypes")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            JSONObject jsonObject = JSON.parseObject(s);
                            int code = jsonObject.getIntValue("code");
                            // Only a 200 code touches the cache; clearing first stops a second
                            // response from appending the same types again.
                            if (code == 200) {
                                types.clear();
                                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("types");
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    types.add((String) jsonArray.get(i));
                                }
                                // An empty server list opens no dialog, so typeTv keeps its old
                                // value.
                                if (types.size() > 0) {
                                    DialogUtil.dissmiss();
                                    // Baoche.this is needed because a bare this inside the
                                    // anonymous callback is the StringCallback.
                                    DialogUtil.showAddressDialog(getActivity(), DIALOG_TYPE, types, Baoche.this);
                                }
                            }
                        }
                    });
        }

    }

    //控件初始化
    private void initView(View view) {
        view.findViewById(R.id.startLayout).setOnClickListener(this);
        view.findViewById(R.id.endLayout).setOnClickListener(this);
        phoneTv = (TextView) view.findViewById(R.id.phone);
        // The phone is prefilled from the "user" preferences under "cellphone"; the user can
        // replace it through ContactPhone.
        phoneTv.setText(PreferenceHelper.readString(getContext(), "user", "cellphone"));
        wangTv = (TextView) view.findViewById(R.id.start);
        fanTv = (TextView) view.findViewById(R.id.end);

        sTv = (TextView) view.findViewById(R.id.st);
        eTv = (TextView) view.findViewById(R.id.et);
        typeTv = (TextView) view.findViewById(R.id.type);
        view.findViewById(R.id.stLayout).setOnClickListener(this);
        view.findViewById(R.id.etLayout).setOnClickListener(this);
        view.findViewById(R.id.typeLayout).setOnClickListener(this);
        view.findViewById(R.id.phLayout).setOnClickListener(this);
        view.findViewById(R.id.scan).setOnClickListener(this);
        view.findViewById(R.id.submit).setOnClickListener(this);
        view.findViewById(R.id.call).setOnClickListener(this);
    }


    /**
     * Clears the five trip fields but leaves phoneTv, so the contact number carries over to the
     * next booking.
     */
    private void defaultView() {
        sTv.setText("");
        eTv.setText("");
        wangTv.setText("");
        fanTv.setText("");
        typeTv.setText("");
    }

    //提交数据给后台
    private void postData() {
        //往返地点及起止时间
        String startBackAddress = wangTv.getText().toString();
        String endBackAddress = fanTv.getText().toString();
        String startTime = sTv.getText().toString();
        String endTime = eTv.getText().toString();
        String type = typeTv.getText().toString();
        //联系人手机号
        String cellphone = phoneTv.getText().toString();
        //判断数据信息是否完整
        if (TextUtils.isEmpty(startBackAddress) || TextUtils.isEmpty(endBackAddress) ||
                TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime) || TextUtils.isEmpty(type) || TextUtils.isEmpty(cellphone)) {
            // Any single empty field stops the request here, with a toast and no network call.
            ToastUtil.showToast(getContext(), "信息不完整，请核对");
        } else {
            DialogUtil.CreatLoadingDialog(getActivity(), "正在提交...");
            // Each time text is sent with ":00" appended, so a picked value X goes out as "X:00".
            // The token is read from the same "user" preferences as the phone.
            OkHttpUtils.post("https://bus-service.example/travel/submit")
                    .params("token", PreferenceHelper.readString(getContext(), "user", "token"))
                    .params("from", startBackAddress)
                    .params("to", endBackAddress)
                    .params("setoffTime", startTime + ":00")
                    .params("backTime", endTime + ":00")
                    .params("busType", type)
                    .params("cellphone", cellphone)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // Closes the loading dialog opened just before the request.
                            DialogUtil.dissmiss();
                            ToastUtil.showToast(getContext(), "数据提交失败");
                        }

                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            // The loading dialog is closed before the code is checked, so it goes
                            // away on both success and a non-200 reply.
                            DialogUtil.dissmiss();
                            int code = JSON.parseObject(s).getIntValue("code");
                            if (code == 200) {
                                // The form is reset before the success dialog opens, which
                                // receives this fragment as its callback.
                                defaultView(); // 提交成功,将页面中的数据重置为空
                                DialogUtil.dissmiss();
                                DialogUtil.showSucJourneyDialog(getActivity(), Baoche.this);
                            } else {
                                // The server code is appended to the message, e.g. a 500 reply
                                // shows the failure text followed by 500.
                                ToastUtil.showToast(getContext(), "数据提交失败" + code);
                            }
                        }
                    });
        }
    }

    //二次确认弹窗
    private void showExitDialog() {
        // The confirmation dialog sets its own button listeners, so its cancel and confirm taps
        // never reach the onClick cases with the same ids.
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogStyle);
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_normal, null);
        TextView content = (TextView) contentView.findViewById(R.id.content);
        content.setText("是否提交需求？");
        contentView.findViewById(R.id.cancel_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.sure_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the confirmation is gone before postData opens the
                // loading dialog.
                dialog.dismiss();
                postData();
            }
        });
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match startActivityForResult calls in onClick: 101 is the phone, 102 the
        // outbound address, 103 the return address. Each result is read under the same key the
        // launching intent used. A cancelled result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                phoneTv.setText(data.getStringExtra("phone"));
            }
            if (requestCode == 102) {
                wangTv.setText(data.getStringExtra("往"));
            }
            if (requestCode == 103) {
                fanTv.setText(data.getStringExtra("返"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.scan:
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "旅游包车计价规则及车型展示");
                intent.putExtra("url", "http://bus-service.example/common/travelIntroduce");
                startActivity(intent);
                break;
            // The form is checked here so the confirmation only opens when every field is filled;
            // postData repeats the same check before posting.
            case R.id.submit:
                //往返地点及起止时间
                String startBackAddress = wangTv.getText().toString();
                String endBackAddress = fanTv.getText().toString();
                String startTime = sTv.getText().toString();
                String endTime = eTv.getText().toString();
                String type = typeTv.getText().toString();
                //联系人手机号
                String cellphone = phoneTv.getText().toString();
                //判断数据信息是否完整
                if (TextUtils.isEmpty(startBackAddress) || TextUtils.isEmpty(endBackAddress) ||
                        TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime) || TextUtils.isEmpty(type) || TextUtils.isEmpty(cellphone)) {
                    ToastUtil.showToast(getContext(), "信息不完整，请核对");
                } else {
                    DialogUtil.dissmiss();
                    showExitDialog();
                }
                break;
            // None of these three ids is wired in initView. They reach this method only from views
            // that other code registers with this fragment as listener, such as the dialog opened
            // in the call case below.
            case R.id.cancel_dialog:
                DialogUtil.dissmiss();
                break;
            case R.id.call_dialog:  //拨打电话
                DialogUtil.dissmiss();
                // The service number is read from the "CommomFile" preferences under "KeFuNumber".
                DeviceUtil.callPhone(getActivity(), PreferenceHelper.readString(getActivity(), "CommomFile", "KeFuNumber"));
                break;
            case R.id.sure_dialog:
                postData();
                break;
            case R.id.startLayout://往
                intent = new Intent(getContext(), InputAddressActivity.class);
                intent.putExtra("key", "往");
                // Code 102 tells onActivityResult to write the returned text into wangTv; the
                // endLayout case below uses 103 for fanTv.
                startActivityForResult(intent, 102);
                break;
            case R.id.endLayout://返
                intent = new Intent(getContext(), InputAddressActivity.class);
                intent.putExtra("key", "返");
                startActivityForResult(intent, 103);
                break;
            case R.id.stLayout://出发时间
                DialogUtil.dissmiss();
                // A null third argument means the start picker has no earlier bound; the end
                // picker below passes the chosen start text.
                DialogUtil.showTimeZulinDialog(getActivity(), DIALOG_START, null, this);
                break;
            case R.id.etLayout: //结束时间
                String startDate = sTv.getText().toString();
                // With no start time chosen, only a toast is shown and no picker opens.
                if (startDate.length() > 0) {
                    DialogUtil.dissmiss();
                    DialogUtil.showTimeZulinDialog(getActivity(), DIALOG_END, startDate, this);
                } else {
                    ToastUtil.showToast(getContext(), "请选择起始时间");
                }
                break;
            case R.id.typeLayout://车型
                getType();
                break;
            case R.id.phLayout:
                intent = new Intent(getContext(), ContactPhone.class);
                // The current number is handed to ContactPhone, and the edited one returns under
                // request code 101.
                intent.putExtra("phone", phoneTv.getText().toString());
                startActivityForResult(intent, 101);
                break;
            case R.id.call:
                DialogUtil.dissmiss();
                // This fragment is passed to the call dialog, which is how the call_dialog and
                // cancel_dialog cases above get their clicks.
                DialogUtil.showCallDialog(getActivity(), this);
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放静态实例，它的控件属于已销毁的Activity
        baocheFragment = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_baoche, container, false);
        initView(view);
        return view;
    }

    @Override
    public void sureBack(int type, Object result) {
        switch (type) {
            case DIALOG_START://出发时间
                String startDate = (String) result;
                // The end time was chosen against the old start, so a new start clears it and the
                // user must pick the end again.
                if (eTv.getText().length() > 0) {
                    eTv.setText("");
                }
                DialogUtil.dissmiss();
                sTv.setText(startDate);
                break;
            case DIALOG_END://结束时间
                String endDate = (String) result;
                DialogUtil.dissmiss();
                eTv.setText(endDate);
                break;
            case DIALOG_TYPE://车型
                String typeStr = (String) result;
                DialogUtil.dissmiss();
                typeTv.setText(typeStr);
                break;
        }
    }
}
