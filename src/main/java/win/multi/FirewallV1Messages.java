package win.multi;

import java.util.ListResourceBundle;

/**
 * Resource bundle holding the labels of the Windows firewall collector; the description is under
 * the key "win_des".
 */
public class FirewallV1Messages extends ListResourceBundle
{

    public static final String win_des = "win_des";

    private static final Object[][] contents_ = {
    {
        win_des, "Description: Returns information about the Windows XP, 2003 and Vista native firewall and its service."
    },
    };

    public Object[][] getContents()
    {
        return FirewallV1Messages.contents_;
    }

 }
