/*
 * When run, posts a request to remove the user with the given UUID from the given group; the
 * Respond is discarded, so the caller learns nothing of the outcome.
 */
package com.garmedex.scale.imp;

import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class RemoveGroupMemberRunnable implements Runnable {
    private int group_id;
    private String deleteUUID;

    public RemoveGroupMemberRunnable(int group_id, String deleteUUID){
        this.group_id = group_id;
        this.deleteUUID = deleteUUID;
    }

    @Override
    public void run() {
        Map<String, String> map = new HashMap<String, String>();
        // The int id is sent as decimal text, so 12 becomes "12".
        map.put("group_id", "" + group_id);
        map.put("other_UUID", deleteUUID);
        map.put(IMP_SERVICE.SERVICE, "Group_Member.RemoveGroupMember");
        UrlFormat.post(map);
    }
}
