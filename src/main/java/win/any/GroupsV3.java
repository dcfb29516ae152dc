/*
 * Collects Windows groups and group memberships by running two VBS scripts and turning their
 * parsed property nodes into rows of two message tables, one for groups and one for members.
 * executeV2 wraps internalExecute and turns any exception into error messages. internalExecute
 * builds a header row for each table and reads the GROUPS and EXCLUDE parameters into instance
 * fields. It then runs sid.vbs to get the machine value, and after that runs groups.vbs.
 * parseGroups must run before parseMembers, because it fills keptGroupSids, which member filtering
 * reads.
 */
package win.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class GroupsV3 extends CollectorV2 {

	private static final int RELEASE = 2;

	/**
	 * The index order here matches TABLE_DEFINITION and the messages array: index 0 holds the
	 * groups and index 1 holds the members.
	 */
	private static final String[] TABLENAME =
		{"WIN_GROUPS_V3", "WIN_GROUPMEMBERS_V3"};

	private static final String DESCRIPTION =
		"Collects the groups information from stand alone systems or Active Directory Domain Controlers.\n"
			+ "Uses VBS script: groups.vbs.\n";

	private static final String[] COMPATIBLE_OS =
		{
			"Windows 2000 (unknown)",
			"Windows 2000",
			"Windows Server 2003",
			"Windows XP",
			"Windows Vista",
			"Windows Server 2008" };

	private static final String GROUPS_SCRIPT = "groups.vbs";
	private static final String SID_SCRIPT = "sid.vbs";

	/**
	 * Used as keys into the parsed parameter hashtable: PARAMETERS[0] is GROUPS and PARAMETERS[1]
	 * is EXCLUDE.
	 */
	private static final String[] PARAMETERS =
		{ "GROUPS", "EXCLUDE" };

	/**
	 * Rows are positional, so the column order here must match the Object[] rows built in
	 * parseGroups and parseMembers.
	 */
	private static final CollectorTable.Column[][] TABLE_DEFINITION =
		{
			{
				new CollectorTable.Column("GROUP_NAME", Types.VARCHAR, 768),
				new CollectorTable.Column("IS_LOCAL", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_GLOBAL", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_UNIVERSAL", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_SECURITY", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_DISTRIBUTION", Types.SMALLINT, 0),
				new CollectorTable.Column("DOMAIN_NAME", Types.VARCHAR, 512),
				new CollectorTable.Column("GROUP_SID", Types.VARCHAR, 256),
				new CollectorTable.Column("COMMENT", Types.VARCHAR, 1024)},
			{
				new CollectorTable.Column("MEMBER_NAME", Types.VARCHAR, 768),
				new CollectorTable.Column("MEMBER_TYPE", Types.VARCHAR, 128),
				new CollectorTable.Column("IS_LOCAL", Types.SMALLINT, 0),
				new CollectorTable.Column("MEMBER_SID", Types.VARCHAR, 256),
				new CollectorTable.Column("PARENT_SID", Types.VARCHAR, 256)},

		};

	private static Logger logger;

	/**
	 * Set to the inverse of EXCLUDE: true means only listed groups are kept, and false means
	 * listed groups are dropped.
	 */
	private boolean addGroupOnList;
	/**
	 * True when GROUPS supplied no non-blank name; then every group and every member passes the
	 * filter.
	 */
	private boolean groupsListEmpty;
	/**
	 * Non-blank GROUPS entries, stored untrimmed and matched exactly against each group's name
	 * property, so " Admins " does not match "Admins".
	 */
	private HashSet paramsGroupsSet;
	/**
	 * SIDs of the groups kept by parseGroups; when a filter is set, parseMembers keeps a member
	 * only if its parentSID is in this set.
	 */
	private HashSet keptGroupSids;

	public GroupsV3() {
		logger = new Logger(this);
	}

	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	public int getReleaseNumber() {
		return RELEASE;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Builds fresh CollectorTable objects on each call, one per TABLENAME entry, with columns from
	 * the same index of TABLE_DEFINITION.
	 */
	public CollectorTable[] getTables() {

		CollectorTable[] table = new CollectorTable[TABLENAME.length];
		for (int i = 0; i < table.length; i++) {
			table[i] = new CollectorTable(TABLENAME[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
				table[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return table;

	}

	public Vector getParameters() {
		Vector parameters = new Vector();
		parameters.addAll(Arrays.asList(PARAMETERS));
		return parameters;
	}

	/**
	 * Returns error messages instead of propagating exceptions: a CollectorException supplies its
	 * own messages, and any other Exception is converted generically.
	 */
	public Message[] executeV2() {

		// ---- Setup Logger -------------------------------
		logger.setAppendToStdout(true);
		logger.logCollectorEntryInformation();
		// -------------------------------------------------

		Message[] messages = null;
		try {

			messages = internalExecute();
			logger.logResultMessages(messages);

		} catch (CollectorException e) {

			stackTrace(e, this, "runCollector()");
			messages = e.getErrorMessages(this);

		} catch(Exception e) {

			stackTrace(e, this, "executeV2");
			messages = CollectorException.createErrorMessagesFromException(this, e);
		}

		return messages;
	}

	private Message[] internalExecute() throws CollectorException {

		logger.info("-- InternalExecute started");

		// 1. Get table descriptions and create temporary objects
		CollectorTable[] tables = getTables();
		// The first row added to each message is the array of column names, so data rows added
		// later follow this header.
		Vector[] columns = new Vector[TABLENAME.length];
		Message[] messages = new Message[TABLENAME.length];
		for(int i = 0; i < TABLENAME.length; i++) {
			messages[i] = new Message(TABLENAME[i]);
			columns[i] = tables[i].getColumns();
			String[] fields = new String[columns[i].size()];
			for(int j = 0; j < columns[i].size(); j++) {
				fields[j] = ((CollectorTable.Column) columns[i].elementAt(j)).getName();
			}
			messages[i].getDataVector().addElement(fields);
		}

		// 2. Attempt to execute scripts and parse environment
		logger.info("-- Attempting to execute scripts");
		try {

			//OPTIONAL 1: Groups : names of groups to filter on
			//OPTIONAL 2: Exclude : if true, the groups listed in GROUPS are left out;
			//if false, only the groups listed in GROUPS are collected
			logger.info("-- Read and parse the optional parameters");
			// GROUPS is a string parameter with a null default, and EXCLUDE is a boolean that
			// defaults to false.
			CollectorParameter[] collectorParameters = new CollectorParameter[] {
			new CollectorParameter(PARAMETERS[0], this, 0, 0, CollectorParameter.STRING, null),
			new CollectorParameter(PARAMETERS[1], this, 0, 1, CollectorParameter.BOOLEAN, new Boolean(false)) };
			Hashtable parameters = new ParameterParser(this).parseParameters(collectorParameters);
			Vector groups = (Vector) parameters.get(PARAMETERS[0]);
			paramsGroupsSet = new HashSet();
			keptGroupSids = new HashSet();
			// Blank or whitespace-only entries are skipped, so a GROUPS value of only spaces
			// leaves the filter empty.
			Iterator paramsGroupsIterator = groups.iterator();
			while (paramsGroupsIterator.hasNext()) {
				String groupName = (String)paramsGroupsIterator.next();
				if(groupName!= null && groupName.trim().length()>0) {
					paramsGroupsSet.add(groupName);
					logger.info("-- Param: " + groupName);
				}
			}
			// The parser returns each parameter as a Vector, and EXCLUDE's value is its first
			// element.
			Boolean exclude = (Boolean) ((Vector) parameters.get(PARAMETERS[1])).get(0);
			if(!exclude.booleanValue()) {
				addGroupOnList = true;
			} else {
				addGroupOnList = false;
			}
			// Example: with GROUPS=Administrators and EXCLUDE=false only Administrators is kept;
			// with EXCLUDE=true every group except Administrators is kept.
			if(paramsGroupsSet.size()==0) {
				groupsListEmpty = true;
			} else {
				groupsListEmpty = false;
			}
			logger.info("-- ExcludeParam: " + exclude);

			// 2.1 RUN SID SCRIPT
			logger.info("-- Running ScriptRuntime for VBSscipt: " + SID_SCRIPT);
			PropertiesRuntimeParser parser =
				new PropertiesRuntimeParser(new ScriptRuntime(SID_SCRIPT, this));
			parser.runAndParse();

			// Check the exit code from the script
			if (parser.getScriptRuntime().getExitValue() != 0) {
				String message = parser.getErrorMessage();
				logger.error("-- ScriptRuntime returned exitValue != 0 and message: " + message);
				throw new CollectorException("HCVHC0014E", "The {0} executable file returned the following error message: {1}.", new Object[] { SID_SCRIPT, message});
			}
			// The machine value becomes the prefix that parseMembers compares member SIDs against.
			String machineSid = parseMachineSID(parser.getNodesWithName("SID"));

			// 2.2 RUN GROUPS SCRIPT
			logger.info("-- Running ScriptRuntime for VBSscipt: " + GROUPS_SCRIPT);
			parser =
				new PropertiesRuntimeParser(new ScriptRuntime(GROUPS_SCRIPT, this));
			parser.runAndParse();

			// Check the exit code from the script
			if (parser.getScriptRuntime().getExitValue() != 0) {
				String message = parser.getErrorMessage();
				logger.error("-- ScriptRuntime returned exitValue != 0 and message: " + message);
				throw new CollectorException("HCVHC0014E", "The {0} executable file returned the following error message: {1}.", new Object[] { GROUPS_SCRIPT, message});
			}

			// Process groups
			parseGroups(parser.getNodesWithName("group"), messages[0]);

			// Process group binding objects; Attach binding objects as members
			parseMembers(parser.getNodesWithName("member"), messages[1], machineSid );

			// Return data to collector manager
			logger.info("-- InternalExecute completed");
			return messages;

		} catch (CollectorException e) {

			// Rethrown unchanged so it is not wrapped again; only ParseException is wrapped as
			// HCVHC0000E below.
			throw e;

		} catch (ParseException e) {

			throw new CollectorException("HCVHC0000E",
										"The {0} collector encountered an exception in the {1} method." +
										"The following exception was not handled: {2}",
										new Object[] { getClass().getName(), "runCollector()",
										e.getClass().toString() }, e);

		}

	}

	/**
	 * Requires exactly one SID node carrying a machine property; zero nodes, more than one node,
	 * or a missing property each throw HCVHC0013E with the reason added to the script name.
	 */
	private String parseMachineSID(ArrayList nodes) throws CollectorException {

		logger.info("-- Attempting to parse SIDs");

		if (nodes.size() == 0) {

			logger.error("SID node not found");
			throw new CollectorException(
				"HCVHC0013E",
				"An error occurred when attempting to read the output from the following executable file: {0}.",
				new String[] { SID_SCRIPT + " [SID node not found]" });

		}

		if (nodes.size() > 1) {

			logger.error("To many SID nodes: count = " + nodes.size());
			throw new CollectorException(
				"HCVHC0013E",
				"An error occurred when attempting to read the output from the following executable file: {0}.",
				new String[] { SID_SCRIPT + " [To many SID nodes: count = " + nodes.size() + "]" });

		}

		PropertiesRuntimeParser.Node node = (PropertiesRuntimeParser.Node) nodes.get(0);
		// Get machine name.
		String machine = node.getProperty("machine");
		if (machine == null) {
			logger.error("'machine' node not found");
			throw new CollectorException(
				"HCVHC0013E",
				"An error occurred when attempting to read the output from the following executable file: {0}.",
				new String[] { SID_SCRIPT + " ['machine' node not found]" });
		}
		logger.debug("Collected SIDs - machine = " + machine);
		return machine;
	}

	/**
	 * Adds one row per group that passes the GROUPS/EXCLUDE filter and records the SID of each
	 * kept group in keptGroupSids.
	 */
	private void parseGroups(ArrayList nodes, Message message) {

		logger.info("-- Attempting to parse account objects");

		Iterator iterator = nodes.iterator();
		while (iterator.hasNext()) {

			logger.info("-- Parsing group node...");
			PropertiesRuntimeParser.Node node =
				(PropertiesRuntimeParser.Node) iterator.next();
			String name = node.getProperty("name");
			logger.debug("Property: name = " + name);
			String groupSID = node.getProperty("groupSID");
			logger.debug("Property: groupSID = " + groupSID);

			// When the filter is empty every group passes; a listed name takes addGroupOnList, and
			// an unlisted name takes its opposite.
			boolean addGroupData;
			if(!groupsListEmpty) {
				if( paramsGroupsSet.contains(name)) {
					addGroupData = addGroupOnList;
				} else {
					addGroupData = !addGroupOnList;
				}
			} else {
				addGroupData = true;
			}
			//add this data to proper HashSet
			if( addGroupData) {
				// The SID is recorded before the rest of the row is read, so members of this group
				// pass the filter in parseMembers.
				keptGroupSids.add(groupSID);
			} else {
				continue;
			}
			String domainName = node.getProperty("domainName");
			logger.debug("Property: domainName = " + domainName);

			String comment = node.getProperty("comment");
			logger.debug("Property: comment = " + comment);

			// Scope is matched by substring in the order local, global, universal, and the first
			// hit wins, so "domain local" sets IS_LOCAL; an unrecognised scope is logged but the
			// row is still added with all three flags at 0.
			Integer isLocal = new Integer(0);
			Integer isGlobal = new Integer(0);
			Integer isUniversal = new Integer(0);
			String scope = node.getProperty("scope");
			logger.debug("Property: scope = " + scope);
			if (scope.indexOf("local") != -1) {
				isLocal = new Integer(1);
			} else if (scope.indexOf("global") != -1) {
				isGlobal = new Integer(1);
			} else if (scope.indexOf("universal") != -1) {
				isUniversal = new Integer(1);
			} else {
				logger.error("Unknown scope value! " + scope);
			}
			logger.debug(
				"Property: scope (resolved) = "
					+ isLocal
					+ " "
					+ isGlobal
					+ " "
					+ isUniversal);

			Integer isSecurity = new Integer(0);
			Integer isDistribution = new Integer(0);
			String type = node.getProperty("type");
			logger.debug("Property: type = " + type);
			// Type must equal "security" or "distribution" exactly; any other value leaves both
			// flags at 0.
			if (type.equals("security")) {
				isSecurity = new Integer(1);
			} else if (type.equals("distribution")) {
				isDistribution = new Integer(1);
			}
			logger.debug(
				"Property: type (resolved) = " + isSecurity + " " + isDistribution);

			// The element order mirrors the first column array of TABLE_DEFINITION.
			message.getDataVector().addElement(
				new Object[] {
					name,
					isLocal,
					isGlobal,
					isUniversal,
					isSecurity,
					isDistribution,
					domainName,
					groupSID,
					comment });
			logger.info("-- Group node added to message object");

		}

	}

	/**
	 * Emits one member row per node; when a GROUPS filter is active, members whose parentSID is
	 * not in keptGroupSids are dropped.
	 */
	private void parseMembers(ArrayList nodes, Message message, String machineSID) {

		logger.info("-- Attempting to parse members objects");

		Iterator iterator = nodes.iterator();
		while (iterator.hasNext()) {

			logger.info("-- Parsing member node...");
			PropertiesRuntimeParser.Node node =
				(PropertiesRuntimeParser.Node) iterator.next();
			String name = node.getProperty("name");
			logger.debug("Property: name = " + name);
			String itemType = node.getProperty("itemType");
			logger.debug("Property: itemType = " + itemType);
			String itemSID = node.getProperty("itemSID");
			logger.debug("Property: itemSID = " + itemSID);
			String parentSID = node.getProperty("parentSID");
			logger.debug("Property: parentSID = " + parentSID);

			boolean addMembersData;
			// Members of groups that were filtered out are dropped too, because their parent SID
			// never entered keptGroupSids.
			if(!groupsListEmpty) {
				addMembersData = keptGroupSids.contains(parentSID);
			} else {
				addMembersData = true;
			}

			// A member is non-local when its SID has more than four sub-authorities
			// and does not start with the machine SID
			Short localFlag = new Short((short)1);
			// A null or empty itemSID keeps the flag at 1; the flag is computed even for members
			// that are later dropped.
			if(itemSID!=null && itemSID.length()!=0) {
				String st[] = splitString(itemSID, "-");
				int n = st.length - 1;
				// Example: "S-1-5-21-7-8-9-500" splits into 8 tokens, so n=7, and it becomes 0
				// unless it starts with machineSID; "S-1-5-32-544" gives n=4 and stays 1 whatever
				// its prefix.
				if( ( !itemSID.startsWith(machineSID)) && n > 4) {
					localFlag = new Short((short)0);
				}
			}
		
			if(addMembersData) {
				message.getDataVector().addElement(new Object[] { name, itemType, localFlag, itemSID, parentSID });
				logger.info("-- Member node added to message object");
			}

		}

	}

	/**
	 * Splits on any character in delimiters; StringTokenizer yields no empty tokens, so "S--1"
	 * gives two tokens and an empty string gives an empty array.
	 */
	private String[] splitString(String string, String delimiters) {

		StringTokenizer tokenizer = new StringTokenizer(string, delimiters);
		ArrayList list = new ArrayList();

		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}

		String[] tokens = new String[list.size()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = (String) list.get(i);
		}

		return tokens;
	}

}
