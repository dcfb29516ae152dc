package win.any.lotusnotes;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
* This collector runs on the Microsoft Windows operating systems
* listed in COMPATIBLE_OS. This collector requires Notes to be
* installed on the system.
*/
public class DatabaseEncryptionV1 extends CollectorV2 {

    // Define the name of our table
    final String TABLE_NAME       = "WIN_NOTES_DB_ENC_V1";

    // Declare supplied constants
    public static final String[] COMPATIBLE_OS = {"Windows 2000","Windows XP","Windows Server 2003", "Windows 2000 (unknown)"};
    public static final String DESCRIPTION = "Description: Lists the Lotus Notes databases found in the Lotus Notes data directories of the client.";
    public static final int    RELEASE =  2;
    public static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    // Declare CollectorName variable
    public String CollectorName;
    
    private static final int NOTES_USER_DATA = 1;
    private static final int NOTES_SHARED_DATA = 2;
    
    // The string to store in the table for single-user's nsf file owner.
    private static final String SINGLE_USER_NSF_OWNER = "EVERYONE";
    
    /**
     * Define the table format
     */
    public CollectorTable[] getTables() {
        // The collector defines exactly one table, so the array has a single slot.
        CollectorTable[] result = new CollectorTable[1];

        CollectorTable table = new CollectorTable(TABLE_NAME);
        // Column order here must match the header row in executeV2 and the row order in
        // singleUserData, since rows are positional.
        table.addColumn(CollectorTable.Column.createStringColumn ("FILE",100));
        table.addColumn(CollectorTable.Column.createStringColumn ("DATA_DIR",255));
        table.addColumn(CollectorTable.Column.createIntegerColumn("ENCRYPTED"));
        table.addColumn(CollectorTable.Column.createIntegerColumn("MAIL_FILE"));
        table.addColumn(CollectorTable.Column.createStringColumn ("USER",100));
        table.addColumn(CollectorTable.Column.createIntegerColumn("USER_LOGGED_ON"));
        table.addColumn(CollectorTable.Column.createStringColumn ("REPLICA_ID",16));
        table.addColumn(CollectorTable.Column.createStringColumn ("TITLE",96));
        table.addColumn(CollectorTable.Column.createIntegerColumn("CUTOFF_INTERVAL"));
        table.addColumn(CollectorTable.Column.createIntegerColumn("IS_SHARED"));
        table.addColumn(CollectorTable.Column.createIntegerColumn("MULTI_USER_INSTALL"));
        table.addColumn(CollectorTable.Column.createStringColumn ("INSTALLED_BY", 100));

        // Add the table definition to the result
        result[0] = table;
        return result;
    }

    /**
     * Supply the OS on which this collector should run
     */
    public String[] getCompatibleOS() {

        return COMPATIBLE_OS;
    }

    /**
     * Describe the collector
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Supply the parameters used by this collector
     */
    public Vector getParameters() {
        // No parameters are required
        return new Vector();
    }

    public int getReleaseNumber() {return RELEASE;}

    /**
     * Initialize the collector
     */
    public DatabaseEncryptionV1() {
        // Get the CollectorName from the class loader or the class.
        // Collector Name will have the format:
        //
        // com.ibm.jac.agent.collectors.AIX.CPU43
        //
        ClassLoader classLoader = this.getClass().getClassLoader();
        // CollectorName is later used by NSFReader to find the helper under
        // .\scripts\<CollectorName>\, so it must be the collector's class name.
        if (classLoader instanceof CollectorClassLoader)
        {
            this.CollectorName = ((CollectorClassLoader)classLoader).getCollectorClassName();
        }
        else
        {
            this.CollectorName = this.getClass().getName();
        }
    }

    /**
     * Collect the Lotus Notes database information
     */
    public Message[] executeV2() {

        Message result = new Message(TABLE_NAME);

      /*
       * Get handle to the Vector of data in the message.
       */
        Vector data = result.getDataVector();
        // The first entry in the data vector is the header row of column names. Every row added by
        // singleUserData follows this order.
        data.add(new String[] {
                "FILE",
                "DATA_DIR",
                "ENCRYPTED",
                "MAIL_FILE",
                "USER",
                "USER_LOGGED_ON",
                "REPLICA_ID",
                "TITLE",
                "CUTOFF_INTERVAL",
                "IS_SHARED",
                "MULTI_USER_INSTALL",
                "INSTALLED_BY"
        });

        try {
            RegistryInformationReader registryReader = new RegistryInformationReader(this);
            registryReader.runReader();

            // Null user beans mean the registry read failed. This is reported as an error rather
            // than an empty table.
            if (registryReader.getUserBeans() == null) {
                throw new CollectorException("There was error retrieving data from the Windows Registry");
            }

            // check if Notes is installed as multi-user or single-user
            if (registryReader.isMultiUser()) {
                multiUserData( result, registryReader );
            } else {
                // Passing null for the user bean is allowed only here: singleUserData reads the
                // bean only when the install is multi-user. Single-user installs collect the user
                // data directory only, never the shared one.
                singleUserData(result, null, registryReader, NOTES_USER_DATA);
            }
            
        }
        catch            (CollectorException e) {
            stackTrace(e, this, "singleUserData()");
            return e.getErrorMessages(this);
        }
        catch (Exception e) {
            stackTrace(e, this, "executeV2");
            return CollectorException.createErrorMessagesFromException(this, e);
        }

        return new Message[] {result};
    }

    /**
     * Appends one row per database found for one user and one data type. A missing notes.ini, an
     * empty directory setting or an unreadable data directory is logged and produces no rows,
     * without failing the whole collection.
     */
    private void singleUserData(Message message, UserDataBean userDataBean,
            RegistryInformationReader registryReader, int userDataType) throws CollectorException {

        // check already handled this case (when nothing is installed)
        if (registryReader.getNotesPath() == null) {
            return;
        }

        // the index file related to data path
        String  notesIniPath = null;
        String notesUserDataPath = null;
        
        // if it is multi-user installation - then we have to go through all users
        // and collect each user information.
        if (registryReader.isMultiUser()) {
            notesIniPath = userDataBean.getNotesIniPath();
        } else { // single user registration.
            notesUserDataPath = registryReader.getNotesDataPath();
            // In single-user installs, notes.ini sits in the Notes program directory.
            notesIniPath = registryReader.getNotesPath() + File.separator + "notes.ini";
        }
        
        NotesINIReader iniFileReader = null;
        try {
            iniFileReader = new NotesINIReader(notesIniPath);
            
        } catch (Exception e1) {
            // In multi-user mode this skips only the current user and data type. The remaining
            // users are still collected.
            logMessage("HCVHC0001E", COMMON_MESSAGE_CATALOG, "An error occurred during opening the file {0}.", new Object[]{notesIniPath});
            return;
        }
        
        if (userDataType == NOTES_USER_DATA) {
            notesUserDataPath = iniFileReader.getDirectory();
        } else if (userDataType == NOTES_SHARED_DATA){
            notesUserDataPath = iniFileReader.getSharedDataDirectory();
        }
        
        // NotesINIReader returns "" when the file cannot be read, so both null and empty must be
        // treated as having no data.
        if (notesUserDataPath == null || notesUserDataPath.length() < 1) {
            logMessage("HCVHC0029W", COMMON_MESSAGE_CATALOG, "The file {0} exists but does not contain any valid data.", new Object[]{notesIniPath});
            return;
        } 
        File notesDataDir = new File(notesUserDataPath);
        
        String mailFilePath = iniFileReader.getMailfile();
        // With no MailFile entry, both mail candidates below name only the data directory itself,
        // so no database is flagged as a mail file.
        if ( mailFilePath == null ) mailFilePath = "";

        // check if the file is available and it can be read
        if ( notesDataDir == null || !notesDataDir.exists() || !notesDataDir.canRead() ) {
            logMessage("HCVHC0001E", COMMON_MESSAGE_CATALOG, "An error occurred during opening the file {0}.", new Object[]{notesUserDataPath});
            return;
        }
        
        Vector data = message.getDataVector();
        
        // Strips everything up to the first backslash only when it is not the first character. For
        // example, "mail\jdoe.nsf" becomes "jdoe.nsf", while "\jdoe.nsf" is kept whole.
        String unqualifiedMailFilePath = mailFilePath;
        int indexOfSlash = unqualifiedMailFilePath.indexOf('\\');
        if (indexOfSlash > 0) {
            unqualifiedMailFilePath = unqualifiedMailFilePath.substring(indexOfSlash+1);                
        }
        String dataDirectory = notesUserDataPath;
        // Appends the separator so the mail path is not glued onto the last directory name.
        if (!dataDirectory.endsWith(File.separator)) {
            dataDirectory = dataDirectory + File.separator;
        }
        // Both candidates are tried. With data directory "C:\Notes\Data\" and MailFile
        // "mail\jdoe.nsf", they are "C:\Notes\Data\jdoe.nsf" and "C:\Notes\Data\mail\jdoe.nsf".
        String qualifiedMailFilePath = dataDirectory + unqualifiedMailFilePath;                
        String fullMailFilePath = dataDirectory + mailFilePath;
        
        try {
            // Instantiate the data collection class which will actually 
            // collect the data
            NSFReader reader = new NSFReader(this, notesDataDir);
            // Runs the external helper for this data directory. A CollectorException from it is
            // rethrown below and aborts the whole collection.
            reader.runReader(registryReader.getNotesPath());

            // first off, if any of the users is logged on - single-user mode.
            boolean isAnyUserLoggedOn = false;
            // This is already known to be non-null from the check in executeV2.
            Vector users = registryReader.getUserBeans();
            Iterator it = users.iterator();
            // The loop stops at the first logged-on user. Single-user rows only record whether
            // anyone is logged on.
            while (it.hasNext() && !isAnyUserLoggedOn) {
                UserDataBean bean = (UserDataBean)it.next();
                if (bean.isLoggedOn()) {
                    isAnyUserLoggedOn = true;
                }
            }
            
            ArrayList items = reader.getNSFS();
            Iterator iter = items.iterator();

            while (iter.hasNext()) {
                NSFBean bean = (NSFBean)iter.next();

                File databaseFile = new File(bean.getDataPath(),bean.getFileName());
                
                boolean isUserMailFile = false;
                File fullMailFile = new File(fullMailFilePath);
                File qualifiedMailFile = new File(qualifiedMailFilePath);
                // The comparison is textual on abstract paths, with no file-system resolution. On
                // Windows, File.compareTo ignores case.
                if ( databaseFile.compareTo(fullMailFile) == 0
                        || databaseFile.compareTo(qualifiedMailFile) == 0) {
                    isUserMailFile = true;
                }

                // check if database file is a user mail file
                Integer isMailFileInt = isUserMailFile ? new Integer(1) : new Integer(0);
                
                // if user is logged on (in single-user mode we don't check for user - 
                // we check if any user is logged on
                Integer isLoggedOnInt;
                if (registryReader.isMultiUser()) {
                    isLoggedOnInt = userDataBean.isLoggedOn() ? new Integer(1) : new Integer(0);
                } else {
                    isLoggedOnInt = isAnyUserLoggedOn ? new Integer(1) : new Integer(0);
                }
                
                // if the database is shared or not.
                Integer isShared = null;
                // Only the two data types are ever passed, so this is never left null in practice.
                if (userDataType == NOTES_USER_DATA) {
                    isShared = new Integer(0);
                } else if (userDataType == NOTES_SHARED_DATA) {
                    isShared = new Integer(1);
                }
                
                String user;
                if (registryReader.isMultiUser()) {
                    user = userDataBean.getName();
                } else {
                    user = SINGLE_USER_NSF_OWNER;
                }
                
                // get multi-user install state and installer
                Integer isMultiUser = registryReader.isMultiUser() ? new Integer(1) : new Integer(0);
                String installedBy = registryReader.getNotesInstalledBy();
                
                
                // log an error if the one occured.
                if (bean.getErrorMessage() != null && bean.getErrorMessage().trim().length() > 0) {
                    logMessage("HCVHC0023W", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}. The error is: " + bean.getErrorMessage(),
                            new Object[]{ new StringBuffer().append(bean.getDataPath()).append("//").append(bean.getFileName()).toString() });
                }
                        
                //  Write the data to the data column vector
                data.add(new Object[] {
                        bean.getFileName(),
                        bean.getDataPath(),
                        bean.getEncryption(),
                        isMailFileInt,
                        user,
                        isLoggedOnInt,
                        bean.getReplicaID(),
                        bean.getTitle(),
                        bean.getCutoffInterval(),
                        isShared,
                        isMultiUser,
                        installedBy
                }); 
            }
        } catch (CollectorException e) {
            // Rethrown so executeV2 can turn it into error messages. Any other exception is only
            // logged, and rows already added are kept.
            throw e;
        } catch (Exception e) {
            logMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG, 
                    "The {0} collector encountered an exception in the {1} method." +
                    "The following exception was not handled: {2}", 
                    new Object[] {this.getClass().getName(), "singleUserData", e.getClass().toString()});
        }        
    }
    
    /**
     * Collects both the personal and the shared data directory for every user that has a
     * notes.ini. This can give two rows for the same database.
     */
    private void multiUserData(Message result, RegistryInformationReader registryReader) throws CollectorException {
        // At this point we already verified that this a multi-user installation. So
        // we have to go through every user and get user specific data for each user.
        Vector userBeans = registryReader.getUserBeans();
        Iterator it = userBeans.iterator();
        
        while(it.hasNext()) {            
            UserDataBean userDataBean = (UserDataBean)it.next();
            // if notes.ini file is not available then we have to skip.
            if (userDataBean.getNotesIniPath() == null) {
                continue;
            }
                        
            singleUserData(result,userDataBean,registryReader, NOTES_USER_DATA);
            singleUserData(result,userDataBean,registryReader, NOTES_SHARED_DATA);
        }                
    }    

}
