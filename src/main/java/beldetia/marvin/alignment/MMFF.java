/*
 * Adapts an MMFF94 force field to ForceFieldInterface, so that alignment code can get torsion and
 * long-range energies and gradients for atom pairs and run a geometry optimization. init must run
 * first: it sets up the force field for a molecule and caches the component list that the dihedral
 * methods filter by central bond. Coordinates pass between a per-atom double[n][3] array and the
 * force field's flat variable array of length 3n.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.TorsionComponent;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * MMFF94 interface for alignment and pharmacophore search 
 */

class MMFF implements ForceFieldInterface {
  private MMFF94 mmff = null;
  private Vector<MMFFComponent> torsions = null;
  
  MMFF() throws MMFF94Exception{
    mmff = new MMFF94();
  }
  
  public void init(Molecule m){
    mmff.init(m);
    // Cached list scanned by getTorsionComponents; it is null until init runs, and each entry is
    // later cast to TorsionComponent.
    torsions = mmff.getMMFFComponents(104);
  }
  
  public double dihedralEnergy(int a1, int a2){
    double e = 0.0;
    Vector<TorsionComponent> t = getTorsionComponents(a1,a2);
    for(int i=0;i<t.size();i++){
      e += t.get(i).getEnergy();
    }
    return e;
  }
  
  public double dihedralGradient(int a1, int a2){
    double dE = 0.0;
    Vector<TorsionComponent> t = getTorsionComponents(a1,a2);
    for(int i=0;i<t.size();i++){
      // Energy is evaluated before the derivative is read, its return value is discarded, and only
      // the first derivative entry is summed.
      t.get(i).getEnergy();
      dE += t.get(i).getDerivative()[0];
    }
    return dE;
  }
  
  private Vector<TorsionComponent> getTorsionComponents(int a1, int a2){
    Vector<TorsionComponent> dih = new Vector<TorsionComponent>();
    for(int i=0;i<torsions.size();i++){
      TorsionComponent iTors = (TorsionComponent)torsions.get(i);
      int[] idx = iTors.getInternalCoordinates()[0].getAtomIndeces();
      // Matches only torsions whose middle atoms are a1 then a2 in that order, so a torsion stored
      // as a2-a1 is not included.
      if(idx[1]==a1 && idx[2]==a2){
        dih.add(iTors);
      }
    }
    return dih;
  }
  
  public double longRangeEnergy(int a1, int a2){
    return mmff.getLongRange_E(a1,a2);
  }
  
  public double longRangeGradient(int a1, int a2){
    return mmff.getLongRange_dE(a1,a2);
  }
  
  public double[][] optimize(){
    try{
      mmff.optimize();
    }catch(GradientOptimization.GradientOptimizationException e){
      // A failed optimization is only reported on stderr, and the current coordinates are still
      // returned.
      System.err.println("Optimization failed!");
    }
    return getCoordinates();
  }
  
  public void setGradientRMSLimit(double gradientRMSLimit){
    mmff.setGradientRMSLimit(gradientRMSLimit);
  }
  
  public double[][] getCoordinates(){
    double[] var = mmff.getVariables();
    // Integer division drops trailing values when the variable count is not a multiple of three;
    // e.g. 9 variables give 3 atoms.
    double[][] crd = new double[var.length/3][3];
    for(int i=0, j=0; i<crd.length; i++){
      crd[i][0] = var[j++];
      crd[i][1] = var[j++];
      crd[i][2] = var[j++];
    }
    return crd;
  }
  
  public void setCoordinates(double[][] crd){
    double[] var = new double[3*crd.length];
    for(int i=0; i<crd.length; i++){
      var[3*i] = crd[i][0];
      var[3*i+1] = crd[i][1];
      var[3*i+2] = crd[i][2];
    }
    mmff.copyCoordinatesFrom(var);
  }
  
}
