/*
 * Holds one picker album: the cover image's id and paths, plus the PhotoInfo entries it contains,
 * all filled through setters.
 */
package com.garmedex.scale.model;

import java.util.List;

/**
 * 相册文件夹（选图页的一个相册）
 */
public class AlbumInfo {
	/** 封面图片的 MediaStore _ID */
	private int image_id;
	/** 封面图片路径 */
	private String path_absolute;
	/** 封面图片 "file://" 路径 */
	private String path_file;
	/** 相册名 */
	private String name_album;
	/** 相册内的图片 */
	private List<PhotoInfo> list;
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
	public String getName_album() {
		// A null name is replaced by "" and kept in the field.
		if(name_album==null){
			name_album="";
		}
		return name_album;
	}
	public void setName_album(String name_album) {
		this.name_album = name_album;
	}
	/**
	 * Returned as stored and may be null, unlike the name getter.
	 */
	public List<PhotoInfo> getList() {
		return list;
	}
	public void setList(List<PhotoInfo> list) {
		this.list = list;
	}
}
