/*
 * Runs a command-line tool that creates, fills, lists, exports, recalculates, upgrades and drops
 * structure tables in a JDBC database. run() first turns the argument array into a
 * CmdLineArguments holder plus a few instance flags. It then lays those command options over the
 * saved settings, connects through a ConnectionHandler and creates the property table when it is
 * missing. The first character of the command string selects one handler method, which reads its
 * inputs from the merged Properties or the holder and hands the database work to Importer,
 * Exporter, UpdateHandler, Updater, DatabaseProperties and related classes. Failures go through
 * exit(), which either ends the JVM or, after mainWithoutExit, returns on code 0 and throws on any
 * other code.
 */
package beldetia.jchem;

import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionMetaData;
import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Exporter;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.Importer;
import beldetia.jchem.db.MDRegenerator;
import beldetia.jchem.db.PreRegeneration;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.Updater;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;
import beldetia.util.SupportedPlatform;
import beldetia.util.standardizer.StandardizerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A command line program that imports, exports and manages structures in databases.<br>
 *
 * On unix, use
 * <pre>sh jcman.sh [command] [command options] [general options]</pre>
 * otherwise
 * <pre>java beldetia.jchem.Command [command] [command options] [general options]</pre>
 * to run the program, e.g.<br>
 *
 * <br>
 * (UNIX)
 * <pre>sh jcman.sh a tablename abc.sdf --dburl jdbc:oracle:thin:@localhost:1521:xe -l user -p passwd</pre>
 * <br>
 * (Windows)
 * <pre>java beldetia.jchem.Command a tablename abc.sdf --dburl jdbc:oracle:thin:@localhost:1521:xe -l user -p passwd</pre>
 * <br>
 * The following commands are supported: 
 * <blockquote>
 * <dl>
 * <dt>a <em>tablename filename</em></dt>
 * <dd>Reads molecules from a file into a structure table.</dd>
 * <dt>t <em>[tablename [row]]</em></dt>
 * <dd>Lists tables in the database (without tablename) or lists table
 * information (with tablename).</dd>
 * <dt>c <em>tablename</em></dt>
 * <dd>Creates a structure table.</dd>
 * <dt>d <em>tablename</em></dt>
 * <dd>Drops a table in the database.</dd>
 * <dt>x <em>tablename filename field1[:field2:...:fieldN]</em></dt>
 * <dd>Exports selected fields to a file.The fields are separated by colon
 * (':') character.<br>
 * The export can be done by replacing the original names of the database columns to user defined names in the export output file. The mapping between the original names and new ones can be given in the following form: |dbColumnName1:outputName1|dbColumnName2:outputName2|...
  This feature can be used for only a few columns or combined with the previous export option for all of the other columns.
 * </dd>
 * <dt>m <em>table_name</em></dt>
 * <dd>Manages miscellaneous operations on the specified table.
 * </dd>
 * <dt>g <em>global_option</em></dt>
 * <dd>Sets options affecting all the tables. </dd>
 * </dl>
 * </blockquote>
 *
 * The following options are used for database connection:
 * <blockquote>
 * <table>
 * <tr>
 * <td><code>--driver &lt;driver&gt;</code></td>
 * <td>the JDBC driver to be used</td>
 * </tr>
 *
 * <tr>
 * <td><code>--dburl &lt;url&gt;</code></td>
 * <td>the database URL to connect with database</td>
 * </tr>
 * <tr>
 * <td><code>-l --login &lt;login&gt;</code></td>
 * <td>login name</td>
 * </tr>
 * <tr>
 * <td><code>-p --password &lt;password&gt;</code></td>
 * <td>password</td>
 * </tr>
 * <tr>
 * <td><code>-s --saveconf</code></td>
 * <td>saves the settings</td>
 * </tr>
 * </table>
 * </blockquote>
 * <p>
 *
 * For structure table creation the following options can be given:
 * <blockquote>
 * <table>
 * <tr>
 * <td><code>--fplength &lt;n&gt;</code></td>
 * <td>fingerprint size in bits</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td><code>--bits &lt;n&gt;</code></td>
 * <td>bits to be set for patterns</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td><code>--bonds &lt;n&gt;</code></td>
 * <td>pattern length</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td><code>--coldefs &lt;additional column definitions&gt;</code></td>
 * <td>additional column definitions.
 * </td>
 * </tr>
 * <tr>
 * <td><code>--stconfig</code></td>
 * <td>standardizer configuration. If not given, then default standardization will be used.
 * If the configuration string identifies an existing file its contents will be used.</td>
 * </tr>
 * <tr>
 * <td><code>--tds:[y/n]</code></td>
 * <td>specify "y" to consider tautomers during duplicate search
 *  (default is "n")
 * </td>
 * </tr>
 *
 * <tr>
 * <td><code>--relative</code></td>
 * <td>if specified, absolute stereo flags will be used only if chiral flags are set
 * </td>
 * </tr>
 * <tr>
 * <td><code>--nodup</code></td>
 * <td>if specified the structure table will not accept already appended (duplicate)
 * molecules
 * </td>
 * </tr>
 * <tr>
 * <td><code>--ctcolcfg &lt;cols-exprs&gt;</code></td>
 * <td>A semicolon separated list of pairs of column names and Chemical Terms expressions.
 * Each pair specifies that the values of the given column should be automatically calculated
 * using the given Chemical Terms expression.<br>
 * In each pair, the column and the Chemical Terms expression is
 * separated with an equal sign ('=').
 * </td>
 * </tr>
 * <tr>
 * <td><code>--t:&lt;type&gt;</code></td><td> the type of the structure table</td>
 * </tr>
 * <tr>
 * <td><code>--t:molecules</code></td><td> Specific structures, like single molecules, mixtures, salts, polymers</td>
 * </tr>
 * <tr>
 * <td><code>--t:any</code></td><td> All types of structures are allowed, but no structure type-specific searching</td>
 * </tr>
 * <tr>
 * <td><code>--t:reactions</code></td><td> single step reactions</td>
 * </tr>
 * <tr>
 * <td><code>--t:markush</code></td><td> for the storage of Markush structures</td>
 * </tr>
 * <tr>
 * <td><code>--t:query</code></td><td> query structures</td>
 * </tr>
 * </table>
 * </blockquote>
 * <p>
 *
 * Options e.g. for recalculation command 'r' :
 * <blockquote>
 * <table>
 * <tr>
 * <td><code>--stconfig</code></td>
 * <td>standardizer configuration. If not given, there is no change in the standardizer configuration.
 * "reset_to_default" changes the standardizer to the default one.
 * If the configuration string identifies an existing file its contents will be
 * used as standardizer configuration.</td>
 * </tr>
 * <tr>
 * <td><code>--ct</code></td><td> recalculates Chemical Terms columns only</td>
 * </tr>
 * <tr>
 * <td><code>--noct</code></td><td> recalculates all columns except for Chemical Terms columns</td>
 * </tr>
 * <tr>
 * <td><code>--tds:[y/n]</code></td>
 * <td>specify "y" to consider tautomers during duplicate search
 * (default is "n")
 * </td>
 * </tr>
 * </table>
 * </blockquote>
 * <p>
 *
 * For table import (command 'a') the following options can be used:
 * <blockquote>
 * <table>
 * <tr>
 * <td><code>--connect</code></td>
 * <td>assigns custom table fields to SDFile tags. If not given, only those SDFile tags will
 *     be imported that have identical field names in the structure table.
 *     Example: <code>--connect "dbfield1=sdfield1;dbfield2=sdfield2"</code></td>
 * </tr>
 * <tr>
 * <td><code>--nametofield &lt;field&gt;</code></td><td>name of the database field that should store
 * the structures' names</td>
 * </tr>
 * <tr>
 * <td><code>--skip &lt;n&gt;</code></td><td>skip the first n molecules in SD file</td>
 * </tr>
 * <tr>
 * <td><code>--records &lt;n&gt;</code></td><td>check only the first n records for field names</td>
 * </tr>
 * <tr>
 * <td><code>--noempty</code></td><td>do not import empty molecules</td>
 * </tr>
 * <tr>
 * <td><code>--setchiralflag</code></td><td>set chiral flag for MDL file formats</td>
 * </tr>
 * <tr>
 * <td><code>--diff</code></td><td>do not import ANY molecules, only output</td>
 * </tr>
 * <tr>
 * <td><code>--duplicates</code></td><td>write duplicate molecules to output</td>
 * </tr>
 * <tr>
 * <td><code>--nonduplicates</code></td><td>write non-duplicate molecules to output</td>
 * </tr>
 * <tr>
 * <td><code>--output</code></td><td>redirect output to a file (otherwise stdout)</td>
 * </tr>
 * </table>
 * </blockquote>
 * <p>
 *
 * For table export (command 'x') the following can be given:
 * <blockquote>
 * <table>
 * <tr>
 * <td><code>--where &lt;condition&gt;</code></td><td>where clause. Example: <code>--where "cd_id&lt;1000"</code></td>
 * </table>
 * </blockquote>
 * <p>
 *
 * Options for miscellaneous table management operations (command 'm').
 * <blockquote>
 * <table>
 * <tr>
 * <td><code>--add-ctcolcfg &lt;opt&gt;</code></td>
 * <td>
 * Adds Chemical Terms expressions to existing user-defined columns.
 * <em>opt</em> has the same format as the argument to
 * the <code>--ctcolcfg</code> parameter of the 'c' (create table) command.
 * The columns specified must have no Chemical Terms expression assigned to them.
 * </td></tr>
 * <tr>
 * <td><code>--set-ctcolcfg &lt;opt&gt;</code></td>
 * <td>
 * Sets Chemical Terms expressions to existing user-defined columns.
 * <em>opt</em> has the same format as the argument to
 * the <code>--ctcolcfg</code> parameter of the 'c' (create table) command.
 * The columns specified may have Chemical Terms expressions already assigned
 * to them.
 * </td></tr>
 * <tr>
 * <td><code>--del-ctcolcfg &lt;opt&gt;</code></td>
 * <td>
 * Removes the assignment of Chemical Terms expressions from user-defined columns.
 * <em>opt</em> is a semi-colon-separated list of column names.
 * </td></tr>
 * <tr>
 * <td><code>--set-abs-stereo &lt;true|false&gt;</code></td>
 * <td>
 * Sets the absolute stereo structure table option.
 * </td></tr>
 * <tr>
 * <td><code>--set-dupl-filtering &lt;true|false&gt;</code></td>
 * <td>
 * Sets the duplicate filtering structure table option.
 * </td></tr>
 * <tr>
 * <td><code>--set-use-tautomers &lt;true|false&gt;</code></td>
 * <td>
 * Sets the 'Duplicate search uses tautomers' structure table option.<br>
 * Note: Recalculation is needed after the change.
 * </td></tr>
 * <tr>
 * <td><code>--set-switchoff-prots &lt;true|false&gt;</code></td>
 * <td>
 * Sets the 'Switch off all protections for tautomer duplicate checks' option.<br>
 * Note: Recalculation is needed after the change.
 * </td></tr>
 * </table>
 * </blockquote>
 * <p>
 *
 * Global option  (command 'g') can be given:
 * <blockquote>
 * <table>
 * <tr>
 * <td><code>--get-commit-interval</code></td>
 * <td>get commit interval</td>
 * </table>
 * <table>
 * <tr>
 * <td><code>--set-commit-interval</code></td>
 * <td>set commit interval
 * </td>
 * </table>
 * </blockquote>
 * <p>
 *
 * In this example a PostgreSQL table is created and then filled up with ligands from an SD file:
 *   <p><code>jcman.sh c strdata --coldefs ", name CHAR(200), stock INTEGER" \<br>
 *   -l joe --driver org.postgresql.Driver \<br>
 *   --dburl jdbc:postgresql://localhost/mydb -s</code><br>
 *   <p><code>jcman.sh a strdata strdata.sdf.gz</code>
 * <p>
 * <code>jcman t --rowcount</code> shows an overview on structure tables.
 * <p>
 * <code>jcman t strdata</code> lists the columns and the SQL type names.
 * <p>
 * <code>jcman t strdata 1</code> prints the content for a row.
 * <p>
 * <code>jcman m strtable --add-ctcolcfg "COL1=LOGP();COL2=ROTATABLEBONDCOUNT()>4"</code>
 * (manage JChem table of name strtable; add Chemical Terms expressions
 * LOGP() to column COL1 and ROTATABLEBONDCOUNT()>4 to column COL2.
 */
public class Command {

    /**
     * Receives the warning about an unsupported Java runtime that run() emits after the settings
     * are loaded.
     */
    private static final Logger logger = Logger.getLogger(Command.class.getName());

    /**
     * Error message when an unknown option is passed to the program
     */
    public static final String UNKNOWN_OPTION = "unknown option ";

    /**
     * Absolute path of the ".jchem" file in the directory reported by DotfileUtil.getDotDir(). The
     * help text quotes it as the place --saveconf writes to. Being static, it is computed once,
     * when the class loads.
     */
    static final String configFile = new File(DotfileUtil.getDotDir(),
					       ".jchem").getAbsolutePath();
    
    /**
     * Usage text printed when there are no arguments, for --help, and for a lone h command letter.
     * The first two cases print to standard error and the letter form prints to standard output.
     * The text is built at class load, so VersionInfo.getVersion() and the config file path are
     * read once.
     */
    private static String strhelp =
        "JChemManager " + VersionInfo.getVersion() + ", (C) 2000-2016 Acme Molecular\n"+
        "Usage of GUI program:\n"+
        "        jcman\n"+
        "Usage of command line program:\n"+
        "        jcman <command> [options]\n"+
        "\n"+
        "Commands:\n"+
        "c <table>                  create table in database\n"+
        "t [--rowcount]             list structure tables with or without row numbers\n"+
        "t <table>                  show information on a structure table\n"+
        "t <table> <row>            show the specified row\n"+
        "v                          show version information\n"+
        "a <table> < file>           import (add molecules) from a file into a table\n"+
        "x <table> <format>         export table to standard output.\n"+
        "                           format:\n"+
        "                               sdf   (MDL SDfile)\n"+
        "                               mol   (MDL Molfile)\n"+
        "                               rdf   (MDL RDMolfile)\n"+
        "                               smi   (Daylight smiles)\n"+
        "                               mol2  (Tripos Mol2 file)\n"+
        "                               inchi (IUPAC InChI file)\n"+
        "                               mrv   (Marvin document)\n"+
        "x <table> < file>           export a table into a file. (The format will be\n"+
        "                           determined from the extension:.sdf/.mol/.smi\n"+
        "                           /.rdf/.mol2/.inchi/.mrv)\n"+
        "x <table> < file> <field>[:<field>]\n"+
        "                           export specific fields from a table into a file\n"+
        "x <table> < file> |<dbColumnName>:<outputName>[|<dbColumnName>:<outputName>]|\n"+
        "                           replace the original names of database columns\n"+
        "                           to user defined names in the export output file;\n"+
        "                           can be used together with the previous export option\n"+
        "d <table>                  drop (remove) a structure table\n"+
        "d <table> -where <\"where clause\">\n"+
        "                           delete all entries that satisfy the conditions\n"+
        "                           (valid 'where clause' between double quotes) from\n"+
        "                           a structure table\n"+
        "u                          upgrades database structure and recalculates all old\n"+
        "                           tables if necessary (typically after upgrade)\n"+
        "u <table>                  upgrades database structure and recalculates an old\n"+
        "                           table if necessary (typically after upgrade)\n"+
        "u --ptid                   upgrades database structure (with recalculation) and\n"+
        "                           generate a new unique identifier for the currently\n"+
        "                           used property table. This is needed by the cache if\n"+
        "                           you use multiple databases or schemas with different\n"+
        "                           property tables handling the same JChem table names.\n"+
        "r                          recalculate all structure tables except Chemical\n"+
        "                           Terms columns\n"+
        "r <table>                  recalculate a structure table except Chemical Terms\n"+
        "r --ct <table>             recalculate only the Chemical Terms columns of a\n"+
        "                           structure table\n"+
        "r --md [<table>] [<desc table>]\n"+
        "                           recalculate only the Molecular Descriptors\n"+
        "k                          precalculate all structure tables without Chemical Terms\n"+
        "k <table>                  precalculate a structure table without Chemical Terms\n"+
        "k --remove [<table>]       remove precalculated data for one or for every table\n"+
        "s <table>                  calculate and prints statistics for table\n"+
        "m <table>                  miscellaneous operations on the specified table\n"+
        "g <global-option>          set options affecting all tables\n"+
        "\n"+
        "Options (general):\n"+
        "-h --help                  this help message\n"+
        "   --driver <JDBC driver>  the JDBC driver to use\n"+
        "   --dburl <url>           the database URL to connect\n"+
        "   --proptable <table>     the name of property table\n"+
        "-l --login <login>         login name\n"+
        "-p --password <password>   password\n"+
        "-s --saveconf              save settings into\n"+
        "\""+configFile+"\"\n"+
        "\nOptions for table creation:\n"+
        "   --fplength <n>          fingerprint size in bits\n"+
        "                           (default depends on table type)\n"+
        "   --bits <n>              bits to be set for patterns\n"+
        "                           (default depends on table type)\n"+
        "   --bonds <n>             pattern length\n"+
        "                           (default depends on table type)\n"+
        "   --coldefs <column defs> column definitions. If not empty, then syntax is\n"+
        "                               \", name1 type1, name2 type2, ...\"\n"+
        "                           see doc of CREATE TABLE on how to define columns\n"+
        "   --stconfig < file>       standardizer configuration. If not given, default\n"+
        "                           standardization is used.\n"+
        "   --relative              only treats as absolute stereo if chiral flag set.\n"+
        "   --nodup                 does not import molecules already in database\n"+
        "   --ctcolcfg <cols-exprs> a semicolon separated list of pairs of\n"+
        "                           column names and Chemical Terms expressions.\n"+
        "                           Each pair specifies that the values of the given\n"+
        "                           column should be automatically calculated using\n"+
        "                           the given Chemical Terms expression.\n"+
        "                           In each pair, the column name and the\n"+
        "                           Chemical Terms expression is separated with\n"+
        "                           an equal sign ('=').\n"+
        "   --t:<type>              the type of the structure table\n"+
        "          --t:molecules    Specific structures, like single molecules,\n"+
        "                           mixtures, salts, polymers\n"+
        "          --t:any          All types of structures are allowed, but no\n"+
        "                           structure type-specific searching\n"+
        "          --t:reactions    single step reactions\n"+
        "          --t:markush      for the storage of Markush structures (this table\n"+
        "                           type is not allowed for MS Access DBMS)\n"+
        "          --t:query        query structures\n"+
        "   --tds:[y/n]             specify \"y\" to consider tautomers during duplicate\n"+
        "                           search (default is \"n\")\n"+
        "\nOption for recalculation :\n"+
        "   --stconfig < file>       standardizer configuration. If not given, there is\n"+
        "                           no change in the standardizer configuration.\n"+
        "                           Specify \"reset_to_default\" to change to default\n"+
        "                           standardization.\n"+
        "   --tds:[y/n]             specify \"y\"to consider tautomers during duplicate\n"+
        "                           search (default is \"n\")\n"+
        "\nOptions for import:\n"+
        "   --connect <connections> assign custom table fields to SDFile tags\n"+
        "                           Note: If not given, only those SDFile tags will be\n"+
        "                           imported that have identical field names in the\n"+
        "                           structure table\n"+
        "                           Example: --connect \"dbfield1=sdfield1;dbfield2=sdfield2\"\n"+
        "   --nametofield <field>   name of the database field that should store the\n"+
        "                           structures' names\n"+
        "   --skip <n>              skip the first n molecules in SD file\n"+
        "   --records <n>           check only the first n records for field names\n"+
        "   --noempty               do not import empty molecules\n"+
        "   --setchiralflag         set chiral flag for MDL file formats.\n"+
        "   --diff                  do not import ANY molecules, only output\n"+
        "   --duplicates            write duplicate molecules to output\n"+
        "   --nonduplicates         write non-duplicate molecules to output\n"+
        "   --output                redirect output to a file (otherwise stdout)\n"+
        "\nOptions for export:\n"+
        "   --where <condition>     where clause. Example: --where \"cd_id<1000\"\n"+
        "\nOptions for miscellaneous table management operations (command 'm'):\n"+
        "   --add-ctcolcfg <opt>    add Chemical Terms expressions to existing user-\n"+
        "                           defined columns. <opt> has the same format as the\n"+
        "                           argument to the --ctcolcfg parameter of the 'c'\n"+
        "                           (create table) command. The columns specified\n"+
        "                           must have no Chemical Terms expression\n"+
        "                           assigned to them.\n"+
        "   --set-ctcolcfg <opt>    set Chemical Terms expressions to existing user-\n"+
        "                           defined columns. <opt> has the same format as the\n"+
        "                           argument to the --ctcolcfg parameter of the 'c'\n"+
        "                           (create table) command. The columns specified may\n"+
        "                           have Chemical Terms expressions already assigned\n"+
        "                           to them.\n"+
        "   --del-ctcolcfg <opt>    remove the assignment of Chemical Terms expressions\n"+
        "                           from existing user-defined columns. <opt> is\n"+
        "                           a semi-colon-separated list of column names.\n"+
        "   --set-abs-stereo (true|false)\n"+
        "                           set the Absolute Stereo table option.\n"+
        "   --set-dupl-filtering (true|false)\n"+
        "                           set the Duplicate Filtering table option.\n"+
        "   --set-use-tautomers (true|false)\n"+
        "                           set the 'Duplicate search uses tautomers' table option.\n"+
        "                           Note: Recalculation is needed after the change.\n"+
        "   --set-switchoff-prots (true|false)\n"+
        "                           set the 'Switch off all protections for tautomer\n"+
        "                           duplicate checks' table option.\n"+
        "                           Note: Recalculation is needed after the change.\n"+
        "\nExamples:\n"+
        "$ jcman c strdata --coldefs \", name CHAR(200), stock INTEGER\"\\\n"+
        "   --fplength 256 -l joe --driver com.mysql.jdbc.Driver\\\n"+
        "   --dburl jdbc:mysql://localhost/mydb -s\n"+
        "$ jcman c ctcols --coldefs \", logp numeric(18,9), rotbl_bnd_cnt numeric(1,0)\"\\\n"+
        "   --ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n"+
        "...\n"+
        "$ jcman a str3d str3d.sdf.gz\n"+
        "$ jcman a str3d str3d.sdf.gz --connect \"MOLNAME=NAME;PH=PH_VAL\"\n"+
        "$ jcman t --rowcount\n"+
        "                                              Precalc.     Precalc.  Precalc.  Precalc.  Precalc.\n"+
        "    Table name              Version     Rows  recommended  version    status    valid    invalid rows\n"+
        "  1 str3d                   5020100   198556       N\n"+
        "  2 testdata                5020100     4260       Y       5020100    READY       Y                16\n"+
        "$ jcman t ncidata\n"+
        "    Column name     Type name\n"+
        "  1 cd_id           LONG\n"+
        "  2 cd_structure    BLOB\n"+
        "...\n"+
        " 18 cd_fp16         LONG\n"+
        "$ jcman m strtable --add-ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n"+
        "\n"+
        "See http://www.docs.example/jchem/doc/admin/index.html for more information.";

    /**
     * Cleared by --nodup. For command c it turns on duplicate filtering in the table options. For
     * command a it triggers a warning, is passed to the importer as 1 (no duplicates) or 0
     * (allowed), and adds the duplicate count to the import summary.
     */
    private boolean duplicatesAllowed = true;
    /**
     * Cleared by --noempty. It is passed to the importer and, when false, makes the import summary
     * report how many empty structures were skipped.
     */
    private boolean emptyAllowed = true;
    /**
     * Set by --setchiralflag and handed to the importer unchanged.
     */
    private boolean setChiralFlag = false;
    /**
     * Cleared by --relative. It is copied into the table options only when a table is created.
     */
    private boolean absoluteStereo = true;
    /**
     * Three-state value from --tds or --tdf: null when the option is absent, TRUE for y and FALSE
     * for n. Table creation treats null as false. The recalculation paths pass the object through
     * unchanged, so null there leaves the decision to UpdateHandler.
     */
    private Boolean tautomerFiltering = null;
    /**
     * Set by --ptid. After the upgrade loop ends, updateTables() generates a new property table
     * identifier.
     */
    private boolean setPropTableId = false;
    /**
     * Set by --force-yes, matched in any letter case. It makes updateTables() run every pending
     * update step without asking on the console.
     */
    private boolean forceYes = false;

    /**
     * Each call builds a fresh Command, so the instance flags above start from their defaults on
     * every run.
     */
    public static void main(String[] args) {
        Command cmd = new Command();
        cmd.run(args);
    }

    /**
     * Static and never set back to true, so once mainWithoutExit() has been called, every later
     * run in the same JVM also avoids System.exit.
     */
    private static boolean isExitAllowed = true;

    /**
     * Entry point for callers that must keep the JVM alive. Error exits turn into a
     * RuntimeException and successful exits simply return.
     */
    public static void mainWithoutExit(String[] args) {
        isExitAllowed = false;
        main(args);
    }

    /**
     * Single exit path for the whole program. With exits allowed, it ends the process with the
     * given code. Otherwise code 0 returns to the caller, so the statements after an exit(0) still
     * run. Any other code throws a RuntimeException carrying the code, which unwinds the caller
     * instead of letting it continue.
     */
    protected static void exit(int exitCode) {
        if (isExitAllowed)
            System.exit(exitCode);
        else if (exitCode != 0)
            throw new RuntimeException("jcsearch exit:" + exitCode);
    }

    /**
     * Executes the program with the command line arguments.
     * @param args the command line arguments
     */
    public void run(String[] args) {
        // Parsing comes first, so help, a missing command or a bad option can end the program
        // before any settings file or database is touched.
        CmdLineArguments cmdLineArguments = parseCmdLineArguments(args);

        // load properties from setting files and...
        Properties props = new Properties();
        SettingsHandler settingsHandler = null;
        // Settings stored earlier with --saveconf form the base layer. An IOException while
        // reading them exits with code 1.
        try {
			settingsHandler = new SettingsHandler();
            props = settingsHandler.getSettings();
		} catch (IOException exc) {
            exit(1);
		}
        // ..override them with the recently given command options
        Properties commandOptions = cmdLineArguments.getCommandOptions();
        // Each command option replaces any stored value under the same key, so command-line
        // connection values win over saved ones. Values may be non-String objects, such as the
        // parsed Chemical Terms map or the --md String array. For that reason, later code reads
        // them with get() rather than getProperty(), which returns null for non-String values.
        Enumeration<?> e = commandOptions.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            props.remove(key);
            props.put(key, commandOptions.get(key));
        }

        // save properties if requested
        if (cmdLineArguments.isSaveProps()) {
            // Runs only with -s or --saveconf. The settings handler writes its settings, and a
            // write failure exits with code 1.
            try {
				settingsHandler.save();
			} catch (IOException exc) {
				exit(1);
			}
        }
        
        // A non-null string means the running Java version is not among the supported ones. The
        // run continues after the warning is logged.
        String jvmWarning = SupportedPlatform.getJavaVersionErrorString(props);
		if (jvmWarning != null) {
			logger.warning(jvmWarning + "\n"
							+ "Supported Oracle compatible JREs can be downloaded from:\n"
							+ "http://www.oracle.com/technetwork/java/javase/downloads/index.html");
		}

        // The handler loads its connection values from the merged properties. When they are not
        // enough to connect, the program stops with code 1 before any connection attempt.
        ConnectionHandler conh = new ConnectionHandler();
        if (!conh.loadValuesFromProperties(props)) {
        	System.err.println("More properties needed to make the connection.");
        	exit(1);
        }
        
        try {
            conh.connectToDatabase();
            // The property table holds the information on structure tables, so it is created on
            // first use, before any command needs it. Any failure while connecting or creating it
            // exits with code 1.
            if (!DatabaseProperties.propertyTableExists(conh)) {
                DatabaseProperties.createPropertyTable(conh);
                System.out.println("Table " + conh.getPropertyTable() + " has been created.\n"
                                    + "It will store information on tables containing structures.\n"
                                    + "If necessary, please grant read/write access rights on this table to users.\n");
            }
        } catch (Exception exc) {
            System.err.println("Cannot connect:");
            exc.printStackTrace();
            exit(1);
        }

        // The parser guarantees that a command is present. Its first character picks the handler.
        // For t, s and r, the text after the first two characters (the letter and a space) is the
        // table name, so "t strdata" gives "strdata".
        String commandString = cmdLineArguments.getCommand().get();
        switch (commandString.charAt(0)) {
	        case 'v':
	            // The whole argument array is passed on to VersionInfo.main.
	            VersionInfo.main(args);
	            break;
	        case 'c':
                // Table name, type and fingerprint sizes come from the holder. The instance flags
                // are applied here and in createTable().
                StructureTableOptions options = createStructureTableOptions(cmdLineArguments);

                // This can only turn filtering on. Without --nodup the options keep whatever
                // default StructureTableOptions sets.
                if (!duplicatesAllowed) options.setDuplicateFiltering(!duplicatesAllowed);
	            createTable(conh, options,
                            cmdLineArguments.getColDefs(),
                            cmdLineArguments.getStandardizerConfig());
	            break;
	        case 'a':
                // --nodup is still passed to the importer below, but the message tells users to
                // set it on the table instead.
                if (!duplicatesAllowed) {
                    System.out.println("WARNING: '--nodup' option has been a table option from version 5.4. It can be used at table creation.");
                }
	            // File and table names travel through the merged properties under import.fileName
	            // and import.selectedTable. Field mappings, the name field and the skip count come
	            // from the holder.
	            importFromFile(conh, props,
	            	           cmdLineArguments.getConnections(),
	                           cmdLineArguments.getNameField(),
	                           cmdLineArguments.getOffset());
	            break;
	        case 't':
	            // A length above 2 means the parser stored "t <table>". A bare "t" lists all
	            // structure tables, with row counts when --rowcount set list.count.
	            if (commandString.length() > 2) {
	                String tableName = commandString.substring(2);
	                // A row number exists only when it followed the table name as an argument not
	                // starting with '-'.
	                if (cmdLineArguments.getRow().isPresent()) {
	                    viewRow(conh, tableName, cmdLineArguments.getRow().get());
	                } else {
	                    viewTable(conh, props, tableName);
	                }
	            } else {
	                listTables(conh, cmdLineArguments.getCommandOptions().get("list.count") != null);
	            }
	            break;
	        case 's':
	            // A bare s with no table name falls through and does nothing.
	            if (commandString.length() > 2) {
	                String tableName = commandString.substring(2);
	                printTableStatistics(conh, tableName);
	            }
	            break;
	        case 'k':
	            // Both keys are optional. A missing table means every structure table, and a
	            // non-null remove value switches from precalculating to deleting precalculated
	            // data.
	            String table = (String)cmdLineArguments.getCommandOptions().get("precalculation.table");
	            String remove = (String)cmdLineArguments.getCommandOptions().get("precalculation.remove");
	            if (table == null) {
	                if (remove == null) precalculateTables(conh, cmdLineArguments.getStandardizerConfig());
	                else removePrecalculatedData(conh);
	            } else {
	                try {
	                    // The name is checked against the property table's list, so an
	                    // unregistered table is reported instead of being passed to the
	                    // precalculation code. SQL errors here are printed and do not exit.
	                    boolean exists = checkTableExists(conh, table);
                        if (exists) {
                            if (remove == null) precalculateTable(conh, table, cmdLineArguments.getStandardizerConfig());
                            else {
                                System.out.print("Remove precalculated data for table "+table+" ... ");
                                PreRegeneration pr = new PreRegeneration(conh);
        			            pr.removeTempTable(table);
        			            System.out.println("  Done.");
                            }
                        } else {
                            System.out.println("Table not found: "+table);
                        }
	                } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
	        	}
	            break;
	        case 'd':
	            // The parser sets delete.rows.query only when -where followed the table name. In
	            // that case matching rows are deleted and the table itself is kept.
	            if (cmdLineArguments.getCommandOptions().get("delete.rows.query") != null) {
	                deleteTableRows(conh, props);
	            } else {
	                deleteTable(conh, props);
	            }
	            break;
	        case 'm':
                // These two handlers receive only this run's command options, not the merged
                // settings, so their keys must come from the current arguments.
                manageTable(conh, commandOptions);
	            break;
            case 'g':
                globalOptions(conh, commandOptions);
                break;
	        case 'r':
                // The options are checked in the order --ct, --noct, --md, and the first one
                // present wins. The --ct and --noct values are the table names given after those
                // options.
                if (cmdLineArguments.getCommandOptions().get("regeneration.ct") != null) {
                    regenerateCTColumns(conh, cmdLineArguments.getCommandOptions().get("regeneration.ct").toString());
                } else if (cmdLineArguments.getCommandOptions().get("regeneration.noct") != null) {
                    regenerateWithoutCT(conh, cmdLineArguments.getCommandOptions().get("regeneration.noct").toString(),
                                        cmdLineArguments.getStandardizerConfig());
                } else if (cmdLineArguments.getCommandOptions().get("regeneration.md") != null) {
                    // Two-element array built while parsing --md, and either entry may be null.
                    // regenerateMDColumns reads a null table as all tables and a null descriptor
                    // as all descriptors.
                    String[] ss = (String[])cmdLineArguments.getCommandOptions().get("regeneration.md");
                    regenerateMDColumns(conh, ss[0], ss[1]);
	        	} else {
	        		// Plain r. With a table name, only that table is recalculated; otherwise every
	        		// structure table is recalculated in turn.
	        		if (commandString.length() > 2) {
	        			String tableName = commandString.substring(2);
	        			regenerateTable(conh, tableName, cmdLineArguments.getStandardizerConfig());
	        		} else {
	        			regenerateTables(conh, cmdLineArguments.getStandardizerConfig());
	        		}
	        	}
	            break;
	        case 'x':
                exportToFile(conh, props);
	            break;
	        case 'u':
                // Null when u had no table argument, which makes updateTables work on all tables.
                String upgradeTableName = (String)cmdLineArguments.getCommandOptions().get("upgrade.tableName");
	            updateTables(conh, upgradeTableName);
	            break;
            // The parser sets only the command letters handled above, so no other value reaches
            // this branch.
            default:
        }
        // Closing failures are ignored because the command's work has already finished.
        try {
            conh.close();
        } catch (SQLException e1) {
            // irrelevant
        }

    }

    /**
     * Fills the holder and the instance flags in one left-to-right pass over the arguments. An
     * option consumes its value by advancing i, so that value is never parsed again as a command
     * or option.
     */
    private CmdLineArguments parseCmdLineArguments(String[] args) {
        // With no arguments, the help goes to standard error and the exit code is 0.
        if (args.length == 0) {
            System.err.println(strhelp);
            exit(0);
        }

        CmdLineArguments cmdLineArguments = new CmdLineArguments();

        // Declared outside the loop so the catch blocks can name the argument that failed.
        String currentArgument = null;
        try {
            for (int i = 0; i < args.length; i++) {
                currentArgument = args[i];
                // Exact matches for flag options are tested before the generic "--" branch,
                // because that branch would take the next argument as the flag's value.
                if (currentArgument.equals("--help")) {
                    System.err.println(strhelp);
                    exit(0);
                } else if (currentArgument.equals("--version")) {
                    cmdLineArguments.setCommand("v");
                } else if ("--force-yes".equalsIgnoreCase(currentArgument)) {
                    forceYes = true;
                } else if (currentArgument.equals("--saveconf")     ||
                           currentArgument.equals("-s")             ) {
                    cmdLineArguments.setSaveProps(true);
                } else if (currentArgument.equals("--nodup")) {
                    duplicatesAllowed = false;
                } else if (currentArgument.equals("--noempty")) {
                    emptyAllowed = false;
                } else if (currentArgument.equals("--diff")) {
                    cmdLineArguments.addCommandOption("import.diff", "true");
                } else if (currentArgument.equals("--duplicates")) {
                    cmdLineArguments.addCommandOption("import.matching", "true");
                } else if (currentArgument.equals("--nonduplicates")) {
                    cmdLineArguments.addCommandOption("import.nonmatching", "true");
                } else if (currentArgument.equals("--relative")) {
                    absoluteStereo = false;
                } else if (currentArgument.equals("--setchiralflag")) {
                    setChiralFlag = true;
                } else if (currentArgument.equals("--ptid")) {
                    setPropTableId = true;
                } else if (currentArgument.equals("--get-commit-interval")) {
                    cmdLineArguments.addCommandOption("option.name", "get.commit.interval");
                } else if (currentArgument.equals("--md")) {
                    String[] ss = new String[2];
                    if (args.length > i+1 && args[i+1].charAt(0) != '-') {
                        ss[0] = args[++i];
                        if (args.length > i+1 && args[i+1].charAt(0) != '-') ss[1] = args[++i];
                    }
                    cmdLineArguments.addCommandOption("regeneration.md", ss);
                } else if (currentArgument.startsWith("--")) {
                    int j = currentArgument.indexOf('=');
                    if (j == -1) j = currentArgument.indexOf(':');
                    
                    String argValue;
                    
                    if (j > 0) {
                        argValue = currentArgument.substring(j+1);
                        currentArgument = currentArgument.substring(0, j);
                    } else argValue = args[++i];
                    
                    // Connection options map onto the connection.* keys, which override the saved
                    // settings in run().
                    if (currentArgument.equals("--dburl")) {
                        cmdLineArguments.addCommandOption("connection.jdbcUrl", argValue);
                    } else if (currentArgument.equals("--driver")) {
                        cmdLineArguments.addCommandOption("connection.jdbcDriver", argValue);
                    } else if (currentArgument.equals("--login")) {
                        cmdLineArguments.addCommandOption("connection.login", argValue);
                    } else if (currentArgument.equals("--password")) {
                        cmdLineArguments.addCommandOption("connection.password", argValue);
                    } else if (currentArgument.equals("--proptable")) {
                        cmdLineArguments.addCommandOption("connection.propertyTable", argValue);
                        
                    } else if (currentArgument.equals("--connect")) {
                    	cmdLineArguments.setConnections(argValue);
                    } else if (currentArgument.equals("--where")) {
                        cmdLineArguments.addCommandOption("where.clause", argValue);
                    } else if (currentArgument.equals("--skip")) {
                    	// Parsed immediately. A non-integer value reaches the
                    	// NumberFormatException handler, which names this option in its message.
                    	cmdLineArguments.setOffset(Integer.parseInt(argValue));
                    } else if (currentArgument.equals("--records")) {
                		// Stored as text. importFromFile parses it later and falls back to 0 if it
                		// is not a number.
                		cmdLineArguments.addCommandOption("import.numberOfRecords", argValue);
                	} else if (currentArgument.equals("--output")) {
                		cmdLineArguments.addCommandOption("import.output", argValue);
                	} else if (currentArgument.equals("--ct")) {
                		cmdLineArguments.addCommandOption("regeneration.ct", argValue);
                	} else if (currentArgument.equals("--noct")) {
                		cmdLineArguments.addCommandOption("regeneration.noct", argValue);
                    } else if (currentArgument.equals("--nametofield")) {
                    	cmdLineArguments.setNameField(argValue);
                    } else if (currentArgument.equals("--fplength")) {
                        // The length is given in bits but stored as a count of 32-bit ints, so 512
                        // becomes 16 and 500 is rejected. The IllegalArgumentException is not
                        // caught in this method and propagates out of the parser.
                        int fpLength = Integer.parseInt(argValue);
                        if (fpLength % 32 != 0) {
                            throw new IllegalArgumentException("Error: fingerprint length must be dividable by 32.");
                        } else {
                            fpLength /= 32;
                            cmdLineArguments.setFpNumberOfInts(fpLength);
                        }
                    } else if (currentArgument.equals("--bits")) {
                    	cmdLineArguments.setFpNumberOfOnes(Integer.parseInt(argValue));
                    } else if (currentArgument.equals("--bonds")) {
                    	cmdLineArguments.setFpNumberOfBonds(Integer.parseInt(argValue));
                    } else if (currentArgument.equals("--coldefs")) {
                    	cmdLineArguments.setColDefs(argValue);
                    } else if (currentArgument.equals("--stconfig")) {
                        cmdLineArguments.setStandardizerConfig(argValue);
                    } else if (currentArgument.equals("--ctcolcfg")) {
                    	cmdLineArguments.setChemTermColsConfig(parseChemTermColsCfg(argValue));
                    } else if (currentArgument.equals("--t")) {
	                    String typeString = argValue;
	                    if (typeString.equalsIgnoreCase("any")) {
	                        cmdLineArguments.setTableType(2);
	                    } else if (typeString.equalsIgnoreCase("molecules")) {
                        	cmdLineArguments.setTableType(0);
	                    } else if (typeString.equalsIgnoreCase("markush")) {
                        	cmdLineArguments.setTableType(3);
	                    } else if (typeString.equalsIgnoreCase("reactions")) {
                        	cmdLineArguments.setTableType(1);
	                    } else if (typeString.equalsIgnoreCase("query")) {
                        	cmdLineArguments.setTableType(4);
	                    } else {
	                        System.err.println("Unknown table type: \"" + typeString + "\"");
	                        exit(1);
	                    }	                    
                    } else if (currentArgument.equalsIgnoreCase("--tdf") || currentArgument.equalsIgnoreCase("--tds")) {
	                    if (argValue.equalsIgnoreCase("y")) {
	                    	tautomerFiltering = Boolean.TRUE;
	                    } else if (argValue.equalsIgnoreCase("n")) {
	                    	tautomerFiltering = Boolean.FALSE;
	                    } else {
	                        System.err.println("Unknown option for tautomer duplicate search: \"" + argValue + "\"");
	                        exit(1);
	                    }
                    } else if (currentArgument.equals("--add-ctcolcfg")) {
                        // add and set store a parsed map from upper-cased column name to
                        // expression under ctcolcfg. del stores the raw semicolon list, which
                        // delChemTermColCfg splits later.
                        cmdLineArguments.addCommandOption("ctcolcfg.op", "add");
                        cmdLineArguments.addCommandOption("ctcolcfg", parseChemTermColsCfg(argValue));
                    } else if (currentArgument.equals("--set-ctcolcfg")) {
                        cmdLineArguments.addCommandOption("ctcolcfg.op", "set");
                        cmdLineArguments.addCommandOption("ctcolcfg", parseChemTermColsCfg(argValue));
                    } else if (currentArgument.equals("--del-ctcolcfg")) {
                        cmdLineArguments.addCommandOption("ctcolcfg.op", "del");
                        cmdLineArguments.addCommandOption("ctcolcfg", argValue);
                    } else if (currentArgument.equals("--set-commit-interval")) {
                        // The option name selects the action in globalOptions(). The value stays a
                        // string until that method parses it.
                        cmdLineArguments.addCommandOption("option.name", "set.commit.interval");
                        cmdLineArguments.addCommandOption("commit.interval.value", argValue);
                    } else if (currentArgument.equals("--set-dupl-filtering")) {
                        // Each table option stores the property name that manageTable() later
                        // writes with setTableProperty, together with the raw value text, for
                        // example "true".
                        cmdLineArguments.addCommandOption("table.option.name", "duplicateFiltering");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else if (currentArgument.equals("--set-abs-stereo")) {
                        cmdLineArguments.addCommandOption("table.option.name", "absoluteStereo");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else if (currentArgument.equals("--set-use-tautomers")) {
                        cmdLineArguments.addCommandOption("table.option.name", "tautomerDuplicateFiltering");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else if (currentArgument.equals("--set-switchoff-prots")) {
                        cmdLineArguments.addCommandOption("table.option.name", "switchOffAllProtections");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else {
                        // Any other "--" option ends the program with code 1.
                        System.err.println(UNKNOWN_OPTION + currentArgument);
                        exit(1);
                    }
                } else {
                    // Short arguments are read one character at a time, so command letters and
                    // short options are recognised inside one argument. Each character that needs
                    // a value takes the next argument, in order, so "-lp joe secret" sets login
                    // joe and password secret.
                    for (int j = 0; j < currentArgument.length(); j++) {
                        switch (currentArgument.charAt(j)) {
                            case 'c':
                                // Only the first command letter sets the command. Later command
                                // letters are skipped without consuming any arguments.
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("c");
                                    cmdLineArguments.setTableName(args[++i]);
                                }
                                break;
                            case 'g':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                    cmdLineArguments.setCommand("g");
                                }
                                break;
                            case 'm':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("m");
                                	// Command m takes the next argument as the table to manage.
                                	// The remaining m settings arrive as "--" options.
                                	cmdLineArguments.addCommandOption("manage.table", args[++i]);
                                }
                                break;
                            case 'a':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("a");
                                    // Command a takes exactly two following arguments, table and
                                    // file. They are stored in the holder and as import.* keys
                                    // that importFromFile reads from the merged properties.
                                    String tableName = args[++i];
                                    cmdLineArguments.setTableName(tableName);
                                    cmdLineArguments.addCommandOption("import.selectedTable", tableName);
                                    cmdLineArguments.addCommandOption("import.fileName", args[++i]);
                                }
                                break;
                            case 'l':
                            	// -l and -p are the short forms of --login and --password and
                            	// write the same keys.
                            	cmdLineArguments.addCommandOption("connection.login", args[++i]);
                                break;
                            case 'p':
                            	cmdLineArguments.addCommandOption("connection.password", args[++i]);
                                break;
                            case 't':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("t");
                                    // After t, an optional --rowcount or a table name may follow.
                                    // After a table name, one more argument not starting with '-'
                                    // is read as the row number, so "t strdata 1" gives command "t
                                    // strdata" and row 1.
                                    if (i + 1 < args.length) {
                                        String ss = args[i + 1];
                                        if (ss.equals("--rowcount")) {
                                        	cmdLineArguments.addCommandOption("list.count", "true");
                                        	i++;
                                        	// This break leaves only the switch, and the character
                                        	// loop then continues with the rest of the t argument.
                                        	break;
                                        } else if (ss.charAt(0) != '-') {
                                            cmdLineArguments.setCommand("t " + ss);
                                            i++;
                                            if (i + 1 < args.length) {
                                                ss = args[i + 1];
                                                if (ss.charAt(0) != '-') {
                                                    cmdLineArguments.setRow(Integer.parseInt(ss));
                                                    i++;
                                                }
                                            }                                            
                                        }
                                    }
                                }
                                break;
                            case 'k':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("k");
                                    // After k, either "--remove" optionally followed by a table,
                                    // or a table optionally followed by "--remove". "k --remove T"
                                    // and "k T --remove" store the same two options.
                                    if (i + 1 < args.length) {
                                        if (args[i + 1].equals("--remove")) {
                                        	cmdLineArguments.addCommandOption("precalculation.remove", "true");
                                        	i++;
                                            if (i + 1 < args.length) {
                                            	cmdLineArguments.addCommandOption("precalculation.table", args[++i]);
                                            }
                                        } else {
                                        	cmdLineArguments.addCommandOption("precalculation.table", args[++i]);
                                            if (i + 1 < args.length && args[i + 1].equals("--remove")) {
                                            	cmdLineArguments.addCommandOption("precalculation.remove", "true");
                                            	i++;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 's':
                                // s takes an optional table name, and without one run() does
                                // nothing for s.
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("s");
                                    if (i + 1 < args.length) {
                                        String ss = args[i + 1];
                                        if (ss.charAt(0) != '-') {
                                            cmdLineArguments.setCommand("s " + ss);
                                            i++;
                                        }
                                    }
                                }
                                break;
                            case 'h':
                                // The letter h prints the help to standard output, unlike --help
                                // and the no-argument case.
                                System.out.println(strhelp);
                                exit(0);
                                break;
                            case 'v':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("v");
                                }
                                break;
                            case 'x':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                    // x always consumes a table and a file name, or a bare format
                                    // name such as sdf. After that, every argument up to the next
                                    // one starting with '-' is a field list or rename mapping.
                                    cmdLineArguments.setCommand("x");
                                    cmdLineArguments.addCommandOption("export.selectedTable", args[++i]);
                                    cmdLineArguments.addCommandOption("export.fileName", args[++i]);
                                    while (args.length > ++i) {
                                    	String fields = args[i];
                                        if (fields.startsWith("-")) {
                                            // Steps back so that the outer loop's increment lands
                                            // on the option again.
                                            i--;
                                            break;
                                        }
                                        // An argument containing '|' is a column rename mapping.
                                        // Otherwise colon-separated field names become
                                        // space-separated, so "cd_id:name" becomes "cd_id name".
                                        if (args[i].contains("|")) {
                                        	cmdLineArguments.addCommandOption("export.fieldConversion", fields);
                                        } else {
                                        	fields = fields.replace(':', ' ');
                                        	cmdLineArguments.addCommandOption("export.selectedFields", fields);
                                        }
                                    }
                                }
                                break;
                            case 'r':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                    cmdLineArguments.setCommand("r");
                                    // r accepts a table name only when it does not start with '-',
                                    // so in "r --ct T" the table belongs to the --ct option.
                                    if (i + 1 < args.length) {
                                        String ss = args[i + 1];
                                        if (ss.charAt(0) != '-') {
                                            cmdLineArguments.setCommand("r " + ss);
                                            i++;
                                        }
                                    }
                                }
                                break;
                            case 'd':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                	cmdLineArguments.setCommand("d");
                                    String tableName = args[++i];
                                    cmdLineArguments.addCommandOption("delete.selectedTable", tableName);
                                    cmdLineArguments.setTableName(tableName);
                                    // A -where argument (any case) after the table turns the drop
                                    // into row deletion. The next argument gets a "WHERE " prefix,
                                    // so "cd_id>100" becomes "WHERE cd_id>100".
                                    if (args.length > i+1 && args[i+1].equalsIgnoreCase("-where")) {
                                        i++;
                                        String whereClause = "WHERE " + args[++i];
                                        cmdLineArguments.addCommandOption("delete.rows.query", whereClause);
                                    }
                                }
                                break;
                            case 'u':
                                if (!cmdLineArguments.getCommand().isPresent()) {
                                    cmdLineArguments.setCommand("u");
                                    // u takes an optional table name. In "u --ptid", --ptid is
                                    // left for the next pass of the outer loop to parse as a flag.
                                    if (i + 1 < args.length) {
                                        if (!args[i + 1].startsWith("-")) {
                                            i++;
                                            cmdLineArguments.addCommandOption("upgrade.tableName", args[i]);
                                        }
                                    }
                                }
                                break;
                            default:
                        		// A leading '-' is skipped only at position 0, so in "-l" the l
                        		// case runs next. Any other unknown character exits with code 1.
                        		if (currentArgument.charAt(0) == '-' && j == 0) {
                        			break;
                        		}
                                System.err.println(UNKNOWN_OPTION + currentArgument.charAt(j));
                                exit(1);
                        }
                    }
                }
            }
        } catch (NumberFormatException exc) {
            // Any Integer.parseInt failure in the loop ends up here, whether from --skip, --bits,
            // --bonds, --fplength or a t row number.
            System.err.println("Argument for option " + currentArgument + " must be integer");
            exit(1);
        } catch (ArrayIndexOutOfBoundsException exc) {
            // Raised when an option or command letter reads past the last argument with ++i.
            System.err.println("Argument missing for option " + currentArgument);
            exit(1);
        }

        // Arguments that contain only flags, such as connection options with -s, are rejected
        // here.
        if (!cmdLineArguments.getCommand().isPresent()) {
            System.err.println("Command required: a, c, d, g, k, m, r, t, u, v, x");
            exit(1);
        }

        return cmdLineArguments;
    }

    private StructureTableOptions createStructureTableOptions(CmdLineArguments cmdLineArguments) {
        // The two-argument constructor is used only when --t gave a type. Fingerprint values
        // replace the defaults only when their options were given.
        StructureTableOptions result = (cmdLineArguments.getTableType().isPresent() ? new StructureTableOptions(cmdLineArguments.getTableName(), cmdLineArguments.getTableType().get()) : new StructureTableOptions(cmdLineArguments.getTableName()));

                if (cmdLineArguments.getFpNumberOfInts().isPresent())   result.setFpNumberOfInts(cmdLineArguments.getFpNumberOfInts().get());
                if (cmdLineArguments.getFpNumberOfBonds().isPresent())  result.setFpNumberOfBonds(cmdLineArguments.getFpNumberOfBonds().get());
                if (cmdLineArguments.getFpNumberOfOnes().isPresent())   result.setFpNumberOfOnes(cmdLineArguments.getFpNumberOfOnes().get());
                result.setChemTermColsConfig(cmdLineArguments.getChemTermColsConfig());
        return result;
    }

    /**
     * Splits "col=expr;col=expr" into a map keyed by the upper-cased column name. Only the first
     * '=' splits, so "a=b=c" gives key A and expression "b=c". A repeated column keeps its last
     * expression, and the tokenizer skips empty segments such as ";;". A segment without '=' exits
     * with code 1.
     */
    private static Map<String, String> parseChemTermColsCfg(String ctColCfgString) {
        Map<String, String> map = new HashMap<String, String>();

        StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
        while (tokenizer.hasMoreTokens()) {
            String ss = tokenizer.nextToken();
            int eqsPos = ss.indexOf('=');
            if (eqsPos == -1) {
                System.err.println("Invalid format for --ctcolcfg: " + ss);
                exit(1);
            }
            map.put(ss.substring(0, eqsPos).toUpperCase(), ss.substring(eqsPos + 1));
        }
        return map;
    }

    /**
     * Asks the Updater for one pending step at a time and, when the step is accepted, performs it
     * before asking for the next. Any failure prints its message and stack trace and exits with
     * code 1.
     */
    private void updateTables(ConnectionHandler conh, String tableName) {
        try {
            Updater ud;
            // A null table name means all tables. Otherwise a one-element list limits the upgrade
            // to that table.
            if (tableName == null) ud = new Updater(conh);
            else ud = new Updater(conh, Arrays.asList(new String[]{ tableName }));

            Updater.UpdateInfo ui = null;
            
            // With --force-yes every step runs without a prompt. Otherwise the user decides:
            // declining an optional step moves on to the next one, and declining a required step
            // stops the loop. "Done." is printed in either case.
            while ((ui = ud.getNextUpdateInfo()) != null) {
                if (forceYes) {
                    String message = ud.performCurrentUpdate();
                    System.out.println(message);
                } else if (displayMessage(ui)) {
                    System.out.println("\n"+ui.processingMessage + "\n");
                    String message = ud.performCurrentUpdate();
                    System.out.println(message);
                } else if (ui.isOperationRequired) {
                    break;
                }
            }

            System.out.println("Done.");
            // Runs after the loop even if it stopped early at a declined step.
            if (setPropTableId) {
            	DatabaseOptions.setPropertyTableIdentifier(new DatabaseProperties(conh, false));
            	System.out.println("New property table identifier has been generated");
            }
		} catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            exit(1);
        }
    }
    
    /**
     * Prompts until the answer is Y, YES, N or NO, in any case. L or LIST prints the entity list,
     * when there is one, and prompts again. Any other input simply repeats the prompt.
     */
    private static boolean displayMessage(Updater.UpdateInfo ui) throws IOException {
        System.out.println("\n\n\n");
        System.out.println(ui.message);
        
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean perform = false;
        String[] objects = ui.entityList;

        while (true) {
            if (objects != null) {
                System.out.print("Perform operation  ([Y]es / [N]o / [L]ist objects) ? : ");
            } else {
                System.out.print("Perform operation  ([Y]es / [N]o) ? : ");
            }
            String line = in.readLine();
            line = line.toUpperCase();

            if (line.equals("Y") || line.equals("YES")) {
                perform = true;
                break;
            }
            if (line.equals("N") || line.equals("NO")) {
                perform = false;
                break;
            }
            if (line.equals("L") || line.equals("LIST")) {
                if (objects != null) listTables(objects);
                continue;
            }
        }

        return perform;
    }

    /**
     * Pages the list. Before printing the entries at index 19, 39, 59 and so on, it waits for
     * Enter, so 19 entries appear before the first pause and 20 between later pauses.
     */
    private static void listTables(String[] oldTables) throws IOException {
        System.out.println("\n");
        for (int x = 0; x < oldTables.length; x++) {
            if (x % 20 == 19) {
                System.out.print("Press [enter] to continue ...");
                new BufferedReader(new InputStreamReader(System.in)).readLine();
            }
            System.out.println(oldTables[x]);
        }
        System.out.println("\n");
    }

    /**
     * Returns null for null input. A string naming an existing file is replaced by the file's
     * content with structure references inlined, and any other string is used as the configuration
     * text itself. Either way the result is checked by building a Standardizer, and a rejected
     * configuration surfaces as an IOException wrapping the IllegalArgumentException.
     */
    private static String getStandardizerConfig(String stconfig) throws IOException {
    	String standardizerConfig = stconfig;
    	if (stconfig != null) {
			File stconfigFile = new File(stconfig);
            if (stconfigFile.exists()) {
            	try {
					standardizerConfig = ConfigTools.inlineStructureReferences(stconfigFile);
				} catch (IOException exc) {
                    System.err.println("Error while reading custom standardizer configuration from file.");
                    throw exc;
				}
            }
            try {
            	StandardizerUtil.checkStandardizer(new Standardizer(standardizerConfig));
            } catch (IllegalArgumentException exc) {
            	throw new IOException("Invalid standardizer configuration.", exc);
            }
        }
		return standardizerConfig;
    }
    
    /**
     * Applies the remaining command-line settings to the options and creates the table. Any
     * failure, including an invalid standardizer configuration, prints a stack trace and exits
     * with code 1.
     */
    private void createTable(ConnectionHandler conh,
                             StructureTableOptions options,
                             String coldefs, String stconfig) {
        try {
            options.setStandardizerConfig(getStandardizerConfig(stconfig));
            options.setAbsoluteStereo(absoluteStereo);
            // Without --tds the table is created with tautomer duplicate checking off.
            options.setTautomerDuplicateChecking((tautomerFiltering == null) ? false : tautomerFiltering.booleanValue());
            options.setExtraColumnDefinitions(coldefs);
            UpdateHandler.createStructureTable(conh, options);
        } catch (Exception e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints one aligned row per structure table registered in the property table. With count set,
     * row counts and invalid-row numbers are added, which costs a row count query per table.
     */
    private static void listTables(ConnectionHandler conh, boolean count) {
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            Enumeration<String> e = dbProp.getStructureTableNames().elements();
            if (e.hasMoreElements()) {
            	int i;
            	// The header is a line of "Precalc." labels padded to sit over the precalculation
            	// columns, followed by a line of column names whose widths match the data rows
            	// below.
            	print("", count ? 73 : 62);
            	print("Precalc.", 13);
            	for (i = 0; i < (count ? 4 : 3); i++) print("Precalc.", 10);
            	System.out.println();
            	print("", 3);
                System.out.print(" ");
                print("Table name", 45);
                System.out.print(" ");
                print("Version", 10);
                System.out.print(" ");
                if (count) {
	                print("      Rows", 10);
	                System.out.print(" ");
                }
                System.out.print(" ");
                print("recommended", 12);
                System.out.print(" ");
                print("version", 10);
                System.out.print(" ");
                print("status", 9);
                System.out.print(" ");
                print("valid", 8);
                System.out.print(" ");
                if (count) print("invalid rows", 12);
                System.out.println();
                PreRegeneration pr = new PreRegeneration(conh);
                i = 0;
                while (e.hasMoreElements()) {
                    String tableName = e.nextElement();
                    print(i + 1, 3);
                    System.out.print(" ");
                    print(tableName, 45);
                    System.out.print(" ");
                    String tableVersion = dbProp.getTableProperty(tableName, "version");
                    print(tableVersion, 10);
                    System.out.print(" ");
                    int rowCount = 0;
                    if (count) {
	                    rowCount = DBUtil.getRowCount(conh.getConnection(), tableName);
	                    print(rowCount, 10);
	                    System.out.print(" ");
                    }
                    String prVersion = pr.getVersion(tableName);
                    boolean isValid = pr.isValid(tableName);
                    int regenNeeded = RegenerationChecker.isRegenerationNeeded(tableName, dbProp);
                    // Precalculation is shown as recommended (Y) only when the checker returns 1
                    // and the precalculated copy is missing, has a different version or is
                    // invalid. Checker 1 with a matching precalc version and a valid copy gives N;
                    // checker 1 with no precalc version gives Y.
                    if (regenNeeded != 1 || prVersion != null && prVersion.equals(tableVersion) && isValid) {
                        print("      N", 14);
                    }
                    else {
                    	print("      Y", 14);
                    }
                    // The precalculation columns are printed only when a precalculated version
                    // exists. A status of "1" is shown as READY.
                    if (prVersion != null) {
                    	print(prVersion, 9);
                        System.out.print(" ");
                    	String status = pr.getStatus(tableName);
                    	print((status != null && status.equals("1")) ? "  READY" : "NOT READY", 10);
                    	System.out.print(" ");
                    	print(isValid ? "  Y" : "  N", 7);
                    	if (count) {
	                    	System.out.print(" ");
	                    	try {
	                    		// Invalid rows are the table rows not covered by precalculation,
	                    		// so 4260 rows with 4244 precalculated shows 16. A SQL failure
	                    		// prints ERROR for this cell only.
	                    		print(rowCount - UpdateHandler.getPrecalculatedRowNumber(conh, tableName), 13);
	                    	} catch (SQLException ex) {
	                    		print("        ERROR", 13);
	                    	}
                    	}
                    }
                    System.out.println();
                    i++;
                }
            } else {
                System.out.println("There are no structure tables in the database.");
            }
        } catch (SQLException exc) {
            System.err.println("Cannot get table information:");
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints the table's type, version, duplicate options, fingerprint settings, standardizer
     * configuration and column list. Any failure, including an unknown table, prints a stack trace
     * and exits with code 1.
     */
    private static void viewTable(ConnectionHandler conh, Properties props, String tableName) {
        try {
            SqlStructureCollectionMetaData md = new SqlStructureCollectionMetaData(conh, false, tableName);

            String standardizerConfig = null;
            
				// Later lookups use the schema-qualified name, while the metadata object above was
				// built with the name as given.
				tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
				
				DatabaseProperties dbProp = new DatabaseProperties(conh, false);
				int tableType = dbProp.getTableType(tableName);
				// The stored type number indexes the constant name array directly.
				String tableTypeString = TableTypeConstants.TABLE_TYPE_NAMES[tableType];            
				System.out.println("\nTable type: "+tableTypeString+"\n");
				
				String tableVersion = dbProp.getTableProperty(tableName, "version");
				System.out.println("Table version: "+tableVersion+"\n");
				
				String tautomerString = (dbProp.isTautomerDuplicateFilteringEnabled(tableName) ? "Yes" : "No");
				System.out.println("Uses tautomers for duplicate search: "+tautomerString+"\n");
				
				String duplicateFilteringOption = 
					       (dbProp.isDuplicateFilteringOption(tableName) ? "Yes" : "No");
				System.out.println("Filters out the duplicate structures: "+duplicateFilteringOption+"\n");
				
				TableInfo tableFields = TableInfo.getTableInfo(conh, props, tableName);
				System.out.println("Fingerprint settings:\n");
				System.out.println("\tLength (bits): " 	+ md.getNumberOfBits()  + "\n" +
								   "\tPattern length: " 		+ md.getNumberOfEdges() + "\n" +
								   "\tBits per pattern: " 		+ md.getNumberOfOnes());
				
				// A null configuration means the table uses default standardization.
				standardizerConfig = TableInfo.getStandardizerConfig(conh, tableName);
				if (standardizerConfig != null) {

	            	System.out.println("\n"+
	            					   "Custom standardization configuration:\n" +
	            					   "----------------------------------------\n"+
	            					   standardizerConfig + "\n"+
	            					   "----------------------------------------\n");
	            	
	            } else {
	            	System.out.println("\nTable uses default standardization.\n");
	            }
				
            // Columns are numbered from 1 in the order TableInfo returns them. Names and type
            // names are padded or cut to 15 characters.
            Enumeration<FieldInfo> e = tableFields.elements();
                print("", 3);
                System.out.print(" ");
                print("Column name", 15);
                System.out.print(" ");
                print("Type name", 15);
                System.out.println();
                int i = 1;
                while (e.hasMoreElements()) {
                    FieldInfo fi = e.nextElement();
                    String name = fi.getName();
                    String tname = fi.getTypeName();
                    print(i, 3);
                    System.out.print(" ");
                    print(name, 15);
                    System.out.print(" ");
                    print(tname, 15);
                    System.out.println();
                    i++;
                }
        } catch (Exception exc) {
            System.err.println("Cannot get field information.");
            exc.getMessage();
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints each column of the chosen row as a numbered separator line followed by its value. A
     * column whose value is null prints only the separator.
     */
    private static void viewRow(ConnectionHandler conh, String tableName, int row) {
        try {
			List<Map<String, String>> columnList = TableInfo.getRowDataForUi(conh, tableName, row);

			for (int i = 1; i <= columnList.size(); i++) {
				System.out.print("--------------------");
				print(i,3);
				System.out.print(" ");
				print(columnList.get(i-1).get("name"), 15);
				System.out.println(" --------------------");

                String s = columnList.get(i-1).get("value");
                if (s != null) System.out.println(s);
            }
		} catch (SQLException exc) {
            System.err.println("Cannot get row information:");
            exc.printStackTrace();
            exit(1);
        }
	}

    /**
     * Right-aligns i in w characters by prefixing 32 spaces and keeping the last w, so print(7, 3)
     * prints "  7". A number wider than w loses its leading digits.
     */
    private static void print(int i, int w) {
        String s = "                                "+i;
        System.out.print(s.substring(s.length()-w));
    }

    /**
     * Left-aligns s in exactly w characters, padding with spaces and cutting longer text, and
     * prints null as "-". For example, print("Version", 10) prints "Version" followed by three
     * spaces.
     */
    private static void print(String s, int w) {
        if (s == null) s = "-";
        s = s.concat("                                                                                             ");
        System.out.print(s.substring(0, w));
    }

    /**
     * Configures an Importer from the merged properties, the holder values and the instance flags,
     * runs it and prints a summary to standard error. Molecule output for --duplicates,
     * --nonduplicates or --diff goes to standard output or to the --output file.
     */
    private void importFromFile(ConnectionHandler conh, Properties props, String connections, String nameField, int offset) {
    	String fname = (String)props.get("import.fileName");
    	String tname = (String)props.get("import.selectedTable");
        boolean diffMode = (props.get("import.diff") != null);
        String output = (String)props.get("import.output");
        boolean exportMatching = (props.get("import.matching") != null);
        boolean exportNonMatching = (props.get("import.nonmatching") != null);
        
        try {
            {
                // 0 is passed when --records is absent or not a number.
                int nl = 0; // records to check
                String snl = (String)props.get("import.numberOfRecords");
                if (snl != null) {
                	try {
                		nl = Integer.parseInt(snl);
                	} catch(NumberFormatException e) {
                		// do nothing
                	}
                }               
                
                Importer importer = new Importer();
                importer.setConnectionHandler(conh);
                importer.setInput(fname);
                importer.setTableName(tname);
                importer.setRecordsToCheck(nl);
                importer.setHaltOnError(false);
                importer.setEmptyStructuresAllowed(emptyAllowed);
                // The importer takes an int: 1 forbids importing duplicates and 0 allows them.
                int duplAllowed = (duplicatesAllowed ? 0 : 1);
                importer.setDuplicateImportAllowed(duplAllowed);
                importer.setSetChiralFlag(setChiralFlag);
                importer.setFieldConnections(connections);
                importer.setInfoStream(System.err);
                importer.setNameFieldInDB(nameField);
                // Progress lines go to standard error, leaving standard output free for the
                // molecules written in diff or duplicate mode.
                System.err.println("Collecting file information ...");
                importer.init();
                System.err.println(" Done.");
                // Skipping happens only for a positive --skip value.
                if (offset > 0) {
                    System.err.println("Skipping " + offset + " structures ...");
                    importer.skip(offset);
                    System.err.println(" Done.");
                }
                String msg = "structures from " + fname + " ...";
                if (!diffMode) msg = "Importing " + msg;
                else msg = "Collecting " + msg;
                System.err.println(msg);
                OutputStream os = System.out;
                // An --output file replaces standard output as the target for molecule output.
                if (output != null) {
                    os = new FileOutputStream(output);
                } 
                // The diff flag collects structures without importing them. The matching and
                // non-matching flags choose which molecules are written to os.
                importer.setOutputOptions(exportMatching, exportNonMatching, os, diffMode);
                long start = System.currentTimeMillis();
                int imported = importer.importMols();
                long end = System.currentTimeMillis();
                long time = end - start;
                int duplicates = importer.getDuplicates();
                int processed = importer.getStructCount();
                int empties = importer.getEmptyStructures();
                DatabaseProperties dbProp = new DatabaseProperties(conh, false);
                String results = "";
                results += "\nTotal number of processed molecules: " + processed + "\n";
                // The duplicate line appears when the table itself filters duplicates or when
                // --nodup was given.
                if (dbProp.isDuplicateFilteringOption(tname) || !duplicatesAllowed) {
                    results += "Not imported (duplicates): " + duplicates + "\n";
                }
                if (!emptyAllowed) {
                    results += "Not imported (empty): " + empties + "\n";
                }
                // Errors are what remains after duplicates, empties and imports, so 100 processed,
                // 3 duplicates, 2 empty and 90 imported gives 5 errors.
                results += "Not imported (error): " + (processed - duplicates - empties - imported) + "\n";
                results += "Successfully imported: " + imported;
                // Seconds are rounded up: 1500 ms prints 2 and 3000 ms prints 3.
                String timeString = "" + (int)Math.ceil((double)(time)/1000);
                results += "\nElapsed time: "+timeString+" seconds";
                System.err.println(results);
                System.err.println(" Done.");
            }
        } catch (Throwable exc) {
            System.err.print("Cannot import to table.\n" + exc.getMessage());
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Runs precalculateTable for each structure table in the order the property table lists them.
     * A failed table exits from within precalculateTable.
     */
    private void precalculateTables(ConnectionHandler conh, String stconfig) {
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            Enumeration<String> e = dbProp.getStructureTableNames().elements();
            while (e.hasMoreElements()) {
                String tableName = e.nextElement();
                precalculateTable(conh, tableName, stconfig);
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Chooses the kind of recalculation from RegenerationChecker and runs it with a trailing
     * argument of 1, unlike the plain r path, which calls the overloads without it.
     */
    private void precalculateTable(ConnectionHandler conh, String tableName, String stconfig) {
		System.out.print("Precalculating "+tableName+" ... ");
		try {
			boolean changeStandardization = false;
			String standardizerConfig = null;
            // Any --stconfig value marks the standardization as changed. "reset_to_default" keeps
            // the configuration null, which together with the flag means default standardization.
            // Any other value goes through getStandardizerConfig for file loading and validation.
            if (stconfig != null) {
                changeStandardization = true;
                if (!stconfig.equals("reset_to_default")) {
                	standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
			int regenType = RegenerationChecker.getRegenerationTypeForTable(dbProps, tableName);
			// 1: Chemical Terms columns only, 2: all but Chemical Terms columns, 0: whole table
			if (regenType == 1) {
				String[] columns = dbProps.getChemTermColumns(tableName);
				UpdateHandler.recalculateCTColumns(conh, tableName, columns, new ProgressWriter("", 1, 1), 1);
			} else if (regenType == 2) {
                UpdateHandler.recalculateWithoutCTColumns(conh, tableName, changeStandardization, standardizerConfig, tautomerFiltering, new ProgressWriter("", 1, 1), 1);
            } else if (regenType != 0) {
				System.out.println("  Recalculation is not needed.");
				return;
			} else {
				UpdateHandler.recalculateTable(conh, tableName, changeStandardization, standardizerConfig, null, tautomerFiltering, new ProgressWriter("", 1, 1), 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			exit(1);
		}
		System.out.println("  Done.");
    }

    /**
     * Deletes the precalculated data of every structure table through PreRegeneration. A SQL error
     * exits with code 1 before "Done." is printed.
     */
    private void removePrecalculatedData(ConnectionHandler conh) {
        System.out.print("Remove precalculated data ... ");
        try {
        		PreRegeneration pr = new PreRegeneration(conh);
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            Enumeration<String> e = dbProp.getStructureTableNames().elements();
            while (e.hasMoreElements()) {
                String tableName = e.nextElement();
                pr.removeTempTable(tableName);
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Recalculates each structure table in turn, all with the same --stconfig value.
     */
    private void regenerateTables(ConnectionHandler conh, String stconfig) {
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            Enumeration<String> e = dbProp.getStructureTableNames().elements();
            while (e.hasMoreElements()) {
                String tableName = e.nextElement();
                regenerateTable(conh, tableName, stconfig);
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Plain recalculation that leaves the Chemical Terms column configuration unchanged.
     */
    private void regenerateTable(ConnectionHandler conh, String tableName, String stconfig) {
    	regenerateTable(conh, tableName, stconfig, null);
	}

    /**
     * Uses the same --stconfig handling as precalculateTable. The Chemical Terms map, which is
     * null when called from the overload above, and the tautomer flag go to
     * UpdateHandler.recalculateTable.
     */
    private void regenerateTable(ConnectionHandler conh, String tableName, String stconfig, Map<String,String> chemTermColCfg) {
		System.out.print("Recalculating "+tableName+" ... ");
		try {
			boolean changeStandardization = false;
			String standardizerConfig = null;
            if (stconfig != null) {
                changeStandardization = true;
                if (!stconfig.equals("reset_to_default")) {
                	standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
			UpdateHandler.recalculateTable(conh, tableName, changeStandardization, standardizerConfig, chemTermColCfg, tautomerFiltering, new ProgressWriter("", 1, 1));
		} catch (Throwable e) {
			e.printStackTrace();
			exit(1);
		}
		System.out.println("  Done.");
    }

    /**
     * Finds the table's Chemical Terms columns and recalculates only those. A table with none
     * still prints "Done.".
     */
    private void regenerateCTColumns(ConnectionHandler conh, String tableName) {
        System.out.print("Recalculating Chemical Terms in table "+tableName+" ... ");
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            String[] columns = dbProp.getChemTermColumns(tableName);
	            if (columns.length > 0) {
		    		UpdateHandler.recalculateCTColumns(conh, tableName, columns, new ProgressWriter("", 1, 1));
		    	}
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Recalculates everything except the Chemical Terms columns, with the same --stconfig handling
     * as the other recalculation methods.
     */
    private void regenerateWithoutCT(ConnectionHandler conh, String tableName, String stconfig) {
        System.out.print("Recalculating table " + tableName + " without Chemical Terms columns... ");
        try {
            boolean changeStandardization = false;
            String standardizerConfig = null;
            if (stconfig != null) {
                changeStandardization = true;
                if (!stconfig.equals("reset_to_default")) {
                	standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
            UpdateHandler.recalculateWithoutCTColumns(conh, tableName, changeStandardization, standardizerConfig, tautomerFiltering, new ProgressWriter("", 1, 1));
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }
    
    /**
     * A null table means every descriptor in every table, and a table without a descriptor means
     * all descriptors of that table. The regenerator is closed in finally, so it is released even
     * when a run fails.
     */
    private void regenerateMDColumns(ConnectionHandler conh, String strucTableName, String descriptor) {
        try {
        		MDRegenerator regen = new MDRegenerator(conh);
            try {
            		if (strucTableName == null) {
            			System.out.println("Recalculating all Molecular Descriptors ...");
            			regen.run();
            		} else if (descriptor == null) {
            			System.out.println("Recalculating Molecular Descriptors in table '"+strucTableName+"' ... ");
            			regen.run(strucTableName);
            		} else {
            			System.out.println("Recalculating Molecular Descriptor '" + descriptor + "' in table '" + strucTableName + "' ... ");
                    	regen.run(strucTableName, descriptor);
            		}
            } finally {
                regen.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }
    
	/**
	 * Prints only the heading; the statistics work is done inside TableStatistics. Any failure
	 * exits with code 1.
	 */
	private static void printTableStatistics(ConnectionHandler conh, String tableName) {
		System.out.print("\nCollecting statistics for table: " + tableName + " ... \n");
		try {
			TableStatistics ts = new TableStatistics();
			ts.collectStatisitcs(conh, tableName);
		} catch (Throwable e) {
			e.printStackTrace();
			exit(1);
		}
	}

    /**
     * Writes the selected table to a file, or to standard output when the file argument is just a
     * format name. Fields, renames and the where clause come from the merged properties.
     */
    private static void exportToFile(ConnectionHandler conh, Properties props) {
        String fname = (String)props.get("export.fileName");
        String tname = (String)props.get("export.selectedTable");
        String fieldString = (String)props.get("export.selectedFields");
		String fieldConversion = (String)props.get("export.fieldConversion");
        String whereClause = (String)props.get("where.clause");
        try {
            // A file argument equal to one of the format names, in any case, such as "SDF", means
            // standard output. "out.sdf" means a file.
            boolean toStdOut = (fname.toLowerCase().equals("smi") ||
                    fname.toLowerCase().equals("mol") ||
                    fname.toLowerCase().equals("sdf") ||
                    fname.toLowerCase().equals("mrv") ||
                    fname.toLowerCase().equals("rdf") ||
                    fname.toLowerCase().equals("mol2") ||
                    fname.toLowerCase().equals("inchi"));
            
            // -1 means FileInfo could not derive a format from the argument, and the program exits
            // with code 1.
            int format = FileInfo.getFormat(fname);
            if (format == -1) {
                System.err.println("Unrecognized file format");
                exit(1);
            }
            OutputStream os;
            if (toStdOut) {
                os = System.out;
            } else {
                File file = new File(fname);
                os = new FileOutputStream(file);
                System.err.println("Exporting structures into " + fname + " ...");
            }
            Exporter ex = new Exporter();
            ex.setConnectionHandler(conh);
            ex.setTableName(tname);
            ex.setFieldList(fieldString);
            ex.setOutputFieldConversion(fieldConversion);
            ex.setOutputStream(os);
            ex.setFormat(format);
            // An empty --where value adds no condition. Otherwise "where " is prefixed, so
            // "cd_id<1000" becomes "where cd_id<1000".
            if (whereClause != null && whereClause.length() > 0) {
                ex.setConditions("where " + whereClause);
            }
            ex.setDefaults(true);
            // The count of written molecules goes to standard error, so standard output holds only
            // the exported data when it is the target.
            int written = ex.writeAll();
            System.err.println( written + " molecules were exported.");
            if (!toStdOut) System.err.println(" Done.");
        } catch (Throwable e2) {
            e2.printStackTrace();
            exit(1);
        }
    }

    /**
     * Drops the whole structure table named after d. Any failure exits with code 1.
     */
    private static void deleteTable(ConnectionHandler conh, Properties props) {
        String tname = (String)props.get("delete.selectedTable");
        try {
            UpdateHandler.dropStructureTable(conh, tname);
            System.out.println("Table " + tname + " dropped.");
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Deletes only the rows matched by the "WHERE ..." text that the parser built from -where.
     */
    private static void deleteTableRows(ConnectionHandler conh, Properties props) {
        String tableName = (String)props.get("delete.selectedTable");
        String query = props.getProperty("delete.rows.query");
        try {
            UpdateHandler.deleteRows(conh, tableName, query);
            System.out.println("Selected table entries were deleted.");
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }
    
    /**
     * Handles command m. It resolves the schema-qualified table, requires it to be a registered
     * structure table, and then either changes Chemical Terms column settings or writes one table
     * option. Chemical Terms settings take precedence when both kinds were given.
     */
    private void manageTable(ConnectionHandler conh, Properties cmd) {
    	String tableName = cmd.getProperty("manage.table");
    	if (tableName == null) {
            System.err.println("Missing table name.");
            exit(1);
        }
        
        try {
			tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
			if (!checkTableExists(conh, tableName))
	            throw new IllegalArgumentException(
	                                               "JChem table " + tableName + " cannot be found in " +
	                                               "JChem properties table " +
	                                               conh.getPropertyTable());
            
            // get() is used because the ctcolcfg value may be a Map, which getProperty() does not
            // return.
            if (cmd.get("ctcolcfg") != null) {
            	manageChemTermColsCfg(conh, tableName, cmd);
            } else if (cmd.getProperty("table.option.name") != null &&
                       cmd.get("table.option.value") != null) {
            	DatabaseProperties dbProps = new DatabaseProperties(conh, false);
                // The property name chosen by the parser, such as absoluteStereo, is written as a
                // table property with the raw value text.
                dbProps.setTableProperty(tableName,
                                         cmd.getProperty("table.option.name"),
                                         cmd.getProperty("table.option.value"));
            } else {
                System.err.println("Missing parameter for command 'm' (manage JChem table)");
                exit(1);
            }
		} catch (Exception exc) {
			exc.printStackTrace();
			exit(1);
		}
        System.out.println("Done.");
    }

    /**
     * Looks the name up in the property table's structure table list, ignoring case. When the
     * argument has no dot, stored names lose their schema prefix before the comparison, so
     * "strdata" matches "JOE.STRDATA". A dotted argument must match the full stored name.
     */
    private static boolean checkTableExists(ConnectionHandler ch, String argTableName)
			throws SQLException {
        boolean found = false;
        DatabaseProperties dbProps = new DatabaseProperties(ch, false);
        Vector<String> tableNames = dbProps.getStructureTableNames();

        for (int i = 0; i < tableNames.size(); ++i) {
            String tableName = tableNames.get(i);
            if (argTableName.indexOf('.') == -1) {
                int dotPos = tableName.indexOf('.');
                if (dotPos != -1) {
                    tableName = tableName.substring(dotPos + 1);
                }
            }

            if (tableName.equalsIgnoreCase(argTableName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Dispatches on the operation the parser stored. An unrecognised operation does nothing.
     */
    private void manageChemTermColsCfg(ConnectionHandler conh, String tableName, Properties cmd) throws Exception {
        tableName =TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        String op = cmd.getProperty("ctcolcfg.op");
        if (op.equals("add")) {
        	Map<String, String> ctColCfg = (Map)cmd.get("ctcolcfg");
        	addChemTermColCfg(conh, tableName, ctColCfg);
        } else if (op.equals("set")) {
        	Map<String, String> ctColCfg = (Map)cmd.get("ctcolcfg");
        	setChemTermColCfg(conh, tableName, ctColCfg);
        } else if (op.equals("del")) {
            String ctColList = (String)cmd.get("ctcolcfg");
            delChemTermColCfg(conh, tableName, ctColList);
        }    	
    }

	/**
	 * Refuses the whole request if any named column already has an expression, and names that
	 * column and its current expression. Only then does it delegate to setChemTermColCfg. Names
	 * are compared exactly, and the parser has already upper-cased the new ones.
	 */
	private void addChemTermColCfg(ConnectionHandler conh, String tableName, Map<String,String> ctColCfg) throws Exception {
        Set<String> newCtColNames = ctColCfg.keySet();
        
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        String[] ctColNames = dbProps.getChemTermColumns(tableName);
        for (int i = 0; i < ctColNames.length; i++) {
            String ctColName = ctColNames[i];
        	if (newCtColNames.contains(ctColName)) {
                String existingCtExpression =
                    dbProps.getChemTermForColumn(tableName, ctColName);
                throw new IllegalArgumentException("Column "+ctColName+
                                                   " is already configured to use " +
                                                   existingCtExpression);
        	}
        }
        
    	setChemTermColCfg(conh, tableName, ctColCfg);
	}
	
	/**
	 * Saves the column-to-expression pairs first, then recalculates values for only those columns,
	 * so existing rows receive the results of the new expressions.
	 */
	private static void setChemTermColCfg(ConnectionHandler conh, String tableName, Map<String,String> ctColCfg) throws Exception {
		DatabaseProperties dbProps = new DatabaseProperties(conh, false);
		TableInfo.saveChemTermColNamesAndExprs(conh, dbProps, tableName, ctColCfg);
		String[] ctColNames = ctColCfg.keySet().toArray(new String[0]);
        CTColumnRegenerator ctColumnRegenerator = new CTColumnRegenerator(conh, tableName, ctColNames, null /*progresWriter*/, 0);
        ctColumnRegenerator.run();
	}
	
	/**
	 * Checks every listed column before deleting anything, so one name without an expression
	 * throws and leaves all assignments in place. Names are upper-cased, so "logp;COL2" checks
	 * LOGP and COL2.
	 */
	private static void delChemTermColCfg(ConnectionHandler conh, String tableName, String ctColList) throws Exception {
		DatabaseProperties dbProps = new DatabaseProperties(conh, false);
		
		String[] ctColNames = dbProps.getChemTermColumns(tableName);
		List<String> ctColNameList = Arrays.asList(ctColNames);
		
		List<String> delCtColList = new ArrayList<String>();
		StringTokenizer stringTokenizer = new StringTokenizer(ctColList, ";");
		while (stringTokenizer.hasMoreTokens()) {
			String delCtColName = stringTokenizer.nextToken().toUpperCase();
			if (!ctColNameList.contains(delCtColName)) {
	            throw new IllegalArgumentException("Column "+delCtColName+
                                                   " has no Chemical Terms expression assigned to it");
				
			}
			delCtColList.add(delCtColName);
		}
		
		Iterator<String> iter = delCtColList.iterator();
		while (iter.hasNext()) {
			String delCtColName = iter.next();
			dbProps.deleteChemTermForColumn(tableName, delCtColName);
		}
	}

    /**
     * Handles command g. set parses the value as an int and stores it as the commit interval, and
     * get prints the stored interval. Any other name throws and exits with code 1.
     */
    private void globalOptions(ConnectionHandler conh, Properties cmd) {
        String optionName = cmd.getProperty("option.name");
        if (optionName == null) {
            System.err.println("Mission option for command 'g'.");
            exit(1);
        }

        try {
            if (optionName.equals("set.commit.interval")) {
                String commintValueStr = cmd.getProperty("commit.interval.value");
                if (commintValueStr == null) {
                    System.err.println("Missing parameter for the --commit-interval global option");
                    exit(1);
                }
                // A non-integer value throws NumberFormatException, which the handler below turns
                // into exit code 1.
                int commitInterval = Integer.parseInt(commintValueStr);
                DatabaseProperties prop = new DatabaseProperties(conh, false);
                DatabaseOptions.setCommitInterval(prop, commitInterval);
                System.out.println("Commit interval has been successfully set");
            } else if (optionName.equals("get.commit.interval")) {
                System.out.println("Commit interval: " + DatabaseOptions.getCommitInterval(new DatabaseProperties(conh, false)));
            } else throw new IllegalArgumentException("Unknown global option: " + optionName);
        } catch (Exception exc) {
            exc.printStackTrace();
            exit(1);
        }
    }
}
