/*
 * Lets a newly registering user pick a nickname, builds a letter avatar from it and registers the
 * account in one background task. initView lays out the name field and a square avatar text view
 * with a random background color. initData takes the username and password from the launching
 * Intent. A click on the button settles the nickname, renders the avatar view into a bitmap and
 * starts RegisterTask, which uploads that bitmap and then posts the registration with the returned
 * image URL. On the result it saves the login info and opens MainActivity, or hands the same
 * credentials back to LoginActivity or RegisterActivity.
 */
package com.garmedex.scale;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends BaseDialogActivity implements View.OnClickListener {
    /**
     * Put under the "from" extra when a failed registration hands over to LoginActivity.
     */
    public static final String REGISTER = "register";
    private TextView tvDelAvatar;
    private EditText etName;
    private Button btRegister;
    /**
     * Set in onClick and read by RegisterTask on its worker thread; stays null until a click with
     * a non-empty nickname.
     */
    private Bitmap bitmap;
    private String nickname = "";
    private String username;
    private String password;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(getContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(getContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_edit_info);
        FontManager.changeFonts(FontManager.getContentView(this), this, getTypeface());

        etName = (EditText) findViewById(R.id.etName);
        btRegister = (Button) findViewById(R.id.btRegister);
        btRegister.setOnClickListener(this);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text gives the button its skip style, since onClick will then derive the
                // nickname from the username; any text switches it to the continue style.
                if (editable.toString().equals("")) {
                    btRegister.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_register_btn));
                    btRegister.setText("跳过，开始使用我的Famille");
                    btRegister.setTextColor(getResources().getColor(R.color.gray_50));
                } else {
                    btRegister.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_continue_btn));
                    btRegister.setText("开始使用我的Famille");
                    btRegister.setTextColor(getResources().getColor(R.color.white));
                }

            }
        });

        tvDelAvatar = (TextView) findViewById(R.id.tvDelAvatar);
        tvDelAvatar.setTypeface(getTypeface());
        // The avatar view becomes a square one screen width on each side; CONSTANTS.SCREEN_WIDTH
        // is filled in by FamilleApplication.initAppData at startup.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvDelAvatar.getLayoutParams();
        params.width = params.height = CONSTANTS.SCREEN_WIDTH;
        tvDelAvatar.setLayoutParams(params);
        TypedArray ta = getResources().obtainTypedArray(R.array.flat_ui_colors);
        // Math.random() lies in [0,1), so index falls in 0..length-1; amethyst is what getColor
        // returns if that entry holds no color.
        int index = (int) (Math.random() * ta.length());
        int defaultColor = getResources().getColor(R.color.amethyst);
        tvDelAvatar.setBackgroundColor(ta.getColor(index % ta.length(), defaultColor));
        // The TypedArray is recycled once the color has been read, as the API requires.
        ta.recycle();
        UIUtil.showKeyboard(this, etName, 500);
    }

    @Override
    public void initData() {
        // Either extra may be absent; RegisterTask sends a null username or password as an empty
        // string.
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
    }

    @Override
    public void onClick(View view) {
        if (view == btRegister) {
            nickname = etName.getEditableText().toString();
            if (nickname == null || nickname.equals("")) {
                // Falls back to the part of the username before its last "@"; with no "@"
                // lastIndexOf gives -1, substring throws, and the catch keeps the whole username
                // (or "" when it was null).
                nickname = username == null ? "" : username;
                try {
                    nickname = nickname.substring(0, nickname.lastIndexOf("@"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only a nickname of at least one character gets avatar text; an empty one leaves
            // bitmap as it was, null on a first click.
            if (nickname.length() == 1) {
                tvDelAvatar.setText(nickname.substring(0, 1));
                bitmap = BitmapUtil.myShot(tvDelAvatar);
            } else if (nickname.length() >= 2) {
                String firstTwo = nickname.substring(0, 2);
                char[] firstChars = firstTwo.toCharArray();
                // A wide (non single-byte) character fills the avatar on its own
                if (((char) (byte) firstChars[0]) != firstChars[0]) {
                    tvDelAvatar.setText(firstTwo.substring(0, 1));
                } else {
                    // With an ASCII first character, a non-ASCII second one is shown alone; "a"
                    // followed by a Chinese character shows only the latter.
                    if (((char) (byte) firstChars[1]) != firstChars[1]) {
                        tvDelAvatar.setText(firstTwo.substring(1, 2));
                    } else {
                        tvDelAvatar.setText(firstTwo);
                    }
                }
                // The avatar text is set before this call, so the bitmap sent to the upload is
                // made from tvDelAvatar with its new text.
                bitmap = BitmapUtil.myShot(tvDelAvatar);
            }

            // nickname and bitmap are assigned before the task starts because doInBackground reads
            // them from its worker thread.
            runTask(new RegisterTask(), "");
        }
    }

    @Override
    public void changeFont() {

    }

    /**
     * Runs the upload and the registration off the main thread, then routes the user by the
     * server's answer.
     */
    private class RegisterTask extends AsyncTask<String, Void, Respond> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UIUtil.hideKeyboard(getContext(), etName);
            // The loading dialog stays up through both requests and is dismissed first thing in
            // onPostExecute.
            DialogMrg.getInstance().showLoadingDialog(getContext(), "注册中...");
        }

        @Override
        protected Respond doInBackground(String... params) {
            try {
                // Waits 2000 ms before the first request; an interrupt only cuts the wait short
                // and the requests still run.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The avatar is uploaded first so that the URL read from the response's "url" field
            // can go into the registration request.
            Map<String, String> upload = new HashMap<String, String>();
            upload.put("service", "CDN.UploadFile");
            Respond rp = UrlFormat.post(upload, bitmap, null);

            ImpData data = JsonUtil.handleRepond(rp, "url");

            Map<String, String> map = new HashMap<String, String>();
            map.put("service", "User_Register.Email");
            map.put("email", username == null ? "" : username);
            map.put("password", password == null ? "" : password);
            // confirm_password repeats password, as this screen has no second password entry.
            map.put("confirm_password", password == null ? "" : password);
            // The avatar field is sent only when the upload gave a non-empty URL; otherwise the
            // registration goes out without it.
            if (!data.getData().equals("")) {
                map.put("avatar", data.getData());
            }
            map.put("nickname", nickname);

            return UrlFormat.post(map, false, false);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            DialogMrg.getInstance().dismiss();
            // The result is read from the response's "info" field.
            ImpData data = JsonUtil.handleRepond(result, "info");
            // failed ends up false exactly when the server reports success, so the !failed
            // branch below is the success path.
            boolean failed = true;
            if (data.isSuccess()) {
                try {
                    JSONObject object = new JSONObject(data.getData());
                    // UUID and token come from the server's JSON, username and nickname from this
                    // screen; login type is fixed to "email" and the scale type set to -1 before
                    // the info is saved.
                    LoginInfo info = new LoginInfo();
                    info.setUUID(object.getString("UUID"));
                    info.setToken(object.getString("token"));
                    info.setUsername(username);
                    info.setNickname(nickname);
                    info.setLogin_type("email");
                    info.getScale_info().setType(-1);
                    UserInfoMrg.getInstance().saveLoginInfo(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // failed is cleared after the try, so the success path runs even when parsing the
                // JSON threw.
                failed = false;
            }
            if (!failed) {
                // With no message the user gets a toast and goes straight to MainActivity; with a
                // message, a dialog shows it and only its button moves on to MainActivity.
                if (data.getMsg().equals("")) {
                    ToastUtil.show("注册成功！");
                    startNewActivity(new Intent(getContext(), MainActivity.class));
                    finish();
                } else {
                    DialogMrg.getInstance().showMessageDialog(getContext(), "注册成功！" + data.getMsg(), "开始使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startNewActivity(new Intent(getContext(), MainActivity.class));
                            finish();
                        }
                    });
                }
            } else {
                // Code 4 toasts the message and opens LoginActivity with the entered credentials
                // and from set to REGISTER; every other failure toasts it and returns to
                // RegisterActivity with the same credentials.
                if (data.getCode() == 4) {
                    ToastUtil.show(data.getMsg());
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    intent.putExtra("from", REGISTER);
                    startNewActivity(intent);
                    finish();
                } else {
                    ToastUtil.show(data.getMsg());
                    Intent intent = new Intent(getContext(), RegisterActivity.class);
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    startNewActivity(intent);
                    finish();
                }
            }
        }
    }
}
