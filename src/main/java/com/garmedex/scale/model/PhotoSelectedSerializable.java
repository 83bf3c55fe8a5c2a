/*
 * Serializable wrapper for a PhotoInfo list. The list's runtime type must itself be Serializable,
 * as ArrayList is.
 */
package com.garmedex.scale.model;

import java.io.Serializable;
import java.util.List;

/**
 * 选中的图片，从 AlbumActivity 传给 PostActivity
 */
public class PhotoSelectedSerializable implements Serializable{

	private static final long serialVersionUID = 1L;
	private List<PhotoInfo> list;
	public List<PhotoInfo> getList() {
		return list;
	}
	public void setList(List<PhotoInfo> list) {
		this.list = list;
	}
}
