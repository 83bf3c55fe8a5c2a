/*
 * Parsed server reply: success flag, codes and message, plus the payload under one key as text.
 */
package com.garmedex.scale.model;

/**
 * 解析后的服务器返回（由 JsonUtil.handleRepond 从 Respond 得到）
 */
public class ImpData {
	/** ret==200 且 code==0 */
	private boolean success;
	/** data.code */
	private int code;
	/** ret 不为 200 时的 ret */
	private int ret;
	private String msg;
	/** data 下指定 key 的内容（文本或 JSON 文本） */
	private String data;
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getRet() {
		return ret;
	}
	public void setRet(int ret) {
		this.ret = ret;
	}
	public String getMsg() {
		if(msg==null){
			msg="";
		}
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	/**
	 * A missing payload reads back as "" rather than null, so callers test for emptiness instead.
	 */
	public String getData() {
		if(data==null){
			data="";
		}
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
}
