package win.any.lotusnotes;

import java.util.Iterator;
import java.util.Vector;

/**
 * Bean that stores data about one user (SID, name, profile image path, notes ini path)
 *
 */
public class UserDataBean
{
    /**
     * Returns the user within the given beans with the given <code>userName</code>.
     * Returns null if the user could not be found.
     *  
     * @param beans vector of beans to be searched for the given user name
     * @param userName user name to search for
     * @return user bean for the given name or null if no such user bean could be found
     * 
     */
    public static UserDataBean getUserWithName(Vector beans, String userName)
    {
        // The match ignores case and the first match is returned. A null userName matches nothing,
        // because equalsIgnoreCase(null) is false.
        for (Iterator iter = beans.iterator(); iter.hasNext();)
        {
            UserDataBean udb = (UserDataBean) iter.next();
            if (udb.name.equalsIgnoreCase(userName))
            {
                return udb;
            }
        }
        return null;
    }

    /**
     * Returns the registry file path for this user
     * @return registry file path
     */
    public String getUserRegistryPath()
    {
        // This only points to a real file when hasProfile() is true.
        return (profileImagePath + "\\ntuser.dat");
    }

    /**
     * Indicates whether the user has a profile or not
     * @return true if the user has a profile image path, false otherwise
     */
    public boolean hasProfile()
    {
        if (profileImagePath == null)
            return false;
        else
            return true;
    }

    /**
     * account name of the user
     */
    private String name;
    /**
     * sid of the user found via wmi
     */
    private String SID;
    /**
     * profile image path if a user is not currently logged in
     * or null if a user is currently logged in
     */
    private String profileImagePath = null;
    /**
     * the path with notes.ini file
     */
    private String notesIniPath;
    /**
     * is the user logged on?
     */
    private boolean isLoggedOn = false;

    public String getNotesIniPath()
    {
        return notesIniPath;
    }

    /**
     * This stays null when no version subkey holds NotesIniPath, or when processing this user
     * failed.
     */
    public void setNotesIniPath(String notesIniPath)
    {
        this.notesIniPath = notesIniPath;
    }

    public String getProfileImagePath()
    {
        return profileImagePath;
    }

    /**
     * The reader sets this only for a user who is not logged on and whose hive had to be loaded.
     * It stays null when that hive was already present.
     */
    public void setProfileImagePath(String profileImagePath)
    {
        this.profileImagePath = profileImagePath;
    }

    public String getName()
    {
        return name;
    }

    public String getSID()
    {
        return SID;
    }

    /**
     * isLoggedOn stays false until setLoggedOn is called.
     */
    public UserDataBean(String name, String SID)
    {
        this.name = name;
        this.SID = SID;
    }

    public boolean isLoggedOn()
    {
        return isLoggedOn;
    }

    public void setLoggedOn(boolean isLoggedOn)
    {
        this.isLoggedOn = isLoggedOn;
    }
}
