/*
 * Runs batch 3D molecular similarity screening from the command line, with main choosing the mode
 * by its first argument. Mode "g" preprocesses a molecule file into a serialized stream of
 * alignment data, plus a structure file of the processed molecules. Mode "c" concatenates several
 * such streams, mode "s" aligns a query against a target stream (or, without a query, every
 * molecule against those after it), and mode "e" builds an enrichment graph from two screen
 * outputs. All the streams share one format: each record is a byte[] written with writeObject, and
 * the stream ends with one EOF instance. The readers open these streams through openSerialized and
 * stop at the EOF marker, and output file names are derived from the inputs through baseName.
 */
package beldetia.descriptors;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 3D screening of molecules in batch mode.
 */
public class Screen3D {
    
    /**
     * Shared by every method: fatal is used when a whole run or file fails, error when a single
     * molecule or file in a batch fails.
     */
    private static Log log = LogFactory.getLog(Screen3D.class);

    /**
     * Creates a base name for the outputs consisting of the input file name tokens, and a number.
     * @param serFileTarget target library file
     * @param serFileQuery query library file
     * @param pairwise comparison method
     * @return the base name
     */
    private static String fileNameFrom(String serFileTarget, String serFileQuery, PairwiseComparison pairwise) {
        // Both names keep their folders and drop their extensions; for example query "q.ser",
        // target "lib.ser" and a PairwiseAlignment give "q_lib_shape_" followed by the current
        // milliseconds. The time stamp keeps repeated runs on the same inputs from writing over
        // each other's files.
        String q = baseName(serFileQuery);
        String t = baseName(serFileTarget);
        // Any comparison other than PairwiseSimilarity3D is labelled "shape".
        String method = "shape";
        if (pairwise instanceof PairwiseSimilarity3D) {
            method = "match";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(q).append("_");
        sb.append(t).append("_");
        sb.append(method).append("_");
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }
    
    /**
     * One to all dataset similarity calculation.
     *  
     * @param serFileTarget target library file
     * @param serFileQuery query library file
     * @param pairwise comparison method
     * @param oformat the output molecular file format
     * @param from dataset starting position: take the target molecule at this position
     * @param to dataset cut off ending position: take the target molecule at this position 
     * @param writeQuery write query molecule to output.
     */
    public static void screen(String serFileTarget, String serFileQuery, PairwiseComparison pairwise, String oformat, int from, int to, boolean writeQuery) {
        // The data rows written below carry one more field after these six columns, the target
        // molecule ID.
        String head = "seq Unnormalized3DScore 3DTanimoto t(ms) MW(target) n_rot_bonds(target)";
        DecimalFormat df = new DecimalFormat("0.00");
        
        // The text results go to "_screenOut.txt" and the aligned structures to
        // "_aligned.<oformat>". The "_screenerrors.mrv" file is only created by handle once a
        // target fails.
        String baseName = fileNameFrom(serFileTarget, serFileQuery, pairwise);
        String errorsFn = baseName + "_screenerrors.mrv";
        
        String strucFN = baseName + "_aligned." + oformat;
        
        System.out.println("Similarity calculation is started");
        System.out.println("Query file : " + serFileQuery);
        System.out.println("Target file: " + serFileTarget);
        System.out.println("Will write aligned structures to: " + strucFN);
        // A value of -1 in from or to means that side of the range is unbounded.
        if (from != -1) {
            System.out.println("From: " + from);
        }
        if (to != -1) {
            System.out.println("To: " + to);
        }
        System.out.println(head);
        
        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        MolExporter error = null;
        
        boolean queryOK = false;
        // Only the first record of the query file is read and used as the query; any further
        // records in that file are ignored.
        try {
            in = openSerialized(serFileQuery);
            byte[] b = (byte[]) in.readObject();            
            pairwise.setQuery(AlignmentMolecule.create(b));
            queryOK = true;
        } catch (IOException ioe) {
            if (log.isFatalEnabled()){
                log.fatal("Could not load query.", ioe);
            }
        } catch (ClassNotFoundException cl) {
            if (log.isFatalEnabled()){
                log.fatal("Could not load query.", cl);
            }
        } catch (AlignmentException a) {
            if (log.isFatalEnabled()){
                log.fatal("Could not load query.", a);
            }        
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException o) {
                if (log.isFatalEnabled()){
                    log.fatal("Could not load query.", o);
                }
            }        
        }
        // Returning here, before any target output is opened, means a bad query leaves no empty
        // result files behind.
        if (!queryOK) {
            if (log.isFatalEnabled()){
                log.fatal("Query is missing");
            }
            return;
        }
        
        try {
            // seq counts every record read from the target stream, including those outside the
            // range, so it equals the record's 0-based position in the file.
            int seq = 0;
            in = openSerialized(serFileTarget);
            outMol = new FileOutputStream(strucFN);
            me = new MolExporter(outMol, oformat);
            out = new BufferedWriter(new FileWriter(baseName + "_screenOut.txt"));
            out.write(head+"\n");
            
            Object o = null;
            AlignmentMolecule t = null;
            // The read happens before the seq test, so with to = 4 the record at position 5 is
            // read and discarded before the loop ends. The range is inclusive: from = 2 and to = 4
            // process records 2, 3 and 4. A stream without an EOF marker ends here in an
            // EOFException, which is logged as a fatal target-file error.
            while (!((o = in.readObject()) instanceof EOF) && (to == -1 || seq <= to)) {
                if ((from == -1 || seq >=  from) && (to == -1 || seq <= to)) {
                    try {
                        // Resetting t keeps the catch block from reporting the previous target's
                        // molecule when create fails for this record.
                        t = null;
                        t = AlignmentMolecule.create((byte[]) o);
                        int id = t.getMolID();
                        // The timing covers only the similarity call, not decoding the record or
                        // writing output.
                        long tNow = System.currentTimeMillis();
                        double similarity = pairwise.similarity(t);
                        long dt = System.currentTimeMillis()-tNow;
                        String s = seq+" " + df.format(similarity) + " " + df.format(pairwise.getShapeTanimoto()) + " " + dt + " " + df.format(t.getMoleculeOrig().getExactMass()) + " " + t.getRotBondCount() + " " + id;
                        out.write(s+"\n");
                        System.out.println(s);
                        Molecule res;
                        // With writeQuery, each output entry holds the aligned query and target
                        // together as fragments of one molecule; otherwise it holds the aligned
                        // target alone.
                        if (writeQuery) {
                            res = pairwise.getAlignedMoleculesAsFragments();
                        } else {
                            res = pairwise.getAlignedTarget();
                        }
                        // These properties repeat the text row, so an aligned structure can be
                        // matched to its row by seq.
                        res.setProperty("seq", ""+seq);
                        res.setProperty("similarity", ""+df.format(similarity));
                        res.setProperty("3DTanimoto", ""+df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", ""+dt);
                        res.setProperty("id", ""+id);
                        me.write(res);
                        // Flushing after each target keeps the structure file complete up to the
                        // last finished target if the run stops.
                        me.flush();
                    } catch (Exception e) {                        
                        // A failed target still gets an empty placeholder entry with seq and
                        // scores of "-1.00", so the structure file keeps one entry per processed
                        // position.
                        Molecule res = new Molecule();
                        res.setProperty("seq", ""+seq);
                        res.setProperty("similarity", ""+df.format(-1));
                        res.setProperty("3DTanimoto", ""+df.format(-1));
                        res.setProperty("time", ""+ -1);
                        me.write(res);                        
                        
                        // When the target's original molecule exists it goes to the errors file
                        // with the exception attached; otherwise, such as when decoding the record
                        // failed, the failure is only logged.
                        if (t != null && t.getMoleculeOrig() != null) {
                            // handle opens the errors exporter on the first failure and returns
                            // it. Keeping it in error makes later failures append to the same
                            // file, and the finally block closes it.
                            error = handle(t.getMoleculeOrig(), e, error, errorsFn);
                        } else {
                            if (log.isErrorEnabled()){
                                log.error("Exception at comparison: ", e);
                            }        
                        }
                    }
                }
                // The counter advances for records outside the range too, which keeps seq equal to
                // the position in the file.
                seq++;
            }
        } catch (IOException ioe) {
            if (log.isFatalEnabled()){
                log.fatal("Could not load target file.", ioe);
            }
        } catch (ClassNotFoundException cl) {
            if (log.isFatalEnabled()){
                log.fatal("Could not load query.", cl);
            }
        } finally {
            // Each resource is checked for null because an earlier failure may have stopped the
            // method before it was opened.
            try {
                if (in != null) {
                    in.close();
                }
                if (me != null) {
                    me.close();
                }
                if (out != null) {
                    out.close();
                }                
                if (error != null) {
                    error.close();
                }        
            } catch (IOException io2) {
                if (log.isFatalEnabled()){
                    log.fatal("Could not load target file.", io2);
                }
            }
        }
    }
    
    /**
     * Concatenates serialized preprocessed inputs into a single serialized file.
     * @param serFileTarget the output file
     * @param listFile the list of input serialized data files 
     */
    public static void concatenate(String serFileTarget, String listFile) {
        // Reads listFile one path per line and copies every byte[] record of each listed file, in
        // list order, into one output stream. Each input's EOF marker is left out, and a single
        // EOF is written at the very end, so the output has the same format as its inputs. A
        // listed file that cannot be read is logged and skipped, but records already copied from
        // it stay in the output. An empty line fails to open and is logged like any unreadable
        // file.
        System.out.println("Concatenate binary files");
        ObjectOutput ser = null;
        try {
            BufferedReader lst = new BufferedReader(new FileReader(listFile));
            
            try {
                ObjectInputStream in = null;
                try {
                    String serFile;
                    Object o = null;
                    try {
                        // Failing to create the output is thrown as an IllegalStateException
                        // rather than logged, so it ends the method; the list reader is still
                        // closed by the enclosing finally blocks.
                        ser = new ObjectOutputStream(new FileOutputStream(serFileTarget));
                    } catch (IOException io) {
                        throw new IllegalStateException("Cannot acces file to write" + serFileTarget , io);
                    }
                    while ((serFile = lst.readLine()) != null) {
                        in = null;
                        try {
                            System.out.println("Read from file: " + serFile);
                            in = openSerialized(serFile);
                            // Reading a file stops at its EOF marker, which is not copied.
                            while (!((o = in.readObject()) instanceof EOF)) {
                                byte[] b = (byte[]) o;
                                try {
                                    // A write failure ends the whole concatenation with an
                                    // IllegalStateException, but the outer finally still tries to
                                    // append the EOF marker and close the output.
                                    ser.writeObject(b);
                                } catch (IOException io) {
                                    throw new IllegalStateException("Cannot acces file to write" + serFileTarget , io);
                                }
                            }
                        } catch (IOException ioe) {
                            if (log.isErrorEnabled()) {
                                log.error("Cannot read file: " + serFile, ioe);
                            }
                        } catch (ClassNotFoundException cl) {
                            if (log.isErrorEnabled()){
                                log.error("Cannot read file: " + serFile, cl);
                            }
                        } catch (ClassCastException cc) {
                            if (log.isErrorEnabled()){
                                log.error("Cannot read file: " + serFile, cc);
                            }
                        } finally {
                            try {
                                if (in != null) {
                                    in.close();
                                }
                            } catch (IOException e) {
                                if (log.isFatalEnabled()){
                                    log.error("Could not load query.", e);
                                }
                            }
                        }
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } finally {
                lst.close();
            }
        } catch (IOException io) {
            if (log.isFatalEnabled()){
                log.fatal("Cannot read list file: " + listFile , io);
            }
        } finally {
            // The EOF marker is appended whenever the output was opened, even if the list stopped
            // partway, so a partly built file can still be read to its end.
            if (ser != null) {
                try {
                    ser.writeObject(new EOF());
                    ser.close();
                } catch (IOException io) {
                    if (log.isFatalEnabled()){
                        log.fatal("Cannot access file: " + serFileTarget, io);
                    }
                }
            }
        }
    }
    
    /**
     * All to all alignment of molecules in the input file.
     * Each molecule is compared to the molecules following it in the file.
     * @param serFileTarget input molecules
     * @param pairwise comparison method
     */
    public static void similarityMatrix(String serFileTarget, PairwiseComparison pairwise) {
        // The input is reopened once per query. For query position q, the first q records are
        // skipped, the next record becomes the query, and it is compared with every later record,
        // so n molecules give n(n-1)/2 pairs. For example, three molecules give the pairs 0-1, 0-2
        // and 1-2, and the fourth pass finds EOF where its query should be and ends the loop.
        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        Throwable thr = null;
        try {
            // Both outputs go next to the input file, and the structure format here is always mrv.
            String baseName = baseName(serFileTarget);
            outMol = new FileOutputStream(baseName + "_alignedMx.mrv");
            me = new MolExporter(outMol, "mrv");
            out = new BufferedWriter(new FileWriter(baseName + "_screenOutMx.txt"));
            DecimalFormat df = new DecimalFormat("0.00");
            Object o = null;
            int queryPos = 0;
            String head = "seq. 3sim. 3DTanimoto t(ms)\n";
            out.write(head);
            // The header and rows are echoed to standard error here, while screen uses standard
            // output.
            System.err.print(head);
            boolean eof = false;
            while (!eof) {
                in = openSerialized(serFileTarget);
                // skip the molecules already used as query
                for (int i=0; i<queryPos; i++) {
                    o = in.readObject();
                    if (o instanceof EOF) {
                        eof = true;
                        break;
                    }
                }
                if (eof) {
                    break;
                }
                // Reading EOF right after the skip means every record has already served as query,
                // which is the normal end. The stream left open by this break is closed in the
                // finally block.
                o = in.readObject();
                if (o instanceof EOF) {
                    eof = true;
                    break;
                }                    
                pairwise.setQuery(AlignmentMolecule.create((byte[]) o));
                // Target positions use the same 0-based file positions as queryPos, starting just
                // after the query.
                int targetPos = queryPos + 1;
                while (!((o = in.readObject()) instanceof EOF)) {
                    // create sits outside the inner try, so an AlignmentException while decoding a
                    // target ends the whole matrix through the outer catch. An exception from
                    // similarity only skips that pair.
                    AlignmentMolecule t = AlignmentMolecule.create((byte[]) o);
                    try {
                        long tNow = System.currentTimeMillis();
                        double similarity = pairwise.similarity(t);
                        long dt = System.currentTimeMillis()-tNow;
                        // The shape Tanimoto goes into the text row unformatted, while the
                        // structure property below uses two decimals.
                        String s = queryPos + " " + targetPos + " " + df.format(similarity) + " " + pairwise.getShapeTanimoto() + " t: " + dt + "\n";
                        out.write(s);
                        System.err.print(s);
                        Molecule res = pairwise.getAlignedMoleculesAsFragments();
                        res.setProperty("query", ""+queryPos);
                        res.setProperty("target", ""+targetPos);
                        res.setProperty("similarity", ""+df.format(similarity));
                        res.setProperty("shapeTanimoto", ""+df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", ""+dt);
                        me.write(res);
                    } catch (AlignmentException a) {
                        // A failed pair is only reported on standard error with -1 scores and the
                        // base name; nothing is written to the text or structure outputs for it.
                        System.err.println(targetPos + " Similarity: " + -1 + " " + -1 + " " + baseName);
                    }
                    targetPos++;                    
                }
                // Closing here is needed because the next pass opens a new stream on the same
                // file.
                in.close();
                queryPos++;
            }

        } catch (AlignmentException al) {
            // The exception is kept and printed only after the streams are closed, so its trace
            // appears after cleanup; it goes to standard error, not to the log.
            thr = al;
        } catch (ClassNotFoundException cl) {
            thr = cl;
        } catch (IOException io) {
            thr = io;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (me != null) {
                    me.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException io2) {
                io2.printStackTrace();
            }
        }
        if (thr != null) {
            thr.printStackTrace();
        }        
    }
    
    /**
     * Logs the failure and writes the molecule with two added properties: "error", holding the
     * exception message, and "exception", holding the full stack trace. The exporter is created on
     * the first call and returned, and the caller must pass it back in on later calls and close it
     * at the end.
     */
    private static MolExporter handle(Molecule m, Exception e, MolExporter errors, String errorsFn) throws MolExportException, IOException {
        if (log.isErrorEnabled()){
            log.error(e.getMessage(), e);
        }
        if (errors == null) {
            errors = new MolExporter(new FileOutputStream(errorsFn), "mrv");
        }
        // The stack trace is captured as text so it can be stored as a molecular property in the
        // errors file.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        m.setProperty("error", e.getMessage());
        m.setProperty("exception", sw.toString());
        errors.write(m);        
        return errors;
    }
    
    /**
     * An empty marker whose instance is written after the last byte[] record; readers stop when
     * readObject returns one. It is one of only two classes openSerialized accepts.
     */
    private static class EOF implements Serializable {        
    }
    
    /**
     * Reading is limited by name to byte[] ("[B") and EOF. Any other class in the file fails with
     * an InvalidClassException before the object is built, and since that is an IOException the
     * callers' IOException handlers catch it.
     */
    private static ObjectInputStream openSerialized(String fn) throws IOException {
        return new ObjectInputStream(new FileInputStream(fn)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!"[B".equals(name) && !EOF.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in screen data file");
                }
                return super.resolveClass(desc);
            }
        };
    }
    
    /**
     * The folder is kept; of the file name the last dot-separated token, the extension, is dropped
     * and the remaining tokens are joined without dots. For example, "a.b/c.d.ser" gives "a.b/cd",
     * and a name without a dot gives the folder alone.
     */
    private static String baseName(String fn) {
        // The later of '/' and the platform separator marks the end of the folder; when neither
        // occurs, slash is -1 and the folder part is empty.
        int slash = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf(File.separatorChar));
        StringBuffer baseName = new StringBuffer(fn.substring(0, slash + 1));
        // split drops trailing empty tokens, so "x." yields only "x" and the loop appends nothing,
        // giving the folder alone.
        String[] tmp = fn.substring(slash + 1).split("[.]");
        for (int i=0; i<tmp.length-1; i++) {
            baseName.append(tmp[i]);
        }
        return baseName.toString();
    }
    
    /**
     * Breaks apart the molecule fragments. 
     * Returns the largest fragment.
     * If the molecule is contains a single fragment it is returned without any modifications.
     * @param m input moelcule
     * @return the largest fragment
     */
    private static Molecule keepLargestFragment(Molecule m) {
        // A molecule that breaks into exactly one fragment is returned as the same object,
        // untouched.
        Molecule[] mols = MolGeom.breakMol(m);
        if (mols.length == 1) {
            return m;
        }
        int pos = -1;
        int maxAtomCount = Integer.MIN_VALUE;
        for (int i=0; i<mols.length; i++) {
            // The strict comparison keeps the first of equally large fragments: with fragments of
            // 12, 3 and 12 atoms, index 0 wins.
            if (maxAtomCount < mols[i].getAtomCount()) {
                maxAtomCount = mols[i].getAtomCount();
                pos = i;
            }
        }       
        return mols[pos];
    }
    
    /**
     * Returns the integer value of the property named cdid. The result is 0 when cdid is null or
     * empty, when the property is absent, or when its text does not parse; for example "A12" logs
     * the parse error and gives 0.
     */
    private static int getCDID(Molecule m, String cdid) {
        int ret = 0;
        String s = null;
        if (cdid != null && !cdid.equals("")) {
            s = MPropHandler.convertToString(m.properties(),cdid);
        }
        if (s != null) {
            try {
                ret = Integer.parseInt(s);
            } catch (Exception e) {
                if (log.isErrorEnabled()){
                    log.error(e.getMessage(), e);
                }
            }
        }
        return ret;
    }
        
    /**
     * Generates serialized alignment data for each molecule in the input file.  
     * @param fn file name of the input molecules 
     * @param flexible generate conformation ensemble or single rigid conformers
     * @param generateDistanceRanges generates remote distances for pairwise shape (MATCH) comparison
     * @param extendedATT atomtype color scheme: extended atomtypes or pharmacophoric colors
     * @param center place the molecule in the origo.
     * @param oFormat output molecular file format
     * @param from take the source molecule at this position
     * @param to cut off to calculating at this dataset position
     * @param cdid: ID field of the source molecules to copy over to the output molecules. The default is 0.
     */
    private static void preProcess(String fn, boolean flexible, boolean generateDistanceRanges, boolean extendedATT, boolean center, String oFormat, int from, int to, String cdid) {
        // For each molecule in the range, this keeps the largest fragment, builds 3D coordinates
        // if needed, optionally centers them, and builds the alignment data with the chosen
        // coloring. The data goes to "<base>.ser" and the resulting molecule to
        // "<base>_res.<oFormat>". Molecules that fail go to "<base>_errors.mrv", and the counts
        // are printed at the end.
        System.out.println("Preprocessing input structures : " + fn);
        if (from != -1) {
            System.out.println("From: " + from);
        }
        if (to != -1) {
            System.out.println("To: " + to);
        }
        String baseName = baseName(fn);
        // With flexible on, "lig.mrv" gives the base "ligF", so the data file is "ligF.ser" and
        // the flexible and rigid runs of one input do not write over each other.
        if (flexible) {
            baseName += "F";
        }
        int molCount = 0;
        int okCount = 0;
        int errorCount = 0;
        ObjectOutputStream ser = null;
        MolImporter molImport = null;
        Molecule m = null;
        MolExporter molExport = null;
        MolExporter error = null;
        String errorsFn = baseName + "_errors.mrv";
        try {
            ser = new ObjectOutputStream(new FileOutputStream(baseName+".ser"));
            molImport = new MolImporter(fn);
            molExport = new MolExporter(new FileOutputStream(baseName+"_res." + oFormat), oFormat);
            // The range rules are the same as in screen: from and to are inclusive, -1 means
            // unbounded, and molCount counts every molecule read. Because read runs first, one
            // molecule past to is read and skipped before the loop ends.
            while((m = molImport.read()) != null && (to == -1 || molCount <= to)) {
                if ((from == -1 || molCount >=  from) && (to == -1 || molCount <= to)) {
                    long t = System.currentTimeMillis();
                    try {                        
                        m = keepLargestFragment(m);
                        // Cleaning runs only for molecules not already in 3D. The repeated check
                        // then turns a cleaning that left the molecule in 2D into an exception,
                        // which is handled for that molecule alone.
                        if (m.getDim() != 3) {
                            Cleaner.clean(m, 3, "");
                        }
                        if (m.getDim() != 3) {
                            throw new IllegalStateException("Generating 3D structure is failed for this molecule.");
                        }
                        if (center) {
                            double[][] crd = MolGeom.getCoordniates(m);
                            crd = MolGeom.center(crd);
                            MolGeom.putCoordinates(m, crd);
                        }
                        // The ID read here is passed to generate and becomes the molecule ID that
                        // screen prints for each target.
                        int cdID = getCDID(m, cdid);
                        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
                        AlignmentProperties.ColoringScheme c = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
                        if (extendedATT) {
                            c = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
                        }
                        amf.setColor(c);
                        amf.setGenerateDistanceRanges(generateDistanceRanges);
                        AlignmentMolecule am = amf.generate(cdID, m, false, flexible);
                        ser.writeObject(am.toData());
                        
                        // On molCount 0, 10, 20 and so on, reset clears the stream's table of
                        // written objects, so earlier arrays are not kept in memory for
                        // back-references. The test uses molCount, so a molecule that fails at
                        // such a position skips that reset.
                        if (molCount % 10 == 0) {
                            ser.flush();
                            ser.reset();
                        }
                        long dt = System.currentTimeMillis() - t;
                        Molecule res = amf.getResultMolecule();
                        res.setProperty("t", ""+dt);
                        res.setProperty("library", baseName);
                        // A molecule without a name is named from the base and its position, for
                        // example "lig7".
                        if (res.getName().equals("")) {
                            res.setName(baseName + molCount);
                        }
                        molExport.write(res);
                        molExport.flush();
                        System.out.println(molCount + ". t: " + dt + " ms");
                        okCount++;
                    } catch (Exception e) {
                        // m is whatever the failing step left: the original molecule, or the kept
                        // fragment if a later step failed. An IOException from handle ends the run
                        // through the outer catch.
                        error = handle(m, e, error, errorsFn);
                        errorCount++;
                    }
                }
                molCount++;
            }
        } catch (IOException io) {
            if (log.isFatalEnabled()){
                log.fatal(io);
            }
        } finally {
            try {
                if (molImport != null) {
                    molImport.close();
                }
                // The EOF marker is written in finally so the data file ends properly even when
                // reading stopped on an IOException.
                if (ser != null) {
                    ser.writeObject(new EOF());
                    ser.close();
                }
                if (molExport != null) {
                    molExport.close();
                }
                if (error != null) {
                    error.close();
                }
            } catch (IOException io2) {
                if (log.isFatalEnabled()){
                    log.fatal("could not close files: ", io2);
                }
            }
        }
        // okCount plus errorCount is the number of molecules within the range; molecules outside
        // it are read but not counted.
        System.out.println("Successful import count: " + okCount);
        if (errorCount > 0) {
            System.out.println("Problematic structure count:" + errorCount);
            System.out.println("The molecules that could not have been preprocessed is written to file: " +  errorsFn);
            System.out.println("The error message is written to a molecular property field. ");
        }
    }

    /**
     * The license is checked before any mode runs. Options may follow the mode in any order and
     * match case-insensitively, and an unknown mode just prints the help text.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println(help());
            return;
        }
        LicenseHandler.getInstance().checkLicense("3D Screen", "");

        // -lst names the list file and -out names the output; an option left out reaches
        // concatenate as null.
        if (args[0].equalsIgnoreCase("c")) {
            String lst  = null;
            String out = null;
            for (int i=1; i<args.length; i++) {
                if (args[i].equalsIgnoreCase("-lst")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    lst = args[i].trim();                
                }
                if (args[i].equalsIgnoreCase("-out")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    out = args[i].trim();                
                }
            }
            concatenate(out, lst);
            return;
        }
        // args[1] is used as the input file, so it must come right after "g". The option loop also
        // scans args[1], which matters only if the file name itself looks like an option.
        if (args[0].equalsIgnoreCase("g")) {
            boolean flexible = false;
            boolean match = false;
            boolean extATT = true;
            boolean center = false;
            String cdid = null;
            String oformat = "mrv"; 
            int from = -1;
            int to = -1;

            for (int i=1; i<args.length; i++) {
                if (args[i].equalsIgnoreCase("-f")) {
                    flexible = true;
                }
                // In this mode, -match only turns on distance range generation; it does not choose
                // the comparison method, which is chosen later in mode "s".
                if (args[i].equalsIgnoreCase("-match")) {
                    match = true;
                }
                if (args[i].equalsIgnoreCase("-center")) {
                    center = true;
                }
                if (args[i].equalsIgnoreCase("-pharm")) {
                    extATT = false;
                }                
                if (args[i].equalsIgnoreCase("-oformat")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();                
                }
                if (args[i].equalsIgnoreCase("-id")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    cdid = args[i].trim();                
                }
                if (args[i].equalsIgnoreCase("-from")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    from = Integer.parseInt(args[i]);
                }
                if (args[i].equalsIgnoreCase("-to")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }                
            }
            // This check runs after option parsing, so "g" alone reaches it with an empty loop and
            // fails here with the help text.
            if (args.length < 2) {
                throw new IllegalArgumentException(help());
            }
            preProcess(args[1], flexible, match, extATT, center, oformat, from, to, cdid);
            return;
        }
        // -match replaces the default PairwiseAlignment with PairwiseSimilarity3D. -conf stays -1
        // unless given, which keeps the comparison's own count.
        if (args[0].equalsIgnoreCase("s")) {
            PairwiseComparison pair;
            pair = new PairwiseAlignment();

            String t = null;
            String q = null;
            String oformat = "mrv";
            int conf = -1;
            int from = -1;
            int to = -1;
            boolean forceQueryRigid = false;
            boolean writeQuery = false;
            AlignmentAccuracyMode acc = AlignmentAccuracyMode.NORMAL;
            for (int i=1; i<args.length; i++) {
                if (args[i].equalsIgnoreCase("-frq")) {
                    forceQueryRigid = true;
                }
                if (args[i].equalsIgnoreCase("-writeQuery")) {
                    writeQuery = true;
                }
                if (args[i].equalsIgnoreCase("-oformat")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();                
                }
                if (args[i].equalsIgnoreCase("-match")) {
                    pair = new PairwiseSimilarity3D();
                }                
                if (args[i].equalsIgnoreCase("-t")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    t = args[i];
                }
                if (args[i].equalsIgnoreCase("-q")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    q = args[i];
                }
                if (args[i].equalsIgnoreCase("-conf")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    conf = Integer.parseInt(args[i]);
                }                
                if (args[i].equalsIgnoreCase("-from")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    from = Integer.parseInt(args[i]);
                }                
                if (args[i].equalsIgnoreCase("-to")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }                
                if (args[i].equalsIgnoreCase("-accurate")) {
                    acc = AlignmentAccuracyMode.ACCURATE;
                }                
                if (args[i].equalsIgnoreCase("-fast")) {
                    acc = AlignmentAccuracyMode.FAST;
                }
            }
            // The accuracy mode is applied after the loop, so -accurate or -fast takes effect
            // regardless of where it sits relative to -match. It is ignored for
            // PairwiseSimilarity3D; when both -accurate and -fast are given, the later one wins.
            if (pair instanceof PairwiseAlignment) {
                ((PairwiseAlignment) pair).setMode(acc);
            }
            pair.setQueryRigidForced(forceQueryRigid);
            if (conf != -1) {
                pair.setCount(conf);
            }            
            // -t is required. With -q the query is screened against the targets; without it, the
            // target file is aligned against itself, and from, to, oformat and -writeQuery are not
            // used.
            if (t == null) {
                throw new IllegalArgumentException(help());
            }
            if (q != null) {
                screen(t, q, pair, oformat, from, to, writeQuery);
            } else {
                similarityMatrix(t, pair);
            }
            return;
        }
        // Expects exactly two screen text outputs: the first is read as actives (true), the second
        // as inactives (false).
        if (args[0].equalsIgnoreCase("e")) {
            if (args.length != 3) {
                throw new IllegalArgumentException(help());
            }
            EnrichmentGraph m = new EnrichmentGraph();
            m.readFile(args[1], true);
            m.readFile(args[2], false);
            m.graph(0);
            m.writeGeneralInfo();
            return;
        }
        System.err.println(help());
    }
    
    /**
     * The same text is printed when no or unknown arguments are given, and it is used as the
     * message of every IllegalArgumentException thrown by main.
     */
    private static String help() {
        String s = "3D Screen - (C) 2008-2016 Example Labs\n";
        s += "3D similarity comparison between pairs of molecules in batch mode.\n";
        
        s += "\nGENERAL INFO\n";
        s += "============\n";
        s += " Input structures need not to be in 3D. If other found 3D structure is generated automatically.\n";
        s += " Use only single fragment molecule for flexible align. Multifragment molecules are excluded.\n";
        s += " Both the query and the target can be treated rigid or conformationally flexible.\n";
        s += " The calculation results in a similarity score and an orientation and conformation of the best alignment.\n";
        s += " The similarity calculation requires an input data generation step at the first time for each molecule.\n";
        s += " \nTwo types of 3D similarity algorithms are available:\n";
        s += " #1 SHAPE: uses molecular shape Tanimoto. The shape itself is colored by different atomic types: ";
        s += "  extended atomtypes (ForceField types) or pharmacophore types.\n";
        s += " #2 MATCH: Systematic matching of atoms to align\n";
        s += " The generation step is faster for #1 but the similarity calculation itself is faster for #2.\n";
        s += " Suggestion to improve enrichment at the \"MATCH\" mode:\n";
        s += " Keep targets and query flexible during the preprocessing step. If you wish to freeze the input conformation of the query during the similarity calculation use the -frq switch. \n";
        
        s += "\nINPUT DATA GENERATION:\n=====================";
        s += " screen3d g [molecule file name] [-F] [-match] [-pharm] \n";
        s += " Generates two files: a binary file for later use a molecule file to view 3D structures\n";
        s += " -F     : Optional. Treat molecule flexible if possible. Default is treat molecule rigid.\n";
        s += " -match : Optional. Generate input data for #2 algorithm. From this data #1 can also be started\n";
        s += " -pharm : Optional. Atom coloring by pharmacophoric properties. Default is extended atomtypes.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";

        
        s += "\nSCREEN:\n=======\n";
        s += " screen3d s -t [target molecules binary file] -q [query molecule binary file] [-a shape or match] [-c comment]\n";
        s += " -match : Similarity algorithm to use. Optional. The default is shape. If -match exists systematic atomic pairing is used\n";
        s += " -c comment : Optional. User comment of a single screen run.\n";
        s += " -conf      : Optional. Number of initial conformers to generate for #1. (default is 2). Or numeber of conformers to remember for #2.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";
        s += "#1 specific options:\n";
        s += " -accurate  : Optional. Alignment accuracy default is normal.\n";
        s += " -fast      : Optional. Alignment accuracy default is normal. Use only accurate OR fast at the same time.\n";
        s += " -frq       : Optional. Force query molecule rigid.\n";
        s += " -writeQuery: Optional. Save query for each target structure into the output.\n";
        
        s += "\nPROCESSING SCREEN OUTPUT:\n=========================\n";
        s += " enrichment graph: screen3d e [text output of screen for actives] [text output of screen for inactives] \n";

        s += "\nALIGNMENT MATRIX:\n=================\n";
        s += "\nAll possible pairs of molecules in the file are aligned.\n";
        s += " screen3d s -t [molecules binary file] -a [shape or match]\n";
        

        s += "\nGENERAL UTILITIES:\n=================\n";
        s += "\nConcatenate binary screen input files.\n";
        s += " screen3d c -out [output molecules binary file] -lst [text file: single column file name list]\n";
        
        s += "\nEXAMPLES:\n==========\n";
        s += " screen3d g ada_ligands.mol2 -F -match\n";
        s += " screen3d g 1ndw_lig.mrv -match\n";
        s += " screen3d s -t ada_ligandsF.ser -q 1ndw_lig.ser -match -oformat mol2 \n";
        s += " screen3d e ada_ligandsF_screenOut.txt ada_decoysF_screenOut.txt\n";
        return s;
    }
}
