package com.garmedex.scale.imp;

import com.garmedex.scale.model.Respond;

/**
 * preLoading 在 onPreExecute 时执行
 * doneLoading 结束
 */
public interface OnTaskImp2 {
    /**
     * GetGroupListTask never calls this; it calls only doneLoading.
     */
    public void preLoading();
    public void doneLoading(Respond respond);
}
