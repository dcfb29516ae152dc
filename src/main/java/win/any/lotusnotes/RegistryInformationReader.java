package win.any.lotusnotes;

import any.common.CollectorException;

import java.util.Iterator;
import java.util.Vector;

import win.utils.regadapter.KeyNotRetrievedException;
import win.utils.regadapter.RegTool;
import win.utils.regadapter.RegistryAdapter;
import win.utils.regadapter.ValueNotRetrievedException;
import win.utils.regadapter.WMIAdapter;
import win.utils.regadapter.WQLException;

public class RegistryInformationReader
{
    private String notesPath = null;
    private String notesDataPath = null;
    private String notesInstalledBy = null;
    private boolean multiUser = false;

    private Vector userBeans = new Vector();
    // a reference to a DatabaseEncryption object, its collector name is used when loading user hives
    private DatabaseEncryptionV1 collector = null;

    /**
     * Indicates whether Notes/Domino is installed in MultiUser mode
     * @return true if multi user, false otherwise
     */
    public boolean isMultiUser()
    {
        return multiUser;
    }

    /**
     * Returns the Notes data path
     * @return notes data path
     */
    public String getNotesDataPath()
    {
        return notesDataPath;
    }

    /**
     * Returns the path of the notes installation
     * @return path of the Notes installation
     */
    public String getNotesPath()
    {
        return notesPath;
    }

    /**
     * Returns the name of the user who installed Notes/Domino
     * @return name of the last user that installed Notes/Domino
     */
    public String getNotesInstalledBy()
    {
        return notesInstalledBy;
    }

    /**
     * Constructor
     * @param collector DatabaseEncryption reference
     */
    public RegistryInformationReader(DatabaseEncryptionV1 collector)
    {
        this.collector = collector;
    }
    
    /**
     * Reads the Notes.Ini path from a given registry subkey
     * @param basePath base path
     * @return notes ini path in registry
     */
    private String getNotesIniPath(String basePath)
    {
        RegistryAdapter reg = new RegistryAdapter();
        String[] notesVersionSubKeys = { };

        // Each subkey is treated as one Notes version. The first subkey that holds NotesIniPath
        // wins, in the order the adapter returns them.
        notesVersionSubKeys = reg.getRegistrySubKeysIfExist(5, basePath + "\\Software\\Lotus\\Notes\\");
        if (notesVersionSubKeys == null)
        {
            // no keys => no Notes installation
            return null;
        }
        // reading the value of the Notes Ini Path
        for (int i = 0; i < notesVersionSubKeys.length; i++)
        {
            try
            {
                reg.loadData(5, basePath + "\\Software\\Lotus\\Notes\\" + notesVersionSubKeys[i], "NotesIniPath");
                // found, return value
                return reg.getDataAsString();
            }
            catch (Exception e)
            {
                // ignore, try next key
            }
        }
        // for statement did not return => not found
        return null;
    }

    /**
     * Returns true if the given path has a Notes/Domino installation
     * @param basePath registry base path
     * @return true if the given path has a Notes/Domino installation, false otherwise
     */
    private boolean hasInstalledNotes(String basePath)
    {
        RegistryAdapter reg = new RegistryAdapter();
        boolean ready = false;

        String key = basePath + "\\Software\\Lotus\\Notes\\Installer";
        // Only the presence of the ApplicationUsers value decides. Its content is ignored, and
        // every failure counts as not installed.
        try
        {
            reg.loadData(5, key, "ApplicationUsers");
            ready = true;
        }
        catch (KeyNotRetrievedException e)
        {
            ready = false;
        }
        catch (ValueNotRetrievedException e)
        {
            ready = false;
        }
        catch (Exception e)
        {
            ready = false;
        }
        return ready;
    }

    public void runReader() throws CollectorException
    {
        // The list is rebuilt on every run, so beans from an earlier run never mix with this one.
        // The other fields are not reset here.
        userBeans = new Vector();
        RegistryAdapter reg = new RegistryAdapter();

        // read current installation path from the HKEY_LOCAL_MACHINE - hive
        try
        {
            // A missing installation key ends the run early with an empty user list. Any other
            // read failure is wrapped and rethrown.
            reg.loadData(4,
                         RegistryRedirectionSupport.getRedirectedKey(4, "Software\\Lotus\\Notes", true), "Path");
            notesPath = reg.getDataAsString();
        }
        catch (KeyNotRetrievedException e)
        {
            // no installation, may happen
            return;
        }
        catch (Exception e)
        {
            throw new CollectorException("Error during retrieving Lotus Notes registry key value: ", e);
        }
        // reading user and user sid data via wql/wmi
        try
        {
            // Disabled accounts get no bean at all, so they never receive a notes.ini path and are
            // never reported as logged on.
            for (Iterator iter = WMIAdapter.getAllUsersData().iterator(); iter.hasNext();)
            {
                WMIAdapter.UserData ud = (WMIAdapter.UserData) iter.next();
                // only enabled users are collected
                if (!ud.isEnabled())
                {
                    continue;
                }
                UserDataBean udb = new UserDataBean(ud.getUserName(), ud.getSID());
                udb.setLoggedOn(ud.isLoggedOn());
                userBeans.add(udb);
            }
            // read the data path now
            notesDataPath = RegistryAdapter.getStringDataIfExists(4,
                                                                  RegistryRedirectionSupport.getRedirectedKey(4,
                                                                                                              "Software\\Lotus\\Notes",
                                                                                                              true), "DataPath");
            // Only a missing MultiUser value means false. Any other failure falls through to the
            // outer catch and becomes a CollectorException.
            try
            {
                reg.loadData(4,
                             RegistryRedirectionSupport.getRedirectedKey(4, "Software\\Lotus\\Notes", true), "MultiUser");
                multiUser = reg.getDataAsBoolean();
            }
            catch (ValueNotRetrievedException e)
            {
                  // not found => not installed in multiple user
                  multiUser = false;
            }
            // now loop through all users, get the registry path and the notes ini path
            for (Iterator i = userBeans.iterator(); i.hasNext();)
            {
                UserDataBean bean = (UserDataBean) i.next();
                // for each user read the user registry path and the notes.ini path
                String basePath = bean.getSID();
                // For a logged-on user the hive is read directly under the SID key, with no load
                // or unload.
                if (bean.isLoggedOn())
                {
                    // user currently logged on, registry path or profile image path is simple
                    // notes.ini is found under the current_user hive now
                    processUser(bean, basePath);
                }
                else
                {
                    boolean loaded = false;
                    // probe whether the user's hive is already present
                    boolean exists = false;
                    // Reading a value name that should not exist probes the hive.
                    // ValueNotRetrievedException means the SID key itself was opened, so the hive
                    // is already present. Any other failure leaves exists false and forces a load.
                    try
                    {
                        reg.loadData(5, basePath, "doesntexists");
                    }
                    catch (ValueNotRetrievedException e)
                    {
                        exists = true;
                    }
                    catch (Throwable t)
                    {
                        // swallow
                    }
                    try
                    {
                        if (!exists)
                        {
                            // The profile path must be known before the hive file can be loaded.
                            // collector must be non-null on this path.
                            reg.loadData(4,
                                         "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\" + bean.getSID(), "ProfileImagePath");
                            bean.setProfileImagePath(reg.getDataAsExpandedString());
                            // This is set before the load call, so a load that throws still
                            // triggers an unload attempt, whose errors are swallowed.
                            loaded = true;
                            // load the user registry into the HKEY_USERS hive now
                            RegTool.load(collector.CollectorName, "HKEY_USERS", basePath, bean.getProfileImagePath(), true);
                        }
                        // This runs for both an already present hive and one loaded just above. A
                        // failure for one user is swallowed, so the loop continues and that bean
                        // keeps a null notes.ini path.
                        processUser(bean, basePath);
                    }
                    catch (CollectorException e)
                    {
                        // do not swallow
                        throw e;
                    }
                    catch (Exception e)
                    {
                        // may be an exception during loading
                        // swallow
                    }
                    finally
                    {
                        // do not forget to unload the user registry from the HKEY_USERS hive
                        try
                        {
                            // Only hives loaded by this method are unloaded. A hive that was
                            // already present stays in place.
                            if (loaded)
                            {
                                RegTool.unLoad(collector.CollectorName, "HKEY_USERS", basePath);
                            }
                        }
                        catch (Exception e)
                        {
                            // swallow
                        }
                    }
                }
            }
        }
        catch (CollectorException ex)
        {
            // do not swallow
            throw ex;
        }
        catch (WQLException e)
        {
            // Only the message text is kept here. The cause is not chained.
            throw new CollectorException("Error during reading user data using WQL/WMI: " + e.toString());
        }
        catch (Exception e)
        {
            throw new CollectorException("Error during reading user data from the Windows Registry: " + e.toString());
        }
    }

    /**
     * Sets the notesInstalledBy and notesIniPath attribute of the given UserDataBean
     * @param bean bean
     * @param basePath base path in registry
     */
    private void processUser(UserDataBean bean, String basePath)
    {
        // find out if the last installation was done by this user
        if (hasInstalledNotes(basePath))
        {
            // Users are processed in list order, so when several match, the last one processed is
            // kept.
            notesInstalledBy = bean.getName();
        }
        // now get the path of the notes.ini for this user (if one exists)
        bean.setNotesIniPath(getNotesIniPath(basePath));
    }

    /**
     * Returns a vector with all user data beans
     * @return vector with all user data beans
     */
    public Vector getUserBeans()
    {
        return userBeans;
    }


    /**
     * Returns true if a user is currently (according to the reader) logged on
     * @param userName user name to be checked
     * @return true if user is logged on, otherwise false
     */
    public boolean isUserLoggedOn(String userName)
    {
        if ((userBeans == null) || (userName == null))
        {
            return false;
        }
        for (Iterator iter = userBeans.iterator(); iter.hasNext();)
        {
            UserDataBean udb = (UserDataBean) iter.next();
            // The match is case-sensitive and the first matching name decides. This differs from
            // UserDataBean.getUserWithName, which ignores case.
            if (udb.getName().equals(userName))
            {
                // found if logged on return true, otherwise - false
                if (udb.isLoggedOn())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }

}
