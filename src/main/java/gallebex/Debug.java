/*
 * Gates console output behind two static flags that start off: print and println write only when
 * terminalPrinting is set, and error writes only when errorLogging is set.
 */
package gallebex;

/**
 * Handles debugging and error messages.
 */

public class Debug
{
    public static boolean terminalPrinting = false;
    public static boolean errorLogging = false;
    public static final void print(String debugString)
    {
        if( terminalPrinting )
            System.out.print(debugString);
    }
    public static final void println(String debugString)
    {
        if( terminalPrinting )
            System.out.println(debugString);
    }
    public static final void error(String errorString)
    {
        if( errorLogging )
            System.out.println(errorString);
    }
}
