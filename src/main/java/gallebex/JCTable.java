package gallebex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
   A table of fixed-length records stored in a random access data file named after the table.

   <p>Public methods include:<ul>
   <li>{@link gallebex.JCTable#select() select()}</li>
   <li>{@link gallebex.JCTable#select(String column, String operator, String value) select(String column, String operator, String value)}</li>
   <li>{@link gallebex.JCTable#select(String column1, String operator1, String value1, String combination, String column2, String operator2, String value2) select(String column1, String operator1, String value1, String combination, String column2, String operator2, String value2)}</li>
   <li>{@link gallebex.JCTable#select(String column1, String column2, gallebex.JCTable table) select(String column1, String column2, gallebex.JCTable table)}</li>
   <li>{@link gallebex.JCTable#delete(String column, String operator, String value) delete(String column, String operator, String value)}</li>
   <li>{@link gallebex.JCTable#update(String setColumn, String setValue, String whereColumn, String operator, String whereValue) update(String setColumn, String setValue, String whereColumn, String operator, String whereValue)}</li>
   <li>{@link gallebex.JCTable#update(String assignments, String whereColumn, String operator, String whereValue) update(String assignments, String whereColumn, String operator, String whereValue)}</li>
   <li>{@link gallebex.JCTable#printAllData() printAllData()}</li>
   <li>{@link gallebex.JCTable#maxInteger(String column) maxInteger(String column)}</li>
   <li>{@link gallebex.JCTable#insert(gallebex.JCRow row) insert(gallebex.JCRow row)}</li>
   <li>{@link gallebex.JCTable#insert(String assignments) insert(String assignments)}</li>
   <li>{@link gallebex.JCTable#destroy() destroy()}</li>
   </ul>
*/

public class JCTable{


    // Once the table holds more records than this, further inserts are refused.
    final static int maximumNumberOfRecords =  99;

    /**
     * Set only inside getMaxInteger, and only on a scan that finds more than
     * maximumNumberOfRecords records. It is never cleared again for this object.
     */
    boolean insertNotPermitted = false;            	// Boolean is set to 'true' after maximumNumberOfRecords
	/**
	 * The same text is also printed when a select reaches maximumNumberOfResults.
	 */
	final String recordsExceededMessage = "\n"+ // is reached. Insert method ignores inserts if 'true'.
"Insert ignored. "+
"100 records cannot be exceeded "+                 // Message printed when user attempts to run insert()
"with the non-commercial version of GalleBex. "+ // when 'insertNotPermitted' is true.
"Please visit "+
"www.vendor.example/registration for registration instructions."+
"\n";

	/**
	   The name of the table, as set in the constuctor method.
	*/
    public String tableName;

	/**
	 * The column names, types, byte widths and cached maxima of the table, read by name in the
	 * constructor.
	 */
	public JCDataDefinition definition;

	/**
	   The extension for data files. Data files are named same as the table name, concatenated
	   with the file extension '.dat'
	*/
	public final String dataFileExtension = ".dat";

	/**
	 * Reopened at the start of each public operation and closed at its end. Private helpers assume
	 * it is already open and positioned.
	 */
	private RandomAccessFile file;

	/**
	 * Size of the scratch array every select allocates. A select that reaches this many matches
	 * returns null instead of a partial result.
	 */
	private final int maximumNumberOfResults = 100000;  // Maximum number of results.

	/**
	   The cache size in bytes. Defaults to 100,000 bytes if not set in the constructor.
	   Records lying within this many bytes from the start of the data file are kept in memory.
	*/
	public int cacheSizeInBytes;


    /**
     * Holds JCRow objects in file order, so element n is record n of the data file.
     */
    private Vector cache;

	/**
	   The number of records currently held in the memory cache.
	*/
	protected int numberOfCachedRecords = 0;

	/**
	   Constructs a JCTable object and fills its memory cache from the data file.

	   @param tableName  Name of the table which is case sensitive. All database files
	                     are to be located in the same directory from which the GalleBex
	                     application it run. This tableName will be the name of the database table
	                     file, a random access file ending with the '.dat' extension.
	   @param cacheSizeInBytes The cache size in bytes.
	*/
	public JCTable(String tableName,
	               int cacheSizeInBytes){

		// Must come before createMemoryCache, which needs definition.rowSizeInBytes to size and
		// fill the cache.
		definition = new JCDataDefinition(tableName);
		this.tableName = tableName;
		this.cacheSizeInBytes = cacheSizeInBytes;
        createMemoryCache();

	}

	/**
	   Constructs a JCTable object with a default cache size in bytes.
	   @param tableName  Name of the table which is case sensitive. All database files
	                     are to be located in the same directory from which the GalleBex
	                     application it run. This tableName will be the name of the database table
	                     file, a random access file ending with the '.dat' extension.
	*/
	public JCTable(String tableName){
		// Default cache size in bytes:
		this(tableName,100000);

	}

	/**
	   Currently does nothing; all changes are written to the data file immediately.
	*/
	public void comit(){
	}

	/**
	   Closes the table's data file.
	*/
	public void destroy(){
		closeDataFile();
	}

	private void createMemoryCache(){
		// The initial capacity is a record count, not a byte count. For example, 100000 bytes with
		// 50-byte rows reserves 2001 slots.
		cache = new Vector(cacheSizeInBytes/definition.rowSizeInBytes+1);
		cache.clear();

        openDataFile();

		try{
			file.seek(0);
			numberOfCachedRecords = 0;
            // Reads only whole records. A trailing fragment shorter than rowSizeInBytes is never
            // read.
            while(file.getFilePointer() <= (file.length()-definition.rowSizeInBytes)){
				JCRow row = getNextJCRow();
				// The pointer is already past the row just read, so a row is cached only if it
				// ends before cacheSizeInBytes. With 50-byte rows and a 100-byte cache, only the
				// first row ends at 50 < 100; the second ends at 100 and is not kept. Once one row
				// fails this test, every later row does too, so the cache is always a prefix of
				// the file.
				if (file.getFilePointer()<cacheSizeInBytes){
					cache.add(row);
					numberOfCachedRecords++;
				}
			}
            Debug.println("   "+numberOfCachedRecords+" records cached from table "+tableName);

		}catch(IOException e){
			Debug.error("General error while creating cache");
			// Returns with the file still open and numberOfCachedRecords at whatever count was
			// reached.
			return;
		}

        closeDataFile();

	}

	/**
	   Select all from a JCTable. For example:
	   <blockquote><blockquote>
JCTable table = new JCTable("TableName");<br>
JCRow rows[] = table.select();
	   </blockquote></blockquote>
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] select(){
        // Matches all on the first column: ">=" its smallest number for INTEGER, AUTOINTEGER and
        // FLOAT, "<>" against an empty value for CHAR.
        if (definition.dataType[0]==JCDataDefinition.INTEGER || definition.dataType[0]==JCDataDefinition.AUTOINTEGER)
            return select(definition.columnName[0], ">=", Integer.MIN_VALUE);
        if (definition.dataType[0]==JCDataDefinition.FLOAT)
            return select(definition.columnName[0], ">=", "-Infinity");
        return select(definition.columnName[0], "<>", "");
    }


	/**
	   Select an integer column from a table. For example:
	   <blockquote><blockquote>
JCTable table = new JCTable("TableName");<br>
JCRow rows[] = table.select("Height", "&gt;=", 49);
	   </blockquote></blockquote>
	   @param columnName Name of the column which, together with the operator and value, is compared
	                     to produce a selection.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value to compare, to find all results which exhibit the column
	                is in relation to (operator), the value.
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] select(String columnName, String operator, int value){
		return select(columnName,operator,""+value);
	}

	/**
	   Select a float column from a table. For example:
	   <blockquote><blockquote>
JCTable table = new JCTable("TableName");<br>
JCRow rows[] = table.select("Height", "&gt;=", 48.5f);
	   </blockquote></blockquote>
	   @param columnName Name of the column which, together with the operator and value, is compared
	                     to produce a selection.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value to compare, to find all results which exhibit the column
	                is in relation to (operator), the value.
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] select(String columnName, String operator, float value){
		return select(columnName,operator,""+value);
	}

	/**
	   Select a String column from a table. For example:
	   <blockquote><blockquote>
JCTable table = new JCTable("TableName");<br>
JCRow rows[] = table.select("Name", "=", "Smith");
	   </blockquote></blockquote>
	   @param columnName Name of the column which, together with the operator and value, is compared
	                     to produce a selection.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value to compare, to find all results which exhibit the column
	                is in relation to (operator), the value.
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] select(String columnName, String operator, String value){


			// Returns null, not an empty array, so callers must check for null.
			if (!validateOperator(operator)){
				Debug.error("Bad operator '"+operator+
						"' in delete statement - no rows will be deleted");
				return null;
			}

			// Matched case-insensitively. An unknown name yields -1.
			int columnNumber  = getColumnNumber(columnName);

			boolean isInteger = false;
			if (definition.dataType[columnNumber]==JCDataDefinition.INTEGER ||
			    definition.dataType[columnNumber]==JCDataDefinition.AUTOINTEGER){
				isInteger = true;
			}

			// Allocated in full on every call, whatever the table size.
			JCRow results[] = new JCRow[maximumNumberOfResults];
			int resultNumber = 0;
			int recordNumber = 0;

			openDataFile();

			try{

				file.seek(0);

				while(true){

					// Get next JCRow, from the cache first, then from the file
					JCRow row;
					// Cached records are served from memory and never read from the file.
					if (recordNumber < numberOfCachedRecords){
						row = (JCRow)cache.elementAt(recordNumber);
						// On the last cached record the file pointer jumps to the first uncached
						// record, so the file branch continues exactly where the cache ends. With
						// an empty cache this never runs, and the pointer stays at 0 from the seek
						// above.
						if (recordNumber == numberOfCachedRecords-1)
							file.seek(numberOfCachedRecords*definition.rowSizeInBytes);
					}else{
						if (file.getFilePointer() <= (file.length()-definition.rowSizeInBytes))
							 row = getNextJCRow();
						else
							 break;
					}

					// Compare column to value using mathematical reln. or string length
					String columnValue = row.getString(columnNumber);
					boolean isToBeSelected = false;
					if (definition.dataType[columnNumber]==JCDataDefinition.INTEGER ||
					    definition.dataType[columnNumber]==JCDataDefinition.AUTOINTEGER){

						// Value is parsed again for every row. A value that is not an integer
						// throws NumberFormatException rather than returning null.
						int columnInteger = Integer.parseInt(columnValue);
						int valueInteger  = Integer.parseInt(value);

						if (operator.equals("=") || operator.equals("==")){
							if (columnInteger == valueInteger){
								isToBeSelected = true;
							}
						}
						if (operator.equals(">")){
						    if (columnInteger > valueInteger){
						    	isToBeSelected = true;
							}
						}
						if (operator.equals("<")){
						    if (columnInteger < valueInteger){
						    	isToBeSelected = true;
							}
						}
						if (operator.equals(">=")){
						    if (columnInteger >= valueInteger){
						    	isToBeSelected = true;
							}
						}
						if (operator.equals("<=")){
						    if (columnInteger <= valueInteger){
						    	isToBeSelected = true;
							}
						}
						if (operator.equals("<>") || operator.equals("!=")){
						    if (columnInteger != valueInteger){
								isToBeSelected = true;
							}
						}

					}else if (definition.dataType[columnNumber]==JCDataDefinition.FLOAT){
						// FLOAT:
						float columnFloat = Float.parseFloat(columnValue);
						float valueFloat  = Float.parseFloat(value);
						if (operator.equals("=") || operator.equals("==")){
							if (columnFloat == valueFloat){
								isToBeSelected = true;
							}
						}
						if (operator.equals(">")){
						    if (columnFloat > valueFloat){
								isToBeSelected = true;
							}
						}
						if (operator.equals("<")){
						    if (columnFloat < valueFloat){
								isToBeSelected = true;
							}
						}
						if (operator.equals(">=")){
						    if (columnFloat >= valueFloat){
								isToBeSelected = true;
							}
						}
						if (operator.equals("<=")){
						    if (columnFloat <= valueFloat){
								isToBeSelected = true;
							}
						}
						if (operator.equals("<>") || operator.equals("!=")){
						    if (columnFloat != valueFloat){
								isToBeSelected = true;
							}
						}

					}else{
					    // CHAR:
						if (operator.equals("=") || operator.equals("==")){
							if (columnValue.equals(value)){
					    		isToBeSelected = true;
							}
						}
						if (operator.equals(">")){
						    // For CHAR columns the ordering operators compare string lengths, not
						    // text. ">" against "abc" selects values longer than three characters.
						    if (columnValue.length() > value.length()){
								isToBeSelected = true;
							}
						}
						if (operator.equals("<")){
						    if (columnValue.length() < value.length()){
								isToBeSelected = true;
							}
						}
						if (operator.equals(">=")){
						    if (columnValue.length() >= value.length()){
								isToBeSelected = true;
							}
						}
						if (operator.equals("<=")){
						    if (columnValue.length() <= value.length()){
								isToBeSelected = true;
							}
						}
						if (operator.equals("!=") || operator.equals("<>")){
						    if (columnValue.length() != value.length()){
								isToBeSelected = true;
							}
						}
					}

					// Put into result set:
					if (isToBeSelected){
						results[resultNumber++] = row;
					}

					// Check if result set maximum reached:
					if (resultNumber >= maximumNumberOfResults){
						// Prints the insert-limit message although this is a result-count limit.
						Debug.error(recordsExceededMessage);
						// Returns without closing the data file.
						return null;
					}

					recordNumber++;

				}
			}catch(IOException e){
				Debug.error("General error in select, table "+tableName);
				return null;
			}

			closeDataFile();

			// Trims the scratch array to the number of matches. Zero matches gives an empty array,
			// not null.
			JCRow r[] = new JCRow[resultNumber];
			for (int i=0; i<resultNumber; i++)
				r[i] = results[i];

			return r;
	}

	/**
	   Select two columns from a table forming a compound boolean comparison. For example:
	   <blockquote><blockquote>
JCTable table = new JCTable("TableName");<br>
JCRow rows[] = table.select("Last Name", "=", "Smith", "AND", "Zip Code", "&lt;=", "10010");
	   </blockquote></blockquote>
	   @param columnName1 Name of the first column.
	   @param operator1 Operator to be used with the first column.
	   @param value1 Value to be used with the first column.
	   @param booleanCombination Must be either "AND" or "OR," case sensitive.
	   @param columnName2 Name of the second column.
	   @param operator2 Operator to be used with the second column.
	   @param value2 Value to be used with the second column.
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] select(String columnName1, String operator1, String value1,
	                      String booleanCombination,
	                      String columnName2, String operator2, String value2){

		// Case-sensitive, so "and" is rejected.
		if (!booleanCombination.equals("AND") && !booleanCombination.equals("OR")){
			Debug.error("Combination '"+booleanCombination+
			            "' in select method not valid - must be either 'AND' or "+
			            "'OR'. No records will be returned");
			return null;
		}

		// Each side is a full separate scan of the table. Either may be null, and setRelationship
		// then returns null.
		JCRow first[]  = select(columnName1,operator1,value1);
		JCRow second[] = select(columnName2,operator2,value2);

		// Matching is by AUTOINTEGER value, so both sides must come from tables that have such a
		// column.
		return setRelationship(first, booleanCombination, second);

	}

	/**
	   Execute a set operator on two arrays of JCRow objects to produce a subset.
	   @param first Array of rows to be the first array in the set intersection or union.
	   @param booleanCombination Set operator, must be either "AND" or "OR," case sensitive.
	   @param second Array of rows to be the second array in the set intersection or union.
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] setRelationship(JCRow first[], String booleanCombination, JCRow second[]){

		if (!booleanCombination.equals("AND") && !booleanCombination.equals("OR")){
			Debug.error("Combination '"+booleanCombination+
			            "' in select method not valid - must be either 'AND' or "+
			            "'OR'. No records will be returned");
			// Terminates the whole process. The return below is never reached.
			System.exit(1);
			return null;
		}

		// Find intersect:

		JCRow intersect[] = new JCRow[maximumNumberOfResults];
		int intersectNumber = 0;

		// A null side returns null; an empty side returns an empty array for "AND", the other
		// side for "OR".
		if (first==null) return null;
		if (first.length==0) return booleanCombination.equals("OR") ? second : new JCRow[0];
		if (second==null) return null;
		if (second.length==0) return booleanCombination.equals("OR") ? first : new JCRow[0];

		// Taken from each row's own table, so the two arrays may come from different tables.
		int fIDColumn = first[0].table.columnNumberOfAUTOINTEGER();
		int sIDColumn = second[0].table.columnNumberOfAUTOINTEGER();

		// Checks this table only, not the tables the rows came from.
		if (tableHasAColumnOfTypeAUTOINTEGER()){


			for (int i=0; i<first.length; i++){

				for (int j=0; j<second.length; j++){

					// The intersection keeps the row from first. A first row is added once for
					// every second row with the same ID, so duplicate IDs in second produce
					// duplicates.
					if (first[i].getInt(fIDColumn)==second[j].getInt(sIDColumn)){
						intersect[intersectNumber++] = first[i];
					}

				}
			}

			JCRow combined[];

			if (booleanCombination.equals("AND")){
				combined = new JCRow[intersectNumber];
				for (int i=0; i<intersectNumber; i++)
					combined[i] = intersect[i];
			}else{

				int combinedNumber = 0;
			    // The union size is |first| + |second| - |intersection|. For example, 5 + 4 - 2
			    // gives 7.
			    combined = new JCRow[first.length+second.length-intersectNumber];

			    for (int i=0; i<first.length; i++){
					combined[combinedNumber++] = first[i];
			    }

				for (int i=0; i<second.length; i++){

					boolean isInIntersect = false;
					for (int j=0; j<intersectNumber; j++){
						// The second-side ID is compared against the stored first-side rows, using
						// each side's own AUTOINTEGER column.
						if (second[i].getInt(sIDColumn)==intersect[j].getInt(fIDColumn)){
							isInIntersect = true;
							break;
						}
					}
					if (!isInIntersect)
						combined[combinedNumber++] = second[i];
				}

				// Serves only as a consistency check. Duplicate IDs within one side would make the
				// counts differ.
				if (combinedNumber != (first.length+second.length-intersectNumber))
					Debug.error("Unknown error with union algorithm");
			}

			return combined;

		}else{
			Debug.error("Table "+tableName+" must have column of unique values of type AUTOINTEGER before union or "+
					"conjunction select statements can be executed. No records returned.");
			System.exit(1);
			return null;
		}
	}

	/**
	   Natural joining of two tables. For example, to return matching data from orders and livingAreas:
	   <blockquote><blockquote>
JCTable orders = new JCTable("orders");<br>
JCTable livingAreas = new JCTable("livingAreas");<br>
JCRow rows[] = orders.select("ID", "IDOrder", livingAreas);
	   </blockquote></blockquote>
	   @param columnName1 Name of the column in me (this) table.
	   @param columnName2 Name of the column in other table.
	   @param table Other table.
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] select(String columnName1, String columnName2, JCTable table){
		// Loads every row of the other table before matching.
		return select(columnName1,columnName2,table.select());
	}

	/**
	   Match a column of this table against a column of an array of JCRow objects. For example,
	   to return the orders which match an array of living areas:
	   <blockquote><blockquote>
JCTable orders = new JCTable("orders");<br>
JCTable livingAreas = new JCTable("livingAreas");<br>
JCRow livingAreasRows[] = livingAreas.select();<br>
JCRow rows[] = orders.select("ID", "IDOrder", livingAreasRows);
	   </blockquote></blockquote>.
	   @param columnName1 Name of the column in me (this) table.
	   @param columnName2 Name of the column in other table.
	   @param rows Array of rows to match in the other table.
	   @return an array of JCRow objects fulfilling the select criteria.
	*/
	public JCRow[] select(String columnName1, String columnName2, JCRow rows[]){

		// An empty array gives an empty result. A null array throws.
		if (rows.length==0){
			JCRow empty[] = new JCRow[0];
			return empty;
		}

		// The other table is taken from the first row. All rows are assumed to share it.
		JCTable table = rows[0].table;

		int column1 = getColumnNumber(columnName1);
		int column2 = table.getColumnNumber(columnName2);

		if (column1==-1){
			Debug.error("Critical error with join select method: Column "+
			       columnName1 + " from "+tableName+" not found");
			// Exits the process on an unknown column in either table.
			System.exit(1);
		}

		if (column2==-1){
			Debug.error("Critical error with join select method: Column "+
			       columnName2 + " from "+table.tableName+" not found");
			System.exit(1);
		}

		JCRow results[] = new JCRow[maximumNumberOfResults];
		int resultNumber = 0;

		// Reads straight from the file and does not use the cache.
		openDataFile();

		try{

			file.seek(0);

			while(true){

				// Get next JCRow
 			    if (file.getFilePointer() <= (file.length()-definition.rowSizeInBytes)){

					JCRow row = getNextJCRow();

					// Compare column to the values of the other rows
					String columnValue = row.getString(column1);
					boolean isToBeSelected = false;

					for (int i=0; i<rows.length; i++){
						// Compares the string forms of the two columns, so the column types should
						// match for equal values to compare equal.
						if (columnValue.equals(rows[i].getString(column2))){
							isToBeSelected = true;
							break;
						}
					}

					// Put into result set:
					if (isToBeSelected){
						results[resultNumber++] = row;
					}

					// Check if result set maximum reached:
					if (resultNumber >= maximumNumberOfResults){
						Debug.error(recordsExceededMessage);
						// Returns without closing the data file.
						return null;
					}

				}else{
					break;
				}

		    }

		}catch(IOException e){
			Debug.error("General error in join select, table "+tableName);
			return null;
		}

		closeDataFile();

		JCRow r[] = new JCRow[resultNumber];
		for (int i=0; i<resultNumber; i++)
			r[i] = results[i];

		return r;

	}

	/**
	   Get the next JCRow object from the database file.
	   @return a JCRow object from the database, based on a "get me next" mentality.
	*/
	private JCRow getNextJCRow(){

		// Reads one record at the current file pointer and leaves the pointer at the start of the
		// next record.
		JCRow row = new JCRow(this);

		try{

            for (int i=0; i<definition.numberOfColumns; i++){

				// Reads columns in definition order. The on-disk layout is the columns packed back
				// to back with no separators.
				switch (definition.dataType[i]){

					case JCDataDefinition.INTEGER:
					case JCDataDefinition.AUTOINTEGER:
						// Reads 4 bytes, so every skip over an integer column relies on dataLength
						// being 4.
						int j = file.readInt();
						row.setInt(i, j);
						break;

					case JCDataDefinition.STRING:
						byte s[] = new byte[definition.dataLength[i]];
						// A short read leaves the rest of the buffer as zero bytes.
						file.read(s);
						// Decoded as ISO-8859-1, the inverse of writeBytes, which writes the low
						// byte of each char.
						String st = new String(s, StandardCharsets.ISO_8859_1);
						row.setString(i, st);
						break;

					case JCDataDefinition.FLOAT:
						float f = file.readFloat();
						row.setFloat(i, f);
						break;

					default:
						Debug.error("Unknown data-type found in getNextJCRow");
						// Returns null on an unknown type or an I/O error. Callers use the row
						// without checking for null.
						return null;
				}
			}

		}catch(IOException e){
			Debug.error("General error in getNextRow, table "+tableName);
			return null;
		}

		return row;
	}

	/**
	 * Accepts exactly eight spellings: "=", "==", ">", "<", ">=", "<=", "!=", "<>". Matching is
	 * exact, so spaces or other spellings are refused.
	 */
	public boolean validateOperator(String operator){

		if (operator.equals("=") || operator.equals("==")){
			return true;
		}else if (operator.equals(">")){
			return true;
		}else if (operator.equals("<")){
			return true;
		}else if (operator.equals(">=")){
			return true;
		}else if (operator.equals("<=")){
			return true;
		}else if (operator.equals("!=") || operator.equals("<>")){
			return true;
		}else{
			return false;
		}
	}

	private boolean tableHasAColumnOfTypeAUTOINTEGER(){

    	for (int i=0; i<definition.numberOfColumns; i++){
			if (definition.dataType[i] == JCDataDefinition.AUTOINTEGER){
				return true;
			}
	    }

		return false;

	}

	/**
	 * The first AUTOINTEGER column, or -1 if there is none. setRelationship and delete assume at
	 * most one matters.
	 */
	private int columnNumberOfAUTOINTEGER(){

    	for (int i=0; i<definition.numberOfColumns; i++){
			if (definition.dataType[i] == JCDataDefinition.AUTOINTEGER){
				return i;
			}
	    }

		return -1;

	}

	/**
	   Deletes the given rows, matched by their AUTOINTEGER column, returning the
	   number of changes.
	   @return The number of records actually deleted.
	*/
	public int delete(JCRow rowsToDelete[]){

		// Returns -1 for null and 0 for an empty array, without touching the file.
		if (rowsToDelete==null){
			return -1;
		}
		if (rowsToDelete.length==0){
			return 0;
		}

		// Only the first row's table is checked against this one.
		String tableName1 = rowsToDelete[0].table.tableName;
		if (!tableName.equals(tableName1)){
			Debug.error("delete(JCRow[] rowsToDelete) is being executed from table "+tableName+
			            " but rowsToDelete is from table "+tableName1+". The tables need to match.");
			System.exit(1);
		}

		if (!tableHasAColumnOfTypeAUTOINTEGER()){
			Debug.error("delete(JCRow[] rowsToDelete) is being executed from table "+tableName+
			            " that does not have a column of type AUTOINTEGER.");
			System.exit(1);
		}

		// Pull JCRow of data out of the database that matches what we are looking for.
		// Start with first record.

		int recordsRemovedNumber = 0;

		openDataFile();

		try{

			file.seek(0);

			while(true){

				// Get next JCRow

 			    if (file.getFilePointer() <= (file.length()-definition.rowSizeInBytes)){

					long pointer = file.getFilePointer();

					boolean toDelete = false;

					for (int i=0; i<definition.numberOfColumns; i++){

						// Only the AUTOINTEGER column is read. Every other column is skipped by
						// its dataLength, so it must equal the column's byte width.
						if (definition.dataType[i]==JCDataDefinition.AUTOINTEGER){
							toDelete = false;
							int j = file.readInt();
                        	for (int k=0; k<rowsToDelete.length; k++){
								if (rowsToDelete[k].getInt(i)==j){
									toDelete = true;
									break;
								}
							}
							if (toDelete){
								// Record found; the last row is moved here and the file shortened.
								file.seek(pointer);
                                deleteRowAtPointer();
                                // Drops the now-duplicated last record. The loop resumes at the
                                // same pointer, so the record moved into this slot is examined
                                // next and is not skipped.
                                file.setLength(file.length() - definition.rowSizeInBytes);
                				recordsRemovedNumber++;
							    // Stops reading columns. The pointer sits at this record's start,
							    // so the next iteration rereads the moved record.
							    break;
							}
						}else{
							file.skipBytes(definition.dataLength[i]);
						}
					}


				}else{
					break;
				}
		    }

		}catch(IOException e){
			Debug.error("General error in delete(JCRow rowsToDelete[]), table "+tableName);
			return -1;
		}

		closeDataFile();

		if (cacheSizeInBytes > 0){
			// Rebuilt because deletions move records and change the record count, leaving cache
			// indexes stale.
			createMemoryCache();
		}

		return recordsRemovedNumber;
	}

	/**
	   Executes any deletions associated with a select statement.<br>
	   @param columnName The column on which the search will be based, used with the operator and
	                     value to return the selection. Rows matching columnName, operator and value are deleted.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value set by which the deletion will be executed.
	   @return The number of records actually deleted.
	*/
	public int delete(String columnName, String operator, int value){
		return delete(columnName,operator,""+value);
	}

	/**
	   Executes any deletions associated with a select statement.<br>
	   @param columnName The column on which the search will be based, used with the operator and
	                     value to return the selection. Rows matching columnName, operator and value are deleted.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value set by which the deletion will be executed.
	   @return The number of records actually deleted.
	*/
	public int delete(String columnName, String operator, float value){
		return delete(columnName,operator,""+value);
	}

	/**
	   Executes any deletions associated with a select statement.<br>
	   @param columnName The column on which the search will be based, used with the operator and
	                     value to return the selection. Rows matching columnName, operator and value are deleted.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value set by which the deletion will be executed.
	   @return The number of records actually deleted.
	*/
	public int delete(String columnName, String operator, String value){

		// Returns 0 on a bad operator, unlike select, which returns null.
		if (!validateOperator(operator)){
			Debug.error("Bad operator '"+operator+
					"' in delete statement - no rows will be deleted");
			return 0;
		}

		// Pull record out of the database that matches what we are looking for.
		// Start with first record.

		int columnToChange  = getColumnNumber(columnName);
		int recordsRemovedNumber = 0;

		openDataFile();

		try{

			file.seek(0);

			while(true){

				// Get next JCRow

 			    if (file.getFilePointer() <= (file.length()-definition.rowSizeInBytes)){

					long pointer = file.getFilePointer();

					// Compare column to value using mathematical reln. or string length

					for (int i=0; i<definition.numberOfColumns; i++){

						if (i==columnToChange){

							boolean recordFound = false;


							// INTEGER or AUTOINTEGER:
							if (definition.dataType[columnToChange]==JCDataDefinition.INTEGER ||
								definition.dataType[columnToChange]==JCDataDefinition.AUTOINTEGER){

								int j = file.readInt();
								// Parsed again for every record.
								int k = Integer.parseInt(value);

								if (operator.equals("=") || operator.equals("==")){
									if (j==k){
										recordFound = true;
									}
								}
								if (operator.equals(">")){
									if (j>k){
										recordFound = true;
									}
								}
								if (operator.equals("<")){
									if (j<k){
										recordFound = true;
									}
								}
								if (operator.equals("!=") || operator.equals("<>")){
									if (j!=k){
										recordFound = true;
									}
								}
								if (operator.equals(">=")){
									if (j>=k){
										recordFound = true;
									}
								}
								if (operator.equals("<=")){
									if (j<=k){
										recordFound = true;
									}
								}

							}else if (definition.dataType[columnToChange]==JCDataDefinition.FLOAT){
								// FLOAT:
								float f = file.readFloat();
								float g = Float.parseFloat(value);

								if (operator.equals("=") || operator.equals("==")){
									if (f==g){
										recordFound = true;
									}
								}
								if (operator.equals(">")){
									if (f>g){
										recordFound = true;
									}
								}
								if (operator.equals("<")){
									if (f<g){
										recordFound = true;
									}
								}
								if (operator.equals("!=") || operator.equals("<>")){
									if (f!=g){
										recordFound = true;
									}
								}
								if (operator.equals(">=")){
									if (f>=g){
										recordFound = true;
									}
								}
								if (operator.equals("<=")){
									if (f<=g){
										recordFound = true;
									}
								}

							}else{
								// CHAR:
								byte buffer[] = new byte[definition.dataLength[i]];
								file.read(buffer);
								String s = new String(buffer, StandardCharsets.ISO_8859_1);
								// Trailing spaces written as padding by fixedLength are removed
								// before comparing. For example, "Bob  " becomes "Bob".
								s = stringWithTrailingCharactersTrimmed(s,' ');

								if (operator.equals("=") || operator.equals("==")){
									if (s.equals(value)){
										recordFound = true;
									}
								}
								if (operator.equals(">")){
									if (s.length() > value.length()){
										recordFound = true;
									}
								}
								if (operator.equals("<")){
									if (s.length() < value.length()){
										recordFound = true;
									}
								}
								if (operator.equals("!=") || operator.equals("<>")){
									// For CHAR columns, "!=" here means a different text, whereas
									// select compares lengths for it.
									if (!s.equals(value)){
										recordFound = true;
									}
								}
								if (operator.equals(">=")){
									if (s.length() >= value.length()){
										recordFound = true;
									}
								}
								if (operator.equals("<=")){
									if (s.length() <= value.length()){
										recordFound = true;
									}
								}
							}



							if (recordFound){
								// Record found; the last row is moved here and the file shortened.
								file.seek(pointer);
                                deleteRowAtPointer();
                                file.setLength(file.length() - definition.rowSizeInBytes);
                				recordsRemovedNumber++;
							    break;
							}
						}
						else{

							// Determine column width and skip:
							file.skipBytes(definition.dataLength[i]);

						}
					}


				}else
					break;
		    }

		}catch(IOException e){
			Debug.error("General error in delete, table "+tableName);
			// On an I/O error the file stays open and the cache is not rebuilt.
			return -1;
		}

		closeDataFile();

		if (cacheSizeInBytes > 0){
			// Rebuilt because removal reorders records.
			createMemoryCache();
		}

		return recordsRemovedNumber;

	}

	/**
	 * Copies the last record over the one at the current pointer and restores the pointer. It does
	 * not shorten the file; callers must do that. On the last record it copies the record onto
	 * itself.
	 */
	private void deleteRowAtPointer(){

		  try{
              // Saved because the copy moves the pointer twice.
              long pointer = file.getFilePointer();

              // write last row to this location:
              file.seek( file.length()-definition.rowSizeInBytes );
              JCRow lastRow = getNextJCRow();

              file.seek(pointer);

              // Keeps the moved record's AUTOINTEGER value, so IDs survive the move.
              insertRowAtPointerWithoutAutonumber(lastRow);
              file.seek(pointer); // put pointer back where it was.

		  }catch(IOException e){
			Debug.error("General error in deleteRowAtPointer, table "+tableName);
		  }

	}

	/**
	   Executes any updates associated with a select statement.<br>
	   @param setColumnName The column to be assigned setNewValue.
	   @param setNewValue The data value used to execute the update.
	   @param whereColumnName The column on which the search will be based, used with the operator and
	                     value to return the selection. Rows matching whereColumnName, operator and value are updated.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value set by which the update will be executed.
	   @return The number of records actually updated.
	*/
	public int update(String setColumnName,  int setNewValue,
	                  String whereColumnName, String operator, int value){
		return update(setColumnName, ""+setNewValue, whereColumnName, operator,""+value);
	}

	/**
	   Overloaded update() method.<br>
	   @see gallebex.JCTable#update(String setColumnName, String setNewValue,
                      String whereColumnName, String operator, String value)
	*/
	public int update(String setColumnName,  String setNewValue,
	                  String whereColumnName, String operator, int value){
		return update(setColumnName, setNewValue, whereColumnName, operator, ""+value);
	}


	/**
	   Overloaded update() method.<br>
	   @see gallebex.JCTable#update(String setColumnName, String setNewValue,
                      String whereColumnName, String operator, String value)
	*/
	public int update(String setColumnName,  int setNewValue,
	                  String whereColumnName, String operator, String value){
		return update(setColumnName, ""+setNewValue, whereColumnName, operator, value);
	}

	/**
	   Overloaded update() method.<br>
	   @param assignments List of all assignments in the following format: "LastName=Smith BirthMonth=7 Weight=175"
	   @see gallebex.JCTable#update(String setColumnName, String setNewValue,
                      String whereColumnName, String operator, String value)
	*/
	public int update(String assignments,
	                  String whereColumnName, String operator, String value){
		// This marker as the column name switches the general update to parsing a space-separated
		// list of name=value pairs.
		return update("!MultipleUpdate!",assignments,whereColumnName,operator,value);
	}

	/**
	   Executes any updates associated with a select statement.<br>
	   @param setColumnName The column to be assigned setNewValue.
	   @param setNewValue The data value used to execute the update.<br>
	   <p> Or alternately, use this method to update all columns by passing a parameter of
	   special format: If setColumnName is "!MultipleUpdate!" then enter a search string for
	   setNewValue in the following format: "LastName=Smith BirthMonth=7 Weight=175"
	   @param whereColumnName The column on which the search will be based, used with the operator and
	                     value to return the selection. Rows matching whereColumnName, operator and value are updated.
	   @param operator Can be any of the following Strings: "=", "==", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "&lt;&gt;".
	   @param value The data value set by which the update will be executed.
	   @return The number of records actually updated.
	*/
	public int update(String setColumnName,  String setNewValue,
	                  String whereColumnName, String operator, String value){

		if (!validateOperator(operator)){
			Debug.error("Bad operator '"+operator+
					"' in update statement - no rows will be updated");
			return 0;
		}

		// Pull record out of the database that matches what we are looking for.
		// Start with first record.

		int whereColumnNumber = getColumnNumber(whereColumnName);
		int recordsUpdatedNumber = 0;

		openDataFile();

		try{

			file.seek(0);

			// Unlike delete, this loop does not check that a full record remains before reading.
			// An empty file is still read once.
			boolean allRecordsInFileHaveBeenChecked = false;

			while (!allRecordsInFileHaveBeenChecked){

				// Get next JCRow
				long pointer = file.getFilePointer();

				// Compare column to value using mathematical reln. or string length

				for (int i=0; i<definition.numberOfColumns; i++){

					if (i==whereColumnNumber){

						boolean recordFound = false;

						// INTEGER or AUTOINTEGER:
						if (definition.dataType[whereColumnNumber]==JCDataDefinition.INTEGER ||
							definition.dataType[whereColumnNumber]==JCDataDefinition.AUTOINTEGER){

							int j = file.readInt();
							int k = Integer.parseInt(value);

							if (operator.equals("=") || operator.equals("==")){
								if (j==k){
									recordFound = true;
								}
							}
							if (operator.equals(">")){
								if (j>k){
									recordFound = true;
								}
							}
							if (operator.equals("<")){
								if (j<k){
									recordFound = true;
								}
							}
							if (operator.equals("!=") || operator.equals("<>")){
								if (j!=k){
									recordFound = true;
								}
							}
							if (operator.equals(">=")){
								if (j>=k){
									recordFound = true;
								}
							}
							if (operator.equals("<=")){
								if (j<=k){
									recordFound = true;
								}
							}

						}else if (definition.dataType[whereColumnNumber]==JCDataDefinition.FLOAT){
							// FLOAT:
							float f = file.readFloat();
							float g = Float.parseFloat(value);

							if (operator.equals("=") || operator.equals("==")){
								if (f==g){
									recordFound = true;
								}
							}
							if (operator.equals(">")){
								if (f>g){
									recordFound = true;
								}
							}
							if (operator.equals("<")){
								if (f<g){
									recordFound = true;
								}
							}
							if (operator.equals("!=") || operator.equals("<>")){
								if (f!=g){
									recordFound = true;
								}
							}
							if (operator.equals(">=")){
								if (f>=g){
									recordFound = true;
								}
							}
							if (operator.equals("<=")){
								if (f<=g){
									recordFound = true;
								}
							}

						}else{
							// CHAR:
							byte buffer[] = new byte[definition.dataLength[i]];
							file.read(buffer);
							String s = new String(buffer, StandardCharsets.ISO_8859_1);
							s = stringWithTrailingCharactersTrimmed(s,' ');

							if (operator.equals("=") || operator.equals("==")){
								if (s.equals(value)){
									recordFound = true;
								}
							}
							if (operator.equals(">")){
								if (s.length() > value.length()){
									recordFound = true;
								}
							}
							if (operator.equals("<")){
								if (s.length() < value.length()){
									recordFound = true;
								}
							}
							if (operator.equals("!=") || operator.equals("<>")){
								if (!s.equals(value)){
									recordFound = true;
								}
							}
							if (operator.equals(">=")){
								if (s.length() >= value.length()){
									recordFound = true;
								}
							}
							if (operator.equals("<=")){
								if (s.length() <= value.length()){
									recordFound = true;
								}
							}
						}


						if (recordFound){
							// Record found.
							if (setColumnName.equals("!MultipleUpdate!")){
								// !MultipleUpdate! now interpreted in the following format:
								// FirstName=Bob LastName=Smith BirthMonth=December

								String allAssignments[] = JCDataDefinition.breakSentenceIntoWords(setNewValue," ");
								for (int j=0; j<allAssignments.length; j++){
									String persAssignment[] =
										JCDataDefinition.breakSentenceIntoWords(allAssignments[j],"=");
									if (persAssignment.length != 2){
										Debug.error("Critical error: Message '"+setNewValue+"' "+
										            "contains a word "+
										            "separated by spaces that does not contain an '=' character.");
										// Exits the process on the first malformed pair, after
										// earlier records may already be written.
										System.exit(1);
									}else{
										// Each assignment rewrites from the record start, since
										// updateRowAtPointer walks the entire record.
										file.seek(pointer);
										// An unknown column name yields -1, so no column matches
										// and only skips happen.
										updateRowAtPointer(getColumnNumber(persAssignment[0]),
										                   persAssignment[1]);
									}
								}
								// Counts records, not assignments.
								recordsUpdatedNumber++;
							}else{
								file.seek(pointer);
								updateRowAtPointer(
									getColumnNumber(setColumnName),
									setNewValue
								);
								recordsUpdatedNumber++;
							}

							// Go on to next record if there is one.
							if ( (pointer+definition.rowSizeInBytes) >= file.length()){
								allRecordsInFileHaveBeenChecked = true;
								break;
							}else{
								file.seek( pointer+definition.rowSizeInBytes );
							}
							// Leaves the column loop once the record is handled, so later columns
							// are not read from the next record.
							break;
						}
					}
					else{
						// Determine column width and skip:
						file.skipBytes(definition.dataLength[i]);
					}
				}

				// A record not matched has had all its columns read or skipped, so the pointer is
				// already at the next record.
				if ( (pointer+definition.rowSizeInBytes) >= file.length()){
					allRecordsInFileHaveBeenChecked = true;
				}


		    }

		}catch(IOException e){
			Debug.error("General error in update, table "+tableName);
			return -1;
		}

		closeDataFile();

		if (cacheSizeInBytes > 0){
			// Rebuilt because the cached rows hold the pre-update values.
			createMemoryCache();
		}

		return recordsUpdatedNumber;

	}

	/**
	   Inserts data into a table. For example,
	   <blockquote><blockquote>
JCRow r = new JCRow(table);<br>
r.setString("Name","Charles");<br>
r.setInt("IDUrgentMessage",1);<br>
table.insert(r);
	   </blockquote></blockquote>
	   @param row A JCRow object to be inserted into the table.
	   @return an integer value set to the autoincrement value set in the table schema
	   or 0 if no column of AUTOINTEGER type is set in the table. Or -1 for failure.
	 */
	public int insert(JCRow row){

		// Set only by a prior getMaxInteger scan, so the limit is enforced from the next insert
		// after the scan sees it.
		if (insertNotPermitted){
		   Debug.error(recordsExceededMessage);
		   return -1;
		}

		openDataFile();

		// New records are always appended, so insertion order is file order.
		goToEndOfFile();

		// The autoincrement value comes from the row count scan inside getMaxInteger. That scan
		// runs only while the column's maximum is still uncached.
		int autoIntegerValue = insertRowAtPointer(row);

		closeDataFile();

		return autoIntegerValue;
	}

	/**
	   Overloaded insert() method.<br>
	   @see gallebex.JCTable#insert(JCRow row)
	 */
	public int insert(String assignments){

		if (insertNotPermitted){
		   Debug.error(recordsExceededMessage);
		   return -1;
		}

		// Columns not named in the assignments keep whatever the new row holds.
		JCRow row = new JCRow(this);

		String allAssignments[] = JCDataDefinition.breakSentenceIntoWords(assignments," ");
		for (int j=0; j<allAssignments.length; j++){

			String persAssignment[] =	JCDataDefinition.breakSentenceIntoWords(allAssignments[j],"=");

			if (persAssignment.length != 2){
				 Debug.error("Critical error: Message '"+assignments+"' contains a word "+
				            "separated by spaces that does not contain an '=' character.");
				 System.exit(1);
			}else{
				// Every value is set as a string, whatever the column type.
				row.setString(persAssignment[0],persAssignment[1]);
			}
		}

		return insert(row);
	}

	/**
	   Insert a row at the current database file pointer.
	   @param row The row of data to be inserted.
	   @return an integer value set to the autoincrement value set in the table schema
	   or 0 if no column of AUTOINTEGER type is set in the table. Or -1 for failure.
	 */
	private int insertRowAtPointer(JCRow row){

		if (insertNotPermitted){
		   Debug.error(recordsExceededMessage);
		   return -1;
		}

		int autoIntegerValue = 0;

		try{

            for (int i=0; i<definition.numberOfColumns; i++){

				switch (definition.dataType[i]){

					case JCDataDefinition.AUTOINTEGER:
						// ID of next row in table:
						int j = getMaxInteger(i) + 1;
						autoIntegerValue = j;
						// Keeps the cached maximum equal to the value just written, so the next
						// insert gets j + 1 without rescanning.
						definition.maximumInteger[i]++;
						file.writeInt(j);
						break;

					case JCDataDefinition.INTEGER:
						file.writeInt(row.getInt(i));
						break;

					case JCDataDefinition.STRING:
						String s = row.getString(i);
						// Trim or add characters as necessary to have rowSize length:
						s = fixedLength(s,definition.dataLength[i]);
						// Writes the low byte of each char. The string is already exactly
						// dataLength characters, so the record keeps its fixed size.
						file.writeBytes(s);
						break;

					case JCDataDefinition.FLOAT:
						file.writeFloat(row.getFloat(i));
						break;

					default:
						// An unknown type writes nothing, which would shift every later record.
						break;

				}
			}

		}catch(IOException e){
			Debug.error("General error in insertRowAtPointer, table "+tableName);
			return -1;
		}

		return autoIntegerValue;

	}

	/**
	   Insert a row at the current file pointer without changing its autoincrement field.
	   @param row The row of data to be inserted.
	 */
	private void insertRowAtPointerWithoutAutonumber(JCRow row){

		// Also guards this internal copy, so after the limit is reached, a delete does not copy
		// the last record into the freed slot, but the file is still shortened.
		if (insertNotPermitted){
		   Debug.error(recordsExceededMessage);
		   return;
		}

		try{

            for (int i=0; i<definition.numberOfColumns; i++){

				switch (definition.dataType[i]){

					case JCDataDefinition.INTEGER:
					case JCDataDefinition.AUTOINTEGER:
						file.writeInt(row.getInt(i));
						break;

					case JCDataDefinition.STRING:
						String s = row.getString(i);
						// Trim or add characters as necessary to have rowSize length:
						s = fixedLength(s,definition.dataLength[i]);
						file.writeBytes(s);
						break;

					case JCDataDefinition.FLOAT:
						file.writeFloat(row.getFloat(i));
						break;

					default:
						break;

				}
			}

		}catch(IOException e){
			Debug.error("General error in insertRowAtPointer, table "+tableName);
		}

	}

	/**
	   Update one column of the row at the current file pointer.
	   @param columnNumber The column to be written.
	   @param newValue The new value of the column.
	   @return true on success, false on an I/O error.
	 */
	private boolean updateRowAtPointer(int columnNumber, String newValue){

		try{

            for (int i=0; i<definition.numberOfColumns; i++){

				if (i==columnNumber){

					// Columns other than the target are skipped by dataLength, so the pointer ends
					// at the start of the next record.
					if (definition.dataType[i]==JCDataDefinition.STRING){
						// Trim or add characters as necessary to have rowSize length:
						String s = fixedLength(newValue,definition.dataLength[i]);
						file.writeBytes(s);
					}else if (definition.dataType[i]==JCDataDefinition.FLOAT){
						file.writeFloat(Float.parseFloat(newValue));
					}else{
						// Parses for INTEGER and AUTOINTEGER alike, so an AUTOINTEGER can be
						// overwritten. The cached maximum is not updated.
						file.writeInt(Integer.parseInt(newValue));
					}

				}else{
					// determine column width and skip:
					file.skipBytes(definition.dataLength[i]);
				}
			}

		}catch(IOException e){
			Debug.error("General error in update, table "+tableName);
			return false;
		}

		return true;

	}

	/**
	 * Removes every trailing charToTrim. For example, "ab  " with ' ' gives "ab", and "   " gives
	 * "". A null argument throws.
	 */
	public static String stringWithTrailingCharactersTrimmed(String c, char charToTrim){
		if (c.equals(""))
			return "";
		while (true){
			String s = c.substring(c.length()-1,c.length());
			char chars[] = s.toCharArray();
			if (chars[0]==charToTrim){
				c = c.substring(0,c.length()-1);
				if (c.length()==0){
					return "";
				}
			}else{
				return c;
			}
		}
	}

	/**
	 * Pads with spaces or truncates to exactly length characters. For example, ("Bob",5) gives
	 * "Bob  " and ("Charles",4) gives "Char".
	 */
	public static String fixedLength(String s, int length){
		if (s.length() == length){
			return s;
		}else if (s.length() < length){
			for (int i=s.length(); i<length; i++){
				s = s + " "; // pad with spaces.
			}
			return s;
		}else{
			return s.substring(0,length);
		}
	}

	/**
	   Get the maximum integer value from the table at the given column.
	   @param columnName Column name of the integer field to be compared.
	   @return maximum integer value for this field, greater than or
	           equal to zero (with the exception that a value of -1
	           may be returned if the field is not of type integer).
	 */
	public int maxInteger(String columnName){
		// getMaxInteger reads through the file field, so the file must be opened around it.
		openDataFile();
		int maxValue = getMaxInteger(columnName);
		closeDataFile();
		return maxValue;
	}

	private int getMaxInteger(String columnName){
		return getMaxInteger(getColumnNumber(columnName));
	}

	private int getMaxInteger(int columnNumber){

		// "Insert" is combined with "getMaxInteger." This method determines
		// if the maximum number of inserts for non-commercial use is reached:
		int numberOfRecords = 0;

		// Only INTEGER (0) and AUTOINTEGER (1) columns have a maximum:
		if (definition.dataType[columnNumber] != 0 &&
		    definition.dataType[columnNumber] != 1){
			return -1;
		}

		// -1 marks an uncached maximum. Once cached, the file is not rescanned, so the record
		// count check below runs only then.
		if (definition.maximumInteger[columnNumber]==-1){

			int maxValue = 0;

			try{

				long currentPointer = file.getFilePointer();

				file.seek(0);

				while(file.getFilePointer() <= (file.length()-definition.rowSizeInBytes)){

					numberOfRecords++;
					// With maximumNumberOfRecords 99, the flag is set when the scan reaches the
					// 100th record.
					if (numberOfRecords > maximumNumberOfRecords){
						insertNotPermitted = true;
					}

					for (int i=0; i<definition.numberOfColumns; i++){
						if (i==columnNumber){

							int readIntegerValue = file.readInt();
							if (readIntegerValue > maxValue){
								maxValue = readIntegerValue;
							}
						}else{
							// Determine row length and skip:
							file.skipBytes(definition.dataLength[i]);
						}
					}

				}

				// Restores the pointer so an insert in progress continues at the end of the file.
				file.seek(currentPointer);

			}catch(IOException e){
				Debug.error("General error in getMaxInteger, table "+tableName);
			}

			// Stored even after an I/O error, holding the maximum found so far. An empty file
			// gives 0, so the first ID is 1.
			definition.maximumInteger[columnNumber] = maxValue;
		}

		return definition.maximumInteger[columnNumber];

	}

	private void openDataFile(){
		try{
			// "rw" creates the file if it is missing, so a new table starts as an empty file in
			// the working directory.
			file = new RandomAccessFile(tableName+dataFileExtension,"rw");
		}catch(IOException e1){
			Debug.error("General error in open, table "+tableName);
		}

	}

	/**
	 * If the open failed, file still refers to the previously closed handle or is null.
	 */
	private synchronized void closeDataFile(){
	    try{
            file.close();
	    }catch(IOException e2){
			Debug.error("General error in close, table "+tableName);
	    }
	}

	private void goToEndOfFile(){
		try{
            file.seek(file.length());
        }catch(IOException e){
			Debug.error("General error in goToEndOfFile, table "+tableName);
		}
	}

	private int getColumnNumber(String columnName){

		for (int i=0; i<definition.numberOfColumns; i++){
			// Case-insensitive, and the first match wins when names differ only in case.
			if (definition.columnName[i].equalsIgnoreCase(columnName)){
				return i;
			}
		}

		Debug.error("ERROR: Column name '"+columnName+"' not found");
		return -1;

	}

	/**
	*  For development and prototyping, prints all data from a table.
	*/
	public void printAllData(){

		// Row values are printed via getString, so CHAR columns include their padding.
		JCRow rows[] = select();
        for (int i=0; i<definition.numberOfColumns; i++){
		    System.out.print(definition.columnName[i]+"\t");
	    }
	    System.out.print("\n");
		for (int j=0; j<rows.length; j++){
         for (int i=0; i<definition.numberOfColumns; i++){
				System.out.print(rows[j].getString(i)+"\t");
		    }
		    System.out.print("\n");
        }
	}

}
