/*
 * Callback that receives a task result already parsed into ImpData.
 */
package com.garmedex.scale.imp;

import com.garmedex.scale.model.ImpData;

/**
 * 用来处理解析后的实体类ImpData
 */
public interface OnTaskImp {
    public void doneLoading(ImpData data);
}
