/*
 * Serializable local picture for the picker and for posting: a media id, a filesystem path, a file
 * URI form and a selection flag. The camera entry is marked by id -1 and path_file "no_file"
 * rather than by a separate type.
 */
package com.garmedex.scale.model;

import java.io.Serializable;

/**
 * 本地的一张图片（选图、待发布）
 */
public class PhotoInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	/** MediaStore _ID，拍照入口为 -1 */
	private int image_id;
	/** 文件路径 */
	private String path_absolute;
	/** "file://" 路径，拍照入口为 "no_file" */
	private String path_file;
	/** 是否选中 */
	private boolean choose;
	public void setImage_id(int image_id) {
		this.image_id = image_id;
	}
	public String getPath_absolute() {
		return path_absolute;
	}
	public void setPath_absolute(String path_absolute) {
		this.path_absolute = path_absolute;
	}
	public String getPath_file() {
		return path_file;
	}
	public void setPath_file(String path_file) {
		this.path_file = path_file;
	}
	/**
	 * Not transient, so the selected state travels with the object into PhotoSelectedSerializable.
	 */
	public boolean isChoose() {
		return choose;
	}
	public void setChoose(boolean choose) {
		this.choose = choose;
	}
}
