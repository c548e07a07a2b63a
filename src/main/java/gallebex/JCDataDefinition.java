package gallebex;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to read in and remember a table definition
 *
 */
public class JCDataDefinition
{
    /**
     * The definition is read from "<tableName>.def", relative to the working directory.
     */
    final String dataDefinitionFileExtension = ".def";

    // Data types enum
    final static int INTEGER     = 0;
    /**
     * This is the only type code the parser sets through the "autonumber" word after "integer".
     */
    final static int AUTOINTEGER = 1;
    final static int STRING = 2;
    final static int FLOAT = 3;
    /**
     * Fixed size of the column arrays here and in JCRow.
     */
    final static int maximumNumberOfColumns = 100;

    // Definition file variables
    private RandomAccessFile file;

    // Table Information
    public String tableName;
    public int    numberOfColumns;
    int    rowSizeInBytes;
    int    []dataType = new int[maximumNumberOfColumns];
    String []columnName = new String[maximumNumberOfColumns];
    int    []dataLength = new int[maximumNumberOfColumns];
    /**
     * Set to -1 for each column when the definition is loaded.
     */
    int    []maximumInteger = new int[maximumNumberOfColumns];

    /**
     * Constructor.
     *
     * @param tableNameToUse The name of the table to read in definition from.
     */
    public JCDataDefinition(String tableNameToUse)
    {
        // Initialize variables
        tableName = tableNameToUse;

        // Open definition file
        openDefinitionFile();

        // Get datastructures from definition file
        cacheDataDefinition();

        // Close definition file
        closeDefinitionFile();
    }

    /**
     * Open definition file
     */
    private void openDefinitionFile()
    {
        // Open file for reading
        try
        {
            // The RandomAccessFile constructor never returns null, so only the catch reports a
            // missing file, and the table is not built.
            file = new RandomAccessFile(tableName + dataDefinitionFileExtension, "r");
            if(file==null)
                Debug.error("Cannot access "+tableName+dataDefinitionFileExtension);
        }
        catch(IOException ioe)
        {
            Debug.error("Cannot access "+tableName+dataDefinitionFileExtension);
            throw new IllegalArgumentException("Cannot access "+tableName+dataDefinitionFileExtension, ioe);
        }
    }

    /**
     * Close the definition file
     */
    private void closeDefinitionFile()
    {
        // Close file
        try
        {
            file.close();
        }
        catch(IOException ioe)
        {
            Debug.error("Cannot access "+tableName+dataDefinitionFileExtension);
        }
    }

    /**
     * Copy data definition to arrays.
     *
     * Fills: dataType, columnName, dataLength, rowSizeInBytes, numberOfColumns, maximumInteger
     */
    private void cacheDataDefinition()
    {
        // Get numberOfColumns and the data types (INTEGER, AUTOINTEGER, STRING, FLOAT)
        try {

            file.seek(0);   // go to beginning of file
            int columnCount = 0;
            rowSizeInBytes = 0;
            // The loop stops one byte short of the end, so a final line of a single character is
            // not read.
            while(file.getFilePointer() < file.length()-1)
            {
                // Read in a line
                String line = file.readLine();
                // Break line into words (example: "string chest 20" -> {"string", "chest", "20"})
                String columnInfo[] = breakSentenceIntoWords(line, " ");
                // Save the column name
                columnName[columnCount] = columnInfo[1];
                // Each line needs at least two words, type and name, or columnInfo[1] throws.
                if(columnInfo[0].equalsIgnoreCase("string")==true) {
                    dataType[columnCount] = STRING;
                    if(columnInfo.length>2)
                        dataLength[columnCount] = Integer.parseInt(columnInfo[2]);
                    else {
                        Debug.error("Error in "+tableName+".DEF: String length expected line " + (columnCount+1));
                        // A fault in the definition stops the whole JVM, not only this table.
                        System.exit(1);
                    }
                }
                else if(columnInfo[0].equalsIgnoreCase("integer")==true) {
                    dataType[columnCount] = INTEGER;
                    // Integer and float columns count 4 bytes toward the row size; a string uses
                    // its given length.
                    dataLength[columnCount]=4;
                    if(columnInfo.length>2) {
                        if(columnInfo[2]!=null) {
                            // A line like "integer id autonumber" makes the column AUTOINTEGER.
                            if(columnInfo[2].equalsIgnoreCase("autonumber")==true) {
                                dataType[columnCount] = AUTOINTEGER;
                            }
                        }
                    }
                }
                else if(columnInfo[0].equalsIgnoreCase("float")==true) {
                    dataType[columnCount] = FLOAT;
                    dataLength[columnCount]=4;
                }
                else {
                    Debug.error("Error: Unknown datatype '" + columnInfo[0] + "' in table " + tableName);
                    System.exit(1);
                }
                // rowSizeInBytes is the sum of column lengths, e.g. string 20 plus integer gives
                // 24.
                rowSizeInBytes += dataLength[columnCount];
                columnCount++;
                // The check runs after the array writes, so a 101st line writes past the arrays
                // and throws ArrayIndexOutOfBoundsException before this can be true.
                if(columnCount>maximumNumberOfColumns) {
                    Debug.error("Maximum number of columns exceeded in table " + tableName);
                    System.exit(1);
                }
            }
            // Set only after every line is read, so a read error leaves numberOfColumns at 0.
            numberOfColumns = columnCount;
            for(int i=0;i<numberOfColumns;i++) {
                maximumInteger[i] = -1;
            }
        }
        catch(IOException ioe) {
            Debug.error("File error with "+tableName);
        }
    }

    /**
     *  Break sentence into words.
     */
    public static String[] breakSentenceIntoWords(String theSentence, String breakCharacter)
    {
        String scratch[]; // temporary holding place
        int wordIndex = 0; // word pointer
        // One slot per character plus one holds the most words the sentence can have.
        scratch = new String[theSentence.length()+1];
        for(int i=0;i<scratch.length;i++) // clear the scratch array
            scratch[i] = "";
        for(int i=0;i<theSentence.length();i++) {
            String letter = theSentence.substring(i,i+1);
            // Each break character starts a new word, so "a  b" gives {"a", "", "b"} and empty
            // words stay.
            if(letter.equals(breakCharacter)) {
                wordIndex++; // to next word on break character
            }
            else {
                scratch[wordIndex] = scratch[wordIndex]+letter; // add letter to word
            }
        }
        // Result has one entry per break plus one; "" gives {""}.
        String newString[] = new String[wordIndex+1]; // trim the scratch array to size
        for(int i=0;i<wordIndex+1;i++) {
            newString[i] = scratch[i];
        }
        return newString;
    }

    /**
     * Print table information
     */
    private void printTableInformation()
    {
        // Types print as their numbers: 0 integer, 1 autointeger, 2 string, 3 float.
        Debug.println("Row length = " + rowSizeInBytes + " bytes");
        Debug.println("Number of columns = " + numberOfColumns);
        Debug.println("Column Information (column, length, datatype): ");
        for(int i=0;i<numberOfColumns;i++)
            Debug.println("(" + i + ", " + dataLength[i] + ", " + dataType[i] + ") ");
    }

}
