/*
 * Holds fixed integer style resource ids for compat notification text appearances and a few compat
 * widget styles. Code can refer to these styles through the named constants instead of through R.
 */
package res.ids;

public final class StyleIds {

    public static final int TextAppearance_Compat_Notification = 2131952054;
    public static final int TextAppearance_Compat_Notification_Info = 2131952055;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952057;
    public static final int TextAppearance_Compat_Notification_Time = 2131952060;
    public static final int TextAppearance_Compat_Notification_Title = 2131952062;
    public static final int Widget_Compat_NotificationActionContainer = 2131952422;
    public static final int Widget_Compat_NotificationActionText = 2131952423;
    public static final int Widget_Support_CoordinatorLayout = 2131952720;

}
