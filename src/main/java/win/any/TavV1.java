/*
 * Collects Trend Micro Anti-Virus status on Windows by running a tav.vbs script through cscript
 * and turning its output into one row of the WIN_TAV_V1 table. executeV2 builds the header row
 * from getTables, then calls exec, which parses each stdout line of the form key=value into a
 * Hashtable. The row is then filled by looking up registry-path keys with getValueFromHashTable
 * and converting date values with getTimestamp. Whether the product counts as installed depends
 * only on whether the script printed an [INSTALLED] line. CollectorName, set in the constructor,
 * picks the folder the script is loaded from.
 */
package win.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TavV1 TrendMicro Anti-Virus collector
 */
public class TavV1 extends CollectorV2 {
	private static final String CLASS_NAME="win.any.TavV1";
	/**
	 * Release number reported by getReleaseNumber.
	 */
	protected final static int RELEASE=3;
	/**
	 * Each entry pairs by index with the row of TABLE_DEFINITION at the same position; executeV2
	 * sends its single data row only to entry 0.
	 */
	private static final String TABLENAME[]={"WIN_TAV_V1"};
	private static final String DESCRIPTION="Description: Returns Information about Trend Micro Anti-Virus";
	/**
	 * Short flag values stored in the SMALLINT columns; 1 means yes and 0 means no.
	 */
	private static final short TRUE=1;
	private static final short FALSE=0;
	public static final String[] COMPATIBLE_OS={"Windows"};


	//Instance variables
	private final String COLLECTOR_NAME=getClass().getName();
	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
	private static final String COLLECTOR_MESSAGE_CATALOG = "win.any.TavV1Messages";
	public String CollectorName;

	/**
	 * Label passed to the entry, exit and stackTrace calls and inserted into the HCVHC0000E error
	 * message.
	 */
	private static final String EXECUTE_METHOD_NAME = "public Message[] executeV2()";


	/** Table definition */
	private static final Column TABLE_DEFINITION[][]={{

			new Column ( "INSTALLED",Types.SMALLINT,0),
			new Column ( "PRODUCT_VERSION" , Types.VARCHAR, 25),
			new Column ( "PRODUCT_INSTALL_DATE" , Types.VARCHAR, 25),
			new Column ( "ENGINE_VERSION" , Types.VARCHAR, 25),
			new Column ( "VIRUS_DEFN_VERSION"  ,Types.VARCHAR, 25),
			new Column ( "VIRUS_DEFN_DATE" ,Types.TIMESTAMP,0),
			new Column ( "AUTO_UPDATE_REPEAT_MINUTES" ,Types.INTEGER,0),
			new Column ( "LAST_UPDATED" ,Types.TIMESTAMP,0),
			new Column ( "LAST_SCAN_DATE" ,Types.TIMESTAMP,0),
			new Column ( "INSTALLED_DIR",Types.VARCHAR, 512),
			new Column ( "SERVICE_ACTIVE",Types.SMALLINT,0),
			new Column ( "SERVICE_AUTO_START",Types.SMALLINT,0),
			new Column ( "REALTIME_SCAN_ENABLED",Types.SMALLINT,0)
	}};

	// TABLE DEFINITION column indices
	
	public final static int C_INSTALLED					= 0;
	/**
	 * Each index must match the position of its column in TABLE_DEFINITION, because rowData is
	 * filled by these indices and sent in column order.
	 */
	public final static int C_PRODUCT_VERSION			= 1;
	public final static int C_PRODUCT_INSTALL_DATE		= 2;
	public final static int C_ENGINE_VERSION			= 3;
	public final static int C_VIRUS_DEFN_VERSION		= 4;
	public final static int C_VIRUS_DEFN_DATE			= 5;
	public final static int C_AUTO_UPDATE_REPEAT_MINUTES= 6;
	public final static int C_LAST_UPDATED				= 7;
	public final static int C_LAST_SCAN_DATE			= 8;
	public final static int C_INSTALLED_DIR				= 9;
	public final static int C_SERVICE_ACTIVE			= 10;
	public final static int C_SERVICE_AUTO_START		= 11;
	public final static int C_REALTIME_ENABLED			= 12;
	
	/**
	 * Size of rowData; it must equal the 13 columns of TABLE_DEFINITION[0], or the row will not
	 * line up with the header labels.
	 */
	private final static int NUMBER_COLUMNS = 13; 
			
	// Registry constants
	public static final String SERVICE_START_KEY = "HKLM\\SYSTEM\\CurrentControlSet\\Services\\ntrtscan\\Start";
	/**
	 * These registry paths are used only as Hashtable keys, so the script must print each path
	 * exactly as written before its '='. The lookup is case sensitive, so the mixed
	 * PC-cillinNTCorp and Pc-cillinNTCorp spellings must match the script's output character for
	 * character.
	 */
	public static final String PRODUCT_VERSION_KEY = "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Misc.\\ProgramVer";
	public static final String PRODUCT_INSTALL_DATE_KEY = "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\InstDate";
	public static final String ENGINE_VERSION_KEY = "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Misc.\\VsApiNT-Ver";
	public static final String VIRUS_DEFN_VERSION_KEY = "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Misc.\\InternalPatternVer";
	public static final String VIRUS_DEFN_DATE_KEY = "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Misc.\\PatternDate";
	public static final String INSTALL_DIR_KEY = "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Application Path";
	public static final String AUTO_UPDATE_MINUTES_KEY = "HKLM\\SOFTWARE\\TrendMicro\\Pc-cillinNTCorp\\CurrentVersion\\Schedule Update\\ScheduleUpdateInterval";
	public static final String LAST_UPDATE_KEY = "HKLM\\SOFTWARE\\TrendMicro\\Pc-cillinNTCorp\\CurrentVersion\\Schedule Update\\TimeStamp";
	public static final String LAST_SCAN_KEY = "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Schedule Clean\\LastCleanTime";
	public static final String RUNNING_KEY =  "HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Misc.\\Running";
	public static final String REALTIME_ENABLED_KEY = "HKLM\\SOFTWARE\\TrendMicro\\Pc-cillinNTCorp\\CurrentVersion\\Real Time Scan Configuration\\Enable";
	


	/**
	 * Under a CollectorClassLoader the loader supplies the collector name; otherwise the class
	 * name is used. Either way the name becomes the folder in the script path built in executeV2.
	 */
	public TavV1 () {
		// Determine the name of this collector at run-time
		ClassLoader cl = this.getClass().getClassLoader();
		if (cl instanceof CollectorClassLoader) {
			CollectorName = ((CollectorClassLoader)cl).getCollectorClassName();
		} else {
			CollectorName=this.getClass().getName();
		}
	}

	/** getCompatibleOS returns the OSes for which this collector is compatible */
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}
	/** Returns the RELEASE of the collector */
	public int getReleaseNumber() {
		return RELEASE;
	}
	/** Returns the DESCRIPTION of the collector */
	public String getDescription() {
		return DESCRIPTION;
	}
	/* This collector does not use any parameters */
	public Vector getParameters() {
		return new Vector();
	}

	/** Iterates through the TABLENAME and creates a CollectorTable */
	public CollectorTable[] getTables() {
		// Builds one CollectorTable per TABLENAME entry and adds the columns of the matching
		// TABLE_DEFINITION row in order, so the label order seen in executeV2 is the definition
		// order.
		CollectorTable[] tables = new CollectorTable[TABLENAME.length];
		for (int i=0;i<TABLENAME.length;i++) {
			tables[i]= new CollectorTable(TABLENAME[i]);
			for (int j=0;j<TABLE_DEFINITION[i].length;j++) {
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	/**
	 * Type 1 reads a yyyyMMdd value: the first four digits are the year, the next two the month
	 * and the rest the day. Type 2 reads seconds since the epoch; for example "90" becomes 90000
	 * ms. Any parse failure, including the text "null" passed for a missing key, is logged and
	 * returns null, which leaves the column empty.
	 */
	private Timestamp getTimestamp(String value,int type) {
		Timestamp timestamp=null;
		try {
			switch (type) {
				case 1:

					//Get year month and day 
					int year= Integer.parseInt(value.substring(0,4));
					int month= Integer.parseInt(value.substring(4,6));
					int day= Integer.parseInt(value.substring(6));
					debug("type 1: year= "+year+" month="+month+" day= "+day);

					// GregorianCalendar months start at 0, so month 1 from the text becomes 0
					// (January).
					GregorianCalendar date = new GregorianCalendar(year,month-1,day);
					timestamp=new Timestamp(date.getTime().getTime());

					break;
				case 2:
					timestamp=new Timestamp(Long.parseLong(value)*1000);
					break;
			}
		} catch (Exception e) {
			this.stackTrace(e,this,"getTimestamp("+value+","+type+")");
		}

		return timestamp;
	}
	/** executeV2 defines the actions that the collector performs.
	 * It overrides the executeV2 method in CollectorV2. This is the
	 * entry point for the collector. */
	public Message[] executeV2() {
		entry(this,EXECUTE_METHOD_NAME);
		CollectorTable[] tables = getTables();
		Vector[] columns = new Vector[TABLENAME.length];
		Message[] returnMsgs = new Message[TABLENAME.length];
	  
		// Create tables and determine table and column headings
		for (int current_table=0;current_table < TABLENAME.length;current_table++) {
			// The first element of each message's data vector is the array of column labels; data
			// rows follow it.
			returnMsgs[current_table]= new Message( TABLENAME[current_table]);
			columns[current_table]=tables[current_table].getColumns();
			String[] labels = new String [columns[current_table].size()];
			for (int j=0; j<columns[current_table].size(); j++) {
	    		labels[j] = ((Column)columns[current_table].elementAt(j)).getName();
			}
			returnMsgs[current_table].getDataVector().addElement(labels);
		}
		
		Object[] rowData = new Object[NUMBER_COLUMNS];
			
		rowData[C_INSTALLED]=new Short(FALSE);
		rowData[C_REALTIME_ENABLED]=new Short(FALSE);

		int returnCode = 0;
		try {
			Hashtable vals=new Hashtable();
			Vector stdErr = new Vector();
			String[] cmd = new String[3];	
			cmd[0]="cscript";
			cmd[1]="//nologo";
			// Relative to the working directory, this gives .\scripts\<CollectorName>\tav.vbs when
			// the separator is a backslash, for example .\scripts\win.any.TavV1\tav.vbs.
			cmd[2]= new StringBuffer().append("."+File.separator).append("scripts").append(File.separator).append(CollectorName).append(File.separator).append("tav.vbs").toString();
								 
			returnCode = exec(cmd, vals, stdErr);
			// A nonzero exit code or any stderr line logs a warning with all stderr text joined.
			// Only a nonzero code aborts with HCVHC0013E; stderr output alone still lets the row
			// be built.
			if (returnCode != 0 || stdErr.size()>0) {
				String strErr= new StringBuffer().append("returnCode=").append(returnCode).append('\n').toString();
				for (int i=0;i<stdErr.size();i++) {
					strErr=new StringBuffer().append(strErr).append((String)stdErr.elementAt(i)).toString();
				}
				logMessage("HCVHC0062W", COMMON_MESSAGE_CATALOG,"Unexpected output was returned by the {0} executable. The unexpected data was: {1}.",
					new Object[]{new StringBuffer().append("cscript //nologo ").append(cmd[2]).toString(),
					strErr});
				if (returnCode != 0) {
					return 		new Message[]{ errorMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG,
						"An error occurred when attempting to read the output from the following executable file: {0}.",
						new Object[]{new StringBuffer().append("cscript //nologo ").append(cmd[2]).toString()})};
				}
			}

			// exec stores a line without '=' with the whole line as both key and value, so a bare
			// [INSTALLED] line from the script creates this key.
			if (vals.containsKey("[INSTALLED]")) {

				rowData[C_INSTALLED] = new Short(TRUE);

				rowData[C_SERVICE_ACTIVE]=(getValueFromHashTable(vals,"ntrtscan.State").equals("Running")) ? new Short(TRUE):new Short(FALSE);
				// The stored SERVICE_ACTIVE flag is 1 only when the Running registry value is the
				// text 1.
				rowData[C_SERVICE_ACTIVE]=(getValueFromHashTable(vals,RUNNING_KEY).equals("1")) ? new Short(TRUE):new Short(FALSE);

				rowData[C_SERVICE_AUTO_START] =(getValueFromHashTable(vals,"ntrtscan.StartMode").equals("Auto")) ? new Short(TRUE):new Short(FALSE);
				// The stored SERVICE_AUTO_START flag is 1 only when the ntrtscan service Start
				// value is the text 2.
				rowData[C_SERVICE_AUTO_START] =(getValueFromHashTable(vals,SERVICE_START_KEY).equals("2")) ? new Short(TRUE):new Short(FALSE);

				// A missing or error value gives the literal text "null" in these string columns,
				// not an SQL null.
				rowData[C_PRODUCT_VERSION] =getValueFromHashTable(vals,PRODUCT_VERSION_KEY);
				rowData[C_PRODUCT_INSTALL_DATE]=getValueFromHashTable(vals,PRODUCT_INSTALL_DATE_KEY);
				rowData[C_ENGINE_VERSION]=getValueFromHashTable(vals,ENGINE_VERSION_KEY);
				rowData[C_VIRUS_DEFN_VERSION]=getValueFromHashTable(vals,VIRUS_DEFN_VERSION_KEY);
				// The pattern date is read as yyyyMMdd (type 1), while the last update and last
				// scan times are read as epoch seconds (type 2).
				rowData[C_VIRUS_DEFN_DATE]=getTimestamp(getValueFromHashTable(vals,VIRUS_DEFN_DATE_KEY),1);
				rowData[C_INSTALLED_DIR]=getValueFromHashTable(vals,INSTALL_DIR_KEY);
				rowData[C_LAST_UPDATED]=getTimestamp(getValueFromHashTable(vals,LAST_UPDATE_KEY),2);
				rowData[C_LAST_SCAN_DATE]=getTimestamp(getValueFromHashTable(vals,LAST_SCAN_KEY),2);

				// Real-time scanning counts as enabled only when the value is exactly "1".
				rowData[C_REALTIME_ENABLED]=getValueFromHashTable(vals,REALTIME_ENABLED_KEY).equals("1") ?  new Short(TRUE):new Short(FALSE) ;

				// If the interval key is missing, getValueFromHashTable returns "null" and
				// parseInt throws. The outer catch then returns the HCVHC0000E error instead of
				// any row.
				int minutes = Integer.parseInt(getValueFromHashTable(vals,AUTO_UPDATE_MINUTES_KEY));
				rowData[C_AUTO_UPDATE_REPEAT_MINUTES] = new Integer(minutes); 
			} else {
				// When the product is not installed, every column except INSTALLED is set to SQL
				// null.
				rowData[C_INSTALLED]=new Short(FALSE);
				rowData[C_SERVICE_ACTIVE]= null;
				rowData[C_SERVICE_AUTO_START]= null;
				rowData[C_PRODUCT_VERSION]= null;
				rowData[C_PRODUCT_INSTALL_DATE]= null;
				rowData[C_ENGINE_VERSION]= null;
				rowData[C_VIRUS_DEFN_VERSION]= null;
				rowData[C_VIRUS_DEFN_DATE]= null;
				rowData[C_INSTALLED_DIR] = null;
				rowData[C_LAST_UPDATED]= null;
				rowData[C_LAST_SCAN_DATE]= null;
				rowData[C_REALTIME_ENABLED]= null;
				rowData[C_AUTO_UPDATE_REPEAT_MINUTES]= null;
			}
			// Exactly one data row is added, and only to the first table's message.
			returnMsgs[0].getDataVector().addElement(rowData);

		} catch (Exception e) {
			// On any exception the partly built messages are discarded, and a single error naming
			// the exception class is returned.
			stackTrace(e,this,EXECUTE_METHOD_NAME);
			exit(this,EXECUTE_METHOD_NAME);
			return new Message[]{ errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,
				"The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",
				new Object[]{ COLLECTOR_NAME,EXECUTE_METHOD_NAME,e.getClass().getName()})};
		}
		exit(this,EXECUTE_METHOD_NAME);
		return returnMsgs;
	}

	/**
	 * Returns the text "null" instead of a Java null for a missing key or a script error value, so
	 * the equals checks in executeV2 never receive null. A value such as "[ERROR:access denied]"
	 * is logged as "access denied" after dropping the 7-character prefix and the closing bracket.
	 */
	private String getValueFromHashTable(Hashtable vals, Object key) {
		String rc= (String)vals.get(key);
		if (rc==null) {
			rc="null";
		} else {
			if (rc.startsWith("[ERROR:")) {
				String msg=rc.substring(7,rc.length()-1);
				logMessage("HCVHC0033W",COMMON_MESSAGE_CATALOG,
					"The {0} command returned the following error message: {1}", new Object[]{"cscript //nologo script/win.any.TavV1/tav.vbs",msg});					
				rc="null";
			}
		}

		return rc;
	}
	

	/**
	 * Runs cmd, stores each non-blank stdout line in vals split at the first '=', and adds each
	 * non-blank stderr line to stdErr. It returns the process exit code, or -1 if the process
	 * could not be run or waited for.
	 */
	private int exec(String[] cmd,Hashtable vals, Vector stdErr) {
		entry(this,"private int exec(String[] cmd, Vector, Vector)");

		// prepare fields to see all the output from the command output.
		java.lang.String stdout = "";
		java.lang.String stderr = "";
		if (DEBUG) {
			debug("exec CMD=");
			for (int i=0;i<cmd.length;i++) {
				debug(" " + i +":" + cmd[i]);
			}
		}

		java.lang.Process p=null;
		int rc=0;
		java.lang.String str="";
		java.io.BufferedReader stdoutData =null;
		java.io.BufferedReader stderrData = null;
		java.io.InputStream isStdout = null;
		java.io.InputStream isStderr = null;
		java.io.OutputStream os = null;
		try {        	            
			// run the command
			p = Runtime.getRuntime().exec(cmd);

			// connect to the stdout and stderr to see the output to be generated 
			// and report back to the agent.
			isStdout = p.getInputStream();
			isStderr = p.getErrorStream();
			os = p.getOutputStream();
			stdoutData = new BufferedReader(new InputStreamReader( isStdout ) );
			stderrData = new BufferedReader(new InputStreamReader( isStderr ) );

			// Read the data from the stdout file until the end of the file and then read
			// from stderr until end of file. This requires the script to close it's 
			// output files when finished with them.  Otherwise, this method will never
			// return.
			try {
				// start by working on stdout
 				str = null;
				String key = null;
				String val = null;
				while ((str = stdoutData.readLine()) != null) {
					debug("stdOut: " + str);
					str=str.trim();			
					if (!str.equals("")) {							
						// assume that there is a key value pair delimited by '='
						int index = str.indexOf("=");
						// An index of 0 (the line starts with '=') is treated like no '=', so the
						// whole line becomes both key and value. A repeated key replaces the
						// earlier value.
						if (index >0) {
							key = str.substring(0,index);
						} else {
							key=str;
						}
						if (index > 0) {
							val = str.substring(index+1);
						} else {
							val=str;
						}
						debug("key=" + key + "\nval=" + val); 

						vals.put(key, val);
					}
					str = "";
				}

				// now that the stdout pipe has been closed, read the stderr 
				// data until it is closed too.
				while ((str = stderrData.readLine()) != null) {
					debug("stdErr: " + str);
					str=str.trim();
					if (! str.equals("")) stdErr.add(str);
					str = "";
				}
			} catch (java.lang.Exception e) {
				// A read failure is logged but not returned; the method still waits for the
				// process, and the values read so far stay in vals.
				logMessage("HCVHC0007E",COMMON_MESSAGE_CATALOG,"An error occurred while reading the output from the {0} command.",new Object[]{String.join(" ", cmd)});
				stackTrace(e,this,"exec(String[] cmd, Vector,Vector)");
			}

			// Waiting only after both streams are drained means the exit value is read once the
			// script has finished writing.
			p.waitFor();        
			rc = p.exitValue();
		} catch (java.lang.Exception e) {
			logMessage("HCVHC0006E",COMMON_MESSAGE_CATALOG,"An error occurred running the {0} command.",new Object[]{String.join(" ", cmd)});
			stackTrace(e,this,"private int exec(String[], Vector,Vector)");
			rc=-1;
		} finally {
			try {
				// make sure that all the streams are closed
				if (stdoutData != null) stdoutData.close();
				if (stderrData != null) stderrData.close();
				// Closes the process's stdin and destroys the process even after a failure; errors
				// while closing are ignored.
				if (os != null) { os.flush();os.close(); }
				if (p != null ) p.destroy();
			} catch (Exception e) {}
		}

		debug("rc="+rc);
		exit(this,"private int exec(String[], Vector,Vector) rc=" + rc);
		return rc;
	}

	/**
	 * When true, debug prints command lines, parsed keys and values, and the exit code to standard
	 * output.
	 */
	private boolean DEBUG = false; 
	private void debug(String str) {
		if (DEBUG) 
			System.out.println(str);
	}

	/**
	 * Runs the collector outside the agent, using the class-name fallback for the script folder,
	 * and prints each returned message.
	 */
	public static void main(String args[]) {
		Message[] messages = new TavV1().executeV2();
		for (int i=0;i<messages.length;i++) {
			System.out.println("Message " + i + "\t");
			System.out.println(messages[i].toString() + "\t");
		}
	}
}
