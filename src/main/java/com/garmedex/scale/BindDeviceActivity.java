/*
 * Lets the user enter an invitation code for a shared scale and hands the resulting device back to
 * the caller. initData fills the field from the clipboard when its text starts with FAMISCALE, and
 * afterTextChanged arms the confirm button only while the field has text. Confirming checks the
 * prefix, then GetShareInfoTask posts the code without it; a scale_info reply becomes a Device
 * that is returned with RESULT_OK under the extra name device before the activity finishes.
 */
package com.garmedex.scale;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.ShareInfo;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件描述：绑定设备页面
 */

public class BindDeviceActivity extends BaseActivity implements TextWatcher{
    public static final String FAMISCALE="FAMISCALE";
    private EditText etKey;
    private Button btConfirm;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibBack:
                finishThisActivity();
                break;
            case R.id.btConfirm:
                getShareInfo();
                break;
        }
    }
    @Override
    public void initView() {
        setContentView(R.layout.activity_bind_device);
        UIUtil.setTypeface(this,new int[]{R.id.tvNote});

        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.ibMore).setVisibility(View.GONE);
        UIUtil.setText(this,R.id.tvTitle,"绑定设备");
        etKey= (EditText) findViewById(R.id.etKey);
        etKey.setHorizontallyScrolling(false);
        etKey.setTypeface(getTypeface());
        etKey.addTextChangedListener(this);
        btConfirm= (Button) findViewById(R.id.btConfirm);
        btConfirm.setTypeface(getTypeface());
    }

    @Override
    public void initData() {
        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        String clip=null;
        if(cm.getText()!=null){
            clip=cm.getText().toString();
        }
        // The note is shown only when the clipboard held a code that could be used.
        if(clip==null||!clip.startsWith(FAMISCALE)){
            findViewById(R.id.tvNote).setVisibility(View.INVISIBLE);
        }else{
            etKey.setText(clip);
            etKey.setSelection(etKey.length());
        }
    }

    @Override
    public void changeFont() {}

    private void getShareInfo(){
        // Only the prefix is checked, e.g. FAMISCALEabc passes and sends the token abc.
        if(!etKey.getEditableText().toString().startsWith(FAMISCALE)){
            ToastUtil.show("您输入的邀请码不合法！");
            return;
        }
        runTask(new GetShareInfoTask(),"");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty field turns the button light red and removes its listener, so it cannot be
        // confirmed; any text restores the click handler.
        if(s.toString().equals("")){
            btConfirm.setBackgroundResource(R.drawable.bg_corner_light_red_solid);
            btConfirm.setOnClickListener(null);
            btConfirm.setClickable(false);
        }else{
            btConfirm.setBackgroundResource(R.drawable.selector_continue_btn);
            btConfirm.setOnClickListener(this);
            btConfirm.setClickable(true);
        }
    }

    private class GetShareInfoTask extends AsyncTask<String, Void, Respond> {

        public GetShareInfoTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogMrg.getInstance().showLoadingDialog(getContext());
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("service", "Share.GetInfoByToken");
            // Every occurrence of FAMISCALE is removed, not just the leading one.
            String token=etKey.getEditableText().toString().replace(FAMISCALE,"");
            map.put("token", token);
            return UrlFormat.post(map, false, false);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            DialogMrg.getInstance().dismiss();
            // Reads the reply's info part through JsonUtil; failures show the reply's message as a
            // toast.
            ImpData impData = JsonUtil.handleRepond(result, "info");
            if(impData.isSuccess()){
                Gson gson=new Gson();
                ShareInfo shareInfo=gson.fromJson(impData.getData(), ShareInfo.class);
                // A reply of any other type, or one that does not parse, keeps the activity open
                // and asks the user to try again later.
                if(shareInfo!=null&&shareInfo.getType().equals("scale_info")){
                    Device device=new Device();
                    device.setType("scale");
                    device.setUDID(shareInfo.getType_struct().getUDID());
                    device.setGroup_ids(shareInfo.getType_struct().getGroup_ids());
                    Intent intent=new Intent();
                    intent.putExtra("device",device);
                    setResult(Activity.RESULT_OK,intent);
                    finishThisActivity();
                }else{
                    ToastUtil.show("绑定出错了，请稍候再试！");
                }
            }else{
                ToastUtil.show(impData.getMsg());
            }



        }
    }
}
