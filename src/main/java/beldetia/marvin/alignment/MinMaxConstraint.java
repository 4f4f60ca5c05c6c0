/*
 * Intramolecular distance constraint that switches its active potential between an expanding one
 * and a quadratic one centred on a target distance. It starts with the expanding potential, and
 * its two nodes can be set or cleared after construction.
 */
package beldetia.marvin.alignment;

/**
 *	Minmax constraint that holds a quadratic or an extending potential
 */

class MinMaxConstraint extends MolecularConstraint {
  private final QuadraticPotential qp;
  private final ExpandingPotential ep;
  
  public MinMaxConstraint(double vdw){
    double weight = 1.0; 
    qp = new QuadraticPotential(vdw, weight, 0.0);
    ep = new ExpandingPotential(weight);
    this.pot = ep;
  }
  
  public void setDist0(double dist0){
    // -1.0 is the sentinel that selects the expanding potential. Any other value becomes the
    // quadratic potential's r0; e.g. 3.2 targets 3.2.
    if(dist0 == -1.0){ // distance extending
      this.pot = ep;
    }
    else{ // distance calculation
      qp.setR0(dist0);
      this.pot = qp;
    }
  }
  
  public boolean isExtend(){
    return getPotentialType() == PotentialType.EXPANDING;
  }
  
  public String toString(){
    return super.toString()+" isExtend: "+isExtend()+" weight : "+pot.getWeight();
  }
  
  public void setAtom1(ShapeElementNode atom){
    this.node1 = atom;
  }

  public void setAtom2(ShapeElementNode atom){
    this.node2 = atom;
  }
  
  public void resetNodes() {
    this.node1 = null;
    this.node2 = null;
  }
  
}
