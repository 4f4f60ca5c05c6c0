/*
 * Scores the 3D similarity of one query molecule against successive targets. A backtracking search
 * pairs the query's selected shape nodes with target nodes of the same type, and a "joker" value
 * leaves a query node unpaired. Candidates are pruned by distance-range overlap and the triangle
 * inequality. Each complete pairing is aligned through its pair constraints and, if the RMSD is
 * low enough, kept in a small array of the best solutions by histogram score. similarity() then
 * re-optimizes the kept solutions by pairs and shape overlap, and stores the winner's coordinates,
 * which the getters later restore.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Similarity3D implements Licensable{

    /**
     * Holds the molecule list (query at index 0, target at index 1), the current pair constraints
     * and the optimizer function; every alignment and shape step runs through it.
     */
    private final AlignmentBase ab;
    /**
     * Quaternion fitter, used only when both molecules are rigid in acceptByAlign.
     */
    private final QuaternionAlign q;

    private final AlignmentMolecule amq;
    private AlignmentMolecule amt;
    /**
     * One entry per selected query node; entry i refers to queryRanges.getSelected()[i]. Entries
     * are reused for every target, and their candidate lists are rebuilt by
     * getQueryNodesMatchedToTargetType.
     */
    private final SelectedQueryNode[] selectedQueryNodes;
    private final NodeColor color;
    private final DistanceRangeStore queryRanges; //constraints for query nodes
    private DistanceRangeStore targetRanges; //constraints for target nodes
    //node match for backtracking:
    private int[] selectedFromTarget;
    /**
     * Minimum number of non-joker pairs a backtracking solution must keep. For each target it is
     * reset to ceil(n/2), with a floor of 2, and lowered by one while no solution is stored.
     */
    private int acceptedPairCountMinLimit=3;
    /**
     * Scratch ranges that receive the intersections in checkTriangleInequality; d3 is also
     * overwritten by checkRangeOverlap.
     */
    private final DistanceRange d1;
    private final DistanceRange d2;
    private final DistanceRange d3;
    /**
     * Query nodes with at least one same-type target node; backtracking position i chooses a
     * candidate of activeQueryNodes[i].
     */
    private SelectedQueryNode[] activeQueryNodes;
    private Backtracking bt;
    /**
     * RMSD limits for accepting a paired alignment: 0.2 without the proximity term, 0.7 once
     * proximity is enabled.
     */
    private static final double NOPROXY_RMSD_LIMIT=0.2;
    private static final double PROXY_RMSD_LIMIT=0.7;
    /**
     * Convergence limits passed to the optimizer: tight for the pair fit, looser for shape
     * optimization.
     */
    private static final double GRADIENT_LIMIT_FOR_PAIRED=0.1;
    private static final double GRADIENT_LIMIT_FOR_SHAPE=1;
    private static final boolean USE_ALIGN_IN_BACKTRACK=false;
    private static final boolean USE_PROXIMITY=false;
    private static final boolean SHOW=false;
    private static final boolean OPTIMIZE_TANIMOTO=false;

    //for shape optimization
    private FunctionMoreMols functionShape;
    /**
     * When true, acceptByAlign and initShapeFunction leave the flexible query's rigid-path setting
     * untouched.
     */
    private boolean forcedRigidQuery=false; //query kept rigid on request

    /**
     * Both flags decide which extra nodes save() appends and how getAtomSeqInReturnedMol maps
     * nodes to atom indices.
     */
    private boolean showRingCenters=true;
    private boolean showExtraGauss=false;
    private PairResult map[]; //best solutions by histogram score

    private int mapCountMaxLimit=4; //limit of map array, take maximum mapCountMaxLimit solutions with the highest histogram scores
    /**
     * Use a lower number to disregard different low scoring solutions.
     * @param pairResultArraySizeLimit maximal number of kept solutions
     */
    public void setPairResultArraySizeLimit(int pairResultArraySizeLimit) {
        // Takes effect at the next similarity() call, which allocates the array with this size.
        // The value must be at least 1, because tryToSaveResult reads map[minPointer] as soon as
        // mapCount equals the limit.
        this.mapCountMaxLimit = pairResultArraySizeLimit;
    }

    /**
     * mapCount is the number of filled slots in map; minPointer is the filled slot with the lowest
     * histogram score, which is the slot replaced first.
     */
    private int mapCount=0;
    private int minPointer=0;

    private int shapeOptSteps=0;


    /**
     * Index in map of the chosen result, set by similarity(); getters that read map[posMax] need a
     * prior call.
     */
    private int posMax=-1;
    private double bestHistogram=0;
    /**
     * Wall-clock milliseconds spent in the backtracking loop of the last similarity() call.
     */
    private long btTime=0;

    private String licenseEnvironment="";
    private void checkLicense() throws LicenseException {
       LicenseHandler.getInstance().checkLicense("3D Alignment", licenseEnvironment);
    }


    @Override
    public boolean isLicensed() {
       return LicenseHandler.getInstance().isLicensed("3D Alignment", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment=env;
    }

    /**
     * In fast mode similarity() skips shape optimization and picks the solution with the highest
     * histogram score.
     */
    private boolean fastMode=false;

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    /**
     * Pairs a target node index (into targetRanges.getSelected()) with its histogram similarity to
     * the owning query node.
     */
    private static class TargetSimilarity{
        private final int target;
        private double similarity;

        TargetSimilarity(int target) {
            this.target = target;
        }



        public double getSimilarity() {
            return similarity;
        }

        public void setSimilarity(double similarity) {
            this.similarity = similarity;
        }

        public int getTarget() {
            return target;
        }
    }

    /**
     * Candidate list of one query node. count is used in two passes: first as a counter of
     * matching target nodes, then, after init(), as the fill pointer for add(). Once filled, count
     * equals target.length, which the joker test in good() relies on.
     */
    private class SelectedQueryNode{
                      int count=0;
   final                 int querySelectedIndex;
        //    set of node indices in targetNodes with the same type
                    private TargetSimilarity[] target;

        SelectedQueryNode(int n) {
            this.querySelectedIndex = n;

        }

         /**
          * i is a position in the sorted candidate list, and also the backtracking value; the
          * return is the target node index.
          */
         int getTargetIndex(int i){
             return target[i].getTarget();
         }
        void resetCount(){
            count=0;
        }

        void incCount() {
            count++;
        }

        public int getCount() {
            return count;
        }

        /**
         * Must follow the counting pass, because the array is sized by count; count is reset so
         * add() can refill it.
         */
        void init(){
            target = new TargetSimilarity[count];
            count=0;
        }
        /**
         * Returns false once the array is full, so at most the counted number of candidates is
         * stored.
         */
        public boolean add(int t){
            if(count>=target.length)return false;
            target[count++]=new TargetSimilarity(t);
            return true;
        }

        public boolean isTypeEquals(ShapeElementNode n){
            ShapeElementNode node=getQueryNode();
            // Anchor nodes match each other regardless of type.
            return color.isSameTypeOrBothAnchor(n.getType(), node.getType());
        }

        ShapeElementNode getQueryNode() {
            return queryRanges.getSelected()[querySelectedIndex];
        }

        ShapeElementNode getTargetNode(int seq) {
            return targetRanges.getSelected()[target[seq].getTarget()];
        }
        /**
         * maximalis histogram kompatibilitas pontszam
         * @param btValue backtracking value
         * @return histogram score, 0 for a joker
         */
        public double getHistogramScore(int btValue) {
            // The joker value (target.length) contributes nothing to the score.
            if(isJoker(btValue))return 0;
            return target[btValue].getSimilarity();
        }
        /**
         * For each candidate, sums the Tanimoto values of every comparable pair of atomic
         * histograms of the query node and the target node. For example, with 2 query and 3 target
         * histograms, up to 6 terms are added. The final sort leaves candidates in descending
         * order of similarity, so backtracking value 0 is tried first and is the best-scoring
         * target.
         */
        public void calcHistogramScores(){

            AtomicHistogram[] ahq=queryRanges.getHistogram(querySelectedIndex);


            for(int btValue=0; btValue < target.length; btValue++){
                double ret=0;
                AtomicHistogram[] aht=targetRanges.getHistogram(getTargetIndex(btValue));
                for (AtomicHistogram element : ahq) {
                    for (AtomicHistogram element2 : aht) {
                        if(element.isComaparable(element2, color))ret+=element.tanimoto(element2);
                    }
                }
                target[btValue].setSimilarity(ret);
                Arrays.sort(target, new HistogramComparator());
            }
        }
        /**
         * Sorts in descending order of similarity; equal values compare as 0.
         */
        private class HistogramComparator implements Comparator<TargetSimilarity>{

            @Override
            public int compare( TargetSimilarity o1,  TargetSimilarity o2) {
                if(o1.getSimilarity() < o2.getSimilarity()) return 1;
                if(o1.getSimilarity() > o2.getSimilarity())return -1;
                return 0;
            }

            }
        /**
         * Backtracking bases are target.length+1, so target.length is the single joker value. For
         * example, with 3 candidates, values 0–2 pick a target and value 3 leaves the query node
         * unpaired.
         */
        public boolean isJoker(int i){
            return (target.length<=i);
        }

        @Override
        public String toString() {
            // Lists the query atom in braces, then each candidate's target atom, marked R for a
            // ring center, with its histogram score to two decimals.
            final DecimalFormat d=new DecimalFormat("0.00");
            final int queryAtom=amq.getAtomSeqInReturnedMol(getQueryNode(), showExtraGauss);
            String s="{ "+queryAtom+" } ";
            for(int j=0; j<getCount(); j++){
                int targetAtom=amt.getAtomSeqInReturnedMol(getTargetNode(j),showExtraGauss);

                String mc="";
                if(getTargetNode(j) instanceof ShapeElementRingCenter){
                    mc="R";
                }
                s=s+ targetAtom+ mc+ "["+ d.format(getHistogramScore(j)) +"]"+" ";
            }
            return s;
        }
    }



    /**
     * Sums the histogram scores of the values at positions 0..bt.getPos(), with jokers adding 0.
     * For example, values scoring 0.8, a joker and 0.5 give 1.3.
     */
    private double histogramScore(){
        double ret=0;
        for(int i=0; i<=bt.getPos(); i++){
            ret+=activeQueryNodes[i].getHistogramScore(bt.getValue(i));

        }

        return ret;
    }

    /**
     * 3D similarity scores based on pairing the selected nodes of the query
     * and the target. Node pairs are searched by backtracking, checking the
     * distance ranges and the triangle inequality; the accepted pairings are
     * aligned and then optimized by shape overlap.
     *
     * After score calculation the method getAlignedMoleculesAsFragments will return the
     * the fused locally optimized molecules.
     *
     *
     * @param qm query
     * @throws AlignmentException if no distance ranges were generated for the query
     */
    public Similarity3D(AlignmentMolecule qm) throws AlignmentException{

        // The query is prepared with false here, while similarity() prepares each target with
        // true.
        qm.initVariables(false);
        qm.createDFIterator();
        ab=new AlignmentBase();
        ab.setProperty(AlignmentProperties.PAIRED);
        // Added first, so the query is molecule 0; save() and pairsToString rely on getMolID()==0
        // to tell query nodes from target nodes.
        ab.addMol(qm);
        q = new QuaternionAlign();
        amq=qm;
        color=qm.getColors();
        queryRanges = qm.distanceRangeStore();
        // A query without distance ranges is rejected before any node lists are built.
        if(queryRanges==null)throw new AlignmentException("No distance ranges were generated for query. " +
                qm.getMoleculeOrig().toFormat("SMILES"));
        ShapeElementNode[] qNodes = queryRanges.getSelected();
        selectedQueryNodes=new SelectedQueryNode[qNodes.length];

        d1=new DistanceRange(color);
        d2=new DistanceRange(color);
        d3=new DistanceRange(color);

        // Entry i is bound to query selected node i for the lifetime of this object.
        for(int i=0; i<selectedQueryNodes.length; i++){
            selectedQueryNodes[i]=new SelectedQueryNode(i);
        }
        if(!qm.isRigid()){
            FlexibleMolecule fm=(FlexibleMolecule)qm;
            fm.setProximityEnabledNodes(fm.getProximityEnabledNodes());
        }



    }
    /**
     *
     * assuming query as rigid molecule
     * @param rigid whether the query is kept rigid
     */
    public void keepQueryRigid(boolean rigid){
        // Only flexible queries are affected; for a rigid query the call does nothing and
        // forcedRigidQuery stays false. Call it before similarity().
        if(!amq.isRigidMol()){
            final FlexibleMolecule fm=(FlexibleMolecule)amq;
            fm.setRigidPath(rigid);
            forcedRigidQuery=rigid;
        }
    }



    /**
     * remove query nodes that have no match (proper type) target node
     */
    private SelectedQueryNode[] getQueryNodesMatchedToTargetType(){
        // Counting pass: each query node counts the target nodes of matching type. For example, a
        // query with one donor and one acceptor node against a target with two donor and no
        // acceptor nodes gives counts 2 and 0.
        for (SelectedQueryNode selectedQueryNode : selectedQueryNodes) selectedQueryNode.resetCount();

        ShapeElementNode[] tNodes=targetRanges.getSelected();
        for (ShapeElementNode tNode : tNodes) {
            for (SelectedQueryNode selectedQueryNode : selectedQueryNodes) {
                if (selectedQueryNode.isTypeEquals(tNode)) selectedQueryNode.incCount();
            }
        }
        int count=0;
        for (SelectedQueryNode selectedQueryNode : selectedQueryNodes) {
            if (selectedQueryNode.getCount() > 0) count++;
        }

        // Only nodes with count > 0 survive; init() sizes each survivor's candidate array by its
        // count.
        SelectedQueryNode[] tmp=new SelectedQueryNode[count];
        count=0;
        for (SelectedQueryNode selectedQueryNode : selectedQueryNodes) {
            if (selectedQueryNode.getCount() > 0) {
                tmp[count++] = selectedQueryNode;
                selectedQueryNode.init();
            }
        }
        // Fill pass: candidates are added in target order and then reordered by histogram score.
        for (SelectedQueryNode element : tmp) {
            for (int i = 0; i < tNodes.length; i++) {
                if (element.isTypeEquals(tNodes[i])) element.add(i);
            }
        }
        for (SelectedQueryNode element : tmp) {
            element.calcHistogramScores();
        }
        return tmp;
    }

    /**
     * Restores original coordinates and the data derived from them (ring centers, iterator, and
     * for flexible molecules constraints and dihedrals), so each alignment starts from the same
     * geometry.
     */
    private void resetToOrigCoords(AlignmentMolecule am){
        am.resetToOriginalCoordinates();
            am.updateRingCenters();
            am.updateIterator();
            if(!am.isRigid()){
                FlexibleMolecule fm=(FlexibleMolecule)am;
                fm.updateConstraints();
                fm.updateDihedrals();
            }
    }

    /**
     * Rebuilds ab's constraints for the current backtracking path. Both molecules are reset first,
     * so the result does not depend on the previous candidate's geometry.
     */
    private void addConstraints() throws AlignmentException {
        ab.removeAllConstraints();
        resetToOrigCoords(amq);
        resetToOrigCoords(amt);
        ab.resetIntraDistMap();
        for(int i=0; i<=bt.getPos(); i++){
            // Non-joker test: only paired positions get a quadratic constraint between the query
            // node and its chosen target node.
            if(activeQueryNodes[i].target.length> bt.getValue(i)){
                ShapeElementNode target=activeQueryNodes[i].getTargetNode(bt.getValue(i));

                ShapeElementNode query=activeQueryNodes[i].getQueryNode();
                AlignmentConstraint ac=new AlignmentConstraint(query, target, 1,1, PotentialType.QUADRATIC);
                ac.setStatus(2);
                ab.addAlignmentConstraint(ac);
            }


        }


    }

    /**
     * Same reset as above, but loads a stored constraint set from a PairResult instead of the
     * current path.
     */
    private void  addConstraints(AlignmentConstraint[] a) throws AlignmentException {
        ab.removeAllConstraints();
        resetToOrigCoords(amq);
        resetToOrigCoords(amt);
        ab.resetIntraDistMap();

        for (AlignmentConstraint element : a) ab.addAlignmentConstraint(element);


    }
    private int alignCount=0;
    /**
     * Decides whether the current constraints can be met. If both molecules are rigid, the target
     * is fitted by quaternion and RMSD = sqrt(sum of squared constraint distances / n). For
     * example, 3 constraints of 0.01 each give sqrt(0.03/3) = 0.1, which is within the 0.2 limit.
     * Otherwise a pair-fit function is optimized and the RMSD is checked against the same limit,
     * optionally followed by a proximity run with the looser limit.
     */
    private boolean acceptByAlign(boolean useProximity) throws AlignmentException {

        if(!amq.isRigid()){
            FlexibleMolecule fm=(FlexibleMolecule)amq;
            fm.freezeAllBonds(true);
        }
        // Rigid paths of flexible molecules are recomputed from the current constraints, unless
        // the query was held rigid through keepQueryRigid.
        if(!amq.isRigidMol() && !forcedRigidQuery) {
            FlexibleMolecule f = (FlexibleMolecule) amq;
            f.setRigidPath(false);
            f.calcRigidPath(ab.alignmentC);
        }
        if(!amt.isRigidMol()) {
            FlexibleMolecule f = (FlexibleMolecule) amt;
            f.setRigidPath(false);
            f.calcRigidPath(ab.alignmentC);
        }

        double rmsd=-1;


        if(amq.isRigid() && amt.isRigid()){  //rigid case
            q.align(ab.alignmentC,amt);
            rmsd=0;
            for(int i=0; i<ab.alignmentC.size(); i++){
                AlignmentConstraint ac=ab.alignmentC.get(i);
                rmsd+=ac.getDistSQ();
            }


            rmsd=Math.sqrt(rmsd/ab.alignmentC.size());
            if(rmsd>NOPROXY_RMSD_LIMIT) return false;

        }else{


            // The pair-fit function becomes ab's optimizer function, with a convergence limit of
            // 0.1 and a step limit of 800 set on ab.
            FunctionTwoMolsQuatFit f=new FunctionTwoMolsQuatFit(amq, amt, ab.alignmentC, ab.getStepLimit(), ab.getTimeLimit());
            f.setProximity(false );
            f.update();
            f.getVariables();
            ab.function=f;
            ab.setConvergenceLimit(GRADIENT_LIMIT_FOR_PAIRED);
                      ab.setStepLimit(800);

            alignCount++;

            ab.optimization();

            rmsd=ab.calcRMSD();


            if(rmsd>NOPROXY_RMSD_LIMIT) return false;//try another backtracking alignment

            // The second optimization continues from the accepted geometry with the proximity term
            // on; only that result is checked against PROXY_RMSD_LIMIT.
            if(useProximity){
                f.setProximity(true);

                ab.optimization();

                rmsd=ab.calcRMSD();


                if(rmsd>PROXY_RMSD_LIMIT) return false;
            }


           }
        return true;
    }

    /**
     * The parameter is a backtracking position. Any target slot claimed by that position is
     * released so good() can claim another. Each position holds at most one claim, so a second
     * match throws.
     */
    private void deleteAssignedToQuery(int query ){

        boolean found=false;
        for(int i=0; i<selectedFromTarget.length; i++){
            if(selectedFromTarget[i]==query){
                selectedFromTarget[i]=-1;
                if(found)throw new UnsupportedOperationException();
                found=true;
            }
        }
    }

    /**
     * Builds a shape-overlap function over all molecules in ab with an empty constraint list, in
     * atomic mode, with a center displacement limit of 2, and makes it ab's optimizer. It must run
     * before optShape and tanimoto, which both read functionShape.
     */
    private void initShapeFunction() throws AlignmentException {
        if(!amq.isRigidMol() && !forcedRigidQuery){
            FlexibleMolecule f=(FlexibleMolecule)amq;
            f.setRigidPath(false);
        }

        if(!amt.isRigidMol()){
            FlexibleMolecule f=(FlexibleMolecule)amt;
            f.setRigidPath(false);
        }

        functionShape=new FunctionMoreMols(ab.molecules, new ArrayList<>(),  ab.getStepLimit(), ab.getTimeLimit(), ab.getMaxGradLimit());



        functionShape.setMode(VolumeOverlap.MODE.ATOMIC);
        functionShape.setCenterDisplacementLimit(2);




        ab.setConvergenceLimit(GRADIENT_LIMIT_FOR_SHAPE);


        ab.function=functionShape;
        functionShape.resetStepCount();
        functionShape.update();
        functionShape.reset();

    }


    /**
     * shape optimization
     * @return the optimized shape overlap
     * @throws AlignmentException on optimization failure
     */
    private double optShape() throws AlignmentException{

         // Constraints are removed so only volume overlap drives the optimization. The
         // optimization is repeated while the function reports a center displacement, and the
         // negated function value is returned as the overlap.
         ab.removeAllConstraints();
         functionShape.update();
         functionShape.setMode(VolumeOverlap.MODE.ATOMIC);
         do{
             ab.optimization();

         }while(functionShape.isCenterDisplacement()); //repeat while the center moved too far

         return  -functionShape.getFunctionValue();
    }

    /**
     * Computes the shape Tanimoto O12/(O11+O22−O12) in full overlap mode. For example, O12 = 6,
     * O11 = 10 and O22 = 8 give 6/(10+8−6) = 0.5. The mode stays FULL afterwards; optShape
     * switches back to ATOMIC.
     */
    private double tanimoto() throws AlignmentException{

        functionShape.setMode(VolumeOverlap.MODE.FULL);
        amq.updateGaussianProducts();
        amt.updateGaussianProducts();
        NodeSum sum1=amq.nodes;
        NodeSum sum2=amt.nodes;
        sum1.updateGaussianProducts();
        sum2.updateGaussianProducts();
       // overlaps[0] of the shape function is taken as the query–target overlap; the two
       // self-overlaps are built separately.
       final VolumeOverlap o12=functionShape.overlaps[0];
       final VolumeOverlap o11=new VolumeOverlap(amq, amq);
       final VolumeOverlap o22=new VolumeOverlap(amt, amt);
       o11.initConstraints();
       o12.initConstraints();
       o22.initConstraints();
       o12.update();
       o11.update();
       o22.update();
       final double x=o12.getWeightedOverlap();

       final double denom1=o11.getWeightedOverlap();
       final double denom2=o22.getWeightedOverlap();
       return x/(denom1+denom2-x);
    }


    /**
     * optimizing query aligned to target with shape optimizing or maximizing the score
     * @return rotated and translated query
     */
    public Molecule getAlignedQuery(){
        // Restores the winner's stored coordinates before cloning, so the result does not depend
        // on optimizations run after that solution was saved.
        map[posMax].loadCoordinates();
        return amq.getAlignedMolecule().cloneMolecule();
    }

    /**
     * Optimizing query aligned to target with shape optimizing or maximizing the score
     * @return rotated and translated target
     */
    public Molecule getAlignedTarget(){
        map[posMax].loadCoordinates();
        return amt.getAlignedMolecule().cloneMolecule();
    }

    /**
     * Clones the aligned query, then the aligned target, and fuses them, so target atoms follow
     * the qCount query atoms. With wantColoring, the scores are stored as properties and atom sets
     * are colored: 1 for query (blue), 2 for target (yellow), 3 for paired atoms (red, labeled Q
     * or T with their index).
     */
    private Molecule save(double shapeBefore, int steps, double tanimoto, double histogram, boolean wantColoring){
        final Molecule ret=amq.getAlignedMolecule().cloneMolecule();
        if(showExtraGauss)amq.addGaussProducts(ret);
        if(showRingCenters)amq.addRingCenterNodes(ret,false);
        final Molecule t=amt.getAlignedMolecule().cloneMolecule();
        if(showExtraGauss)amt.addGaussProducts(ret);
        if(showRingCenters)amt.addRingCenterNodes(t,false);
        ret.fuse(t);

        if(wantColoring){

            ret.setProperty("shapeBefore", ""+ shapeBefore);
            ret.setProperty("tanimoto",""+tanimoto);
            ret.setProperty("step",""+steps);
            ret.setProperty("histogram", ""+histogram);



            final MDocument mdoc=new MDocument(ret);

            //within query and target
            mdoc.setAtomSetColorMode(1, 1);
            mdoc.setAtomSetRGB(1, Color.blue.getRGB());
            mdoc.setAtomSetColorMode(2, 1);
            mdoc.setAtomSetRGB(2, Color.yellow.getRGB());



            mdoc.setAtomSetColorMode(2, 1);
            mdoc.setAtomSetRGB(3, Color.red.getRGB());

            final int qCount=amq.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);
            final int tCount=amt.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);
            //query
            for(int i=0; i<qCount; i++){
                ret.getAtom(i).setSetSeq(1);
            }
            //target
            for(int i=qCount; i<qCount+tCount; i++){
                ret.getAtom(i).setSetSeq(2);
            }

            for(int i=0; i<ab.alignmentC.size(); i++){
                AlignmentConstraint ac=ab.alignmentC.get(i);

                ShapeElementNode query=(ShapeElementNode)ac.getNode1();
                ShapeElementNode target=(ShapeElementNode)ac.getNode2();
                // Constraint node order is not fixed; the node from molecule 0 is taken as the
                // query.
                if(query.getMolID()!= 0){
                    query=(ShapeElementNode)ac.getNode2();
                    target=(ShapeElementNode)ac.getNode1();
                }

                final int targetAtom=amt.getAtomSeqInReturnedMol(target, showExtraGauss);
                final int queryAtom=amq.getAtomSeqInReturnedMol(query, showExtraGauss);

                MolAtom qa=ret.getAtom(queryAtom);
                qa.setSetSeq(3);
                qa.setExtraLabel("Q"+queryAtom);
                // Target atom indices are offset by qCount because the target was fused after the
                // query.
                MolAtom ta=ret.getAtom(qCount+targetAtom);
                ta.setSetSeq(3);
                ta.setExtraLabel("T"+targetAtom);
            }
            }
        return ret;
}
    //check whether a constraint (the last) fulfills distance constraints
    private boolean checkRangeOverlap(){

        // The newest pair sits at bt.getPos(). For each earlier non-joker pair, the query distance
        // range between the two query nodes must overlap the target range between their targets.
        // For example, query ranges 3–5 Å against target ranges 6–7 Å give Tanimoto 0 and reject
        // the pair.
        final int targetIndex=activeQueryNodes[bt.getPos()].getTargetIndex(bt.getValue());

                final int queryIndex=activeQueryNodes[bt.getPos()].querySelectedIndex;
                for(int i=0; i<bt.getPos(); i++){
                    if(!activeQueryNodes[i].isJoker(bt.getValue(i))){

                        DistanceRange dq=queryRanges.get(queryIndex,activeQueryNodes[i].querySelectedIndex);
                        final int targetIndexPrev=activeQueryNodes[i].getTargetIndex(bt.getValue(i));
                        DistanceRange t=targetRanges.get(targetIndex, targetIndexPrev);
                        final double d=dq.tanimoto(t);
                        final boolean ov=DistanceRange.section(dq,t,d3);
                        // A zero Tanimoto and an empty intersection must agree; if they do not,
                        // the exception reports both ranges.
                        if(d==0 && ov || d!=0 && !ov){
                            StringBuilder sb=new StringBuilder(dq.toString());
                            sb.append("\n").append(t).append("\nDistance range Tanimoto: ").append(d).append("\novelap: ").append(ov);
                            throw new IllegalStateException(sb.toString());

                        }


                        if(d==0){
                            return false;
                        }
                    }
                }


        return true;


    }

    //returns false if a triangle inequality violation is found
    private boolean checkTriangleInequality(){

        // Needs at least three chosen positions. For the newest position p and each earlier
        // non-joker pair i<j, the three query/target range intersections (p–i, p–j, i–j) are
        // tested with the triangle inequality. For example, at p=3 the pairs (0,1), (0,2) and
        // (1,2) are checked.
        if(bt.getPos()>1){


            final int targetIndex=activeQueryNodes[bt.getPos()].getTargetIndex(bt.getValue());

            final int queryIndex=activeQueryNodes[bt.getPos()].querySelectedIndex;
            for(int i=0; i<bt.getPos()-1; i++){
                if(!activeQueryNodes[i].isJoker(bt.getValue(i))){

                    DistanceRange q1=queryRanges.get(queryIndex,activeQueryNodes[i].querySelectedIndex);
                    DistanceRange t1=targetRanges.get(targetIndex, activeQueryNodes[i].getTargetIndex(bt.getValue(i)));

                    for(int j=i+1; j<bt.getPos(); j++){
                        if(!activeQueryNodes[j].isJoker(bt.getValue(j))){

                            DistanceRange q2=queryRanges.get(queryIndex,activeQueryNodes[j].querySelectedIndex);
                            DistanceRange q3=queryRanges.get(activeQueryNodes[i].querySelectedIndex,activeQueryNodes[j].querySelectedIndex);
                            DistanceRange t2=targetRanges.get(targetIndex, activeQueryNodes[j].getTargetIndex(bt.getValue(j)));
                            DistanceRange t3=targetRanges.get(activeQueryNodes[i].getTargetIndex(bt.getValue(i)), activeQueryNodes[j].getTargetIndex(bt.getValue(j)));

                            // checkRangeOverlap has already passed for every pair on the path, so
                            // all three intersections are expected to be non-empty; otherwise it
                            // throws.
                            if(DistanceRange.section(q1,t1,d1) && DistanceRange.section(q2,t2,d2) && DistanceRange.section(q3,t3,d3)){


                                boolean t=DistanceRange.fulfillsTriangleInequality(d1, d2, d3);
                                if(!t){
                                    return false;
                                }

                            }else{
                                throw new UnsupportedOperationException();
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * One kept solution: its histogram score and constraints from backtracking, and, after
     * optimization, its shape overlap, Tanimoto and the coordinates of both molecules.
     */
    private class PairResult{

        double histogram;
        double tanimoto;
        AlignmentConstraint[] c;
        double[][] queryCrd;
        double[][] targetCrd;
        double shape;

        PairResult(double h, AlignmentConstraint[] c) {
            histogram=h;
            this.c=c;
        }

        @Override
        public String toString() {
            return "h: "+histogram+" sh: "+shape+" tan: "+tanimoto+" "+ pairsToString(c);
        }

        /**
         * Stores both molecules' coordinates, which loadCoordinates later writes back, so later
         * optimizations of other solutions do not lose this geometry.
         */
        public void saveCoordinates(){
            queryCrd=MolGeom.arrayCopy(amq.getAllCrd());
            targetCrd= MolGeom.arrayCopy(amt.getAllCrd());
        }

        public void loadCoordinates(){
            amq.updateMyCoordinatesWith(queryCrd);
            amt.updateMyCoordinatesWith(targetCrd);
        }
    }

    /**
     * Called for each complete backtracking solution. When the array is full and the new score
     * does not beat the current minimum, it returns before the costly alignment. Otherwise the
     * pairing must pass acceptByAlign without proximity. It then fills an empty slot or replaces
     * the minimum. For example, with limit 4 and scores [3.1, 2.4, 2.9, 2.6], a new 2.8 replaces
     * slot 1, and the rescan moves minPointer to slot 3 (2.6).
     */
    private void tryToSaveResult() throws AlignmentException{
        final double h=histogramScore();

        if(mapCount==mapCountMaxLimit && map[minPointer].histogram >= h  ) return;


        //addition of constraints

        addConstraints();

        if(!acceptByAlign(false))return; //proximity is turned off

       // The constraints are put into an array because ab's list is cleared by the next
       // addConstraints call.
       final AlignmentConstraint[] c=new AlignmentConstraint[ab.alignmentC.size()];
        for(int i=0; i<ab.alignmentC.size(); i++){

            c[i]=ab.alignmentC.get(i);

        }

        final PairResult p=new PairResult(h, c);
        if(mapCount==0){
            //init local.min

            map[mapCount]=p;
            minPointer=mapCount;

            mapCount++;
            return;
        }
        if(mapCount<mapCountMaxLimit){
            //put into map
            map[mapCount]=p;
            // While filling, minPointer follows the lowest score seen so far.
            if(map[minPointer].histogram > p.histogram ) minPointer=mapCount; //our config has min histogram
            mapCount++;
            return;
        }
        //here map is full
        if(map[minPointer].histogram >= p.histogram ){
            //the new one is worse
            throw new UnsupportedOperationException();
        }
        //exchange
        map[minPointer]=p;
        double minVal=map[0].histogram;
        minPointer=0;
        // Here map is full, so map.length equals mapCount and the whole array is rescanned for the
        // new minimum.
        for(int i=1; i<map.length; i++){
            if(minVal > map[i].histogram ){
                minVal=map[i].histogram;
                minPointer=i;
            }
        }


    }

    /**
     * Formats each constraint as [queryAtom,targetAtom] with 1-based indices, taking the
     * molecule-0 node as the query.
     */
    private String pairsToString(AlignmentConstraint[] a){
        int at=1;
        String s="";
        for (AlignmentConstraint element : a) {
            ShapeElementNode target = (ShapeElementNode) element.getNode1();
            ShapeElementNode query = (ShapeElementNode) element.getNode2();
            if (target.getMolID() == 0) {
                target = (ShapeElementNode) element.getNode2();
                query = (ShapeElementNode) element.getNode1();
            }

            s = s + "[" +
                    (amq.getAtomSeqInReturnedMol(query, showExtraGauss) + 1) + "," +
                    (amt.getAtomSeqInReturnedMol(target, showExtraGauss) + 1) + "]";
        }
        return s;
    }




    private void initBT(final int[] t){

        // Each position's base is its candidate count plus one. The hooks release the current
        // position's target claim around each advance, so selectedFromTarget reflects the claims
        // on the current path.
        bt=new Backtracking(t.length,t) {

            @Override
            protected void processBeforeNext() {
                Similarity3D.this.deleteAssignedToQuery(getPos());
            }

            @Override
            protected void processAfterNext() {
                Similarity3D.this.deleteAssignedToQuery(getPos());
            }

            @Override
            protected boolean good() {
                // A joker is allowed only while the number of jokers stays within n −
                // acceptedPairCountMinLimit. For example, with 5 positions and a limit of 3, at
                // most 2 jokers are allowed.
                if(activeQueryNodes[getPos()].isJoker(getValue())){
                    int jokerCount=0;
                    for(int i=0; i<activeQueryNodes.length; i++){
                        if(activeQueryNodes[i].getCount()==getValue(i))jokerCount++;
                    }

                    if(jokerCount>activeQueryNodes.length-acceptedPairCountMinLimit) return false;
                    return true;
                }
                final int targetIndex=activeQueryNodes[getPos()].getTargetIndex(getValue());
                // Each target node can be paired with one query node only; a node already claimed
                // by another position is rejected.
                if(selectedFromTarget[targetIndex]!=-1) return false;
                selectedFromTarget[targetIndex]=getPos();

                if(!checkRangeOverlap())return false;
                if(!checkTriangleInequality())return false;
                return true;
            }
        };
    }

    /**
     * similarity of the query and the given target
     * @param target target
     * @return best histogram score, or -1 if no valid pairing was found
     * @throws AlignmentException on alignment failure
     */
    public double similarity( byte[] target) throws AlignmentException {

        // Builds an AlignmentMolecule from the bytes and runs the full similarity search on it.
        return similarity(AlignmentMolecule.create(target));
    }

    /**
     * Used when no pairing is available: it runs shape optimization from the current placement and
     * stores one result with histogram −1 and its Tanimoto and coordinates, so posMax 0 can be
     * read by the coordinate getters.
     */
    private double fallBackIfNoValidResult()throws AlignmentException {
        initShapeFunction();
        ab.optimization();

        posMax=0;
        map=new PairResult[1];
        map[0]=new PairResult(-1, new AlignmentConstraint[0]);
        map[0].tanimoto=tanimoto();
        map[0].saveCoordinates();
        return -1;
    }


    /**
     * target aligned to the query as much as possible (trying to maximize shape optimization score)
     * @param tm target
     * @return best histogram score, or -1 if no valid pairing was found
     * @throws AlignmentException if no query is set, colors mismatch or alignment fails
     */
    public double similarity(AlignmentMolecule tm) throws AlignmentException {
        checkLicense();
        // The constructor adds the query, so ab holds at least one molecule unless its list was
        // changed elsewhere.
        if(ab.molecules.isEmpty())throw new AlignmentException("specify query!");


        tm.initVariables(true);
        tm.createDFIterator();

        // The first call appends the target at index 1; later calls replace it there, so one
        // object can score many targets against the same query.
        if(ab.molecules.size()==1){
            ab.addMol(tm);
        }else if(ab.molecules.size()==2){
            ab.molecules.set(1, tm);
        }else{
            throw new IllegalStateException("Molecule count mismatch");
        }
        amt=ab.getAlignmentMolecule(1);
        // Query and target must use the same coloring scheme, because node types are compared
        // through the query's colors.
        if(!amt.getColoringScheme().equals(amq.getColoringScheme())) throw new  AlignmentException("Query and target color mismatch!");
        amt=tm;
        if(!amt.isRigid()){
            final FlexibleMolecule fm=(FlexibleMolecule)amt;
            fm.setProximityEnabledNodes(fm.getProximityEnabledNodes());
        }
        targetRanges = tm.distanceRangeStore();
        // A target without distance ranges cannot be paired, so it only gets shape-optimized.
        if(targetRanges==null) return fallBackIfNoValidResult();


        activeQueryNodes=getQueryNodesMatchedToTargetType(); //restricted
        selectedFromTarget=new int[targetRanges.getSelected().length];
        for(int i=0; i<targetRanges.getSelected().length; i++){
            selectedFromTarget[i]=-1;
        }
        // For example, 5 active query nodes give ceil(2.5) = 3 required pairs; 1 active node gives
        // max(1, 2) = 2.
        acceptedPairCountMinLimit=(int)Math.ceil(activeQueryNodes.length/2.);
        acceptedPairCountMinLimit=Math.max(acceptedPairCountMinLimit, 2);

        // For example, candidate counts [2, 1, 3] give bases [3, 2, 4], which is 24 value
        // combinations before pruning.
        final int[] baseNumber=new int[activeQueryNodes.length];
        for(int i=0; i<baseNumber.length; i++){
            baseNumber[i]=activeQueryNodes[i].getCount()+1; //any one target node of the same type, or none
        }

        map=new PairResult[mapCountMaxLimit];

        mapCount=0;
        minPointer=0;

        long t=System.currentTimeMillis();
        boolean found;
        // Each pass that stores nothing relaxes the required pair count by one; passes stop after
        // the one run with a limit of 2. For example, a start of 3 tries 3, then 2.
        do{
            initBT(baseNumber);
            found=bt.findFirst();

            if(found)  for(;found;found=bt.findNext())  tryToSaveResult();

            if(mapCount==0) acceptedPairCountMinLimit--;

        }while(mapCount==0 && acceptedPairCountMinLimit>1);


        btTime=System.currentTimeMillis()-t;



        if(mapCount==0){ //fallback if no valid pairing was found

            return fallBackIfNoValidResult();

        }else{


            posMax=-1;
            double shapeMax=-1;
            bestHistogram=-1;

            // In full mode each kept solution is restored, re-fitted by pairs with proximity, then
            // shape-optimized with the target free to move. The largest overlap wins, and
            // coordinates and Tanimoto are saved only for a new maximum. The proximity fit's
            // accept/reject result is not used here. bestHistogram tracks the highest score
            // separately, so the returned map[posMax].histogram can be lower than it.
            for(int i=0; i<mapCount; i++){

                if(!fastMode){
                    addConstraints(map[i].c); //restore valid solution

                    //paired optimization
                    acceptByAlign(true);//alignment

                    amt.setEnableTranslateAndRotate(true);
                    //shape optimization
                    initShapeFunction();

                    map[i].shape=optShape();

                    if(bestHistogram==-1 || bestHistogram< map[i].histogram ) bestHistogram= map[i].histogram;
                    if(posMax==-1 || shapeMax<map[i].shape){
                        shapeMax=map[i].shape;
                        posMax=i;
                        map[i].saveCoordinates();
                        map[i].tanimoto=tanimoto();
                    }
                }else{
                    //posMax based on histogram
                    if(bestHistogram==-1 || bestHistogram< map[i].histogram ){
                        bestHistogram= map[i].histogram;
                        posMax=i;
                        addConstraints(map[i].c); //restore valid solution
                        acceptByAlign(false);
                        map[i].saveCoordinates();
                    }
                }

            }


        }
        return map[posMax].histogram;
    }
    /**
     * get overlap score after aligning query molecule.
     * the molecules should be set and similarity() method should be called
     * earlier in order to optimize overlap scores.  Overlap = Size (MolA INTERSECTION MolB)
     *
     * @return overlap of the best result
     */
    public double getBestVolumeOverlap(){
        // Returns 0 when no pairing solution was stored.
        if(mapCount==0) return 0;
        return  map[posMax].shape;
    }

    /**
     * Returns the Tanimoto coefficients for the best results
     * @return Tanimoto
     */
    public double getBestTanimoto(){
        if(mapCount==0 ) return 0;
        return  map[posMax].tanimoto;
    }

    /**
     *
     * @return the aligned molecules as fragments
     */
    public Molecule getAlignedMoleculesAsFragments() throws AlignmentException {
         // Without a stored solution, the original, unaligned molecules are fused, query first.
         if(mapCount==0){
             //not aligned
             Molecule e=amq.getMoleculeOrig().cloneMolecule();
             e.fuse(amt.getMoleculeOrig().cloneMolecule());
             return e;
         }
        // Turning off both flags lasts beyond this call and changes the atom mapping for later
        // save() calls.
        showRingCenters=false;
        showExtraGauss=false;
        Molecule m=null;
        if(posMax!=-1){
            map[posMax].loadCoordinates();
            m=save(map[posMax].shape,  shapeOptSteps, map[posMax].tanimoto,  map[posMax].histogram, false); //best shape
        }else{
            m=ab.getAlignedMoleculesAsFragments();
        }


        return m;
    }

    public long getBtTime() {
        return btTime;
    }

    /**
     * Highest histogram score among the solutions kept by the last similarity() call that stored
     * any.
     */
    public double getBestHistogram() {
        return bestHistogram;
    }

    private static class MyComp implements Comparator<Molecule> {
            String prop;

            MyComp(String prop) {
                this.prop = prop;
            }

            @Override
            public int compare(Molecule o1, Molecule o2) {
                final double d1=Double.parseDouble(o1.getProperty(prop));
                final double d2=Double.parseDouble(o2.getProperty(prop));

                if(d1-d2 <0) return 1;
                if(d1-d2>0) return -1;
                return 0;
            }

        }


}
