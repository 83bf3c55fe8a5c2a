/*
 * Service names the tasks send as the value of the service request parameter, each in
 * Module.Method form where the text before the dot names a server module. SERVICE is that
 * parameter key; some tasks use this constant and others write the same literal "service", which
 * sends the same key.
 */
package com.garmedex.scale.imp;

public class IMP_SERVICE {
    /**
     * Key under which every task puts one of the names below; Group_Member.RemoveGroupMember has
     * no constant here and RemoveGroupMemberRunnable writes it as a literal.
     */
    public static final String SERVICE = "service";
    // UserLogin
    public static final String User_Login_Weixin = "User_Login.Weixin";
    public static final String User_Login_Sina = "User_Login.Sina";
    public static final String User_Login_QQ = "User_Login.QQ";
    public static final String User_Login_Email = "User_Login.Email";
    /**
     * The login names are paired with their register, logout and user info names below, all in the
     * same Module.Method form.
     */
    public static final String User_Login_ScanFromCube = "User_Login.ScanFromCube";
    // UserRegister
    public static final String User_Register_Email = "User_Register.Email";
    // UserLogout
    public static final String User_Logout_logout = "User_Logout.logout";
    // UserInfo
    public static final String User_Info_ChangePassword = "User_Info.ChangePassword";
    public static final String User_Info_GetUserInfo = "User_Info.GetUserInfo";
    public static final String User_Info_ChangeAvatar = "User_Info.ChangeAvatar";
    public static final String User_Info_ChangeNickname = "User_Info.ChangeNickname";
    public static final String User_Info_findPasswordByEmail = "User_Info.findPasswordByEmail";
    // UserRelation
    public static final String User_Relation_ChangeAlias = "User_Relation.ChangeAlias";
    // Group
    public static final String Group_CreateGroup = "Group.CreateGroup";
    /**
     * Group_GetList is sent by GetGroupListTask and Group_CreateGroup by CreateGroupTask, which
     * needs a group number from Group_Number.CreateGroupNum first.
     */
    public static final String Group_RemoveGroup = "Group.RemoveGroup";
    public static final String Group_GetList = "Group.GetList";
    public static final String Group_QuickCreateGroup = "Group.QuickCreateGroup";
    // GroupMember
    public static final String Group_Member_QuitGroup = "Group_Member.QuitGroup";
    // Device_User
    public static final String Device_User_Bind = "Device_User.Bind";
    /**
     * Device_User.Bind, just above, is used by BindScaleTask with only a UDID.
     */
    public static final String Device_User_UnBind = "Device_User.UnBind";
    public static final String Device_User_SetDeviceInfo = "Device_User.SetDeviceInfo";
    /**
     * Used by BindDeviceTask, which sends a UDID together with group_ids.
     */
    public static final String Device_User_BindUserAndGroupIds = "Device_User.BindUserAndGroupIds";
    public static final String Device_User_UnBindDeviceAndGroup = "Device_User.UnBindDeviceAndGroup";
    public static final String Device_User_GetDeviceBindedGroupInfo = "Device_User.GetDeviceBindedGroupInfo";
    public static final String Device_User_GetList = "Device_User.GetList";
    public static final String Device_User_GetDeviceInfo = "Device_User.GetDeviceInfo";
    /**
     * Used by BindGroupIdsTask, which sends device_id and group_ids with op set to bind.
     */
    public static final String Device_User_BindGroupIds = "Device_User.BindGroupIds";
    // Group_Number
    public static final String Group_Number_CreateGroupNum = "Group_Number.CreateGroupNum";
    // Feed_Fav
    public static final String Feed_Fav_UploadLove = "Feed_Fav.UploadLove";
    // Feed
    public static final String Feed_PostFeed = "Feed.PostFeed";
    public static final String Feed_DeleteFeed = "Feed.DeleteFeed";
    // Feed_Info
    public static final String Feed_Info_GetListByLove = "Feed_Info.GetListByLove";
    /**
     * GetFeedListTask sends this with page, perpage and group_id.
     */
    public static final String Feed_Info_GetListByGroup = "Feed_Info.GetListByGroup";
    public static final String Feed_Info_GetSameGroupFeedList = "Feed_Info.GetSameGroupFeedList";
    public static final String Feed_Info_SearchByKeyword = "Feed_Info.SearchByKeyword";
    // Feed_Comment
    public static final String Feed_Comment_UploadComment = "Feed_Comment.UploadComment";
    public static final String Feed_Comment_DeleteComment = "Feed_Comment.DeleteComment";
    public static final String Feed_Comment_GetCommentList = "Feed_Comment.GetCommentList";
    // CDN
    public static final String CDN_UploadFile = "CDN.UploadFile";
    // User_Enter
    public static final String User_Enter_Heartbeat = "User_Enter.Heartbeat";
    // SPlugin
    public static final String SPlugin_GetAllPlugin = "SPlugin.GetAllPlugin";
    // Version
    public static final String Version_GetNewestVersion = "Version.GetNewestVersion";
    // Notice
    public static final String Notice_GetMyList = "Notice.GetMyList";
    // Device_Scale
    public static final String Device_Scale_GetInfo = "Device_Scale.GetInfo";
    /**
     * Device_Scale.GetInfo, just above, is used by GetScaleInfoTask, whose stored ScaleInfo gives
     * the type that GetWeightListBetweenDate needs.
     */
    public static final String Device_Scale_SetPregnantMotherInfo = "Device_Scale.SetPregnantMotherInfo";
    public static final String Device_Scale_SetBabyInfo = "Device_Scale.SetBabyInfo";
    public static final String Device_Scale_SetCommonInfo = "Device_Scale.SetCommonInfo";
    public static final String Device_Scale_CalculateStatus = "Device_Scale.CalculateStatus";
    public static final String Device_Scale_GetWeightList = "Device_Scale.GetWeightList";
    /**
     * Used by GetWeightList2DateTask with baby_position, little_date and big_date.
     */
    public static final String Device_Scale_GetWeightListBetweenDate = "Device_Scale.GetWeightListBetweenDate";
    // Share
    public static final String Share_GetInfoByToken = "Share.GetInfoByToken";
    /**
     * SetShareInfoTask sends this with type group_info.
     */
    public static final String Share_SetInfo = "Share.SetInfo";
}
