/*
 * Lets the user edit their password, their nickname or a contact's alias, with the mode taken from
 * the "type" intent extra. initView builds the screen for that mode. Password mode uses three
 * fields; the other modes hide llPw and reuse etOldPw as a plain text field filled with the
 * current value. onClick sends the confirm button to changePw, changeName or changeNote, which
 * check the input and start an AsyncTask through runTask. Each task shows the shared loading
 * dialog and posts a map naming a service through UrlFormat.post. On success it closes the screen;
 * the nickname and alias tasks also broadcast the change and set RESULT_OK.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangeInfoActivity extends BaseActivity implements OnClickListener {

	/**
	 * Values of the "type" intent extra; a missing extra defaults to TYPE_OF_NAME.
	 */
	public final static int TYPE_OF_NAME = 0;
	public final static int TYPE_OF_PASSWORD = 1;
	public final static int TYPE_OF_ALIAS = 2;
	
	/**
	 * Alias from the "alias" extra in alias mode. The button watcher and changeNote compare the
	 * field against it to detect an unchanged value; it is null if the extra is absent.
	 */
	private String note;
	/**
	 * Read once in initView, then checked again by the text watchers and by onClick.
	 */
	private int type;
	private Button btConfirm;
	/**
	 * In password mode these hold the current, new and confirmed password. Otherwise only etOldPw
	 * is used, as the nickname or alias input, and the other two stay null.
	 */
	private EditText etOldPw, etNewPw, etConfimPw;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Closes the shared loading dialog so it does not stay on screen after the activity leaves
		// the foreground while a task is still running.
		DialogMrg.getInstance().dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void changeFont() {
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_change_info);
		
		type = getIntent().getIntExtra("type", TYPE_OF_NAME);
		
		// Applies the app typeface to the whole content view; the password fields later switch it
		// off while they hold text.
		FontManager.changeFonts(FontManager.getContentView(this), this, getTypeface());
		findViewById(R.id.ibLeft).setOnClickListener(this);
		
		btConfirm = (Button)findViewById(R.id.btConfirm);
		btConfirm.setOnClickListener(this);
		etOldPw = (EditText)findViewById(R.id.etOldPw);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if(type == TYPE_OF_PASSWORD){
			tvTitle.setText("修改密码");
			// An empty password field shows its hint in the app typeface; once it has text the
			// typeface is set to null, the default. The same toggle is repeated for the other two
			// fields.
			etOldPw.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().equals("")){
						etOldPw.setTypeface(getTypeface());
					}else{
						etOldPw.setTypeface(null);
					}
				}
			});
			etNewPw = (EditText)findViewById(R.id.etNewPw);
			etNewPw.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().equals("")){
						etNewPw.setTypeface(getTypeface());
					}else{
						etNewPw.setTypeface(null);
					}
				}
			});
			etConfimPw = (EditText)findViewById(R.id.etConfirmPw);
			etConfimPw.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The button gets the active background only when all three fields are
					// non-empty. This check runs on edits of the confirm field, and onClick
					// validates again whatever the background shows.
					if(etOldPw.length()>0 && etNewPw.length()>0 && etConfimPw.length()>0){
						btConfirm.setBackgroundResource(R.drawable.selector_continue_btn);
					}else{
						btConfirm.setBackgroundResource(R.drawable.bg_corner_light_red_solid);
					}
					if(s.toString().equals("")){
						etConfimPw.setTypeface(getTypeface());
					}else{
						etConfimPw.setTypeface(null);
					}
				}
			});
		}else{
			// Non-password modes hide the extra password rows and switch etOldPw to plain text
			// input, so the nickname or alias is readable.
			findViewById(R.id.llPw).setVisibility(View.GONE);
			etOldPw.setInputType(InputType.TYPE_CLASS_TEXT);
			etOldPw.setTypeface(getTypeface());
			if(type == TYPE_OF_PASSWORD){
				etOldPw.setHint("当前密码（不少于6位）");
				tvTitle.setText("修改密码");
			}else if(type == TYPE_OF_NAME){
				etOldPw.setHint("输入新昵称");
				tvTitle.setText("修改昵称");
				// Fills the field with the cached nickname so the user edits the current value.
				etOldPw.setText(UserInfoMrg.getInstance().getLoginInfo().getNickname());
			}else{
				etOldPw.setHint("输入新备注");
				tvTitle.setText("修改备注");
				note = getIntent().getStringExtra("alias");
				etOldPw.setText(note);
			}
			// Puts the cursor after the prefilled text.
			etOldPw.setSelection(etOldPw.length());
			// Attached after setText, so the prefill does not fire it. The button turns active
			// only when the field is non-empty and differs from the starting value: the cached
			// nickname, or note, with a null note always counting as different. For example, note
			// "Tom" with field "Tom" stays inactive, while "Tommy" turns it active.
			etOldPw.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(type == TYPE_OF_NAME){
						if(etOldPw.length() != 0 && !etOldPw.getEditableText().toString().equals(UserInfoMrg.getInstance().getLoginInfo().getNickname())){
							btConfirm.setBackgroundResource(R.drawable.selector_continue_btn);
						}else{
							btConfirm.setBackgroundResource(R.drawable.bg_corner_light_red_solid);
						}
					}else{
						if(etOldPw.length() != 0 && (note==null || (!etOldPw.getEditableText().toString().equals(note)))){
							btConfirm.setBackgroundResource(R.drawable.selector_continue_btn);
						}else{
							btConfirm.setBackgroundResource(R.drawable.bg_corner_light_red_solid);
						}
					}
				}
			});
		}
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		// Any type other than password or alias falls through to the nickname change; ibLeft just
		// closes the screen.
		switch (v.getId()) {
		case R.id.btConfirm:
			if(type == TYPE_OF_PASSWORD){
				changePw();
			}else if(type == TYPE_OF_ALIAS){
				changeNote();
			}else{
				changeName();
			}
			break;
		case R.id.ibLeft:
			finishThisActivity();
			break;
		}
	}
	
	/**
	 * Checks current, new and confirm in that order and stops at the first failure with a toast.
	 * Each must be non-empty and at least 6 characters, and new must equal confirm. For example,
	 * new "123456" with confirm "12345" fails on length before the equality check; only a full
	 * pass hands old and new to ChangePwTask as params[0] and params[1].
	 */
	private void changePw(){
		String oldPw = etOldPw.getEditableText().toString();
		String newPw = etNewPw.getEditableText().toString();
		String confirmPw = etConfimPw.getEditableText().toString();
		if(oldPw.equals("")){
			ToastUtil.show(R.string.please_input_current_password);
		}else if(oldPw.length()<6){
			ToastUtil.show(R.string.password_can_not_less_6);
		}else if(newPw.equals("")){
			ToastUtil.show(R.string.please_input_new_password);
		}else if(newPw.length()<6){
			ToastUtil.show(R.string.password_can_not_less_6);
		}else if(confirmPw.equals("")){
			ToastUtil.show(R.string.please_input_confirm_password);
		}else if(confirmPw.length()<6){
			ToastUtil.show(R.string.password_can_not_less_6);
		}else if(!newPw.equals(confirmPw)){
			ToastUtil.show(R.string.two_password_not_the_same);
		}else{
			runTask(new ChangePwTask(), oldPw, newPw);
		}
	}
	
	/**
	 * Compares against the cached login nickname, the same value the text watcher uses, so an
	 * unchanged name is refused with a toast.
	 */
	private void changeName(){
		String newName = etOldPw.getEditableText().toString();
		String oldName = UserInfoMrg.getInstance().getLoginInfo().getNickname();
		if(newName.equals("")){
			ToastUtil.show(R.string.please_input_new_nickname);
		}else if(newName.equals(oldName)){
			ToastUtil.show(R.string.nickname_not_change);
		}else{
			runTask(new ChangeNameTask(), newName);
		}
	}
	
	/**
	 * Same rules as changeName but compared with note. When note is null, any non-empty text
	 * passes, because equals(null) is false.
	 */
	private void changeNote(){
		String newNote = etOldPw.getEditableText().toString();
		if(newNote.equals("")){
			ToastUtil.show(R.string.please_input_alias);
		}else if(newNote.equals(note)){
			ToastUtil.show(R.string.alias_not_change);
		}else{
			// ChangeNoteTask reads the alias straight from etOldPw, so the empty string argument
			// is not used.
			runTask(new ChangeNoteTask(),"");
		}
	}
	
	/**
	 * 改密码的异步任务
	 */
	private class ChangePwTask extends AsyncTask<String, Void, Respond>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext(), "正在修改密码...");
		}

		@Override
		protected Respond doInBackground(String... params) {
			// new_password_confirm is filled from params[1], which changePw has already checked
			// equals the confirm field.
			Map<String, String> map = new HashMap<String, String>();
			map.put("password", params[0]);
			map.put("new_password", params[1]);
			map.put("new_password_confirm", params[1]);
			map.put("service", "User_Info.ChangePassword");

			return UrlFormat.post(map);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			// handleRepond turns the raw response into a success flag and a message. The message
			// is toasted either way, and the screen closes only on success.
			ImpData impData = JsonUtil.handleRepond(result);
			ToastUtil.show(impData.getMsg());
			if(impData.isSuccess()){
				finishThisActivity();
			}
		}
		
	}
	
	private class ChangeNameTask extends AsyncTask<String, Void, Respond>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext(), "正在修改...");
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<>();
			UserInfoMrg.getInstance().getLoginInfo();
			map.put("nickname", params[0]);
			map.put("service", "User_Info.ChangeNickname");

			return UrlFormat.post(map);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			// Starts as the failure text and changes only when the response state is 0 and the
			// JSON parses. A null response, a non-zero state or a parse exception all keep the
			// failure toast.
			String errMsg = "修改昵称失败";
			if(result!=null && result.getState()== 0){
				try {
					JSONObject object = new JSONObject(result.getData());
					// ret 200 is success. The field's text is written to the cached login info and
					// saved under "nickname", then "change_name_success" is broadcast before
					// RESULT_OK is set and the screen closes. Any other ret toasts the server's
					// msg.
					if(object.getInt("ret") == 200){
						errMsg = "修改昵称成功";
						String newName = etOldPw.getEditableText().toString();
						UserInfoMrg.getInstance().getLoginInfo().setNickname(newName);
						UserInfoMrg.getInstance().saveString("nickname", newName);
					
						Intent intent = new Intent();
						intent.setAction("change_name_success");
						sendBroadcast(intent);
						
						ChangeInfoActivity.this.setResult(RESULT_OK);
						finishThisActivity();
					}else{
						errMsg = object.getString("msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ToastUtil.show(errMsg);
		}
		
	}
	
	
	private class ChangeNoteTask extends AsyncTask<String, Void, Respond>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext(), "正在修改备注",true);
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<>();
			// The alias is read from etOldPw on the background thread, and the other user's id
			// comes from the "UUID" extra.
			map.put("alias", etOldPw.getEditableText().toString());
			map.put("other_UUID", getIntent().getStringExtra("UUID"));
			map.put("service", "User_Relation.ChangeAlias");

			return UrlFormat.post(map);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			ImpData impData = JsonUtil.handleRepond(result);
			if(impData.isSuccess()){
				// Uses a default success text when the server returns an empty message.
				if(impData.getMsg().equals("")){
					impData.setMsg("修改备注成功");
				}
				
				// The new alias goes both to broadcast listeners, together with the UUID, and to
				// the launching activity through the result intent.
				Intent intent = new Intent();
				intent.putExtra("UUID", getIntent().getStringExtra("UUID"));
				intent.putExtra("alias", etOldPw.getEditableText().toString());
				intent.setAction("change_note_success");
				sendBroadcast(intent);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("alias", etOldPw.getEditableText().toString());
				ChangeInfoActivity.this.setResult(RESULT_OK, resultIntent);
				finishThisActivity();
			}
			ToastUtil.show(impData.getMsg());
		}
		
	}

}
