package beldetia.jchem;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** jcman as a user runs it: create a structure table in an embedded Derby database, import, list. */
public class CommandTest {

    /**
     * TemporaryFolder is a fresh directory for each test and is deleted after it, so each test
     * builds its own database.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test sets this before its first run; run appends it to every call, so all commands in
     * one test share one database.
     */
    private String dbUrl;

    /** Runs jcman on the test database; returns what it printed (progress goes to stderr). */
    private String run(String... args) {
        // The four extra slots hold the two option-value pairs after the command's own arguments,
        // e.g. ("a", "mols", "in.smi") becomes seven elements.
        String[] all = new String[args.length + 4];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--driver";
        all[args.length + 1] = "org.apache.derby.jdbc.EmbeddedDriver";
        all[args.length + 2] = "--dburl";
        all[args.length + 3] = dbUrl;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, so everything printed is in buf when toString is called.
        PrintStream both = new PrintStream(buf, true);
        // stdout and stderr go to one buffer, so the assertions see progress messages too, in the
        // order written.
        System.setOut(both);
        System.setErr(both);
        try {
            Command.mainWithoutExit(all);
        } finally {
            // Restored in finally, so a failing command does not leave later tests printing into
            // this buffer.
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    public void createImportListAndCount() throws Exception {
        File db = new File(tmp.getRoot(), "db");
        // Keeps Derby's log file in the temp folder rather than the working directory.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        // create=true lets Derby create the database on the first connection.
        dbUrl = "jdbc:derby:" + db.getPath() + ";create=true";
        File smi = tmp.newFile("in.smi");
        Files.writeString(smi.toPath(), "c1ccccc1O phenol\nCCO ethanol\nCC(=O)O acetic\n");
        try {
            // On a fresh database, creating the first table also reports creating the
            // JChemProperties table.
            assertTrue(run("c", "mols").contains("JChemProperties has been created"));

            String imported = run("a", "mols", smi.getPath());
            assertTrue(imported, imported.contains("Successfully imported: 3"));
            assertTrue(imported, imported.contains("Not imported (error): 0"));

            String tables = run("t", "--rowcount");
            // (?s) lets .* span lines; the trailing 3 is the row count that --rowcount adds for
            // APP.MOLS, APP being Derby's default schema.
            assertTrue(tables, tables.matches("(?s).*1 APP\\.MOLS +1 +3 .*"));

            // Row 2 is ethanol, the second input line, so cd_id follows input order.
            String row = run("t", "mols", "2");
            assertTrue(row, row.contains("CCO") && row.contains("C2H6O"));

            // 3 rows, ethanol's chemical fingerprint the lightest
            String stats = run("s", "mols");
            assertTrue(stats, stats.contains("Row count: 3"));
            // The newline after the id stops "cd_id: 2" from also matching a longer id such as 23.
            assertTrue(stats, stats.matches("(?s).*Min\\. CFP darkness: [0-9.]+%\\s+cd_id: 2\n.*"));
            assertTrue(stats, stats.matches("(?s).*Max\\. CFP darkness: [0-9.]+%\\s+cd_id: 1\n.*"));
        } finally {
            try {
                // Shutting the embedded database down releases its files before TemporaryFolder
                // deletes them.
                DriverManager.getConnection("jdbc:derby:" + db.getPath() + ";shutdown=true");
            } catch (SQLException expected) {
                // Derby reports a shut-down database with an exception
            }
        }
    }

    /** SDF data fields come back on export without --records; --nodup keeps no repeat. */
    @Test
    public void dataFieldsAndDuplicateFreeTables() throws Exception {
        File db = new File(tmp.getRoot(), "db2");
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        dbUrl = "jdbc:derby:" + db.getPath() + ";create=true";
        // A one-atom molfile; %s is the element symbol in the atom line, and %n is the platform
        // line separator.
        String mol = "%n  test%n%n  1  0  0  0  0  0            999 V2000%n"
            + "    0.0000    0.0000    0.0000 %s   0  0%nM  END%n";
        File sdf = tmp.newFile("in.sdf");
        StringBuilder sb = new StringBuilder();
        // Each row is element symbol, ID field and MW field.
        for (String[] r : new String[][] {{"C", "M1", "16"}, {"N", "A1", "17"}, {"O", "W1", "18"}}) {
            // Each record is a molfile, two SDF data fields and the $$$$ record terminator.
            sb.append(String.format(mol, r[0])).append("> <ID>\n").append(r[1]).append("\n\n> <MW>\n")
                .append(r[2]).append("\n\n$$$$\n");
        }
        Files.writeString(sdf.toPath(), sb.toString());
        File smi = tmp.newFile("dup.smi");
        // Phenol and toluene each appear twice in different SMILES forms, so --nodup refuses one
        // of each pair.
        Files.writeString(smi.toPath(), "c1ccccc1O\nOc1ccccc1\nCc1ccccc1\nCC1=CC=CC=C1\n");
        try {
            // The text is appended to the column list, hence the leading comma; the columns are
            // named after the SDF fields ID and MW.
            run("c", "mols", "--coldefs", ", id VARCHAR(20), mw VARCHAR(20)");
            assertTrue(run("a", "mols", sdf.getPath()).contains("Successfully imported: 3"));
            File out = new File(tmp.getRoot(), "out.sdf");
            run("x", "mols", out.getPath());
            String exported = Files.readString(out.toPath());
            // The first and last records' field values must come back in input order.
            assertTrue(exported, exported.matches("(?s).*<ID>\\s+M1\\s.*<MW>\\s+16\\s.*<ID>\\s+W1\\s.*<MW>\\s+18\\s.*"));
            // a short general option after the file name is no field list
            File out2 = new File(tmp.getRoot(), "out2.sdf");
            run("x", "mols", out2.getPath(), "-l", "app");
            exported = Files.readString(out2.toPath());
            assertTrue(exported, exported.matches("(?s).*<ID>\\s+M1\\s.*<MW>\\s+16\\s.*<ID>\\s+W1\\s.*<MW>\\s+18\\s.*"));

            // A second table in the same database.
            run("c", "nodup", "--nodup");
            String imported = run("a", "nodup", smi.getPath());
            assertTrue(imported, imported.contains("Not imported (duplicates): 2"));
            assertTrue(imported, imported.contains("Successfully imported: 2"));
        } finally {
            try {
                DriverManager.getConnection("jdbc:derby:" + db.getPath() + ";shutdown=true");
            } catch (SQLException expected) {
                // Derby reports a shut-down database with an exception
            }
        }
    }
}
