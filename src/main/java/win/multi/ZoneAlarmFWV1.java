package win.multi;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import win.any.ServicesV1;
import win.utils.NoSuchKeyException;
import win.utils.NoSuchValueException;
import win.utils.RegistryException;
import win.utils.RegistryKey;

/**
 * This class collects details about ZoneAlarm's firewall.
 *
 */

public class ZoneAlarmFWV1 extends CollectorV2 {
	
	public static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM\n\n" +
		"Copyright IBM Corp. 2003, 2005. All Rights Reserved\n\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
		"restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	private static final int RELEASE = 4;

	private static final String[] TABLENAME = { "WIN_ZAFW_V1" };
    private static final String FIREWALL_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Zone Labs\\ZoneAlarm";
    private static final String REG_INST_DIR = "InstallDirectory";
    private static final String REG_VERSION = "CurrentVersion";
    private static final String REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\" +
    										   "SOFTWARE\\Zone Labs\\ZoneAlarm\\Registration\\";
    private static final String REG_INST_DATE = "InstallDate";
    private static final String REG_ACTIVE = "";
    
    // Firewall service whose running status and startup mode are reported.
    private static final String FIREWALL_SERVICE_NAME = "TrueVector Internet Monitor";

    private static final String DESCRIPTION = "Description: Returns Information about ZoneAlarm Integrity Desktop Firewall";

	/**
	 * These Short flags fill the INSTALLED and status columns.
	 */
	static private final short TRUE = 1;
	static private final short FALSE = 0;

	// These Operating systems are compatible  with the Collector.
    public static final String[]COMPATIBLE_OS = {
		"Windows 2000", "Windows XP", "Windows 2000 (unknown)"
	};

	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	/**
	 * Each entry must match TABLENAME by position, and the column order must match the value
	 * indices used in executeV2.
	 */
	private static final CollectorTable.Column[][] TABLE_DEFINITION = {
		{
			new CollectorTable.Column("INSTALLED", Types.SMALLINT, 0),
			new CollectorTable.Column("INSTALLED_DIR", Types.VARCHAR, 512),
			new CollectorTable.Column("INSTALL_DATE", Types.VARCHAR, 25),
			new CollectorTable.Column("VERSION", Types.VARCHAR, 25),
			new CollectorTable.Column("FIREWALL_ACTIVE", Types.SMALLINT, 0),

			// Firewall service running status and whether it is set to start at reboot.
			new CollectorTable.Column("SERVICE_ACTIVE", Types.SMALLINT, 0),
			new CollectorTable.Column("SERVICE_AUTO_START", Types.SMALLINT, 0),
		}
	};
	
	// Services collector object
	private CollectorV2 win_services = null;
	    
    // Table returned by the services collector
    private static final String SERVICES_TABLE = "WIN_SERVICES_V1";
    
    // Name Column in SERVICES_TABLE
	private static final String NAME_COLUMN = "NAME";
	
	// Status in SERVICES_TABLE
	private static final String STATUS_COLUMN = "STATUS_RUNNING";
	
	// Startup mode in SERVICES_TABLE
	private static final String STARTUP_COLUMN = "STARTUP_AUTO_START";
	
    /**
     * Each instance owns its own services collector and runs it only when the firewall is found.
     */
    public ZoneAlarmFWV1() {
		// Instantiate the collector object
        win_services = new ServicesV1();
    }

   /**
	* Returns an array of the compatible operating systems that that can run this collector.
	*
	*/
	public String[] getCompatibleOS(){
		return COMPATIBLE_OS;
	}

	/**
	*
	* Returns The Collector Release Number.
	*/
	public int getReleaseNumber(){
		return RELEASE;
	}

	/**
	*
	* Returns the description of the Collector.
	*/
	public String getDescription(){
		return DESCRIPTION;
	}

	/**
	*
	* Returns the parameters required to run the Collector.
	*/
	public Vector getParameters(){
		return new Vector();
	}

	/**
	* Returns the tables of this collector with their column definitions.
	*/
	public CollectorTable[] getTables(){
		CollectorTable[] returnTables = new CollectorTable[TABLENAME.length];
		
		for (int tableCount = 0; tableCount < TABLENAME.length; ++tableCount){
			returnTables[tableCount] = new CollectorTable(TABLENAME[tableCount]);
			CollectorTable.Column[] columns = TABLE_DEFINITION[tableCount];
			
			for (int columnCount = 0; columnCount < columns.length; ++columnCount){
				// Column order here fixes the indices that executeV2 writes into its values array.
				returnTables[tableCount].addColumn(TABLE_DEFINITION[tableCount][columnCount]);
			}
		}
		return returnTables;
	}

    //*-----------------------------------------------------------------------------
	// NAME: executeV2
	//
	// DESCRIPTION:
	// Collects the details of the ZoneAlarm's firewall if installed.
	//*-----------------------------------------------------------------------------
	public Message[] executeV2(){
	
		CollectorTable[] collectorTables = getTables();
		Vector[] columns = new Vector[TABLENAME.length];
		Message[] returnMessage = new Message[TABLENAME.length];
		
		for (int tableCount = 0; tableCount < TABLENAME.length; ++tableCount){
			returnMessage[tableCount] = new Message (TABLENAME[tableCount]);
			columns[tableCount] = collectorTables[tableCount].getColumns();
			String[] columnName = new String[columns[tableCount].size()];
			
			for (int colCount = 0; colCount < columns[tableCount].size(); ++colCount){
				columnName[colCount] = ((CollectorTable.Column) (columns[tableCount].elementAt(colCount))).getName();
			}
			// The header row goes first because messageToValues reads row 0 as column names.
			returnMessage[tableCount].getDataVector().addElement(columnName);
		}

		// Initialize values to default value
		Object[] values = new Object[columns[0].size()];
		
		// Only INSTALLED gets a default. The values array follows TABLE_DEFINITION order: 0
		// installed, 1 dir, 2 date, 3 version, 4 firewall active, 5 service active, 6 auto start.
		values[0] = new Short(FALSE);
	
		try{
			
			RegistryKey regFirewallKey = new RegistryKey(FIREWALL_KEY);
		
			// The product counts as installed only if its key exists and has at least one subkey.
			if( regFirewallKey != null && regFirewallKey.getNumberSubkeys() > 0 ){
				//found the firewall registry key.
				// Firewall Detected
				values[0] = new Short(TRUE);
				
				// Set installdirectory string value
	            try {
	                values[1] = regFirewallKey.getStringValue(REG_INST_DIR);
	            }
	            catch (NoSuchKeyException nske) {// not an error
	            }
	            catch (NoSuchValueException nsve) {// not an error
	            }
	            
				// Set version string value
	            try {
	                values[3] = regFirewallKey.getStringValue(REG_VERSION);
	            }
	            catch (NoSuchKeyException nske) {// not an error
	            }
	            catch (NoSuchValueException nsve) {// not an error
	            }
	
				// Set installation date string value
				if (values[3] != null) {
		            String version = (String) values[3];
		            // The install date sits under the Registration subkey named by the trimmed
		            // version, so " 5.0 " reads Registration\5.0. This step must come after the
		            // version read, and it is skipped when no version was found.
		            RegistryKey regFirewallVersion = new RegistryKey(REGISTRY_KEY
		            		+ version.trim());
		            
		            if (regFirewallVersion != null)
		            	try {
		            		values[2] = regFirewallVersion.getStringValue(
		            				REG_INST_DATE);
		            	}
			            catch (NoSuchKeyException nske) {// not an error
			            }
			            catch (NoSuchValueException nsve) {// not an error
			            }
				}
							
				// Get ZA Service data from services collector
				Message[] serviceMessages = win_services.executeV2();
				
				// Convert to an array of maps
				Map tables = messagesToValues(serviceMessages);
				
				if (tables != null)
				{
					// Get data from only the ZA firewall service table
					Map serviceValues = (Map) tables.get(SERVICES_TABLE);
						
					// Without the services table, pass on the services collector's messages
					if (serviceValues == null)
					{
						// When the services output has no services table, this collector's own
						// table is dropped and the services collector's messages are returned in
						// its place.
						return serviceMessages;
					}

					// Get the name of all services
					List nameList = (List) serviceValues.get(NAME_COLUMN);
					
					int nameCount = nameList.size(); 
		    	
					for (int count = 0;  count < nameCount; count++)
					{
						// Check if name starts with firewall service name
					    String nameString = (String) nameList.get(count);
					 
					    // This is a prefix match, and the first matching service wins because of
					    // the break below. Suffixed service names still match.
					    if (nameString != null && nameString.startsWith(FIREWALL_SERVICE_NAME))
					    {
							// Get status and startup list
							List statusList = (List) serviceValues.get(STATUS_COLUMN);
							List startUpList = (List) serviceValues.get(STARTUP_COLUMN);
							   
							if (statusList != null && startUpList != null)
							{
								// Get status and startup value
								Short statusValue = (Short) statusList.get(count);
								// These lists line up with the name list by row index. That holds
								// only while every services row carries a value for every column.
								Short startUpValue = (Short) startUpList.get(count);
		
								// Add status value to row data
								if (statusValue != null) {
									// FIREWALL_ACTIVE (index 4) takes the same running status as
									// SERVICE_ACTIVE (index 5), so the firewall counts as active
									// exactly when its service is running.
									values[4] = statusValue;
									values[5] = statusValue;
								}
								// Add startup value to row data
								if (startUpValue != null)
									values[6] = startUpValue;
							}
							break;
						}
					}
				}
				
			}
			// The row is added whether or not the firewall is installed. When it is not installed,
			// only INSTALLED is set, to 0, and every other column stays null.
			returnMessage[0].getDataVector().addElement(values);
		}
		catch (RegistryException re) {
			// HCVWU0000E means the registry key does not exist; the default row is
			// still reported. Any other registry error is returned as an error message.
			
	        if (!re.getMessageKey().equals("HCVWU0000E")) 
	        {
	        	// Any other registry failure replaces all table output with this single error.
	        	return (new Message[] {errorMessage(re.getMessageKey(),
	               re.getMessageCatalog(),
	               re.getDefaultMessage(),
	               re.getMessageParameters())});
	        }
			// The key is missing, so the row is still reported. Any values read before the failure
			// stay in the row, and the rest stay null.
			returnMessage[0].getDataVector().addElement(values);
		}		
	    
		catch(Exception e){
			// Any unexpected exception discards all rows and returns one generic error naming this
			// class, the method and the exception type.
			stackTrace(e, this, "executeV2");
	
			Object[] replacements = new Object[] {
					this.getClass().getName(),
					"executeV2",
					e.getClass().getName()
			};
	
			return new Message[] {
					errorMessage("HCVHC0000E",COMMON_MESSAGE_CATALOG,
					"The {0} collector encountered an exception in the {1} method. " +
					"The following exception was not handled: {2}.",
					replacements)
			};
		}
	
		return returnMessage;
	}
	
	/**
	 * Description:
	 *   Generate a java.util.Map object containing key/value pairs indicating the
	 * 	 table/column values from the list of given Message objects. The table name
	 *   is the key. The value is a java.util.Map of column/value(s). The column name 
	 *   is the key and the value is the value(s) which is typically a List if more than
	 *   one value exists.
	 * 
	 * Parameters:
	 *    Messages - Message[]
	 * Return value:
	 *   Map - Keyed by table name, value is a Map keyed by column name
	 */
	protected Map messagesToValues(Message[] messages) {
		HashMap fullTableMap = new HashMap(); 
		
		for (int count = 0; count < messages.length; count++)
		{
			// Convert the Message object contents into a Map of single values
			Map columnMap = messageToValues(messages[count]);
			
			// For each message, store the column/values map with the table name key
			fullTableMap.put(messages[count].getTable(), columnMap);
		}
		
		return fullTableMap;
	}
	
	/**
	 * Description:
	 *   Generate a java.util.Map object containing key/value pairs indicating the
	 * 	 column/values from the a Message object. The column name 
	 *   is the key. The value is a java.util.List value(s).
	 * 
	 * Parameters:
	 *    message - Message
	 * Return value:
	 *   Map - Keyed by column name, value is a List of the column's values
	 */
	protected Map messageToValues(Message message) {
		// Row 0 of the data vector must be the column-name header, and every later row is an
		// Object[]. A row with more values than there are names fails, and an empty data vector
		// fails on the header read.
		HashMap columnMap = new HashMap(); 
		
		// Get all data from the message object
		List dataList = message.getDataVector();
		
		// Get the first row containing the column names
		Object[] columnNames = (Object[])(dataList.get(0));
		
		// Create a array to contain a List object for each column
		ArrayList[] columnList = new ArrayList[columnNames.length];
		
		// Populate array with array list objects
		for (int count = 0; count < columnList.length; count++)
			columnList[count] = new ArrayList();
		
		// Populate array list objects with data from subsequent rows
		for (int rowCount = 1; rowCount < dataList.size(); rowCount++)
		{
			// Get next row of data (single value for all columns)
			Object[] rowValues = (Object[])(dataList.get(rowCount));
			
			// Add value to the list for each data item in the row
			for (int colCount = 0; colCount < rowValues.length; colCount++)  
				columnList[colCount].add(rowValues[colCount]);
		}
		// Put each column list object into the column/list map 
		for (int count = 0; count < columnNames.length; count++)
			columnMap.put(columnNames[count], columnList[count]);
			
		return columnMap;
	}
	
}
