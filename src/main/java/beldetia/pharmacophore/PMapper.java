package beldetia.pharmacophore;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.expression.DynamicContext;
import beldetia.util.expression.MolEvaluator;
import beldetia.util.expression.MultipleExpression;

import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Pharmacophore property calculator.
 *
 * The class <code>PMapper</code> uses a {@link PMapperConfig pharmacophore
 * configuration XML file} to create {@link PMap pharmacophore maps} 
 * for molecules as specified in the configuration. 
 */
public class PMapper implements Licensable {
  private final Log log = LogFactory.getLog(PMapper.class);
  
  private static final String lineSep = System.getProperty("line.separator");
  private static final String helptext = lineSep+"PMapper "+VersionInfo.getVersion()+", (C) 1999-2016 Sample Labs Inc."+lineSep+
                                         "Determination of pharmacophore properties."+lineSep+lineSep+
                                         "Usage:"+lineSep+
                                         "  pmapper [options] [input files]"+lineSep+lineSep+
                                         "Options: "+lineSep+
                                         "  -h, --help                    this help message"+lineSep+
                                         "  -c, --config <filepath>       path of the XML configuration file"+lineSep+
                                         "  -o, --output <filepath>       output file path (default: stdout)"+lineSep+
                                         "  -t, --tag                     name of the SDFile tag to store the"+lineSep+
                                         "                                Pharmacophore Map (default: PMAP)"+lineSep+
                                         "  -S, --sdf-output              SDF output (otherwise only PMAP list)"+lineSep+
                                         "  -g, --ignore-error                  continue with next molecule on error"+lineSep+
                                         "  -v, --verbose                 print calculation warnings to the console"+lineSep+
                                         lineSep+
                                         "Examples:"+lineSep+
                                         "  pmapper -c Pharmacophores.xml m.mol"+lineSep+
                                         "  pmapper -S -t PHARMACOPHORES -c Pharmacophores.xml m.mol -o o.sdf"+lineSep;
  public static final String DEFAULT_TAG_NAME = "PMAP";

  private PSymbols symbols = null;

  private Properties symbol2id = null;

  private Standardizer standardizer = null;

  private MultipleExpression expression = null;

  private ArrayList atomList = null;

  private int[] atomIndexMap = null;

  private int atomIndexMapLength = 0;

  private String licenseEnvironment = "";

  
  /**
   * Creates a pharmacophore calculator with the specified configuration file.
   * @param config a file that contains the pharmacophore definition.
   * @exception IOException if an error occurs related to the specified file.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(File config) throws IOException,ParseException, StandardizerException {
    this(config,null);
  }

  /**
   * Creates a pharmacophore calculator with the specified configuration file.
   * @param config a file that contains the pharmacophore definition.
   * @param standardizer an objects that can be used to standardize a molecule before pharmacophore calculation.
   * @exception IOException if an error occurs related to the specified file.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(File config, Standardizer standardizer) throws IOException,ParseException, StandardizerException {
    // When no standardizer is passed, one is built from a Standardizer or
    // StandardizerConfiguration element. Relative paths are resolved against the configuration
    // file's directory. The definition may be either the root element itself or a nested
    // PharmacophoreDefinition element.
    Element root = null;
    try {
      SAXReader reader = createReader();
      Document doc = reader.read(config);
      root = doc.getRootElement();
    } catch (DocumentException e) {
      throw new ParseException(e);
    }

    if (standardizer==null) {
      Element stelem = (Element)root.selectSingleNode("Standardizer | StandardizerConfiguration");
      if (stelem!=null) {
        standardizer = new Standardizer(stelem, config.getParent());
      }
    }
    Element defelem = (Element)root.selectSingleNode("PharmacophoreDefinition");
    if (defelem!=null) {
      root = defelem;
    }
    init(root,standardizer,config.getParent());
  }

  /**
   * Creates a pharmacophore calculator with the specified configuration.
   * @param config string that contains the pharmacophore definition.
   * @exception IOException if an error occurs related to the specified string.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(String config) throws IOException, ParseException, StandardizerException {
    this(config, null);
  }

  /**
   * Unlike the File variant, this constructor never reads a standardizer from the XML, and it has
   * no base directory for resolving relative references.
   */
  public PMapper(String config, Standardizer standardizer) throws IOException, ParseException, StandardizerException {
    Element root = null;
    try {
        StringReader stringReader = new StringReader( config );
        SAXReader reader = createReader();
        Document doc = reader.read( stringReader );
        root = doc.getRootElement();
    } catch( DocumentException e ) {
        throw new ParseException( e );
    }

    Element defelem = (Element) root.selectSingleNode( "PharmacophoreDefinition" );
    if( defelem != null ) {
        root = defelem;
    }
    init( root, standardizer, null );
  }

  /**
   * Creates an XML reader that does not resolve external entities or DTDs.
   */
  private static SAXReader createReader() throws ParseException {
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException e) {
      throw new ParseException(e.getMessage());
    }
    return reader;
  }

  
  /**
   * Creates a pharmacophore calculator with the specified configuration element.
   * @param config xml element that contains the pharmacophore definition.
   * @param dir the directory containing the configuration element
   * @exception IOException if an error occurs related to the specified XML element.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(Element config, String dir) throws IOException, ParseException {
    this(config,(Standardizer)null,dir);
  }
  
  /**
   * Creates a pharmacophore calculator with the specified configuration element.
   * @param config xml element that contains the pharmacophore definition.
   * @exception IOException if an error occurs related to the specified XML element.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(Element config) throws IOException, ParseException {
    this(config,(Standardizer)null);
  }

  /**
   * Creates pharmacophore calculator with the specified configuration element.
   * @param config xml element that contains the pharmacophore definition.
   * @param standardizer a configured Standardizer object to use.
   * @exception IOException if an error occurs related to the specified XML element.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(Element config, Standardizer standardizer, String dir) throws IOException, ParseException {
    init(config,standardizer,dir);
  }
  
  public PMapper(Element config, Standardizer standardizer) throws IOException, ParseException {
    init(config,standardizer);
  }
  
  /**
   * Creates a pharmacophore calculator with the specified configuration element.
   * @param config xml element that contains the pharmacophore definition.
   * @param stConf xml element that contains the standardizer configuration.
   * @param dir the directory containing the configuration element
   * @exception IOException if an error occurs related to the specified XML element.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(Element config, Element stConf, String dir) throws IOException, ParseException, StandardizerException {
    init(config,new Standardizer(stConf, dir),dir);
  }

  /**
   * Creates a pharmacophore calculator with the specified configuration element.
   * @param config xml element that contains the pharmacophore definition.
   * @param stConf xml element that contains the standardizer configuration.
   * @exception IOException if an error occurs related to the specified XML element.
   * @exception ParseException if an error occurs while parsing the configuration.
   */
  public PMapper(Element config, Element stConf) throws IOException, ParseException, StandardizerException {
    init(config,new Standardizer(stConf));
  }
  
  /**
   * Delegates with no base directory.
   */
  private void init(Element config,Standardizer standardizer) throws IOException, ParseException {
    init(config,standardizer,null);
  }

  /**
   * The atom scratch list exists only when a standardizer is present, so standardize() must never
   * be reached without one. The evaluator is configured before the Pharmacophores element is
   * compiled, because compilation uses its static context.
   */
  private void init(Element config,Standardizer standardizer, String dir) throws IOException, ParseException {
    this.standardizer = standardizer;
    if (standardizer!=null) {
      atomList = new ArrayList();
    }

    MolEvaluator me = new MolEvaluator();
    me.setConfig(config,dir);
    me.setFunctions(); // install MEF functions

    Element expressionRoot = (Element)config.selectSingleNode("Pharmacophores");
    setFeatureData(expressionRoot);
    expression = new MultipleExpression(me.getStaticContext());
    expression.setDynamicContext(new DynamicContext());
    expression.compile(expressionRoot);
  }
  
  /**
   * Only AtomSet elements that have both ID and Symbol become features. A repeated Symbol
   * overwrites the earlier ID in symbol2id but is still added twice to the symbol list.
   */
  private void setFeatureData(Element expressionRoot) throws ParseException {
    if(expressionRoot == null){
      throw new ParseException("invalid XML configuration");
    }
    symbol2id = new Properties();
    List atomsetNodes = expressionRoot.selectNodes("AtomSet");
    int size = atomsetNodes.size();
    ArrayList v = new ArrayList(size);
    for (int i=0;i<size;i++) {
      Element atomsetElement = (Element)atomsetNodes.get(i);
      String id = atomsetElement.attributeValue("ID");
      String symbol = atomsetElement.attributeValue("Symbol");
      if (id != null && symbol != null){
        symbol2id.put(symbol,id);
        v.add(symbol);
      }
    }

    symbols = new PSymbols(v);
  }
  
  /**
   * Sets if compilation warnings should be printed on the console.
   * @param verbose true if warnings should be printed out.
   */
  public void setVerbose(boolean verbose){
    expression.getStaticContext().setVerbose(verbose);
  }
  
  /**
   * Gets the molecule stored with the specified name in the configuration file.
   * @param id name of the molecule in the configuration file.
   * @returns the molecule with the specified name or null if not found.
   */
  public Molecule getMolConstant(String id){
    // Returns null when the named variable exists but is not a Molecule.
    try{
      return (Molecule)(expression.getStaticContext().getVariable(id));
    }catch(ClassCastException e){
      return null;
    }
    
  }

  /**
   * Returns the Pharmacophore Symbols.
   *
   * @return the Pharmacophore Symbols.
   */
  public PSymbols getSymbols(){
    return symbols;
  }

  /**
   * Returns the specified id string for the given pharmacophore symbol.
   *
   * @param symbol a pharmacophore symbol.
   *
   * @return the id string of the given pharmacophore symbol.
   */
  public String getID(String symbol){
    return symbol2id.getProperty(symbol);
  }
  
  
  /**
   * Creates a pharmacophore map for the specified molecule.
   * @param target the molecule that will be processed.
   * @returns the created {@link PMap pharmacophore map} of the molecule.
   * @exception SearchException if an error occurs during a structure search.
   * @exception ParseException if an error occurs during the evaluation of the configuration.
   */
  public PMap createFeatureMap(Molecule target) throws SearchException, ParseException, LicenseException {
    log.trace("Create feature map");
    checkLicense();

    if (standardizer!=null) {
      log.trace("Standardize structure");
      standardize(target);
    }
    expression.getDynamicContext().setInputMolecule(target);
    HashMap result = (HashMap)expression.evaluate();
    if (log.isTraceEnabled()) {
      log.trace("Result of evaluation");
      for(Map.Entry e : (Set<Map.Entry>)result.entrySet()) {
          log.trace("    "+e.getKey()+": "+e.getValue());
      }
    }
    if (standardizer!=null) {
      reorderBitSets(result);
    }
    // With standardization, the map is sized to the original atom count, so its indexes match the
    // caller's molecule as it was before standardizing.
    int count = standardizer!=null?atomIndexMapLength:target.getAtomCount();
    return new PMap(count,getFeatureArray(result));
  }

  /**
   * Records each atom's original index before standardization, so that results computed on the
   * standardized structure can be mapped back. Afterwards atomIndexMap[i] holds the
   * post-standardization index of original atom i, or -1 if standardization removed that atom.
   * Atom identity is tracked by object reference through indexOf, not by position.
   */
  private void standardize(Molecule target) throws SearchException {
    atomList.clear();
    atomIndexMapLength = target.getAtomCount();
    for (int i=0;i<atomIndexMapLength;i++) {
      atomList.add(target.getAtom(i));
    }
    standardizer.standardize(target);
    // The map array is reused between calls and only grows. Its valid length is
    // atomIndexMapLength, not atomIndexMap.length, so entries past that length may be stale.
    if (atomIndexMap==null || atomIndexMap.length<atomIndexMapLength) {
      atomIndexMap = new int[atomIndexMapLength];
    }
    for (int i=0;i<atomIndexMapLength;i++) {
      MolAtom atom = (MolAtom)atomList.get(i);
      atomIndexMap[i] = target.indexOf(atom);
    }
    // The scratch list must be emptied here; otherwise the next molecule's atoms would be appended
    // after this one's and the indexes would shift.
    atomList.clear();
  }

  /**
   * Rewrites every feature bit set in place so that its bits refer to original atom indexes
   * instead of standardized ones. Null values are skipped.
   */
  private void reorderBitSets(HashMap fmap) {
    Iterator keys = fmap.keySet().iterator();
    while (keys.hasNext()) {
      Object key = keys.next();
      BitSet bitset = (BitSet)fmap.get(key);
      if (bitset!=null) {
        reorderBitSet(bitset);
      }
    }
  }

  /**
   * Example: if atomIndexMap is {2, -1, 0} and the standardized set has bits {0, 2}, the result
   * has bits {0, 2}. Original atom 0 maps to 2 and original atom 2 maps to 0. Original atom 1 was
   * removed, so it can never be set. The clone keeps the source bits readable while the target is
   * being cleared.
   */
  private void reorderBitSet(BitSet bitset) {
    BitSet bs = (BitSet)bitset.clone();
    int length = bitset.length();
    for (int i=0;i<length;i++) {
      bitset.clear(i);
    }
    for (int i=0;i<atomIndexMapLength;i++) {
      if (atomIndexMap[i]!=-1 && bs.get(atomIndexMap[i])) {
        bitset.set(i);
      }
    }
  }

  /**
   * Builds one slot per symbol in the sorted PSymbols order. Each slot is looked up through the
   * symbol's ID, because the evaluation result is keyed by AtomSet ID. A slot is null when the
   * result holds nothing for that ID.
   */
  private BitSet[] getFeatureArray(HashMap fmap) {
    int size = symbols.getSymbolCount();
    BitSet[] farray = new BitSet[size];

    for (int i=0;i<size;i++) {
      farray[i] = (BitSet)fmap.get(symbol2id.get(symbols.getSymbol(i)));
    }
    return farray;
  }

  @Override
  public void setLicenseEnvironment(String env){
    licenseEnvironment = env;
  }

  @Override
  public boolean isLicensed(){
    return LicenseHandler.getInstance().isLicensed("Pharmacophore Recognition", licenseEnvironment);
  }

  private void checkLicense() throws LicenseException{
    LicenseHandler.getInstance().checkLicense("Pharmacophore Recognition", licenseEnvironment);
  }

  /**
   * The main method for invoking the program from the command line.
   * @param args command arguments.
   */
  public static void main(String[] args) throws Exception{
    CLQ clq = new CLQ(args, null);

    String input = null;
    InputStream is = null;
    PrintStream os = null;
    String tag = null;
    Standardizer st = null;

    if(clq.lookup("-h", "--help","",1,false,false)!=null || args.length == 0){
      System.out.println(helptext);
      return;
    }

    File config = new File(clq.lookup("-c","--config","",2,true,false).getString());

    boolean onlyPMAP = clq.lookup("-S","--sdf-output","",1,false,false)==null;

    boolean ignoreError = clq.lookup("-g","--ignore-error","",1,false,false)!=null;

    boolean verbose = clq.lookup("-v","--verbose","",1,false,false)!=null;

    CLQ.Parameter t = clq.lookup("-t","--tag","",2,false,false);
    if(t != null){
      tag = t.getString();
    }else{
      tag = DEFAULT_TAG_NAME;
    }

    // A configuration that fails to load is printed to stderr and ends the run without any output.
    PMapper pm = null;
    try{
      pm = new PMapper(config);
      pm.setVerbose(verbose);
    }catch(Exception e){
      System.err.println(e);
      return;
    }

    CLQ.Parameter out = clq.lookup("-o","--output","",2,false,false);
    if(out!=null){
      os = new PrintStream(new BufferedOutputStream(new FileOutputStream(out.getString())));
    }else{
      os = new PrintStream(new BufferedOutputStream(System.out));
    }

    PMap pmap = null;
    Molecule target = null;
    String result = null;
    PSymbols symbols = pm.getSymbols();
    // Standardization modifies the molecule in place. In SDF mode a copy is taken first so that
    // the unchanged input structure is what gets written out.
    boolean cloning = !onlyPMAP && pm.standardizer!=null;
    Molecule target2;
    int molCount = 0;
    MolExporter exporter = onlyPMAP ? null : new MolExporter(os,"sdf");
    MolImporter[] ins = ConfigTools.getTargetMolImporters(clq);

    try{

      for(MolImporter importer : ins){
        // With ignoreError set, unreadable records are returned rather than thrown. The counter
        // still advances, so the reported molecule number is 1-based over all inputs.
        for (MolImporter molimp = importer; (target = ConfigTools.readMol(molimp,ignoreError)) != null ; molCount++){
          target2 = target;
          if (cloning) {
            target2 = target.clone();
          }
          pmap = pm.createFeatureMap(target);
          result = pmap.toString(symbols);
          if(onlyPMAP){
            os.println(result);
            if(ConfigTools.isReadErrorMol(target)){
              System.err.println("Import error when reading molecule "+(molCount + 1)+": "+ConfigTools.getReadErrorMessage(target));
            }
            os.println();
          }else{
            target2.setProperty(tag,result);
            ConfigTools.writeMol(target2,exporter,ignoreError);
          }
        }
      }
    }catch(LicenseException e){
      System.err.println(e);
    }finally{
      if(exporter!=null){
        exporter.close();
      }else{
        os.flush();
      }
    }

    // Only a file stream is closed, so that System.out stays open.
    if(out!=null){
      os.close();
    }
  }

}
