package win.any;

import any.common.CollectorException;
import any.common.Logger;
import any.common.RuntimeHelper;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import win.utils.NoSuchKeyException;
import win.utils.NoSuchValueException;
import win.utils.RegistryException;
import win.utils.RegistryKey;

public class NavV2 extends CollectorV2 {

    private final static int RELEASE = 4;

    // Gets the name of this collector.
    private final String COLLECTOR_NAME = this.getClass().getName();

    // Gets the location and name of the message catalog for this collector.
    private final String COLLECTOR_MESSAGE_CATALOG = COLLECTOR_NAME + "Messages";

    // This static final array variable contains a list of all the table names
    // returned by this collector.
    private final static String TABLENAME[] = { "WIN_NAV_V2" };

    // This static final String variable contains the description for this
    // collector.
    private final static String DESCRIPTION = "Description: Returns Norton AntiVirus or Symantec AntiVirus scan information. "
            + "\n Command: GetLongPathName.exe"
            + " \n Registry Keys: various";

    // This static final two-dimensional array variable contains the column
    // names and column datatypes for the columns within the tables returned
    // by this collector.
    private final static CollectorTable.Column[][] TABLE_DEFINITION = {
        {
            // The following columns compose the WIN_NAV_V2 table.
            new CollectorTable.Column("NAV_CLIENT_VERSION", Types.VARCHAR, 50),
            new CollectorTable.Column("LIVE_UPDATE_TIME", Types.VARCHAR, 5),
            new CollectorTable.Column("LIVE_UPDATE_DAY_OF_WEEK", Types.INTEGER,
                    0),
            new CollectorTable.Column("LIVE_UPDATE_DATE_OF_MONTH",
                    Types.INTEGER, 0),
            new CollectorTable.Column("LAST_VIRUS_DEFN_UPDATE",
                    Types.TIMESTAMP, 0),
            new CollectorTable.Column("LAST_SCAN_DATE", Types.TIMESTAMP, 0),
            new CollectorTable.Column("FILES_AUTOPROTECT_ENABLED",
                    Types.INTEGER, 1),
            new CollectorTable.Column("OTHER_MAIL_AUTOPROTECT_ENABLED",
                    Types.INTEGER, 1),
            new CollectorTable.Column("LOTUS_AUTOPROTECT_ENABLED",
                    Types.INTEGER, 1),
            new CollectorTable.Column("AUTOPROTECTION_RUNNING", Types.INTEGER,
                    1),
            new CollectorTable.Column("VIRUS_DEF_WATCH_RUNNING",
                    Types.INTEGER, 1),
            new CollectorTable.Column("PARENT_SERVER", Types.VARCHAR, 50),
            new CollectorTable.Column("LIVE_UPDATE_CONTINOUSLY", Types.INTEGER,
                    0),
            new CollectorTable.Column("LIVE_UPDATE_EVERY_HOUR", Types.INTEGER,
                    0) } };

    // This static final String array variable contains a list of operating
    // systems compatible with this collector.
    private final static String COMPATIBLE_OS[] = { "Windows" };

    // These static final String variables contain various strings that indicate
    // where the necessary information can be found in the Windows registry.
    private static final String SAV_S_INSTALL_PATH_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Symantec AntiVirus\\Install";
    private static final String SAV_S_INSTALL_PATH_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec AntiVirus\\Install";

    private static final String NAV_S_INSTALL_PATH_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Norton AntiVirus NT\\Install";
    private static final String NAV_S_INSTALL_PATH_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Norton AntiVirus NT\\Install";

    private static final String S_INSTALL_PATH_KEY_VALUE = "InstallDir";

    private static final String NAVCE_INSTALL_PATH_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String NAVCE_INSTALL_PATH_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String NAVCE_INSTALL_PATH_KEY_VALUE = "Home Directory";

    private static final String LIVE_UPDATE_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\PatternManager\\Schedule";
    private static final String LIVE_UPDATE_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\PatternManager\\Schedule";
    private static final String LIVE_UPDATE_KEY_11 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Symantec Endpoint Protection\\LiveUpdate\\Schedule";
    private static final String LIVE_UPDATE_KEY_11_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\LiveUpdate\\Schedule";
    private static final String LIVE_UPDATE_ENABLED_KEY_VALUE = "Enabled";
    private static final String LIVE_UPDATE_KEY_VALUE = "Type";

    private static final String V5_VIRUS_DEFN_UPDATE_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Norton Antivirus\\Virus Defs\\LastUpdate";
    private static final String V5_VIRUS_DEFN_UPDATE_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Norton Antivirus\\Virus Defs\\LastUpdate";
    private static final String V5_VIRUS_DEFN_UPDATE_KEY_VALUE = "SystemTime";

    private static final String VIRUS_DEFN_UPDATE_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String VIRUS_DEFN_UPDATE_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String VIRUS_DEFN_UPDATE_KEY_11 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Symantec Endpoint Protection\\AV";
    private static final String VIRUS_DEFN_UPDATE_KEY_11_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\AV";
    private static final String VIRUS_DEFN_UPDATE_KEY_VALUE = "PatternFileDate";

    private static final String V5_LAST_SCAN_DATE_KEY = "HKEY_LOCAL_MACHINE\\Software\\Symantec\\Norton Antivirus\\LastScan";
    private static final String V5_LAST_SCAN_DATE_KEY_64 = "HKEY_LOCAL_MACHINE\\Software\\Wow6432Node\\Symantec\\Norton Antivirus\\LastScan";
    private static final String V5_LAST_SCAN_DATE_KEY_VALUE = "SystemTime";

    private static final String LAST_SCAN_DATE_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String LAST_SCAN_DATE_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String LAST_SCAN_DATE_KEY_11 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Symantec Endpoint Protection\\AV";
    private static final String LAST_SCAN_DATE_KEY_11_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\AV";
    private static final String LAST_SCAN_DATE_KEY_VALUE = "TimeOfLastScan";

    private static final String FILES_PROTECTION_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\Storages\\Filesystem\\RealTimeScan";
    private static final String FILES_PROTECTION_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\Storages\\Filesystem\\RealTimeScan";
    private static final String FILES_PROTECTION_KEY_11 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Symantec Endpoint Protection\\AV\\Storages\\Filesystem\\RealTimeScan";
    private static final String FILES_PROTECTION_KEY_11_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\AV\\Storages\\Filesystem\\RealTimeScan";
    private static final String FILES_PROTECTION_KEY_VALUE = "OnOff";

    private static final String OTHER_EMAIL_PROTECT_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\Storages\\InternetMail\\RealTimeScan";
    private static final String OTHER_EMAIL_PROTECT_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\Storages\\InternetMail\\RealTimeScan";
    private static final String OTHER_EMAIL_PROTECT_KEY_11 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Symantec Endpoint Protection\\AV\\Storages\\InternetMail\\RealTimeScan";
    private static final String OTHER_EMAIL_PROTECT_KEY_11_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\AV\\Storages\\InternetMail\\RealTimeScan";
    private static final String OTHER_EMAIL_PROTECT_KEY_VALUE = "OnOff";

    private static final String LOTUSNOTES_PROTECT_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\Storages\\LotusNotes\\RealTimeScan";
    private static final String LOTUSNOTES_PROTECT_KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\Storages\\LotusNotes\\RealTimeScan";
    private static final String LOTUSNOTES_PROTECT_KEY_11 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Symantec\\Symantec Endpoint Protection\\AV\\Storages\\LotusNotes\\RealTimeScan";
    private static final String LOTUSNOTES_PROTECT_KEY_11_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\AV\\Storages\\LotusNotes\\RealTimeScan";
    private static final String LOTUSNOTES_PROTECT_KEY_VALUE = "OnOff";

    private static final String PARENT_SERVER = "HKEY_LOCAL_MACHINE\\SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String PARENT_SERVER_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String PARENT_SERVER_VALUE = "Parent";

    // This static final String variable contains the name of the registry path
    // separator.
    private static final String PATH_SEPARATOR = "\\";

    // This static final String variable contains the name of the Common Message
    // Catalog location and name.
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    // The following static final String variables contain the method
    // signatures.
    private static final String EXECUTE_METHOD_NAME = "executeV2()";

    // This static final String variable contains the name of the Visual Basic
    // script that reads file versions and checks running processes.
    private static final String VBS_SCRIPT = "NavV2.vbs";

    // This Logger object is used to log data to System.out through JAC standard
    // procedure.
    private Logger log = new Logger(this);

    /**
     * This is decided once per instance. It selects between the plain registry paths and the
     * Wow6432Node paths throughout the collection.
     */
    private boolean is32Bit = !RuntimeHelper.is64BitArchitecture();

    /**
     * This method returns this collector's release number.
     * 
     * @return The release number for this collector.
     */
    public int getReleaseNumber() {
        return RELEASE;
    }

    /**
     * This method returns the operating system with which this collector is
     * compatible.
     * 
     * @return The list of compatible operating systems.
     */
    public java.lang.String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }

    /**
     * This method returns the description for this collector.
     * 
     * @return The description for this collector.
     */
    public java.lang.String getDescription() {
        return DESCRIPTION;
    }

    /**
     * This method returns an array containing descriptions of the parameters
     * that can be passed (or configured) through this collector.
     * 
     * @return The array of parameter descriptions for this collector.
     */
    public java.util.Vector getParameters() {
        // This collector does not require any parameters, so this method
        // returns an empty Vector object.
        return new Vector();
    }

    /**
     * This method returns a list of all the tables provided by this collector.
     * 
     * @return The list of all the tables provided by this collector.
     */
    public CollectorTable[] getTables() {

        // Creates a table object for each table returned by this collector.
        CollectorTable tables[] = new CollectorTable[TABLENAME.length];
        // TABLENAME and TABLE_DEFINITION are matched by index, so both arrays must list the tables
        // in the same order.
        for (int i = 0; i < TABLENAME.length; i++) {
            tables[i] = new CollectorTable(TABLENAME[i]);
        }

        // Adds the column definitions to the table object.
        for (int i = 0; i < TABLENAME.length; i++) {
            for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
                tables[i].addColumn(TABLE_DEFINITION[i][j]);
            }
        }

        return tables;
    }

    /**
     * Converts the minutes of the day to time in the hh:mm format.
     */
    private String minToHour(int minOfDay) {
	entryExit(this, "minToHour(int)");

        int tempHour = 0;
        int tempMin = 0;
        String liveUpdateTime = null;

        // There is no range check, so minutes are split into hours and minutes with no wrap past
        // midnight. For example, 125 gives "02:05" and 1500 gives "25:00".
        tempHour = minOfDay / 60;
        tempMin = minOfDay % 60;

        liveUpdateTime = (tempHour < 10 ? "0" + tempHour : "" + tempHour) + ":"
                + (tempMin < 10 ? "0" + tempMin : "" + tempMin);

        return liveUpdateTime;
    }

    private String getMinOfDay(RegistryKey registryKey) throws Exception {

	entryExit(this, "getMinOfDay(RegistryKey)");

        // Get the minutes of the day.
        String liveUpdateTimeHexCode = registryKey
                .getStringValue("MinofDay");

        log.info("MinOfDay is '" + liveUpdateTimeHexCode + "'");

        // Only the text after the last 'x' is parsed as hex. Without any 'x', lastIndexOf gives -1
        // and the whole string is parsed. For example, "0x0000007d" gives 125 minutes. Non-hex
        // text throws NumberFormatException, which the schedule catch blocks in internalExecute do
        // not handle.
        String minOfDay = liveUpdateTimeHexCode.substring(liveUpdateTimeHexCode
                .lastIndexOf('x') + 1);
        int minutesOfDay = Integer.parseInt(minOfDay, 16);

        return minToHour(minutesOfDay);
    }

    // Converts the registry return value of Hex Code 0x00000001 and
    // 0x00000000 to 0 and 1
    private String whetherOnOff(String keyPath, String keyValue)
            throws NoSuchKeyException, NoSuchValueException, RegistryException {
        
        entry(this, "whetherOnOff");
        
        log.debug("Checking onOff status of key: '" + keyPath + "', value: '" + keyValue + "'.");
        
        String onOff = "0";

        RegistryKey registryKey = new RegistryKey(keyPath);
        String enabledHexCode = registryKey.getStringValue(keyValue);

        // Only the exact text "0x00000001" counts as on. Any other text, such as "0x1" or a
        // different letter case, gives "0". Registry exceptions are not caught here, so the caller
        // decides which flag to reset.
        if (enabledHexCode != null && enabledHexCode.equals("0x00000001")) {
            onOff = "1";
        } else {
            onOff = "0";
        }
        
        log.debug("The onOff status is: '" + onOff + "'.");
	
        exit(this, "whetherOnOff");
        return onOff;
    }

    // Checks whether the process is running.
    private String checkProcessRunning(String processName) throws IOException, CollectorException {

        // Initial declarations.
        String collectorClassName = this.getClass().getName();
        // Runs the collector's script for one process name and returns "1" or "0". Any text on
        // standard error, an "Input Error:" line, or a first line matching none of the known forms
        // throws a CollectorException. An empty output counts as unrecognized.
        String command = "";
        String output = "";
        String error = "";
        Runtime runtime = null;
        Process process = null;
        BufferedReader br = null;
        BufferedReader err = null;

        // Creates the command that is used to check if the given process is
        // running.
        command = "cscript /nologo .\\scripts\\" + collectorClassName + "\\"
                + VBS_SCRIPT + " /PROC_NAME:" + processName;

	log.debug("command = " + command);

        try {
            // Runs the command.
            runtime = Runtime.getRuntime();
            process = runtime.exec(command);

            // Stores the output and error messages from the script.
            br = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            err = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));
            String errText = null;
            // Standard error is read to its end before stdout, and only the first stdout line is
            // kept.
            while ((errText = err.readLine()) != null) {
                error = error + errText;
            }
            if (error.length() > 0) {
		exit(this, EXECUTE_METHOD_NAME);
		throw new CollectorException(
			"HCVHC0018E",
			COMMON_MESSAGE_CATALOG,
			"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
			new Object[] { command, error });
            } else {
                output = br.readLine();
                // If the readline returns null, we will convert it to an empty
                // string so as to prevent the null pointer exception.
                if (output == null) {
                    output = "";
                }
            }
        } finally {
            // If exec itself failed, process is null and waitFor throws. That exception is
            // swallowed by the catch below, so the original IOException still reaches the caller.
            try {
                // Closes all the open resources and their streams.
                process.waitFor();

                if (br != null) {
                    br.close();
                }
                if (err != null) {
                    err.close();
                }
                process.destroy();
            } catch (InterruptedException e) {
		stackTrace(e, this, "checkProcessRunning");
		e.printStackTrace();
	    } catch (Exception e) {
		// Flushes exceptions that might occur here.
		stackTrace(e, this, "checkProcessRunning");
            }
        }

	// Trace the output.
	log.debug("tasklist output: '" + output + "'");
	
        // Checks the script output and returns "1" if the process is running,
        // "0" otherwise.
        if (output.startsWith("Input Error:")) {
            exit(this, EXECUTE_METHOD_NAME);
            throw new CollectorException(
                    "HCVHC0012E",
                    COMMON_MESSAGE_CATALOG,
                    "An error occurred attempting to run the following executable file: {0}.",
                    new Object[] { VBS_SCRIPT });
        } else if (output.startsWith("Value")) {
            // For a "Value" line, the third whitespace-separated token is compared with
            // processName, ignoring case. A line with fewer than three tokens, or a different
            // third token, gives "0".
            StringTokenizer tokenizer = new StringTokenizer(output);

            try {
                // Get the first token
                tokenizer.nextElement();
                // Get the second token
                tokenizer.nextElement();
                // Get the third token, which is compared with the process name
                String imageName = (String) tokenizer.nextElement();
                
                if (processName.equalsIgnoreCase(imageName)) {

                    return "1";
                }
            } catch (NoSuchElementException e) {
            }
            // The "not running" text must match the whole line, ignoring case. A line that only
            // starts with it falls through to the exception below.
            return "0";
        } else if (output.equalsIgnoreCase("INFO: The process is not running")) {
            return "0";
        }

        // Trace the output and throw exception
	log.debug("Unexpected output: '" + output + "'");
        throw new CollectorException(
                "HCVHC0013E",
                COMMON_MESSAGE_CATALOG,
                "An error occurred when attempting to read the output from the following executable file: {0}.",
                new Object[] { VBS_SCRIPT + "\n" + output });
    }

    /**
     * This method is called by the executeV2 method. Any exceptions thrown by
     * this method will be caught and handled in the executeV2 method.
     * 
     * @return messages One or more messages containing data collected by the
     *         collector.
     * @throws Exception
     */
    public Message[] internalExecute() throws Exception {

        // Constant declarations.
        final int FILE_SYSTEM_PROTECTION = 0;
        // Values 0 to 2 are stored in registryValueType so the shared catch blocks know which
        // protection read failed.
        final int INTERNET_EMAIL_PROTECTION = 1;
        final int LOTUSNOTES_PROTECTION = 2;

	// These values are compared with the last byte of the schedule's Type value.
	final int CRON_DAILY = 1;
	final int CRON_WEEKLY = 2;
	final int CRON_MONTHLY = 3;
	final int CRON_CONTINUOUS = 4;
	final int LANDESK_INTEL_CONTINUOUS = 5;

	// Nullable variable for the live_update_continously in the table.
        Integer liveUpdateContinously;

	// RegistryKey object for the live update schedule
	String scheduleKey;

	// Nullable variable for the live_update_every_hour in the table.
	Integer liveUpdateEveryHour;

        // The absolute path to the s_install_directory.
        String s_install_path = null;

        // The version string of the Rtvscan.exe file.
        String nav_client_version = "";

        // The Live Update schedule type from the Type registry value.
        byte liveUpdateSchedType = 0;

        // The Live Update time in the format hh:mm.
        String liveUpdateTime = null;

        // The Live Update day of week in the ranges 1-7 with the remainder
        // 0.
        Integer liveUpdateDayOfWeek = null;

        // The Live Update day of month in the range 1-31.
        Integer liveUpdateDateOfMonth = null;

        // The virus definitions date.
        Timestamp lastVirusDefnUpdate = null;

        // The last virus scan date.
        Timestamp lastScanDate = null;

        // The file system auto protection is enabled status.
        String fileSystemAutoProtection = "0";

        // The other email auto protection is enabled status.
        String otherEmailAutoProtection = "0";

        // The lotus notes auto protection is enabled status.
        String lotusNotesAutoProtection = "0";

        // The autoprotection processs running status.
        String rtvscanRunning = "0";

        // The virus definitions watch process running status.
        String defWatchRunning = "0";

        // The Intel parent server address.
        String parentServer = "";

        // This String variable contains the name of the registry value being
        // accessed.
        String registryValue = "";

        // This variable identifies which autoprotection value is being
        // checked when a registry exception is thrown.
        int registryValueType = -1;

        // This String variable indicates the NAV version.
        String navMaj_ver;

        // This String variable contains the registry key path currently being
        // read.
        String registryKeyPath = null;

        // This String variable contains an error message.
        String error = "";

        // This Process object is used to get the version of the
        // Rtvscan.exe file.
        Process getFileVersionProcess = null;

        // These BufferedReader objects are used to get the output of the
        // version check script.
        BufferedReader br = null;
        BufferedReader err = null;

        // This String Array object is used to hold the row data from the
        // getTables method.
        Object row[] = null;

        // This RegistryKey object holds the registry key currently being
        // read.
        RegistryKey tempRegKey = null;

        // This variable stores the return of getSubKey.
        RegistryKey subKey = null;

        // Start building the message.

        entry(this, EXECUTE_METHOD_NAME);

        // Prepare the return objects.
        Message[] messages = new Message[TABLENAME.length];
        Vector[] columns = new Vector[TABLENAME.length];
        CollectorTable[] tables = getTables();

        // The following loop is used to prepare data structures that will be
        // filled in later on when the messages are actually constructed.
        for (int i = 0; i < TABLENAME.length; i++) {

            messages[i] = new Message(TABLENAME[i]);

            // Store the column names as the first row of the data.
            columns[i] = tables[i].getColumns();
            String metaData[] = new String[columns[i].size()];

            for (int j = 0; j < columns[i].size(); j++) {
                metaData[j] = ((CollectorTable.Column) columns[i].elementAt(j))
                        .getName();
            }

            // The first data row is the column names. Every early return hands back messages
            // holding only this header row.
            messages[i].getDataVector().addElement(metaData);
        }

	// Reset these variables to null:
	liveUpdateTime = null;
	liveUpdateDayOfWeek = null;
	liveUpdateDateOfMonth = null;
	liveUpdateContinously = null;
	liveUpdateEveryHour = null;

            // Checks the registry for the installation path.
	    RegistryKey navOrSavKey = null;
            log.debug("Trying to get SAV installation path.");
            try {

		// Try the SAV key
		boolean regKeyFound = false;
                Enumeration elements = null;
		try {
		    // The install location is looked up in this order: the SAV key, then the NAV key, then
		    // the NAVCE "Home Directory" value. The SAV and NAV keys are only enumerated, and
		    // InstallDir is not read from them, so s_install_path stays null and the subkey loop
		    // below supplies it.
		    navOrSavKey = new RegistryKey(is32Bit ? SAV_S_INSTALL_PATH_KEY : SAV_S_INSTALL_PATH_KEY_64);
		    elements = navOrSavKey.keyElements();
		    regKeyFound = true;
		    log.debug("Using registry key: " + (is32Bit ? SAV_S_INSTALL_PATH_KEY : SAV_S_INSTALL_PATH_KEY_64));
		} catch (NoSuchKeyException e) {
		    // Ignore
		}

		// Try the NAV key
		if (!regKeyFound) {
		    try {
			navOrSavKey = new RegistryKey(is32Bit ? NAV_S_INSTALL_PATH_KEY : NAV_S_INSTALL_PATH_KEY_64);
			elements = navOrSavKey.keyElements();
			regKeyFound = true;
			log.debug("Using registry key: " + (is32Bit ? NAV_S_INSTALL_PATH_KEY : NAV_S_INSTALL_PATH_KEY_64));
		    } catch (NoSuchKeyException e) {
			// Ignore
		    }
		}

		// Try to retrieve the Home Directory value from NAVCE key
		if (!regKeyFound) {
		    // If this key is also absent, NoSuchKeyException is caught below. The collector then
		    // logs the not-installed warning and returns only the header row.
		    navOrSavKey = new RegistryKey(is32Bit ? NAVCE_INSTALL_PATH_KEY : NAVCE_INSTALL_PATH_KEY_64);
		    s_install_path = navOrSavKey.getStringValue(NAVCE_INSTALL_PATH_KEY_VALUE);
		    regKeyFound = true;
		    log.debug("Using registry key: " + (is32Bit ? NAVCE_INSTALL_PATH_KEY : NAVCE_INSTALL_PATH_KEY_64));
		}

		// If we could not read the install directory from the registry then
		// we'll try to find it in a subkey of the found key
		if (s_install_path == null || s_install_path.trim().length() == 0) {
		    // When the NAVCE branch was taken, elements is null. An empty Home Directory value
		    // therefore ends here with HCVHC0013E rather than searching subkeys.
		    if (navOrSavKey == null || (elements == null || !elements.hasMoreElements())) {
			throw new CollectorException(
				"HCVHC0013E",
				COMMON_MESSAGE_CATALOG,
				"An error occurred when attempting to read the output from the following executable file: {0}.",
				new Object[] { "GetRegistrySubKeys.exe" });
		    }
		    // Subkeys are visited in enumeration order until one holds InstallDir. A subkey
		    // without it is skipped; only when none has it does NoSuchValueException reach the
		    // catch below, which treats it as not installed.
		    while (elements.hasMoreElements() && s_install_path == null) {
			String temp = (String) elements.nextElement();

			if ((subKey = navOrSavKey.getSubKey(temp)) == null) {
			    throw new CollectorException(
				    "HCVHC0013E",
				    COMMON_MESSAGE_CATALOG,
				    "An error occurred when attempting to read the output from the following executable file: {0}.",
				    new Object[] { "GetRegistrySubKeys.exe" });
			}
			try {
			    s_install_path = subKey
				    .getStringValue(S_INSTALL_PATH_KEY_VALUE);
			} catch (NoSuchValueException e) {
			    if (!elements.hasMoreElements()) {
				throw e;
			    }
			}
		    }
		}
		
                log.debug("SAV installation path: '" + s_install_path + "'");

                // The client version is read from the Rtvscan.exe file in the
                // installation folder by the script in the collector's
                // scripts folder.

                ClassLoader classloader = this.getClass().getClassLoader();
                String fullCollectorClassName;

                // The script folder is named after the collector name reported by the
                // CollectorClassLoader when that loader is used. checkProcessRunning always uses
                // the plain class name instead.
                if (classloader instanceof CollectorClassLoader) {
                    CollectorClassLoader collectorClassloader = (CollectorClassLoader) classloader;
                    fullCollectorClassName = collectorClassloader
                            .getCollectorClassName();
                } else {
                    fullCollectorClassName = this.getClass().getName();
                }

		log.debug("Trying to get rtvscan.exe file version using " + VBS_SCRIPT + ".");
                // Creates the command that is used to get the version of the
                // Rtvscan.exe file.
                try {
                    // The path is quoted because the install folder may contain spaces. The script
                    // path is relative to the process working directory.
                    String fileVersionCommand = "cscript /nologo .\\scripts\\"
                            + fullCollectorClassName + "\\" + VBS_SCRIPT
                            + " /FILEPATH:\"" + s_install_path + "\\"
                            + "Rtvscan.exe\"";

                    log.debug("About to execute: '" + fileVersionCommand + "'");

		    // This Runtime object facilitates invoking commands to the
		    // native operating system.
		    Runtime runtime = Runtime.getRuntime();

                    // Gets the version of the Rtvscan.exe file.
                    getFileVersionProcess = runtime.exec(fileVersionCommand);

                    // Stores the output of the getFileVersionProcess process.
                    br = new BufferedReader(new InputStreamReader(
                            getFileVersionProcess.getInputStream()));
                    err = new BufferedReader(new InputStreamReader(
                            getFileVersionProcess.getErrorStream()));
                    String e = null;
                    // Standard error is drained completely before the single stdout line is read.
                    // Any error text at all aborts the collection with HCVHC0018E.
                    while ((e = err.readLine()) != null) {
                        error = error + e;
                    }
                    if (error.length() > 0) {
			log.debug("Error message from " + VBS_SCRIPT + " is: '" + error + "'.");
			exit(this, EXECUTE_METHOD_NAME);
			throw new CollectorException(
				"HCVHC0018E",
				COMMON_MESSAGE_CATALOG,
				"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
				new Object[] { fileVersionCommand, error });
                    }
                } catch (IOException e) {
		    stackTrace(e, this, EXECUTE_METHOD_NAME);
                    
                    exit(this, EXECUTE_METHOD_NAME);
                    throw new CollectorException(
                            "HCVHC0012E",
                            COMMON_MESSAGE_CATALOG,
                            "An error occurred attempting to run the following executable file: {0}.",
                            new Object[] { VBS_SCRIPT });
                }

                // Extracts the nav_client_version.
                String defaultNavClientVersion = br.readLine();

		// Trace for success.
		log.debug("vbs input: '" + defaultNavClientVersion + "'");

                // Only the first stdout line is used. A line starting with "ERROR:" returns just
                // the header row with a warning. A line starting with "Input Error:" throws. An
                // empty or missing line throws HCVHC0013E. Any other text is taken verbatim as the
                // client version.
                if (defaultNavClientVersion != null && defaultNavClientVersion.trim().length() > 0) {

		    if(defaultNavClientVersion.startsWith("ERROR:")) {

			// Virus protection not running.
			logMessage(
				"HCVWA0102W",
				COLLECTOR_MESSAGE_CATALOG,
				"Neither Norton AntiVirus nor Symantec AntiVirus software is installed on this system.");
			return messages;

		    } else if (defaultNavClientVersion.startsWith("Input Error:")) {
			exit(this, EXECUTE_METHOD_NAME);
			throw new CollectorException(
				"HCVHC0012E",
				COMMON_MESSAGE_CATALOG,
				"An error occurred attempting to run the following executable file: {0}.",
				new Object[] { VBS_SCRIPT });

		    }

		    nav_client_version = defaultNavClientVersion;
		    log.info("s_install_path is '" + s_install_path + "'");
                    log.debug("nav_client_version is '" + nav_client_version + "'");
		} else {
                    log.debug("No output from version check.");

                    // Trace the output and throw exception
                    throw new CollectorException(
                            "HCVHC0013E",
			    COMMON_MESSAGE_CATALOG,
			    "An error occurred when attempting to read the output from the following executable file: {0}.",
			    new Object[] { VBS_SCRIPT });
		}

            } catch (NoSuchKeyException e) {
		// Most likely save/nav is not installed properly on this system.
		logMessage(
			"HCVWA0102W",
			COLLECTOR_MESSAGE_CATALOG,
			"Neither Norton AntiVirus nor Symantec AntiVirus software is installed on this system.");
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		exit(this, EXECUTE_METHOD_NAME);
		return messages;
                
            } catch (NoSuchValueException e) {
		// Most likely save/nav is not installed properly on this system.
		logMessage(
			"HCVWA0102W",
			COLLECTOR_MESSAGE_CATALOG,
			"Neither Norton AntiVirus nor Symantec AntiVirus software is installed on this system.");
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		exit(this, EXECUTE_METHOD_NAME);
		return messages;

            } catch (RegistryException e) {

		logMessage(
			"HCVHC0054W",
			COMMON_MESSAGE_CATALOG,
			"An error occurred while obtaining the {0} information from the registry.",
			new Object[] { "NAV_CLIENT_VERSION" });
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		exit(this, EXECUTE_METHOD_NAME);
		// The registry exception is rewrapped with the same message key, catalog and parameters,
		// so executeV2 reports it as a CollectorException.
		throw new CollectorException(e.getMessageKey(), e
			.getMessageCatalog(), e.getMessage(),
			e.getMessageParameters());
	    } finally {
                // The reader, the error reader and the process are released here on every path out
                // of the lookup, including the early returns. Failures while closing are ignored.
                try {
		    // Closes all the open resources and their streams.
		    if (br != null) {
			br.close();
		    }
		    if (err != null) {
			err.close();
		    }
		    if (getFileVersionProcess != null) {
			getFileVersionProcess.destroy();
		    }
        	} catch (Exception e) {
		    // Flushes exceptions that might occur here.
		}
	    }

	    // Get the major NAV version number.
	    // If exception occured while we try to get NAV version, it's default as
	    // 8.0
            if (nav_client_version == null) {
                navMaj_ver = "8.0";
            } else {
                // This text is the version exactly as printed by the script.
                navMaj_ver = nav_client_version;
            }

            try {

                // All three protection reads share one try block. If one read throws, the reads
                // after it are skipped and keep their initial "0". registryValueType records which
                // read was in progress, so the catch blocks reset the right flag and log the right
                // key.
                registryKeyPath = "";
                    // File System AutoProtection Enabled.
                registryValueType = FILE_SYSTEM_PROTECTION;
                registryValue = FILES_PROTECTION_KEY_VALUE;
                // navMaj_ver holds the whole version text, so any version beginning with "11"
                // selects the version 11 keys, for example "11.0.6005".
                if (navMaj_ver.startsWith("11")) {
                    registryKeyPath = is32Bit ? FILES_PROTECTION_KEY_11
                            : FILES_PROTECTION_KEY_11_64;
                } else {
                    registryKeyPath = is32Bit ? FILES_PROTECTION_KEY
                            : FILES_PROTECTION_KEY_64;
		}
		fileSystemAutoProtection = whetherOnOff(registryKeyPath,
			FILES_PROTECTION_KEY_VALUE);

                // Email AutoProtection Enabled.
                registryValueType = INTERNET_EMAIL_PROTECTION;
                registryValue = OTHER_EMAIL_PROTECT_KEY_VALUE;
                if (navMaj_ver.startsWith("11")) {
                    registryKeyPath = is32Bit ? OTHER_EMAIL_PROTECT_KEY_11
                            : OTHER_EMAIL_PROTECT_KEY_11_64;
                } else {
                    registryKeyPath = is32Bit ? OTHER_EMAIL_PROTECT_KEY
                            : OTHER_EMAIL_PROTECT_KEY_64;
		}
		otherEmailAutoProtection = whetherOnOff(registryKeyPath,
			OTHER_EMAIL_PROTECT_KEY_VALUE);

                // Lotus Notes AutoProtection Enabled.
                registryValueType = LOTUSNOTES_PROTECTION;
                registryValue = LOTUSNOTES_PROTECT_KEY_VALUE;
                if (navMaj_ver.startsWith("11")) {
                    registryKeyPath = is32Bit ? LOTUSNOTES_PROTECT_KEY_11
                            : LOTUSNOTES_PROTECT_KEY_11_64;
                } else {
                    registryKeyPath = is32Bit ? LOTUSNOTES_PROTECT_KEY
                            : LOTUSNOTES_PROTECT_KEY_64;
		}
		lotusNotesAutoProtection = whetherOnOff(registryKeyPath,
			LOTUSNOTES_PROTECT_KEY_VALUE);

	    } catch (NoSuchKeyException e) {

		if(registryValueType == FILE_SYSTEM_PROTECTION) {
		    logMessage(
			    "HCVWA0100W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry key {0} was not found in the Windows registry.",
			    new Object[] { registryKeyPath });
		    fileSystemAutoProtection = "0";
		} else if(registryValueType == INTERNET_EMAIL_PROTECTION) {
		    logMessage(
			    "HCVWA0100W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry key {0} was not found in the Windows registry.",
			    new Object[] { registryKeyPath });
		    otherEmailAutoProtection = "0";
		} else if(registryValueType == LOTUSNOTES_PROTECTION) {
		    logMessage(
			    "HCVWA0100W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry key {0} was not found in the Windows registry.",
			    new Object[] { registryKeyPath });
		    lotusNotesAutoProtection = "0";
		} else {
		    throw new Exception(); // Impossible to be here.
		}

	    } catch (NoSuchValueException e) {
		if(registryValueType == FILE_SYSTEM_PROTECTION) {
		    logMessage(
			    "HCVWA0101W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry value {0} does not exist for the key {1} in the Windows registry.",
			    new Object[] { registryValue, registryKeyPath });
		    fileSystemAutoProtection = "0";
		} else if(registryValueType == INTERNET_EMAIL_PROTECTION) {
		    logMessage(
			    "HCVWA0101W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry value {0} does not exist for the key {1} in the Windows registry.",
			    new Object[] { registryValue, registryKeyPath });
		    otherEmailAutoProtection = "0";
		} else if(registryValueType == LOTUSNOTES_PROTECTION) {
		    logMessage(
			    "HCVWA0101W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry value {0} does not exist for the key {1} in the Windows registry.",
			    new Object[] { registryValue, registryKeyPath });
		    lotusNotesAutoProtection = "0";
		} else {
		    throw new Exception(); // Impossible to be here.
		}

	    } catch (RegistryException e) {
		if(registryValueType == FILE_SYSTEM_PROTECTION) {
		    logMessage(
			    "HCVHC0054W",
			    COMMON_MESSAGE_CATALOG,
			    "An error occurred while obtaining the {0} information from the registry.",
			    new Object[] { "FILE_SYSTEM_PROTECT_KEY" });
		    fileSystemAutoProtection = "0";
		} else if(registryValueType == INTERNET_EMAIL_PROTECTION) {
		    logMessage(
			    "HCVHC0054W",
			    COMMON_MESSAGE_CATALOG,
			    "An error occurred while obtaining the {0} information from the registry.",
			    new Object[] { "OTHER_EMAIL_PROTECT_KEY" });
		    otherEmailAutoProtection = "0";
		} else if(registryValueType == LOTUSNOTES_PROTECTION) {
		    logMessage(
			    "HCVHC0054W",
			    COMMON_MESSAGE_CATALOG,
			    "An error occurred while obtaining the {0} information from the registry.",
			    new Object[] { "LOTUSNOTES_PROTECT_KEY" });
		    lotusNotesAutoProtection = "0";
		} else {
		    throw new Exception(); // Impossible to be here.
		}
	    }

            log.info("fileSystemAutoProtection = " + fileSystemAutoProtection);
            log.info("internetEmailProtection = " + otherEmailAutoProtection);
            log.info("lotusNotesProtection = " + lotusNotesAutoProtection);

            // Checks to see if the Norton Antivirus Auto Protect service is
            // running.
            try {
                // An IOException from any process check becomes HCVHC0013E. A CollectorException
                // from checkProcessRunning passes through unchanged and also ends the collection.
                rtvscanRunning = checkProcessRunning("Rtvscan.exe");
                defWatchRunning = checkProcessRunning("DefWatch.exe");

		// If virus definitions update process is not running with Symantec Endpoint Protection,
		// we need to check Symantec Endpoint Protection Live Update process is running.
		if("0".equals(defWatchRunning) && navMaj_ver.startsWith("11")) {
		    log.debug("Checking whether Symantec Endpoint Protection Live Update is running.");
		    defWatchRunning = checkProcessRunning("LUALL.EXE");
		}
            } catch (IOException e) {
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		exit(this, EXECUTE_METHOD_NAME);
		throw new CollectorException(
			"HCVHC0013E",
			COMMON_MESSAGE_CATALOG,
			"An error occurred when attempting to read the output from the following executable file: {0}.",
			new Object[] { VBS_SCRIPT });
	    }

	    scheduleKey = is32Bit ? LIVE_UPDATE_KEY : LIVE_UPDATE_KEY_64;

	    // Get the Live update schedule
	    try {
		String scheduleValue = null;

		if(navMaj_ver.startsWith("11")) {
		    scheduleKey = is32Bit ? LIVE_UPDATE_KEY_11 : LIVE_UPDATE_KEY_11_64;
		}
		tempRegKey = new RegistryKey(scheduleKey);

		// First determine whether Live Update is enabled.
		tempRegKey.getValue(LIVE_UPDATE_ENABLED_KEY_VALUE);
		String enabled = tempRegKey.getStringValue(LIVE_UPDATE_ENABLED_KEY_VALUE);
		log.info("Schedule update enabled: '"
			+ enabled + "'");

		// Any occurrence of the character '1' anywhere in the Enabled text counts as enabled. For
		// example, "0x00000001" is enabled and "0x00000000" is not.
		if (enabled.indexOf("1") != -1) {

		    tempRegKey.getValue(LIVE_UPDATE_KEY_VALUE);
		    tempRegKey = new RegistryKey(scheduleKey);
		    byte[] liveUpdateSchedTypeArray = tempRegKey
		    .getValue(LIVE_UPDATE_KEY_VALUE)
		    .getByteData();
		    try {
			// Only the last byte of the binary Type value is compared with the CRON_ constants. An
			// empty array gives 0, which falls to the default branch and leaves every schedule
			// column null.
			liveUpdateSchedType = liveUpdateSchedTypeArray[liveUpdateSchedTypeArray.length - 1];
			log.info("Type is '" + liveUpdateSchedType + "'");
		    } catch (ArrayIndexOutOfBoundsException aie) {
			liveUpdateSchedType = 0;
		    }

		    switch (liveUpdateSchedType) {
		    // Daily
		    case CRON_DAILY:

			// gets Live Update Time.
			liveUpdateTime = getMinOfDay(tempRegKey);
			liveUpdateDayOfWeek = null;
			liveUpdateDateOfMonth = null;
			liveUpdateContinously = null;
			liveUpdateEveryHour = null;
			break;

		    // Weekly
		    case CRON_WEEKLY:

			scheduleValue = tempRegKey.getStringValue("DayOfWeek");

			log.info("DayOfWeek is '"
				+ scheduleValue + "'");
			try {
			    // Only the last character of DayOfWeek is parsed, as one decimal digit. For
			    // example, "0x00000003" gives 3. A last character that is not a digit throws
			    // NumberFormatException, which escapes the registry catch blocks.
			    liveUpdateDayOfWeek = Integer.parseInt(scheduleValue.substring(scheduleValue.length()-1));
			} catch (ArrayIndexOutOfBoundsException aie) {
			    liveUpdateDayOfWeek = 0;
			}
			log.info("DayOfWeek is '" + liveUpdateDayOfWeek + "'");

			liveUpdateTime = getMinOfDay(tempRegKey);

			liveUpdateDateOfMonth = null;
			liveUpdateContinously = null;
			liveUpdateEveryHour = null;
			break;

		    // Montyly
		    case CRON_MONTHLY:

			// Gets the day of the month in hexa code.
			scheduleValue = tempRegKey.getStringValue("DayOfMonth");
			// The day of month is the hex text after the last 'x'. For example, "0x0000000f" gives
			// 15.
			int dayOfMonth = Integer.parseInt(scheduleValue.substring(scheduleValue.lastIndexOf('x')+1), 16);

			// gets Live Update Time.
			liveUpdateTime = getMinOfDay(tempRegKey);
			liveUpdateDayOfWeek = null;
			liveUpdateDateOfMonth = new Integer(dayOfMonth);
			liveUpdateContinously = null;
			liveUpdateEveryHour = null;
			break;

			// Every Hour.
		    case CRON_CONTINUOUS:

			// Gets the frequency interval of minutes in hexa
			// code.
			scheduleValue = tempRegKey
			.getStringValue("FrequencyInterval");
			// FrequencyInterval is hex minutes, converted to whole hours by integer division. For
			// example, "0x000000b4" = 180 gives 3, 90 gives 1, and anything under 60 gives 0.
			int frequencyInterval = Integer
			.parseInt(
				scheduleValue
				.substring(scheduleValue
					.lastIndexOf('x') + 1),
					16) / 60;

			liveUpdateTime = null;
			liveUpdateDayOfWeek = null;
			liveUpdateDateOfMonth = null;
			liveUpdateContinously = null;
			liveUpdateEveryHour = new Integer(frequencyInterval);
			break;

			// Continuous Update.
		    case LANDESK_INTEL_CONTINUOUS:

			liveUpdateTime = null;
			liveUpdateDayOfWeek = null;
			liveUpdateDateOfMonth = null;
			liveUpdateContinously = new Integer(1);
			liveUpdateEveryHour = null;
			break;

		    default:
			liveUpdateTime = null;
			liveUpdateDayOfWeek = null;
			liveUpdateDateOfMonth = null;
			liveUpdateContinously = null;
			liveUpdateEveryHour = null;
		    }
		} else {

		    // Live Update is not enabled.
		    liveUpdateTime = null;
		    liveUpdateDayOfWeek = null;
		    liveUpdateDateOfMonth = null;
		    liveUpdateContinously = null;
		    liveUpdateEveryHour = null;
		}

	    } catch (NoSuchKeyException e) {

		// Any registry failure on the schedule leaves all five schedule columns null, and the rest
		// of the row is still collected.
		logMessage(
			"HCVWA0100W",
			COLLECTOR_MESSAGE_CATALOG,
			"Registry key {0} was not found in the Windows registry.",
			new Object[] { scheduleKey });
		liveUpdateTime = null;
		liveUpdateDayOfWeek = null;
		liveUpdateDateOfMonth = null;
		liveUpdateContinously = null;
		liveUpdateEveryHour = null;

	    } catch (NoSuchValueException e) {
		logMessage(
			"HCVWA0101W",
			COLLECTOR_MESSAGE_CATALOG,
			"Registry value {0} does not exist for the key {1} in the Windows registry.",
			new Object[] { "Type", scheduleKey });
		liveUpdateTime = null;
		liveUpdateDayOfWeek = null;
		liveUpdateDateOfMonth = null;
		liveUpdateContinously = null;
		liveUpdateEveryHour = null;

	    } catch (RegistryException e) {
		logMessage(
			"HCVHC0054W",
			COMMON_MESSAGE_CATALOG,
			"An error occurred while obtaining the {0} information from the registry.",
			new Object[] { "LIVE_UPDATE_SCHEDULE" });
		liveUpdateTime = null;
		liveUpdateDayOfWeek = null;
		liveUpdateDateOfMonth = null;
		liveUpdateContinously = null;
		liveUpdateEveryHour = null;
	    }
	    log.info("liveupdate sched is  " + liveUpdateTime);

	    // Determine what major version of NAV is installed.
	    String majorVersion = nav_client_version.substring(0, 1);
	    // majorVersion above is only the first character of the version text. nav_client_version
	    // is never empty here, because an empty version line ends the method earlier. "5" selects
	    // the V5 keys and layout. Every other value, including "1" from an "11..." version, takes
	    // the later-version branch.
	    String systemTime = null;

	    try {

		// Get Virus definicions update date
		tempRegKey = null;

		// If the major version of NAV installed is NAV V5.0
		if (majorVersion.equals("5")) {

		    registryKeyPath = is32Bit ? V5_VIRUS_DEFN_UPDATE_KEY
			    : V5_VIRUS_DEFN_UPDATE_KEY_64;

		    // Connect to the Norton antivirus Virus Def Update
		    // Folder of the Windows Registry.
		    tempRegKey = new RegistryKey(registryKeyPath);

		    // Get the SystemTime(Virus Def Update).
		    registryValue = V5_VIRUS_DEFN_UPDATE_KEY_VALUE;
		    systemTime = tempRegKey
		    .getStringValue(registryValue);
		} else {

		    // The major version of NAV installed is NAV V6+

		    registryKeyPath = is32Bit ? VIRUS_DEFN_UPDATE_KEY
			    : VIRUS_DEFN_UPDATE_KEY_64;

		    // Version 11 overrides the later-version key; version 5 never reaches this branch.
		    if (navMaj_ver.startsWith("11")) {
			registryKeyPath = is32Bit ? VIRUS_DEFN_UPDATE_KEY_11
				: VIRUS_DEFN_UPDATE_KEY_11_64;
		    }
		    // Connect to the Norton antivirus Virus Def Update
		    // Folder of the Windows Registry.
		    tempRegKey = new RegistryKey(registryKeyPath);

		    // Get the Pattern File Date(Virus Def Update).
		    registryValue = VIRUS_DEFN_UPDATE_KEY_VALUE;
		    systemTime = tempRegKey
		    .getStringValue(registryValue);
		}

		log.info("Virus defitionions update date from registry : "
			+ systemTime);

		// For major version 5 the stored value is a fixed-layout text of two-digit hex bytes, each
		// followed by one separator character. Each field is a pair of bytes with the low byte
		// first, so the two pairs are swapped before parsing. Bytes 4 and 5 are skipped. For
		// example, "d3,07,05,00,03,00,0e,00" gives year 0x07d3 = 2003, month 0x0005 = 5 (May, so
		// 4 for GregorianCalendar, whose months start at 0) and day 0x000e = 14, at midnight local time.
		// The text must be at least 23 characters long. A shorter or non-hex value throws an
		// unchecked exception that none of the catch blocks below handle, so it ends the whole
		// collection in executeV2.
		if (majorVersion.equals("5")) {

		    // This different version always shows the date in a 4
		    // thirty two bits word, so we use different programming
		    // strategy.
		    String day = systemTime.substring(21, 23)
		    + systemTime.substring(18, 20);
		    int aday = Integer.parseInt(day, 16);

		    // The month of the Virus definitions date. The month is
		    // from 1 to 12, so 1 is taken off for GregorianCalendar.
		    String month = systemTime.substring(9, 11)
		    + systemTime.substring(6, 8);
		    int amonth = Integer.parseInt(month, 16) - 1;

		    // The year of the Virus definitions update time.
		    String year = systemTime.substring(3, 5)
		    + systemTime.substring(0, 2);
		    int ayear = Integer.parseInt(year, 16);

		    // 0 represents midnight of the correct day.
		    lastVirusDefnUpdate = new Timestamp(
			    new GregorianCalendar(ayear, amonth, aday)
			    .getTime().getTime());
		    log.info("last_virus_defn_update "
			    + lastVirusDefnUpdate);

		} else {

		    // For later versions the value holds six two-digit hex fields, each followed by one
		    // separator character: year since 1970, zero-based month, day, hour, minute and
		    // second. For example, "21,05,0e,0a,1e,00" gives 0x21 + 1970 = 2003, June 14, 10:30:00
		    // local time. At least 17 characters are required. Malformed text escapes the registry
		    // catch blocks and ends the collection.
		    int ayear = Integer.parseInt(systemTime.substring(0, 2),
			    16);

		    // The year starts from 1970.
		    ayear += 1970;

		    // The month of the Virus definitions date. The month is
		    // from 0
		    // to 11!!!, not 1 to 12.
		    int amonth = Integer.parseInt(systemTime.substring(3,
			    5), 16);
		    // The day of the Virus definitions date.
		    int aday = Integer.parseInt(systemTime.substring(6, 8),
			    16);
		    // The hour of the update.
		    int ahour = Integer.parseInt(systemTime.substring(9,
			    11), 16);
		    // The minute of the update.
		    int amin = Integer.parseInt(systemTime
			    .substring(12, 14), 16);
		    // The second of the update.
		    int asec = Integer.parseInt(systemTime
			    .substring(15, 17), 16);

		    lastVirusDefnUpdate = new Timestamp(
			    new GregorianCalendar(ayear, amonth, aday, ahour,
				    amin, asec).getTime().getTime());
		    log.info("last_virus_defn_update "
			    + lastVirusDefnUpdate);
		}

	    } catch (NoSuchKeyException e) {
		logMessage(
			"HCVWA0100W",
			COLLECTOR_MESSAGE_CATALOG,
			"Registry key {0} was not found in the Windows registry.",
			new Object[] { registryKeyPath });
		lastVirusDefnUpdate = null;

	    } catch (NoSuchValueException e) {
		logMessage(
			"HCVWA0101W",
			COLLECTOR_MESSAGE_CATALOG,
			"Registry value {0} does not exist for the key {1} in the Windows registry.",
			new Object[] { registryValue,
				registryKeyPath });
		lastVirusDefnUpdate = null;

	    } catch (RegistryException e) {
		logMessage(
			"HCVHC0054W",
			COMMON_MESSAGE_CATALOG,
			"An error occurred while obtaining the {0} information from the registry.",
			new Object[] { "LAST_VIRUS_DEFN_UPDATE" });
		// Unlike the other registry reads, a general registry failure on the definitions date is
		// not turned into a null column. It is rethrown, so executeV2 returns only error messages
		// and no data row.
		throw new CollectorException(e.getMessageKey(), e
			.getMessageCatalog(), e.getMessage(),
			e.getMessageParameters());
            }

            try {

                // Get the Last Scan Date
                if (majorVersion.equals("5")) {

                    registryKeyPath = is32Bit ? V5_LAST_SCAN_DATE_KEY
                            : V5_LAST_SCAN_DATE_KEY_64;
                } else {

                    registryKeyPath = is32Bit ? LAST_SCAN_DATE_KEY
                            : LAST_SCAN_DATE_KEY_64;

                    if (navMaj_ver.startsWith("11")) {
                        registryKeyPath = is32Bit ? LAST_SCAN_DATE_KEY_11
                                : LAST_SCAN_DATE_KEY_11_64;
                    }
		}

		// Connect to the Norton antivirus Last Scan Folder of the
		// Windows Registry.
		tempRegKey = new RegistryKey(registryKeyPath);

                // Get the Last Scan Date in the previous calendar date
                // format
                if (majorVersion.equals("5")) {

                    registryValue = V5_LAST_SCAN_DATE_KEY_VALUE;
                } else {

                    registryValue = LAST_SCAN_DATE_KEY_VALUE;
                }
		systemTime = tempRegKey.getStringValue(registryValue);

		log.debug("Last scan date from registry: "
			+ systemTime);

                // This uses the same two layouts as the virus definition date above, so the worked
                // examples there apply here. The only differences are the key and the value that
                // are read.
                if (majorVersion.equals("5")) {

		    // This different version always shows the date in a 4
		    // thirty two bits word, so we use different programming
		    // strategy.

		    // The day of the scan
		    String day = systemTime.substring(21, 23)
			    + systemTime.substring(18, 20);
		    int aday = Integer.parseInt(day, 16);
		    // The month of the scan. Note! 1 is January, 12 is
		    // December
		    String month = systemTime.substring(9, 11)
			    + systemTime.substring(6, 8);
		    int amonth = Integer.parseInt(month, 16) - 1;
		    // The year of the scan
		    String year = systemTime.substring(3, 5)
			    + systemTime.substring(0, 2);
		    int ayear = Integer.parseInt(year, 16);

		    lastScanDate = new Timestamp(new GregorianCalendar(
			    ayear, amonth, aday).getTime().getTime());

		    log.info("last_scan_date " + lastScanDate);
                } else {

                    int ayear = Integer.parseInt(systemTime
			    .substring(0, 2), 16);

		    // The year starts from 1970.
		    ayear += 1970;

		    // The month of the scan. The month is
		    // from 0
		    // to 11!!!, not 1 to 12.
                    int amonth = Integer.parseInt(systemTime.substring(3,
                            5), 16);
                    // The day of the scan.
                    int aday = Integer.parseInt(systemTime.substring(6, 8),
                            16);
                    // The hour of the scan.
                    int ahour = Integer.parseInt(systemTime.substring(9,
                            11), 16);
                    // The minute of the scan.
                    int amin = Integer.parseInt(systemTime
                            .substring(12, 14), 16);
                    // The second of the scan.
                    int asec = Integer.parseInt(systemTime
                            .substring(15, 17), 16);

                    lastScanDate = new Timestamp(new GregorianCalendar(
                            ayear, amonth, aday, ahour, amin, asec)
                            .getTime().getTime());

                    log.info("last_scan_date " + lastScanDate);
                }

	    } catch (NoSuchKeyException e) {
		logMessage(
			"HCVWA0100W",
			COLLECTOR_MESSAGE_CATALOG,
			"Registry key {0} was not found in the Windows registry.",
			new Object[] { registryKeyPath });
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		// This exception occurs if the last scan date is not set.
		lastScanDate = null;

	    } catch (NoSuchValueException e) {
		logMessage(
			"HCVWA0101W",
			COLLECTOR_MESSAGE_CATALOG,
			"Registry value {0} does not exist for the key {1} in the Windows registry.",
			new Object[] { registryValue, registryKeyPath });
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		// This exception occurs if the last scan date is not set.
		lastScanDate = null;

	    } catch (RegistryException e) {
		logMessage(
			"HCVHC0054W",
			COMMON_MESSAGE_CATALOG,
			"An error occurred while obtaining the {0} information from the registry.",
			new Object[] { "LAST_SCAN_DATE" });
		// A failure on the last scan date is logged and the column is set to null; collection
		// continues.
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		// Sets to null to indicate that the last scan date cannot
		// be obtained.
		lastScanDate = null;
            }

            try {

                // Get the RegistryKey for the Parent server from Window
                // Registry.
                registryKeyPath = is32Bit ? PARENT_SERVER : PARENT_SERVER_64;
                registryValue = PARENT_SERVER_VALUE;

                // Version 11 reads the server address from Sylink.xml in the install folder
                // instead of the registry. That path raises no registry exceptions, so the catch
                // blocks below log warnings only for older versions.
                if (navMaj_ver.startsWith("11")) {
                    parentServer = getParentServerV11(s_install_path);
                } else {
                    // Parent server IP address is used for sites using older
                    // client such as
                    // NAV 9 & NAVCE.
                    // Connect to the Norton antivirus Server of the Windows
                    // Registry.
                    tempRegKey = new RegistryKey(registryKeyPath);

                    // gets the Parent server(NAV Server) from the Window
                    // Registry
                    parentServer = tempRegKey.getStringValue(registryValue);
                }
	    } catch (NoSuchKeyException e) {
		if (!navMaj_ver.startsWith("11")) {
		    logMessage(
			    "HCVWA0100W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry key {0} was not found in the Windows registry.",
			    new Object[] { registryKeyPath });
                }
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		// This exception occurs if this machine is not registered to
                // any server.
                parentServer = null;

	    } catch (NoSuchValueException e) {
		if (!navMaj_ver.startsWith("11")) {
		    logMessage(
			    "HCVWA0101W",
			    COLLECTOR_MESSAGE_CATALOG,
			    "Registry value {0} does not exist for the key {1} in the Windows registry.",
			    new Object[] { registryValue, registryKeyPath });
                }
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		// This exception occurs if this machine is not registered to
                // any server.
                parentServer = null;

	    } catch (RegistryException e) {
		if (!navMaj_ver.startsWith("11")) {
		    logMessage(
			    "HCVHC0054W",
			    COMMON_MESSAGE_CATALOG,
			    "An error occurred while obtaining the {0} information from the registry.",
			    new Object[] { "PARENT_SERVER" });
                }
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		// Sets to null to indicate that the parent server cannot
		// be obtained.
		parentServer = null;
            }

            // Row positions must follow the column order in TABLE_DEFINITION. The row length comes
            // from the column count, which is 14.
            row = new Object[columns[0].size()];
            row[0] = nav_client_version;
            row[1] = liveUpdateTime;
            row[2] = liveUpdateDayOfWeek;
            row[3] = liveUpdateDateOfMonth;
            row[4] = lastVirusDefnUpdate;
            row[5] = lastScanDate;
            row[6] = fileSystemAutoProtection;
            row[7] = otherEmailAutoProtection;
            row[8] = lotusNotesAutoProtection;
            row[9] = rtvscanRunning;
            row[10] = defWatchRunning;
            row[11] = parentServer;
            row[12] = liveUpdateContinously;
            row[13] = liveUpdateEveryHour;

            // The data row is appended after the header row, so the table message always holds the
            // header followed by exactly one row.
            messages[0].getDataVector().addElement(row);

        return messages;
    }

    /**
     * This method is called to make the collector perform its function. This
     * collector calls the internalExecute() method that performs the actual
     * work and catches any thrown exceptions.
     * 
     * @return The list of messages containing data produced by this collector.
     */
    public Message[] executeV2() {
        Message[] messages;

	// Trace for help resolving problems.
	log.setAppendToStdout(true);
	log.logCollectorEntryInformation();

        try {
            // A CollectorException yields its own error messages. Any other exception yields
            // generic error messages built from it, and in both cases no data row is returned.
            messages = internalExecute();
	} catch (CollectorException e) {
	    // Returning here skips the exit trace and the result logging.
	    return e.getErrorMessages(this);
        } catch (Exception e) {
	    // Catch any uncaught exceptions here and write stack trace.
	    stackTrace(e, this, "executeV2()");
            exit(this, "executeV2()");
            return CollectorException.createErrorMessagesFromException(this, e);
        }
        exit(this, "executeV2()");

	// Trace for success.
	log.logResultMessages(messages);
        return messages;
    }

    /**
     * Reads the Sylink.xml file to find out the value of the parent/master
     * server.
     * 
     * @param installPath
     *            the scan engine installation folder
     * @return the value of the parent/master server, or null if not found.
     */
    private String getParentServerV11(final String installPath) {
	// Returns the lowercase address from Sylink.xml, or null when no suitable tag is found. A
	// missing or unreadable file is logged inside readWholeFile and yields empty content, so the
	// result is null.
	entry(this, "getParentServerV11");

	File sylinkFile = null;
	String parentServerAddress = "";

	// Obtains the sylink.xml file path
	String sylinkFilePath = installPath + File.separator
		+ "Sylink.xml";
        
	try {
	    // Creates the File object.
	    sylinkFile = new File(sylinkFilePath);

	    // Reads all the whole file with UTF-8 encoding because Sylink.xml
	    // usually uses UTF-8
	    String sylinkFileContent = readWholeFile(sylinkFile, "UTF-8");

	    // Get the parsed host name and return the parsed value.
	    parentServerAddress = getParentServerAddress(sylinkFileContent);

	} catch (CharConversionException e) {
	    // If the file encoding is not UTF-8,
	    // we are going to reading it with no encoding setting,
	    // since this may cause encoding error.
	    stackTrace(e, this, "getParentServerV11");
	    String sylinkFileContent = null;

	    try {
		// The retry reads with the platform default encoding. If that also fails, the address is
		// searched in an empty string, which gives null.
		sylinkFileContent = readWholeFile(new File(sylinkFilePath), null);

		// Get the parsed host name and return the parsed value.
		parentServerAddress = getParentServerAddress(sylinkFileContent);

	    } catch (CharConversionException ee) {
		stackTrace(ee, this, "getParentServerV11");
		parentServerAddress = getParentServerAddress("");
	    }

	}

	exit(this, "getParentServerV11");
	return parentServerAddress;
    }

    /**
     * Parses the parent server tag in the Sylink.xml file.
     * 
     * @param sylinkFileContent
     *            the string with the content of the whole XML file
     * @return the host name if found in loweres, or null if the tag is not
     *         present
     */
    private String getParentServerAddress(final String sylinkFileContent) {
	entry(this, "getParentServerAddress");

	String searchedhostName = null;
	// The whole text is lowercased, so tags and attributes match in any case, and the returned
	// address is always lowercase. For example, `<Server Address="HostA"` gives "hosta".
	String sylinkFileContentLowers = sylinkFileContent.toLowerCase();

	// server tag with value delimiter.
	String serverTag = "<server";

	// The index variables are used to move the cursor
	// between different positions of the string.
	// searchedIndex marks the start index.
	// ltIndex marks the index where '<server' was found.
	int searchedIndex = 0;
	int ltIndex = 0;

	// Search through all the content of the file.
	searchedIndex = 0;

	// A "<server" match counts only when a whitespace character follows it, so "<server>" and
	// "<servers" are skipped. The address=" search starts at that tag but is not limited to it, so
	// it may find the attribute in a later element.
	while (searchedhostName == null) {

	    // Search for the first opening tag of the <server...> entry.
	    ltIndex = sylinkFileContentLowers.indexOf(serverTag,
	    	searchedIndex);

	    // If <server was not found any longer...
	    if (ltIndex == -1) {
		// Stop the loop.
		break;
	    }

	    // Move the index after that tag.
	    searchedIndex = ltIndex + serverTag.length();

	    // Special case: We need to detect that the whitespace char follows.
	    if (searchedIndex < sylinkFileContentLowers.length()
	    	&& Character.isWhitespace(sylinkFileContentLowers
	    		.charAt(searchedIndex))) {

		String addressSearchTag = "address=\"";

		// Start searching since the < sign.
		int addressTagIndex = sylinkFileContentLowers.indexOf(
			addressSearchTag, ltIndex);

		// If there was no occurrence of address=" then something is
		// missing, so we will not further process remaining part of the
		// XML.
		if (addressTagIndex == -1 || addressTagIndex + addressSearchTag.length() + 1 >= sylinkFileContentLowers
			.length()) {

		    // The scan stops when fewer than two characters follow the opening quote of address=".
		    break;
		}

		// The index now moves to the character right next to the
		// address tag.
		int valueIndex = addressTagIndex + addressSearchTag.length();

		// Search for the closing quote.
		int closeTagIndex = sylinkFileContentLowers.indexOf("\"",
			valueIndex);

		// If there was no occurrence of the closing quote, then something
		// is missing, so we will not further process remaining part of
		// the XML
		if (closeTagIndex == -1) {
		    // An empty value, address="", is returned as "" rather than null.
		    break;
		}

		// copies the string from the character next to address=" (which
		// is represented by valueIndex) to up and until just before the
		// closeTagIndex.
		String value = sylinkFileContentLowers.substring(valueIndex,
			closeTagIndex);

		// Stores the found value, which ends the loop.
		searchedhostName = value;

	    }

	}

	if (searchedhostName == null) {
	    log.debug("Cannot find the server address in the Sylink.xml file");
	}

	exit(this, "getParentServerAddress");

	return searchedhostName;

    }

    private String readWholeFile(final File iFileToRead, final String iEncoding)
    	throws CharConversionException {

	// The stringbuf variable will collect whole file into itself.
	StringBuffer stringBuf = new StringBuffer();

	// The br variable is the plain stream reader used for reading the file
	// line by line.
	BufferedReader br = null;
	FileInputStream fis = null;

	// This variable contains a single line of the whole file.
	String line = null;

	try {
	    // Opens the file stream.
	    fis = new FileInputStream(iFileToRead);

	    // Creates the InputStreamReader.
	    try {
		// A null encoding means the platform default; an unsupported name also falls back to the
		// default.
		if(iEncoding != null) {
		    log.debug("Trying to read file in '" + iEncoding + "' encoding: " + iFileToRead);
		    br = new BufferedReader(new InputStreamReader(fis, iEncoding));
		} else {
		    br = new BufferedReader(new InputStreamReader(fis));
		}
	    } catch (UnsupportedEncodingException e) {
		// Continue with default encoding if the desired encoding is not
		// supported.
		log.debug("Falling back to the default encoding.");
		br = new BufferedReader(new InputStreamReader(fis));
	    }

	    // Loops for each line. If there is nothing left to read, the readLine
	    // method will return a null character.
	    while ((line = br.readLine()) != null) {
		log.debug("Line read: '" + line + "'");
		// Lines are joined without separators. A tag split across lines, as in "<server" followed
		// by "address" on the next line, becomes "<serveraddress" and no longer passes the
		// whitespace check.
		stringBuf.append(line);
	    }

	} catch (IOException ex) {
	    // Rethrows character conversion errors so that the caller can retry
	    // with another encoding; any other I/O error is logged.
	    if(ex instanceof CharConversionException) {
		// Only character conversion errors reach the caller, so it can retry with another
		// encoding. Other I/O errors are logged here, and whatever was read so far is returned.
		throw (CharConversionException)ex;
	    }
	    log.error("Unexpected IO error: " + ex);
	    stackTrace(ex, this, "readWholeFile");
	} finally {
	    // Closes all the streams and readers.
	    if (fis != null) {
		try {
		    fis.close();
		} catch (Exception ex) {
		    // Flushes exception.
		}
	    }

	    if (br != null) {
		try {
		    br.close();
		} catch (Exception ex) {
		    // Flushes exception.
		}
	    }
	}

	return stringBuf.toString();

    }

}
