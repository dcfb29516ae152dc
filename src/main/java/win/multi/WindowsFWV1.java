package win.multi;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Collector that reports the state of the Windows native firewall.
 */
public class WindowsFWV1 extends CollectorV2 {

	// Required class identifiers
	private static final String CLASS_NAME = "win.multi.WindowsFWV1";
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n\nCopyright Example Corp. 2003, 2005. All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";

	protected static final int RELEASE = 5; 

	/** Used for message identification.* */
	private final String COLLECTOR_NAME = this.getClass().getName();

	/** The catalog where common collector messages are stored.* */
	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	/**
	 * Catalog that points to the message file for the Firewall collector *
	 */
	private static final String FIREWALL_MESSAGE_CATALOG = "win.multi.FirewallV1Messages";

	/** This is a bundle which contains all the labels * */
	static ResourceBundle firewall_labels;

	/** Name of the collector, taken from the class loader when available * */
	public String CollectorName; // ***
	/** The method name. * */
	private static final String EXECUTE_METHOD_NAME = "executeV2()";

	/**
	 * Default description, used when no label bundle is loaded
	 */
	private static final String DESCRIPTION = "Description: " + "Returns Information about Windows XP/2003 Native Firewall";

	/** Table Name. * */
	private static final String TABLENAME[] = { "WIN_WINFW_V1" };

	/** Booleans * */
	private static final short TRUE = 1;
	private static final short FALSE = 0;

	/**
	 * Column order fixes the row index used in executeV2: 0 INSTALLED, 1 INSTALLED_DIR, 2
	 * INSTALL_DATE, 3 VERSION, 4 FIREWALL_ACTIVE, 5 SERVICE_ACTIVE, 6 SERVICE_AUTO_START.
	 */
	private static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION =
	// WIN_WINFW table columns
		{ { new CollectorV2.CollectorTable.Column("INSTALLED", Types.SMALLINT, 0),
				new CollectorV2.CollectorTable.Column("INSTALLED_DIR", Types.VARCHAR, 512),
				new CollectorV2.CollectorTable.Column("INSTALL_DATE", Types.VARCHAR, 25),
				new CollectorV2.CollectorTable.Column("VERSION", Types.VARCHAR, 25),
				new CollectorV2.CollectorTable.Column("FIREWALL_ACTIVE", Types.SMALLINT, 0),
				new CollectorV2.CollectorTable.Column("SERVICE_ACTIVE", Types.SMALLINT, 0),
				new CollectorV2.CollectorTable.Column("SERVICE_AUTO_START", Types.SMALLINT, 0) } };

	public static final String[] COMPATIBLE_OS = { "Windows XP", "Windows Server 2003",
			"Windows 2000 (unknown)",
			"Windows Vista",
			"Windows Server 2008"};	
	// ------------------------

	/**
	 * This constructor is the default constructor. Here it defaults the properties of the script before running the method.
	 * 
	 */
	public WindowsFWV1() {

		// Important that this is set before any logging entry or exits.
		ClassLoader myloader = this.getClass().getClassLoader();
		if (myloader instanceof CollectorClassLoader) {
			// The loader's collector class name sets the scripts subdirectory used by executeV2.
			CollectorName = ((CollectorClassLoader) myloader).getCollectorClassName();
		} else {
			// default to the class name
			CollectorName = this.getClass().getName();
		}
	}

	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	public int getReleaseNumber() {
		return RELEASE;
	}

	/**
	 * Returns the localized description when labels are loaded. Includes entry and exit tracing
	 * 
	 * @return a String containing a description of this collector.
	 */
	public String getDescription() {

		this.entry(this, "getDescription");
		String description = DESCRIPTION;
		if (firewall_labels != null) {
			// getString throws if the bundle has no "win_des" key.
			description = firewall_labels.getString("win_des");
		}
		this.exit(this, "getDescription");
		return description;
	}

	/**
	 * There are no parameters for this collector
	 * 
	 * @return is a Vector of Strings where each entry in the Vector is a parameter of the collector.
	 */
	public Vector getParameters() {
		// The collector takes no parameters, so the vector is always empty.
		return new Vector();
	}

	/**
	 * Returns an array of CollectorTable objects describing the characteristics of each table produced by this collector.
	 * 
	 * @return an array of CollectorTable objects
	 */
	public CollectorV2.CollectorTable[] getTables() {
		// return tables with columns
		CollectorV2.CollectorTable[] tables = new CollectorV2.CollectorTable[TABLENAME.length];
		for (int i = 0; i < TABLENAME.length; i++) {
			tables[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
			for (int k = 0; k < TABLE_DEFINITION[i].length; k++) {
				tables[i].addColumn(TABLE_DEFINITION[i][k]);
			}
		}
		return tables;
	}

	/**
	 * This is the main function of the collector. It runs the windowsfw.vbs script and builds the firewall status row.
	 * 
	 * @return data vector or error messages array
	 */
	public Message[] executeV2() {
		this.entry(this, EXECUTE_METHOD_NAME);


		// The labels are static and loaded on each run. getDescription uses DESCRIPTION until this
		// has run once. A missing bundle throws MissingResourceException here, outside the try
		// below.
		firewall_labels = ResourceBundle.getBundle(FIREWALL_MESSAGE_CATALOG, Locale.getDefault());

		CollectorTable tables[] = getTables();
		Vector[] tableColumns = new Vector[TABLENAME.length];
		Message[] msgs = new Message[TABLENAME.length];

		for (int i = 0; i < TABLENAME.length; i++) {
			msgs[i] = new Message(TABLENAME[i]);
			tableColumns[i] = tables[i].getColumns();
			String[] headings = new String[tableColumns[i].size()];
			for (int k = 0; k < tableColumns[i].size(); k++) {
				headings[k] = ((CollectorTable.Column) tableColumns[i].elementAt(k)).getName();
			}
			// add column names as a String[] to the vector
			msgs[i].getDataVector().addElement(headings);
		}
		// The length must equal the column count of the table definition.
		Object[] line =  new Object[7];
		// initialize all row data fields
		line[0] = new Short(FALSE);
		line[1] = null;
		line[2] = null;
		line[3] = null;
		line[4] = null;
		line[5] = null;
		line[6] = null;
		try {
			String osName = System.getProperty("os.name");
			// native fw service and the executable changes between XP and Vista. 
			// determine which we're running on --
			boolean isVista = osName.toLowerCase().startsWith("Windows Vista".toLowerCase())
					|| osName.toLowerCase().startsWith("Windows Server 2008".toLowerCase());

			// run the vbs to determine info
			Vector stdOut = new Vector();
			Vector stdErr = new Vector();
			String[] cmd = new String[4];

			cmd[0] = "cscript";
			cmd[1] = "//nologo";
			// The script path is relative to the working directory and uses CollectorName, so it
			// depends on the value set in the constructor.
			cmd[2] = "." + File.separator + "scripts" + File.separator + CollectorName + File.separator + "windowsfw.vbs";
			// Only an os.name beginning with "Windows Vista" or "Windows Server 2008" selects
			// MpsSvc; every other name passes SharedAccess.
			cmd[3] = isVista ? "MpsSvc" : "SharedAccess";
			int rc = exec(cmd, stdOut, stdErr);
			// if rc != 0, unexpected
			if (rc == 0 && stdErr.size() <= 0) {
				boolean isInstalledSetFields = false;

				// the stdOut vector now contains the output from the vbs

				String enabled = null; // value of enabled variable. "0": means fw off/not configured. "1": means fw on.
				String installPath = null;
				String installDate = null;
				String version = null;
				String startMode = null; // Service Start Mode: "Auto": automatic start mode.
				String serviceStatus = null;// Service Status: status of the service.
				String serviceState = null; // service state: "Running" means running.
				String serviceStarted = null;

				for (int i = 0; i < stdOut.size(); i++) {
					String outLine = ((String) stdOut.elementAt(i)).trim();
					// Everything after the first "=" is the value, e.g. "version=5.1" gives "5.1".
					// A line with no "=" is kept whole, because indexOf returns -1 and the
					// substring starts at 0.
					String outVal = outLine.substring(outLine.indexOf("=") + 1);
					// The vbs puts "[ERROR: xxxx]" in place of value
					if (outVal.startsWith("[ERROR:")) {
						// This strips the 7-character "[ERROR:" prefix and the last character, so
						// "[ERROR: x]" gives " x". A value shorter than 8 characters throws here
						// and ends in the catch below.
						String desc = outVal.substring(7, outVal.length() - 1);
						debug("errorDesc=" + desc);
						logMessage("HCVHC0033W", COMMON_MESSAGE_CATALOG, "The {0} command returned the following error message: {1}", new Object[] {
								"cscript //nologo " + cmd[2], desc });
						// A null value counts as "not reported", so the flag checks below use
						// their FALSE defaults.
						outVal = null;
					}

					// The last install marker in the output decides. Field lines are stored either
					// way but are used only if that marker is "[INSTALLED]".
					if (outLine.startsWith("[NOT INSTALLED]")) { // GetWindowsFirewallStatus
						isInstalledSetFields = false;
					} else if (outLine.startsWith("[INSTALLED]")) {
						isInstalledSetFields = true;
					} else if (outLine.startsWith("enabled=")) {
						enabled = outVal;
					} else if (outLine.startsWith("installPath=")) {
						installPath = outVal;
					} else if (outLine.startsWith("installDate=")) {
						installDate = outVal;
					} else if (outLine.startsWith("version=")) {
						version = outVal;
					} else if (outLine.startsWith("startMode=")) { // GetWindowsFirewallServiceStatus
						startMode = outVal;
					} else if (outLine.startsWith("serviceStatus")) {
						serviceStatus = outVal;
					} else if (outLine.startsWith("serviceState=")) {
						serviceState = outVal;
					} else if (outLine.startsWith("serviceStarted=")) {
						serviceStarted = outVal;
					} else {
						logMessage("HCVHC0062W", COMMON_MESSAGE_CATALOG, "Unexpected output was returned by the {0} executable. The unexpected data was: {1}.", new Object[]{"cscript //nologo " + cmd[2], outLine});
					}
				} // endfor i
				if (isInstalledSetFields) {
					debug("isInstalledSetFields is true");
					// INSTALLED becomes 1 only here. When the script reports "[NOT INSTALLED]" or
					// no marker at all, the row keeps INSTALLED=0 and null in every other column.
					line[0] = new Short(TRUE);
					// A missing enabled value or "0" means inactive. Any value other than "0"
					// counts as active, and values other than "1" are also logged.
					if (enabled == null || enabled.equals("0")) {
						line[4] = new Short(FALSE);
					} else {
						line[4] = new Short(TRUE);
						if (!enabled.equals("1")) {
							logMessage("HCVHC0018E", COMMON_MESSAGE_CATALOG, "Unexpected output was returned by the {0} command. The unexpected data was: {1}", new Object[] { "cscript //nologo " + cmd[2], "enabled=" + enabled });
						}
					}
					// Get-WindowsFirewallStatus
					if (installPath != null)
						line[1] = installPath;
					if (installDate != null)
						line[2] = installDate;
					if (version != null)
						line[3] = version;


					// GetWindowsFirewallServiceStatus 
					if (serviceState != null && serviceState.equalsIgnoreCase("Running")) {
						line[5] = new Short(TRUE);
					} else {
						line[5] = new Short(FALSE);
					}
					// Only a start mode of "Auto", ignoring case, counts as automatic start.
					if (startMode != null && startMode.equalsIgnoreCase("Auto")) {
						line[6] = new Short(TRUE);
					} else {
						line[6] = new Short(FALSE);
					}
				}// endif isInstalledSetFields
			}
			else {
				// unexpected error from running the vbs
				String errtext = "returnCode=" + rc + "\n";
				for (int i = 0; i < stdErr.size(); i++) {
					errtext = errtext + stdErr.elementAt(i);
				}
				logMessage("HCVHC0062W", COMMON_MESSAGE_CATALOG, "Unexpected output was returned by the {0} executable. The unexpected data was: {1}.",
						new Object[] {"cscript //nologo " + cmd[2], errtext });
				// On failure only the error message is returned and no data row is reported.
				return new Message[] {
						errorMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG,
								"An error occurred when attempting to read the output from the following executable file: {0}.",
								new Object[] {"cscript //nologo " + cmd[2] }) };
			}
			
			// Exactly one data row follows the heading row whenever the script succeeds, even when
			// the firewall is not installed.
			msgs[0].getDataVector().addElement(line);

			
		} // endtry
		catch (Exception e) {
			// Any exception replaces the whole result with a single error message.
			stackTrace(e, this, EXECUTE_METHOD_NAME);
			this.exit(this, EXECUTE_METHOD_NAME);
			return new Message[] { errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,
					"The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",
					new Object[] { COLLECTOR_NAME, EXECUTE_METHOD_NAME, e.getClass().getName() })
					};
		}

		this.exit(this, EXECUTE_METHOD_NAME);
		return msgs;
	}// end

	/**
	 * Runs a command and collects its standard output and standard error lines.
	 * 
	 * @param cmd
	 * @param stdOut
	 * @param stdErr
	 * @return rc
	 */
	private int exec(String[] cmd, Vector stdOut, Vector stdErr) {

		this.entry(this, "exec(String[] cmd, Vector, Vector)");
		int rc = 0;
		String outLine = "";
		String errLine = "";
		if (DEBUG) {
			debug("exec CMD=");
			for (int i = 0; i < cmd.length; i++) {
				debug(" " + i + ":" + cmd[i]);
			}
		}
		
		Process p = null;
		BufferedReader sin = null;
		BufferedReader serr = null;
		try {
			// The array form starts cscript directly without a shell, so each element is passed as
			// one argument.
			p = Runtime.getRuntime().exec(cmd);
			sin = new BufferedReader(new InputStreamReader(p.getInputStream()));
			serr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			try {
				// Stdout is read to its end first. Lines are trimmed and blank lines are dropped.
				while ((outLine = sin.readLine()) != null) {
					debug("stdOut: " + outLine);
					outLine = outLine.trim();
					if(!outLine.equals("")){
						stdOut.add(outLine);
					}
					outLine = "";
				}
				// Stderr is read now only if data is already waiting; anything later is collected
				// after waitFor.
				if (serr.ready()) {
					// get stderr
					while ((errLine = serr.readLine()) != null) {
						debug("stdErr: " + errLine);
						errLine = errLine.trim();
						if(!errLine.equals("")){
							stdErr.add(errLine);
						}
						errLine = "";
					}
				}
			} catch (Exception e) {
				logMessage("HCVHC0007E", COMMON_MESSAGE_CATALOG, "An error occurred while reading the output from the {0} command.",
						new Object[] { String.join(" ", cmd) });
				stackTrace(e, this, "exec(String[] cmd, Vector,Vector)");
			}
			p.waitFor();
			// Drain remaining data from streams. Some implementations of
			// InputStream
			// do not guarantee that a Process's output streams are buffered.
			// Additionally, even if they are, it is possible that if output has
			// been
			// written after our last read, there won't be enough data available
			// that
			// it will require another write from the process before we can
			// resume
			// reading.
			while (serr.ready() || sin.ready()) {
				while ((errLine = serr.readLine()) != null) {
					debug("stdERR: " + errLine);
					errLine = errLine.trim();
					if(!errLine.equals("")){
						stdErr.add(errLine);
					}
					errLine = "";
				}
				while ((outLine = sin.readLine()) != null) {
					debug("stdOut = " + outLine);
					outLine = outLine.trim();
					if(!outLine.equals("")){
						stdOut.add(outLine);
					}
					outLine = "";
				}
			}

			// exitValue is valid here because waitFor has returned.
			rc = p.exitValue();
		} catch (Exception e) {
			logMessage("HCVHC0006E", COMMON_MESSAGE_CATALOG, "An error occurred running the {0} command.",
					new Object[] { String.join(" ", cmd) });
			stackTrace(e, this, "exec(String[], Vector,Vector)");
			// A value of -1 marks a launch or wait failure, so the caller takes its error branch.
			rc = -1;
		} finally {
			try {
				if (sin != null) {
					sin.close();
				}
				if (serr != null) {
					serr.close();
				}
				if (p != null) {
					// destroy runs after both readers are closed, and any cleanup exception is
					// dropped.
					p.destroy();
				}
				// Swallow cleanup errors so we don't throw
				// exceptions at the caller
			} catch (Exception e) {
			}
		}
		debug("rc=" + rc);
		this.exit(this, "exec(String[], Vector,Vector) rc=" + rc);
		return rc;
	}

	// ------------------------
	private boolean DEBUG = false; // change this to true to get debug lines

	/**
	 * debug output if debug flag is true.
	 * 
	 * @param s
	 *            String to be displayed.
	 * 
	 */
	private void debug(String s) {
		// Output goes to System.out only while DEBUG is true.
		if (DEBUG) {
			System.out.println(s);
		}
	}
}
