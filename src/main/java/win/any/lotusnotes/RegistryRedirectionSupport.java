package win.any.lotusnotes;

import any.common.RuntimeHelper;

public class RegistryRedirectionSupport
{
    private static boolean isAMD64 = RuntimeHelper.isAMD64Architecture() && RuntimeHelper.is64BitArchitecture();
    public static String WOW6432NODE = "Wow6432Node\\";
    private static final String SOFTWARE_KEY_NAME = "software";

    /**
     * Returns the registry key of the key under the Wow6432Node subkey
     * @param hive registry hive
     * @param keyPath key path
     * @param redirect whether redirection should be applied
     * @return new key path
     */
    public static String getRedirectedKey(int hive, String keyPath, boolean redirect)
    {
        StringBuffer sb = new StringBuffer(keyPath);
        if (isAMD64 && redirect && isRedirectedKey(hive, keyPath))
        {
            // The prefix is followed by one separator, so the insert lands after it. For example,
            // "Software\\Lotus\\Notes" becomes "Software\\Wow6432Node\\Lotus\\Notes". A key no
            // longer than the prefix plus separator is returned unchanged.
            int index = SOFTWARE_KEY_NAME.length();
            if (index + 1 < sb.length())
            {
                sb.insert(index + 1, WOW6432NODE);
            }
        }
        return sb.toString();
    }

    private static boolean isRedirectedKey(int hive, String keyPath)
    {
        boolean ret = false;
        // Only hive 4 keys whose path starts with "software", case-insensitively, are redirected.
        if (isAMD64 && (4 == hive) && (keyPath.toLowerCase().startsWith(SOFTWARE_KEY_NAME)))
        {
            ret = true;
        }
        return ret;
    }
}
