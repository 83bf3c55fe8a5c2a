/*
 * Estimates fetal weight from three numbers typed into the screen's fields. initView wires the
 * fields to this activity as a text watcher; afterTextChanged turns the Count button on only while
 * all three fields hold text, and onClick then parses them and shows the estimate in a dialog. The
 * button has no click listener until the first text change, so it does nothing until something is
 * typed.
 */
package com.garmedex.scale;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FloatUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;

public class FetusWeightCounterActivity extends BaseActivity implements TextWatcher{
	private EditText etBPD, etCircumference, etFemur;

	private Button btCount;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ibBack:
				finishThisActivity();
				break;
			// Each field is parsed in turn, and the first that fails shows its own toast and
			// leaves the switch, so no dialog appears for partial input.
			case R.id.btCount:
				float bpd_f, ac_f, fl_f;
				String bpd = etBPD.getEditableText().toString();
				try {
					bpd_f = Float.parseFloat(bpd);
				}catch(NumberFormatException e){
					ToastUtil.show("双顶径输入错误！");
					// This break ends the switch case, which skips the remaining fields and the
					// calculation.
					break;
				}
				String ac = etCircumference.getEditableText().toString();
				try {
					ac_f = Float.parseFloat(ac);
				}catch(NumberFormatException e){
					ToastUtil.show("腹围周长输入错误！");
					break;
				}
				String fl = etFemur.getEditableText().toString();
				try {
					fl_f = Float.parseFloat(fl);
				}catch(NumberFormatException e){
					e.printStackTrace();
					ToastUtil.show("股骨长输入错误！");
					break;
				}
				// Estimate from BPD, abdominal circumference and femur length; divided by 1000 for kg
				float result = 1.07f * bpd_f *bpd_f *bpd_f + 0.30f *ac_f *ac_f *fl_f;
				// For example, inputs 9, 30 and 7 give 1.07*729 + 0.30*900*7 = 780.03 + 1890 =
				// 2670.03, shown from 2.67003 through get2PointFloatStr.
				DialogMrg.getInstance().showMessageDialog(this, "胎儿体重估算约：" + FloatUtil.get2PointFloatStr(result/1000) + "kg", "确定", null);
				break;
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_fetus_weight_counter);
		findViewById(R.id.ibMore).setVisibility(View.GONE);
		findViewById(R.id.ibBack).setOnClickListener(this);
		UIUtil.setText(this, R.id.tvTitle, "胎儿体重计算器");
		
		etBPD = (EditText) findViewById(R.id.etBPD);
		etCircumference = (EditText) findViewById(R.id.etCircumference);
		etFemur = (EditText) findViewById(R.id.etFemur);

		btCount = (Button) findViewById(R.id.btCount);

		// All three fields are watched, so the button state is checked again whenever one changes.
		etBPD.addTextChangedListener(this);
		etCircumference.addTextChangedListener(this);
		etFemur.addTextChangedListener(this);
	}

	@Override
	public void initData() {
	}

	@Override
	public void changeFont() {
		UIUtil.setTypeface(getTypeface(), etBPD, etCircumference, etFemur, btCount, findViewById(R.id.tvText), findViewById(R.id.tvNote));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only empty text disables the button; text that is not a number still enables it and is
		// caught by the parse checks in onClick.
		if (etBPD.getEditableText().toString().equals("") ||
				etCircumference.getEditableText().toString().equals("") ||
				etFemur.getEditableText().toString().equals("")) {
			btCount.setClickable(false);
			btCount.setBackgroundColor(getResources().getColor(R.color.red_of_light));
			// Removing the listener as well as clearing clickable keeps a press on the greyed
			// button from reaching onClick.
			btCount.setOnClickListener(null);
		} else {
			btCount.setClickable(true);
			btCount.setOnClickListener(this);
			btCount.setBackgroundResource(R.drawable.selector_continue_btn);
		}
	}
}
