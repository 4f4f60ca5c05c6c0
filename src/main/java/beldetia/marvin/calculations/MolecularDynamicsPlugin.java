package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**Simulates the motion of structure according to the given
   molecular dynamics model.

* @see beldetia.marvin.modelling.md.BasicMolecularDynamics

*/
public class MolecularDynamicsPlugin extends CalculatorPlugin {

    private static class ResultSource extends PluginMDocSource {
        public ResultSource(Iterator iterator, int maxCount) {
            super(iterator, maxCount);
        }

        public String getDocLabel(int k, MDocument doc) {
            Molecule mol = (Molecule) doc.getMainMoleculeGraph();
            // Each frame must carry a numeric "Energy" property, or parseDouble throws. The energy
            // is rounded to two decimals (12.3456 gives 12.35), and frame numbers start at 1.
            return "Frame: "+ (k+1) + "  Energy: "
                + Math.rint(Double.parseDouble(mol.getProperty("Energy"))*100)/100 +" kcal/mol "
                + mol.getComment();
        }
    }

    private class ResultIterator implements Iterator {

        /**
         * Iteration ends after totalFrameNumber frames, counting the frame already produced by
         * run.
         */
        public boolean hasNext() {
            return hasNextStructure();
        }

        public Object next() {
            try {
                // An exhausted iterator returns null instead of throwing. A plugin failure becomes
                // a NoSuchElementException, which does not carry the cause.
                return hasNext() ? getDocument(getNextStructure()) : null;
            } catch (PluginException ex) {
                throw new NoSuchElementException();
            }
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }

    }

    private static String[] TYPE_RANGE = {
                "structure",
                "structures",
                "count"
    };

    private Object[] types = {
                "structure"
            };

/**
* the reference to the MolecularDynamics implementation
*/
    private MolecularDynamics md = null;

/**
* the list of the result frames
*/
    private ArrayList framesList = null;

    /**
     * The first getNextStructure call returns the frame that run already computed, so that frame
     * is not stepped again.
     */
    private boolean firstStep = true;

/**
 * The current frame number
 */
    private int currentFrameNumber = 0;

/**
 * The number of frames to calculate.
 */
    private int totalFrameNumber = 0;

/**
 * The start time (in pico seconds) of frame sampling.
 * No frames before specified time (of course the same applies on the
 * trajectory). 
 */
    private double samplingStartTime = 0.0;

/**
 * The sampling interval between the consecutive frames (in pico seconds).
 */
    private double samplingInterval = 10.0;

    private int stepNumber = 1000;
/**
 * The progress monitor for showing simulation state in GUI. 
 */
    private MProgressMonitor progressMonitor = null;

    public MolecularDynamicsPlugin() {
        md = new MolecularDynamics();
    }

/**
 * Sets the name of the forcefield to be used.
 * @param forcefield name of forcefield to be used:<br><br>
 * <ul><li>MMFF94</li></ul><br>
 * If you choose "mmff94" the plugin property Multi Fragmented Structures will be set to "true" automatically.
 */
     public void setForceField(String forcefield){
          // Multi-fragment handling is switched on for mmff94 only. Choosing a different force
          // field afterwards does not switch it back off.
          if (forcefield.equalsIgnoreCase("mmff94")){
           	   this.handlesMultiFragment = true;
          }
          md.setForceField(forcefield);
    }
    
/**
 * Sets the name of the integrator to be used.
 * @param integrator name of integrator to be used:<br><br>	 
 * <ul>
 * <li>BBK</li>
 * <li>VelocityVerlet</li>
 * </ul>
 */     
    public void setIntegrator(String integrator) {
    	md.setIntegrator(integrator);
    } 

    /**
     * Sets the number of steps for the simulation.
     * &lt;1000&gt;
     * @param stepno step number
     */
    public void setStepNumber(int stepno) {
        // The step count is also kept here because run and getNextStructure use it to bound their
        // stepping.
        this.stepNumber = stepno;
    	md.setStepNo(stepno);
    }

    /**
    * Sets the time increment for each step.
    * &lt;0.1&gt;
    * @param timestep the time increment for each step by ps
    */
    public void setStepTime(double timestep) {
    	md.setTimeStep(Double.toString(timestep));
    }

    /**
     * Sets the temperature of the simulation
     * &lt;300&gt;
     * @param temperature present temperature of the simulation in [K]
     */
    public void setInitialTemperature(double temperature) {
    	md.setTemperature(temperature);
    }

    /**
     * Sets the start of the sampling
     * &lt;0&gt;
     * @param sampstart the start of the sampling in [ps]
     */
    public void setSamplingStart(double sampstart) {
        samplingStartTime = sampstart;
    } 

    /**
     * Sets the sampling interval
     * &lt;10&gt;
     * @param sampinterval the interval between frames in [ps]
     */
    public void setSamplingInterval(double sampinterval) {
        samplingInterval = sampinterval;
    }

    /**
     * Sets whether the molecule is centered by its center of mass.
     */
    public void setCenterMolecule(boolean centerMolecule) {
        md.setCenterMolecule(centerMolecule);
    }

/**
 * Sets the progress monitor.
 * Can be used from GUI client to show progess.
 */
    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    public String getProductName() {
        return "Conformation Plugin Group";
    }

    /**
     * Sets the simulation parameters according to the specified properties.
     * @param params simulation parameters
     * @exception PluginException if invalid plugin parameter is specified
     */
    public void setParameters(Properties params) throws PluginException {
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            // The array is sized by countTokens, and i advances only when a token is stored.
            // StringTokenizer skips empty tokens, so ",," yields an empty array.
            for (int i = 0; st.hasMoreTokens(); ) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }

        // Every call resets all settings, using defaults for absent keys. The sampling start is
        // read from "savestart". Malformed numbers throw NumberFormatException, not
        // PluginException.
        setCenterMolecule(true);
        setForceField(params.getProperty("forcefield", "dreiding"));
        setIntegrator(params.getProperty("integrator", "velocityverlet"));
        setStepNumber(Integer.valueOf(params.getProperty("stepno", "1000")));
        setStepTime(Double.valueOf(params.getProperty("steptime", "0.1")));
        setSamplingStart(Double.valueOf(params.getProperty("savestart", "0")));
        setSamplingInterval(Double.valueOf(params.getProperty("samplinginterval", "10")));
        setInitialTemperature(Double.valueOf(params.getProperty("temperature", "300")));

    }

    /**
     * This is false until setForceField is called with mmff94.
     */
    private boolean handlesMultiFragment = false;
    
    public boolean handlesMultiFragmentMolecules() {
    	return this.handlesMultiFragment;
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined " +
                        "for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        // Input below 3D is cleaned to 3D on the molecule passed in, before the simulation
        // receives it.
        if (mol.getDim() < 3) {
            mol.clean(3, "c3[prehydrogenize]");
        }
        try {
            md.setInputMolecule(mol);
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    public boolean run() throws PluginException {
        checkLicense();
     
        try {
             // State is reset so that run can be repeated on the same plugin instance.
             md.InitMD(); 
             firstStep=true;
             currentFrameNumber = 0;
             framesList=null;
             // For example, 1000 steps of 0.1 ps give 100 ps. With a start of 0 and an interval of
             // 10, that is ceil(100/10) = 10 frames. With a start of 5 it is ceil(95/10) = 10.
             totalFrameNumber = (int)Math.ceil(
                ((double)stepNumber*md.getTimeStep()-
                    samplingStartTime )/samplingInterval );
             if(progressMonitor!=null)
                 progressMonitor.initProgressMonitor
                    ("Calculating trajectories",0,totalFrameNumber);
             this.framesList=new ArrayList();
             Molecule nextStepMol=null;
             // The first frame is the first step whose elapsed time passes the sampling start.
             while(md.getElapsedTime()<=samplingStartTime){
                 nextStepMol=md.NextStep();
             } 
             // A clone is stored, not the molecule returned by NextStep.
             this.framesList.add(nextStepMol.cloneMolecule());
             currentFrameNumber++;
        }catch (MDException ex) {
            throw new PluginException(ex);
        }

        return true;
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    
    public int getStructureCount() {
        return this.totalFrameNumber;
    }

    private Molecule getNextStructure() throws PluginException {
       try{
        // framesList is null until run has been called. The stored first frame is handed out only
        // once.
        if (firstStep && framesList!=null) {
            firstStep = false;
            return (Molecule) framesList.get(0);
        }
        Molecule nextStepMol=null;
        // Stepping stops at currentFrameNumber × samplingInterval, measured from the sampling
        // start. With a start of 0 and an interval of 10, frame 3 steps to 30 ps. Stepping
        // also stops at the step limit.
        while ((md.getCurrentStepNo()< stepNumber ) &&
                (md.getElapsedTime()< samplingStartTime
                    + (double)currentFrameNumber * samplingInterval )){
               nextStepMol=md.NextStep();
        }//while
        // If no step was taken, because the target time was already reached or the step limit was
        // hit, one step is still taken. So every frame advances the simulation, even past
        // stepNumber.
        if(nextStepMol==null)nextStepMol=md.NextStep();
        nextStepMol=nextStepMol.cloneMolecule();
        this.framesList.add(nextStepMol);
        currentFrameNumber++;
        if(progressMonitor!=null)progressMonitor.setProgressValue
                (currentFrameNumber);    
        return nextStepMol;
       }catch(MDException ex){
           throw new PluginException(ex);
       }
    }

    private boolean hasNextStructure() {
        return currentFrameNumber < totalFrameNumber;
    }

    private int getCurrentFrameNumber() {
        return currentFrameNumber;
    }

    public Molecule getStructure(int index ) throws PluginException {
        // Frames are computed in order, so asking for index k first computes every frame before
        // it.
        while (getCurrentFrameNumber() <= index) {
            getNextStructure();
        }
        return (Molecule) framesList.get(index);
    }
    
    public Molecule[] getStructures() throws PluginException {
        // This computes all remaining frames before copying the list.
        while (getCurrentFrameNumber() < getStructureCount()) {
            getNextStructure();
        }
        Molecule[] frames=new Molecule[getStructureCount()];
        this.framesList.toArray(frames);
        return frames;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 4;
    }

    public int getResultCount(Object type) {
        String typestr = type.toString();
        // Only "structure" has one result per frame; "structures" and "count" are single results.
        return typestr.equalsIgnoreCase("structure") ? getStructureCount() : 1;
    }

    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        }
        if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        }
        if (typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        }
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result)
        throws PluginException {
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("sdf:-a");
        }
        if (result instanceof Molecule[]) {
            Molecule[] mols=(Molecule[])result;
            StringBuffer buffer=new StringBuffer();
            for (int i=0; i<mols.length; i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        }
        if (result instanceof Integer) {
            return result.toString();
        }
        throw new PluginException("Unknown result: " + result);
    }

    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
    }

   

}
