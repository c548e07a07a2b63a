/*
 * Tests a file-backed table class on tables built from a column definition written into a fresh
 * temporary folder. The first test checks selecting all rows and selecting with OR and AND. The
 * second checks the error raised when the definition file is missing.
 */
package gallebex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class JCTableTest {

    /** A table of the given columns in a folder of its own. */
    static String table(String colonnes) throws Exception {
        // A new temporary folder per call keeps each test's table apart from the others. The
        // returned path is the folder plus "/t", so the definition written here sits at that
        // prefix plus ".def".
        File dir = Files.createTempDirectory("table").toFile();
        FileWriter w = new FileWriter(new File(dir, "t.def"));
        w.write(colonnes);
        w.close();
        return dir + "/t";
    }

    @Test
    public void selectAllAndOrOnATableNumberedFirst() throws Exception {
        JCTable t = new JCTable(table("integer ID autonumber\nstring NOM 10\n"));
        for (String nom : new String[] {"a", "b"}) {
            JCRow row = new JCRow(t);
            row.setString("NOM", nom);
            t.insert(row);
        }
        // Both inserts leave the autonumbered ID unset, so the table must fill it in for each row.
        assertEquals(2, t.select().length);
        // one side matching nothing: "OR" gives the other side, "AND" nothing
        assertEquals("a", t.select("NOM", "=", "a", "OR", "NOM", "=", "zz")[0].getString("NOM"));
        assertEquals("b", t.select("NOM", "=", "zz", "OR", "NOM", "=", "b")[0].getString("NOM"));
        assertEquals(0, t.select("NOM", "=", "a", "AND", "NOM", "=", "zz").length);
        t.destroy();
    }

    @Test
    public void missingDefinitionIsNamed() throws Exception {
        try {
            // Appending to the prefix makes the expected definition "tabsente.def", which was
            // never written, so the constructor must refuse it.
            new JCTable(table("string NOM 10\n") + "absente");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("tabsente.def"));
        }
    }
}
