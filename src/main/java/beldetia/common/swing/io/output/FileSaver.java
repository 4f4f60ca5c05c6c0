/*
 * Saves molecules to files, either straight to a given file or through a file chooser dialog, by
 * overwriting the whole file, replacing one record in place, or appending records. preformSave
 * handles a single molecule and saveStorage handles a stored document collection (the view
 * workflow). Both entry points store their inputs in fields, then call createFileChooserFactory,
 * initMoleculeFileChooser and showIfPossible in that order. The chosen settings pass through
 * startSave and setupsave to save(), which branches to the overwrite and append routines. Bytes
 * come from one lazily created export module: open gives the header, convert gives each record and
 * close gives the footer. Edits inside an existing file shift its tail through a FileChannel.
 */
package beldetia.common.swing.io.output;

import beldetia.common.swing.io.output.ui.SaveAsFileChooserFactory;
import beldetia.common.swing.io.output.ui.SaveFileChooserFactory;
import beldetia.common.swing.io.output.ui.ViewSaveFileChooserFactory;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FileSaver {
    
    /**
     * Controls whether whole-file writes start with the three-byte UTF-8 byte order mark; ON still
     * writes it only for the formats listed below.
     */
    public enum WriteBOM {
        ON, 
        OFF;
        
        /**
         * Bare lower-case format names without the "cs" prefix or ":" options; isBOMNeededFor
         * reduces its argument to this shape before looking it up.
         */
        private List<String> getFormatsForBOM() {
            return Arrays.asList("mrv","cml","mol","rxn","sdf","rdf","rgf");
        }
        
        /**
         * Takes the part of the format name that comes before any options, so "CSsdf:V3" becomes
         * "cssdf:v3", then "sdf:v3", then "sdf", and returns true; null returns false.
         */
        boolean isBOMNeededFor(String format) {
            if (format == null) return false;
            String lcFormat = StringUtil.toLowerCase(format);
            // Removes a leading "cs" so that a prefixed format matches its base name in the list.
            if (lcFormat.startsWith("cs")) {
                lcFormat = lcFormat.substring(2);
            }
            // Cuts off the ":" options, because the list holds only base names.
            if (lcFormat.contains(":")) {
                lcFormat = lcFormat.substring(0,lcFormat.indexOf(":"));
            }
            return getFormatsForBOM().contains(lcFormat);
        }
        
    };
    
    /**
     * Holds the file passed in before the dialog and the file chosen in it afterwards; the entry
     * points return this field, and checkSaveIsPossible sets it to null to report a refused save.
     */
    private File selectedFile;
    private SaveStructure structureType;
    private SaveType saveType;
    /**
     * Stays null when no dialog is needed; createFileChooserFactory then leaves the save to go
     * straight to selectedFile.
     */
    private AbstractFileChooserFactory fileChooserFactory = null;
    private MoleculeFileChooserComposit moleculeFileChooser = null;
    /**
     * Maps a record index to the molecule. When it holds exactly one entry, its key is the record
     * that overwriteRecord replaces in the existing file.
     */
    private Map<Integer, Molecule> moleculeMap;
    private Molecule molecule;
    /**
     * The filters offered for the save; getFormat(File) and getSpecificFilter need this field, so
     * setupsave must have run before either is called.
     */
    private Collection<FileFilter> fileFilters;
    private FileFilter fileFilter;
    private boolean forceSaveAs = false;
    private MPropertyContainer guiProperties;
    private boolean advanced;

    /**
     * Set to true by saveStorage and never reset, so every later save on this instance reads its
     * molecules from storageHandelr.
     */
    private boolean viewWorkflow = false;
    private StorageHandler storageHandelr;
    /**
     * Created on first use and then reused for every later file written by this instance, with the
     * format of the first file it was made for.
     */
    private MolExportModule molExportModule;
    private Component parent;
    /**
     * Fixed at construction; writeBOMIfNeeded consults it before each whole-file write.
     */
    private final WriteBOM writeBOM;

    /**
     * Creates a saver that does not force the save as mode.
     * @param bom whether a byte order mark is written
     */
    public FileSaver(WriteBOM bom) {
        this(false, bom);
    } 

    /**
     * If forceSaveAs is true, the save as file chooser is always used
     * on the preformSave call.
     * @param forceSaveAs
     * @param bom whether a byte order mark is written
     */
    public FileSaver(boolean forceSaveAs, WriteBOM bom) {
        this.forceSaveAs = forceSaveAs;
        writeBOM = bom;
    }
    
    /**
     * Save the molecule into the file passed into as a arguments and names.
     * @param mol
     * @param file File.class instance to be write into.
     * @param moleculeMap Map Of Molecules which contains the same molecule that
     * is passed into with firs parameter
     * @param parent 
     * @param mpc 
     * @param advanced 
     * @return the file that was selected for saving
     * @throws IOException 
     */
    public File preformSave(
        Molecule mol, File file, Map<Integer, Molecule> moleculeMap, 
        Component parent, MPropertyContainer mpc, boolean advanced
    ) throws IOException {
        // The fields must be filled before createFileChooserFactory and initMoleculeFileChooser
        // run, because both read molecule, selectedFile and moleculeMap.
        this.moleculeMap = moleculeMap;
        this.molecule = mol;
        this.guiProperties = mpc;
        this.parent = parent;
        setAdvanced(advanced);
        this.selectedFile = file;
        createFileChooserFactory();
        initMoleculeFileChooser();
        showIfPossible();
        // Returns the chosen file, the original file when no dialog was shown, or null if
        // checkSaveIsPossible refused the save.
        return this.selectedFile;
    }

    /**
     * With a chooser, saves only if the dialog is confirmed and uses every setting from the
     * dialog; without one, writes selectedFile as a single molecule, overwriting it in the format
     * given by its extension.
     */
    private void showIfPossible() throws IOException {
        if (null != this.moleculeFileChooser) {
            // When the dialog is cancelled, nothing is written and selectedFile keeps its value
            // from before the dialog.
            if (this.moleculeFileChooser.showDialog(parent)) {
                setAdvanced(this.moleculeFileChooser.isAdvanced());
                startSave(
                    this.moleculeFileChooser.getSelectedFile(), 
                    this.moleculeFileChooser.getStructuryType(), 
                    this.moleculeFileChooser.getSaveType(), 
                    this.moleculeFileChooser.getFileFilter(), 
                    this.moleculeFileChooser.getFileFilters()
                );

            }
        } else {
            
            // Because the type here is SingleMolecule with OVERWRITE, overwriteSingleFile replaces
            // just one record when the file exists and moleculeMap has exactly one entry.
            startSave(
                this.selectedFile, SaveStructure.SingleMolecule, 
                SaveType.OVERWRITE, 
                new MolFileFilter(MFileFormatUtil.getFormat(FileUtil.getExtension(selectedFile))),
                MoleculeFilterUtil.getAllExportFileFilters()
            );
        }
    }

    /**
     * Builds and configures the dialog only when createFileChooserFactory produced a factory;
     * otherwise moleculeFileChooser keeps its earlier value.
     */
    private void initMoleculeFileChooser() {
        if (null != this.fileChooserFactory) {
            this.moleculeFileChooser = 
                this.fileChooserFactory.createFileChooser(this.selectedFile);
            this.moleculeFileChooser.setAdvanced(this.advanced);
            // The dialog receives the fragment count of the current molecule; for saveStorage this
            // comes from the placeholder that buildMol builds.
            this.moleculeFileChooser.setFragCount(countFragmentsOfMolecule(this.molecule));
            if (null != this.fileFilter) {
                this.moleculeFileChooser.setFileFilter(this.fileFilter);
            }
            setSelectedFileNameToFileChooser(this.selectedFile);
        }
    }

    /**
     * In the view workflow, a name is generated from the given file's base name and extension. A
     * directory or an empty path gets "untitled_molecule_file", with the extension of the preset
     * filter when there is one. Any other file is passed through unchanged.
     */
    private void setSelectedFileNameToFileChooser(File file) {
        if (this.viewWorkflow && null != file && !file.getName().isEmpty()) {
            this.moleculeFileChooser.setSelectedFile(
                this.moleculeFileChooser.generateEmptyFileNameForName(
                    FileUtil.getFileNameWithoutExtension(file.getName()), 
                    FileUtil.getExtension(file.getName()))
            );
        } else if (null != file && (file.isDirectory() || file.getPath().isEmpty())) {
            if (fileFilter == null) {
                this.moleculeFileChooser.setSelectedFile(
                    this.moleculeFileChooser.generateEmptyFileNameForName(
                        "untitled_molecule_file"));
            } else {
                // The cast relies on fileFilter being a MolFileFilter; setFormat always stores
                // one.
                this.moleculeFileChooser.setSelectedFile(
                    this.moleculeFileChooser.generateEmptyFileNameForName(
                        "untitled_molecule_file", ((MolFileFilter)this.fileFilter).getExtension()));
            }
        } else if (null != this.moleculeMap && 1 <= this.moleculeMap.size()) {
            this.moleculeFileChooser.setSelectedFile(file);
        } else {
            this.moleculeFileChooser.setSelectedFile(file);
        }
    }

    /**
     * forceSaveAs always wins and builds a new factory. Otherwise a factory that is already set,
     * whether by setFileChooserFactory or by an earlier call, is kept. Only when none is set does
     * the code choose among the view dialog, no dialog, or a save-as dialog.
     */
    private void createFileChooserFactory() {
        if (this.forceSaveAs){
            this.fileChooserFactory = new SaveAsFileChooserFactory(this.molecule);
            // Clearing the map makes overwriteSingleFile rewrite the whole file, never a single
            // record, after a save-as.
            this.moleculeMap = null;
        } else if (null == this.fileChooserFactory && viewWorkflow) {
            this.fileChooserFactory = new ViewSaveFileChooserFactory(this.molecule);
            this.moleculeMap = null;
        } else if (null == this.fileChooserFactory) {
            if (
                null != this.selectedFile && 
                !this.selectedFile.isDirectory() && 
                !this.selectedFile.getName().isEmpty()
            ) {
                if (
                    null != this.moleculeMap && this.moleculeMap.size() > 1
                ) {
                    this.fileChooserFactory = 
                        new SaveAsFileChooserFactory(this.molecule);
                } else {
                    // A named, non-directory file with at most one mapped molecule needs no
                    // dialog, so showIfPossible saves it directly.
                    this.fileChooserFactory = null;
                }
            } else {
                this.fileChooserFactory = new SaveFileChooserFactory(this.molecule);
            }
        }
    }

    /**
     * Starting the save file process.
     * @param selectedFile
     * @param structuryType
     * @param saveType
     * @throws IOException 
     */
    private void startSave(
        File selectedFile, SaveStructure structuryType, 
        SaveType saveType, FileFilter fileFilter, Collection<FileFilter> fileFilters
    ) throws IOException {
        // setupsave must run first, since save() and everything it calls read the fields that
        // setupsave sets.
        setupsave(selectedFile, structuryType, saveType, fileFilter, fileFilters);
        save();
    }

    /**
     * Saving process with the type calculation.
     * @throws IOException 
     */
    private void save() throws IOException {
        // Any other save type writes nothing.
        if (SaveType.OVERWRITE == this.saveType) {
            overwrite();
        } else if (SaveType.APPEND == this.saveType) {
            append();
        }
    }

    /**
     * Append the molecule to the end of the selected file.
     * @throws IOException 
     */
    private void append() throws IOException {
        // MultippleFile appends each fragment to its own file; every other structure type appends
        // to selectedFile.
        if (SaveStructure.MultippleFile == this.structureType) {
            appendMultipleFile();
        } else {
            appendSingelFile();
        }
    }

    /**
     * Append the molecule or molecules to the bottom of file which displayed
     * as selected file in the chooser.
     * @throws IOException 
     */
    private void appendSingelFile() throws IOException {
        // The view workflow appends stored molecules in batches rather than as one molecule.
        if (!viewWorkflow) {
            appendSingelFile(selectedFile, this.molecule);
        } else {
            appendSingleFileCached(selectedFile, storageHandelr.iterator());
        }
    }

    private void appendSingleFileCached(
        File file, Iterator<Molecule> iterator) throws IOException {
        // Each batch of up to 100 molecules becomes one insertion, and every insertion scans the
        // file again for its last record position.
        while(iterator.hasNext()) {
            appendSingelFile(file, cacheMols(iterator));
        }
    }
    
    /**
     * A positional write, which leaves the channel's own position unchanged.
     */
    private void writeBytesToPosition(FileChannel fc, long position, byte[] bytes) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        fc.write(bb, position);
    }
    
    /**
     * Copies size bytes to the lower offset `to`, working in 1024-byte chunks from front to back.
     * Each chunk lands only on bytes that have already been read, because `to` is below `from`.
     */
    private void moveDataBackwardInFile(long from, long to, long size, FileChannel fc) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(1024);

        long read = 0;
        for(long i = 0; i<size; i+=read) {
            read = fc.read(bb, from+i);
            bb.flip();

            long left = read;
            // Repeats until the whole chunk is written. After a partial write of 600 out of 1024
            // bytes, left is 424 and the next write starts at to+i+600.
            do {
                left -= fc.write(bb, to+i+read-left); 
            }
            while(left != 0);

            bb.clear();
        }
    }
    
    /**
     * Moves size bytes up to the higher offset `to`, working from the last chunk back to the
     * first, so data is not overwritten before it is read. For example, with from=0, size=2500 and
     * to=100, it copies 1476..2499, then 452..1475, then a final 452-byte chunk 0..451 to 100.
     */
    private void moveDataForwardInFile(long from, long to, long size, FileChannel fc) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(1024);

        // Starts at the last whole 1024-byte chunk of the range, or at `from` when the buffer is
        // larger than size.
        long i = (bb.limit() > size)?from:(from+size)-bb.limit();
        long read = 0;
        while (i >= from) {
            read = readAsMuchAsPossible(fc, bb, i);
            
            bb.flip();
            long left = (bb.limit() == 0)?0:read;
            do {
                left -= fc.write(bb, to+i-from+read-left);
            } 
            while (left != 0);

            bb.clear();
            
            // When the remaining head is shorter than a full chunk, a buffer of exactly i-from
            // bytes is used and the loop ends after that last copy.
            if (i>from && i-read<from) {
                bb = ByteBuffer.allocate((int)(i-from));
                i = from;
            } else {
                i -= read;
            }
        }
    }
    
    /**
     * Fills the buffer up to its limit or up to the end of the channel, whichever is smaller, by
     * repeating reads until that many bytes have arrived.
     */
    private long readAsMuchAsPossible(FileChannel fc, ByteBuffer bb, long from) throws IOException {            
        long maxReadable = (bb.limit()<fc.size()-from)?bb.limit():(fc.size()-from);
        long read = 0;
        while(maxReadable-read > 0) {
            read += fc.read(bb, from+read);
        }
        // Returning 1 instead of 0 when nothing is readable keeps the caller's index going down,
        // so its loop still ends.
        return (0 >= maxReadable)?1:maxReadable;
    }
    
    /**
     * Returns the tell() offset taken just before the last skipRecord call, which is the start of
     * the final record, or -1 when the importer reports the end at once.
     */
    private long findLastPosition(File file) throws IOException {
        long result = -1;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());

            while (!importer.isEndReached()) {
                result = importer.tell();
                importer.skipRecord();
            }
        } finally {
            if(importer != null) {
                importer.close();
            }
        }
        return result;
    }
    
    /**
     * Returns only the converted records, with no header or footer, joined in argument order.
     */
    private byte[] moleculeRecordToByteArray(Molecule... frags) throws IOException {
        List<Byte> result = new ArrayList<Byte>();
        // The export module is tied to selectedFile, even when the bytes are meant for another
        // file in the list.
        createExportModule(selectedFile);
        for(Molecule molecule:frags) {
            Object converted = this.molExportModule.convert(molecule);
            byte[] bytes = convertMixedObjectToByteArray(converted);
            result.addAll(toByteList(bytes));    
        }
        return toArray(result);
    }

    private Collection<? extends Byte> toByteList(byte[] bytes) {
        // Conversion results that give null bytes add nothing to the output.
        if (null == bytes) {
            return new ArrayList<Byte>();
        }
        List<Byte> result = new ArrayList<Byte>(bytes.length);
        for (byte b:bytes) {
            result.add(b);
        }
        return result;
    }

    /**
     * Unboxes the list into a plain array of the same length and order.
     */
    private byte[] toArray(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for(int i = 0; i<result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Appends each fragment of the molecule (or each stored molecule in the
     * view workflow) to its own file. The file names are derived from the
     * selected file by FileUtil.getFileList.
     * @throws IOException 
     */
    private void appendMultipleFile() throws IOException {
        if (!viewWorkflow) {
            appendFiles(
                Arrays.asList(generateFragmentsOfMolecule(this.molecule)).iterator(), 
                FileUtil.getFileList(
                    selectedFile.getAbsolutePath(), 
                    countFragmentsOfMolecule(this.molecule)
                ).iterator()
            );
        } else {
            appendFiles(
                storageHandelr.iterator(), 
                FileUtil.getFileList(
                    selectedFile.getAbsolutePath(), 
                    storageHandelr.size()
                ).iterator()
            );
        }
    }

    private void appendFiles(
        Iterator<Molecule> molIterator, Iterator<File> fileIterator) 
        throws IOException {
        // Stops at whichever runs out first, the molecules or the generated file names, so surplus
        // items on either side are skipped.
        while(molIterator.hasNext() && fileIterator.hasNext()) {
            appendSingelFile(fileIterator.next(), molIterator.next());
        }
    }
    
    /**
     * Separates the fragments of the given molecules and copies the
     * document sets of each molecule to its fragments.
     * @param mols Molecule that we are want to separate.
     * @return Molecule all frags in separated array for molecule
     */
    private Molecule[] generateFragmentsOfMolecule(Molecule ...mols) {
        List<Molecule> result = new ArrayList<Molecule>();
        for(Molecule m:mols) {
            // Splits a clone, so the caller's molecule keeps its structure.
            Molecule[] fragments = 
                m.clone().<Molecule>findFrags(Molecule.class, 1);
            copySetsToFragments(m, fragments);
            result.addAll(Arrays.<Molecule>asList(fragments));    
        }
        

        return result.toArray(new Molecule[0]);
    }

    private void copySetsToFragments(Molecule m, Molecule[] fragments) {
        // Molecules without a document skip this step; otherwise each fragment gets a new
        // MDocument with the source document's sets cloned into it.
        if (null != m.getDocument()) {
            for(Molecule f:fragments) {
                MDocument md = new MDocument(f);
                md.cloneSets(m.getDocument());
            }
        }
    }
    
    /**
     * Appending molecules to a file with multiple records, or writing
     * a new file if it does not exist.
     * @param file
     * @param molecules
     * @throws IOException 
     */
    private void appendSingelFile(File file, Molecule ...molecules) 
        throws IOException {
            
        // The file is lengthened first so the shifted data has room. Then the bytes from
        // lastPos to the old end of the file are moved up by bytes.length, and the new records are
        // written into the gap at
        // lastPos.
        if (file.exists()) {

            // Only record bytes are built, because the existing file already has its header and
            // footer.
            byte[] bytes = structureToByteArray(molecules);

            // The importer scans the file before it is opened for writing, so the insertion point
            // comes from the file as it was before this append.
            long lastPos = findLastPosition(file);
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "rw");
                long length = raf.length();
                raf.setLength((length + bytes.length));
                moveDataForwardInFile(lastPos, (lastPos + bytes.length), length - lastPos, raf.getChannel());
                
                writeBytesToPosition(raf.getChannel(), lastPos, bytes);
                
                // This second setLength trims anything the chunked move wrote beyond length +
                // bytes.length.
                raf.setLength(length + bytes.length);
            }
            finally {
                closeRandomAccessFile(raf);
            }
        } else {
            // A file that does not exist yet is written whole, with header, records, footer and an
            // optional byte order mark.
            overwriteWholeFile(file, molecules);
            
        }
    }

    /**
     * Overwrites the selected file, or one file per fragment when
     * multiple files are chosen.
     * @throws IOException 
     */
    private void overwrite() throws IOException {
        if (SaveStructure.MultippleFile == this.structureType) {
            overwriteMultipleFiles();
        } else {
            overwriteSingleFile();
        }
    }

    /**
     * Overwrites only the molecule's record if the selected file exists and
     * exactly one molecule is mapped outside the view workflow; otherwise
     * the whole file is rewritten.
     * @throws MolExportException
     * @throws IOException 
     */
    private void overwriteSingleFile() 
        throws MolExportException, IOException {
        // Replacing a single record needs an existing file, exactly one mapped molecule, and no
        // view workflow. Save-as and view dialogs clear moleculeMap, so saves made through them
        // always take the whole-file path.
        if (
            this.selectedFile.exists() && 
            null != this.moleculeMap && this.moleculeMap.size() == 1 &&
            !viewWorkflow
        ) {
            overwriteRecord();
        } else {
            overwriteWholeFile();
        }
    }

    
    /**
     * Overwrites several files, one for each fragment or stored molecule.
     * @throws IOException 
     */
    private void overwriteMultipleFiles() throws IOException {
        // In the view workflow each stored molecule gets its own file; otherwise each fragment of
        // the molecule does. Names come from FileUtil.getFileList.
        if (viewWorkflow) {
            overwriteMultipleFiles(
                FileUtil.getFileList(
                    selectedFile.getAbsolutePath(), 
                    storageHandelr.size()
                ).iterator(), 
                storageHandelr.iterator()
            );
        } else {
            overwriteMultipleFiles(
                FileUtil.getFileList(
                    selectedFile.getAbsolutePath(), 
                    countFragmentsOfMolecule(this.molecule)
                ).iterator(), 
                Arrays.<Molecule>asList(
                    generateFragmentsOfMolecule(this.molecule)
                ).iterator()
            );
        }
    }

    private void overwriteMultipleFiles(
        Iterator<File> fileIteratr, Iterator<Molecule> molIterator) 
        throws IOException {
        while (fileIteratr.hasNext() && molIterator.hasNext()) {
            overwriteWholeFile(fileIteratr.next(), molIterator.next());
        }
    }

    /**
     * Counting the fragments that are inside the Molecules that are found in
     * the array.
     * @param mols The array of molecule objects where we are counting actually.
     * @return integer contain the number of objects are found in the molecules
     */
    private int countFragmentsOfMolecule(Molecule... mols) {
        int result = 0;
        for(Molecule m:mols) {
            // The count is taken on a clone and summed over all arguments.
            result += m.clone().getFragCount(1);
        }
        return result;
    }
    
    /**
     * Overriding a molecule that are placed inside a file that contains more
     * molecules inside that file.
     * like sdf files.
     * @throws IOException 
     */
    private void overwriteRecord() throws IOException {
        // Replaces the record at getIndex() by resizing its slot in the file, so the records
        // before and after it keep their bytes.
        createExportModule(selectedFile);
        byte[] bytes = structureToByteArray(this.molecule);
        // begin is where the target record starts and end is where the following record starts;
        // for index 1, begin is the start of record 1 and end the start of record 2.
        long begin = seekStartPositionOfRecord(selectedFile, getIndex());
        long end = seekStartPositionOfRecord(selectedFile, getIndex()+1);
        long sizeWeHave = end-begin;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(selectedFile, "rw");
            long oldFileSize = raf.length();
            // For example, old size 1000, slot 200 and new record 150 give a new size of 950.
            long newFileSize = calcNewFileSize(bytes.length, sizeWeHave, raf.length());
            
            // A shorter record shrinks the file, a longer one grows it, and an equal one is
            // written in place.
            if (sizeWeHave > bytes.length) {
                handleBigerSpace(bytes, begin, end, raf, oldFileSize, newFileSize);
            } else if (sizeWeHave < bytes.length) {
                handleSmallerSpace(bytes, begin, end, raf, oldFileSize, newFileSize);
            } else {
                handleSameSize(bytes, begin, raf);
            }

        } 
        
        finally {
            closeRandomAccessFile(raf);
        }
    }


    /**
     * Creates the module only once, opening it with a clone of the GUI properties. A null file
     * throws even when a module already exists.
     */
    private void createExportModule(File file) 
        throws MolExportException 
    {
        if (null == molExportModule && file != null) {
            String format = getFormat(file);
            // For "mrv" formats, the caller's property container itself is changed, not a copy.
            if (guiProperties != null && format.startsWith("mrv")) {
                // Clear the sketcher flag before exporting to MRV
                guiProperties.set("isSketcher", null);
            }
            molExportModule = 
                MFileFormatUtil.createExportModule(format, "UTF-8");
            molExportModule.open(
                format, 
                (guiProperties != null ? guiProperties.clone() : null)
            );
        } else if (null == file) {
            throw new IllegalArgumentException(
                "We can not produce an export module with a null file."
            );
        }
    }

    /**
     * Forces data and metadata to storage and syncs the descriptor before closing, so a completed
     * save has reached the disk; null is ignored.
     */
    private void closeRandomAccessFile(RandomAccessFile raf) 
        throws IOException, SyncFailedException 
    {
        if (null != raf) {
            raf.getChannel().force(true);
            raf.getFD().sync();
            raf.getChannel().close();
            raf.close();
        }
    }

    private byte[] structureToByteArray(Molecule... mols) throws IOException {
        // For MultipleMolecule outside the view workflow, only the first molecule is used, and
        // each of its fragments becomes a separate record; the fragments are found on the molecule
        // itself, not on a clone.
        if (SaveStructure.MultipleMolecule == this.structureType && !viewWorkflow) {
            return  moleculeRecordToByteArray(
                (mols[0].<Molecule>findFrags(Molecule.class, 1)));
        } else {
            return moleculeRecordToByteArray(mols);
        }
    }

    /**
     * Writes over the old record byte for byte, so the file length does not change.
     */
    private void handleSameSize(byte[] bytes, long begin, RandomAccessFile raf) throws IOException {
        writeBytesToPosition(raf.getChannel(), begin, bytes);
    }

    /**
     * For a longer record: lengthen the file, move the tail up, then write the record into the
     * gap. With begin 100, end 300, 250 new bytes and size 1000, the 700 tail bytes go from 300 to
     * 350 and the size becomes 1050.
     */
    private void handleSmallerSpace(
        byte[] bytes, long begin, long end, RandomAccessFile raf, 
        long oldFileSize, long newFileSize
    ) throws IOException {
        raf.setLength(newFileSize);
        moveDataForwardInFile(end, begin + bytes.length, oldFileSize-end, raf.getChannel());
                
        writeBytesToPosition(raf.getChannel(), begin, bytes);
        
        raf.setLength(newFileSize);
    }

    /**
     * For a shorter record: write the new bytes first, move the tail down, then truncate. With
     * begin 100, end 300, 150 bytes and size 1000, the tail goes from 300 to 250 and the size
     * becomes 950.
     */
    private void handleBigerSpace(
        byte[] bytes, long begin, long end, RandomAccessFile raf, 
        long oldFileSize, long newFileSize
    ) throws IOException {

        writeBytesToPosition(raf.getChannel(), begin, bytes);
        // The new bytes end at begin+150, which is still before end, so the backward move does not
        // overwrite them.
        moveDataBackwardInFile(end, begin + bytes.length, oldFileSize-end, raf.getChannel());
        raf.setLength(newFileSize);
    }

    /**
     * Subtracts the unused space: 1000 - (200 - 150) = 950 for a smaller record, and 1000 - (200 -
     * 250) = 1050 for a larger one.
     */
    private long calcNewFileSize(long sizeWeNeed, long sizeWeHave, long fileSize) {
        return fileSize - (sizeWeHave - sizeWeNeed);
    }

    /**
     * Takes the first key in the map's iteration order, or -1 for an empty map; with the
     * single-entry map that overwriteRecord requires, this is that entry's key.
     */
    private int getIndex() {
        Collection<Integer> keys = this.moleculeMap.keySet();
        Iterator<Integer> it = keys.iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return -1;
    }

    /**
     * Builds the complete file in memory, with the header from open, the records, and the footer
     * from close, then writes it in one go.
     */
    private void overwriteWholeFile(File file, Molecule ...mols) 
        throws IOException {
         createExportModule(file);
        
        List<Byte> byteList = new ArrayList<Byte>();
        
        byteList.addAll(toByteList(convertMixedObjectToByteArray(
            molExportModule.open(
                getFormat(file),
                guiProperties != null ? guiProperties.clone() : null
            )
        )));
        
        byteList.addAll(
            toByteList(moleculeRecordToByteArray(mols))
        );
        
        byteList.addAll(
            toByteList(convertMixedObjectToByteArray(molExportModule.close()))
        );
        
        overwriteWholeFile(file, toArray(byteList));
    }

    /**
     * A chosen filter that is one of the offered filters decides the format. Otherwise an existing
     * file is probed by the importer, and a new file falls back to its extension.
     */
    private String getFormat(File file) {
        if (this.fileFilters.contains(this.fileFilter)) {
            return ((MolFileFilter)fileFilter).getFormat();
        } else if (file.exists()) {
            return getFileFormatByImporter(file);
        } else {
            return FileUtil.getExtension(file);
        }
    }

    /**
     * A file the importer cannot read gives null, and newFormatFound then picks the "mrv" filter.
     */
    private String getFileFormatByImporter(File file) {
        String format = null;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            format = importer.getFormat();
        } catch (IOException e) {
            // unknown format, the default filter is used
        } finally {
            try {
                if (null != importer) {
                    importer.close();
                }
            } catch (IOException e) {
                
            }
        }
        return newFormatFound(format);
    }
    
    /**
     * Replaces fileFilter with the filter that accepts a dummy name "mol.<format>", so the later
     * byte order mark check sees the detected format.
     */
    private String newFormatFound(String format) {
        if (null == format) {
            this.fileFilter = getSpecificFilter("mol.mrv");
        } else {
            this.fileFilter = getSpecificFilter("mol."+format);
        }
        return ((MolFileFilter)this.fileFilter).getFormat();
    }
    
    /**
     * Returns the first offered filter that accepts a file of this name; if none does, it looks
     * for the filter that accepts "mol.mrv".
     */
    private FileFilter getSpecificFilter(String fileName) {
        File f = new File(fileName);
        for (FileFilter filter: this.fileFilters) {
            if (filter.accept(f)) {
                return filter;
            }
        }
        return getSpecificFilter("mol.mrv");
    }
    
    private void overwriteWholeFile(File file, byte[] bytes) 
        throws IOException {
        FileOutputStream foos = null;
        try { 
            // FileOutputStream creates the file or cuts it to zero length, so earlier content is
            // replaced.
            foos = new FileOutputStream(file);
            
            // The byte order mark has to come before any content.
            writeBOMIfNeeded(foos);
            
            foos.write(bytes);
            foos.flush(); 
        }
        finally {
            if (foos!=null) {
                foos.close();
            }
        }
    }
   
    /**
     * Chooses among fragment records, the single molecule, and the stored molecules, always
     * writing selectedFile.
     */
    private void overwriteWholeFile() 
        throws MolExportException, IOException {
        if (!viewWorkflow) {
            if (SaveStructure.MultipleMolecule == this.structureType) {
                overwriteWholeFile(
                    this.selectedFile, 
                    generateFragmentsOfMolecule(this.molecule));
            } else {
                overwriteWholeFile(this.selectedFile, this.molecule);
            }
        } else {
            overwriteWholeFileCached(selectedFile, storageHandelr.iterator());
        }
    }
    
    /**
     * Streams the header, then records in batches of 100, then the footer, flushing after each
     * part, so no more than one batch is held in memory at a time.
     */
    private void overwriteWholeFileCached(
        File file, Iterator<Molecule> iterator) 
        throws MolExportException, FileNotFoundException, IOException {
        createExportModule(file);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            
            writeBOMIfNeeded(fos);
            
            fos.write(
                convertMixedObjectToByteArray(
                    molExportModule.open(
                        getFormat(file),
                        (guiProperties != null ? guiProperties.clone() : null)
                    )
                )
            );
            fos.flush();
            while (iterator.hasNext()) {
                fos.write(
                    moleculeRecordToByteArray(cacheMols(iterator))
                );
                fos.flush();
            }
            fos.write(
                convertMixedObjectToByteArray(
                    molExportModule.close()
                )
            );
            fos.flush();
        } finally {
            if (null != fos) {
                fos.close();
            }
        }
    }

    /**
     * Writes the three bytes only when ON and when the format passes isBOMNeededFor.
     */
    private void writeBOMIfNeeded(FileOutputStream fos) throws IOException {
        // Uses getFormat(), the format of the current fileFilter, not the file argument; with no
        // filter this is "mrv", which qualifies.
        if (WriteBOM.ON.equals(this.writeBOM) && this.writeBOM.isBOMNeededFor(this.getFormat())) {
            fos.write(0xEF);
            fos.write(0xBB);
            fos.write(0xBF);
        }
    }
    
    /**
     * Takes up to 100 of the next molecules and returns an empty array once the iterator is used
     * up.
     */
    private Molecule[] cacheMols(Iterator<Molecule> iterator) {
        int cacheSize = 100;
        List<Molecule> mols = new ArrayList<Molecule>();
        while (mols.size()<cacheSize && iterator.hasNext()) {
            mols.add(iterator.next());
        }
        return mols.toArray(new Molecule[0]);
    }
    
    /**
     * Converts an export result (byte array, String or Image) into a
     * byte array for writing to a file.
     * @param exportObject
     * @return the bytes, an empty array for null, or null for other types
     * @throws IOException 
     */
    protected byte[] convertMixedObjectToByteArray(Object exportObject) 
        throws IOException {
        // Any other object type gives null, which toByteList turns into no bytes.
        byte[] bytes = null;
        if (exportObject instanceof byte[]) {
            bytes = (byte[])exportObject;
        } else if (exportObject instanceof String) {
            bytes = stringConvert((String)exportObject);
        } else if (exportObject instanceof Image) {
            bytes = objectConvert(exportObject);
        } else if (null == exportObject) {
            bytes = new byte[0];
        } 
        return bytes;
    }

    /**
     * Serializing an object into a byte array.
     * @param exportObject
     * @return byte[] array of bytes contains the exportObject created from
     *         an object output stream
     */
    protected byte[] objectConvert(
        Object exportObject) throws IOException {
        // Uses Java serialization, so the result begins with the object stream header.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos =
                new ObjectOutputStream(baos);
            oos.writeObject(exportObject);
            oos.flush();
        }
        finally {
            if (oos!=null) {
                oos.close();
            }
        }
        return baos.toByteArray();
    }

    private byte[] stringConvert(String exportObject) 
        throws UnsupportedEncodingException {
       // Uses UTF-8, the same encoding that createExportModule passes to the export module.
       return exportObject.getBytes("UTF-8");
    }

    /**
     * Stores the save settings chosen in the chooser dialog, if saving
     * to the selected file is possible. A file that does not exist is
     * always overwritten unless multiple files are chosen.
     * @param selectedFile the file found at the chooser dialog
     * @param structuryType the choosen save structure type
     * @param saveType user choosen overwrite or append save
     * @param fileFilter
     * @param fileFilters
     */
    private void setupsave(
        File selectedFile, SaveStructure structuryType, SaveType saveType, 
        FileFilter fileFilter, Collection<FileFilter> fileFilters) {
        // When the file is refused, every setting keeps its old value, except selectedFile, which
        // checkSaveIsPossible has set to null.
        if (checkSaveIsPossible(selectedFile)) {
            this.selectedFile = selectedFile;
            this.structureType = structuryType;
            if (!this.selectedFile.exists() && (structuryType != SaveStructure.MultippleFile)) {
                this.saveType = SaveType.OVERWRITE;
            } else {
                this.saveType = saveType;
            }

            this.fileFilter = fileFilter;
            this.fileFilters = fileFilters;
        } 
    }


    /**
     * Only in the view workflow does it refuse a choice equal to the destination given to
     * saveStorage. It shows an error and clears selectedFile so that saveStorage returns null.
     */
    private boolean checkSaveIsPossible(File file) {
        if (viewWorkflow && selectedFile != null && selectedFile.equals(file)) {
            JOptionPane.showMessageDialog(parent, "You can not overwrite the source file.",
                "Save error", JOptionPane.ERROR_MESSAGE);
            selectedFile = null;
            return false;
        }
        return true;
    }


    /**
     * Returns the tell() offset of the record at index. For index 1 it records the start of record
     * 0, skips it, then records the start of record 1 and stops. An empty file gives 0.
     */
    private long seekStartPositionOfRecord(File file, int index) 
        throws MolFormatException, FileNotFoundException, IOException {
        int counter = 0;
        long result = 0;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            while (counter <= index && !importer.isEndReached()){
                result = importer.tell();
                counter++;
                importer.skipRecord();
            }
        } finally {
            if (null != importer) {
                importer.close();
            }
        }
        return result;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    /**
     * Switches this instance to the view workflow and saves every stored molecule, returning the
     * chosen file or null.
     */
    public File saveStorage(StorageHandler storageHandler, File destination, 
        Component parent, MPropertyContainer mpc) 
        throws MDocStorage.RecordUnavailableException, IOException {
        this.storageHandelr = storageHandler;
        this.molecule = buildMol(storageHandler);
        selectedFile = destination;
        this.parent = parent;
        this.guiProperties = mpc;
        this.viewWorkflow = true;
        createFileChooserFactory();
        initMoleculeFileChooser();
        showIfPossible();
        return selectedFile;
    }

    /**
     * Returns null for an empty storage and the primary molecule for a single document; the dialog
     * then counts fragments of what is returned.
     */
    private Molecule buildMol(StorageHandler storageHandler) throws MDocStorage.RecordUnavailableException, IOException {
        if (storageHandler.size() == 0) {
            return null;
        }
        if (storageHandler.size() == 1) {
           return storageHandler.getRelativeDocument(0).getPrimaryMolecule(); 
        }
        
        // two separate atoms give a placeholder with more than one fragment
        Molecule m = new Molecule();
        m.add(new MolAtom(1));
        m.add(new MolAtom(2));
        return m;
    }

    /**
     * Kept for every later save unless forceSaveAs is set, which always builds a new save-as
     * factory.
     */
    public void setFileChooserFactory(AbstractFileChooserFactory factory) {
        this.fileChooserFactory = factory;
    }

    /**
     * Null or empty input selects "mrv"; otherwise the name passes through
     * MFileFormatUtil.getFormat before the filter is built.
     */
    public void setFormat(String fmt) {
       if (null != fmt && !"".equals(fmt)) {
        this.fileFilter = new MolFileFilter(MFileFormatUtil.getFormat(fmt));
       } else {
         this.fileFilter = new MolFileFilter("mrv");
       }
    }

    /**
     * Gives "mrv" while no filter is set; getFileFormatByImporter can replace the filter during a
     * save, changing the result.
     */
    public String getFormat() {
        return null == fileFilter? "mrv" : ((MolFileFilter) fileFilter).getFormat();
    }
}
