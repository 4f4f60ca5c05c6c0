/*
 * Holds thirteen independent boolean requests, all false at first, each saying one kind of
 * molecule data must be computed before matching. fill merges another indicator into this one by
 * ORing each flag, so a request, once set, stays set until clear resets all thirteen. toString
 * lists every flag under its field name.
 */
package beldetia.sss.search;

import com.google.common.base.Objects;

/**
 * Contains initialization requests for molecule. Only molecules data that is needed will be initialized during matching.
 */
public class InitializationIndicator {
    public boolean isAromaticityNeeded = false;

    public boolean isChiralityNeeded = false;

    public boolean isMapNeeded = false;

    public boolean isHydrogenCountNeeded = false;

    public boolean isRingMembershipNeeded = false;

    public boolean isRingCountNeeded = false;

    public boolean isRingBondCountNeeded = false;

    public boolean isExplicitConnectionsNeeded = false;

    public boolean isValenceNeeded = false;

    public boolean isConnectionNeeded = false;

    public boolean isRingSizeNeeded = false;

    public boolean isAllHydrogensNeeded = false;

    /**
     * Any new flag must also be handled in fill, clear and toString, or merges will drop it and
     * logs will not show it.
     */
    public boolean isDoubleBondStereoNeeded = false;

    /**
     * Mark to initialize, common parameters
     *
     * @param ii the initialization indicator (optional)
     */
    public void fill(InitializationIndicator ii) {
        // A null argument adds no requests, so callers can pass an optional indicator without
        // checking it first.
        if (ii == null) {
            return;
        }

        // Each flag is ORed, never assigned, so merging can only turn requests on. For example,
        // false here and true in ii gives true, while true here and false in ii stays true.
        // Merging several indicators in any order gives the same result.
        isAromaticityNeeded |= ii.isAromaticityNeeded;
        isChiralityNeeded |= ii.isChiralityNeeded;
        isConnectionNeeded |= ii.isConnectionNeeded;
        isExplicitConnectionsNeeded |= ii.isExplicitConnectionsNeeded;
        isHydrogenCountNeeded |= ii.isHydrogenCountNeeded;
        isMapNeeded |= ii.isMapNeeded;
        isRingCountNeeded |= ii.isRingCountNeeded;
        isRingBondCountNeeded |= ii.isRingBondCountNeeded;
        isRingMembershipNeeded |= ii.isRingMembershipNeeded;
        isRingSizeNeeded |= ii.isRingSizeNeeded;
        isValenceNeeded |= ii.isValenceNeeded;
        isAllHydrogensNeeded |= ii.isAllHydrogensNeeded;
        isDoubleBondStereoNeeded |= ii.isDoubleBondStereoNeeded;
    }

    /**
     * Clears all initialization requests.
     */
    public void clear() {
        // Resetting is the only way shown to turn a request off again after fill has set it.
        isAromaticityNeeded = false;
        isChiralityNeeded = false;
        isConnectionNeeded = false;
        isExplicitConnectionsNeeded = false;
        isHydrogenCountNeeded = false;
        isMapNeeded = false;
        isRingCountNeeded = false;
        isRingBondCountNeeded = false;
        isRingMembershipNeeded = false;
        isRingSizeNeeded = false;
        isValenceNeeded = false;
        isAllHydrogensNeeded = false;
        isDoubleBondStereoNeeded = false;
    }

    @Override
    public String toString() {
        // The output has the form InitializationIndicator{isAromaticityNeeded=false, ...}, with
        // the fields in declaration order.
        return Objects.toStringHelper(this)
                .add("isAromaticityNeeded", isAromaticityNeeded)
                .add("isChiralityNeeded", isChiralityNeeded)
                .add("isMapNeeded", isMapNeeded)
                .add("isHydrogenCountNeeded", isHydrogenCountNeeded)
                .add("isRingMembershipNeeded", isRingMembershipNeeded)
                .add("isRingCountNeeded", isRingCountNeeded)
                .add("isRingBondCountNeeded", isRingBondCountNeeded)
                .add("isExplicitConnectionsNeeded", isExplicitConnectionsNeeded)
                .add("isValenceNeeded", isValenceNeeded)
                .add("isConnectionNeeded", isConnectionNeeded)
                .add("isRingSizeNeeded", isRingSizeNeeded)
                .add("isAllHydrogensNeeded", isAllHydrogensNeeded)
                .add("isDoubleBondStereoNeeded", isDoubleBondStereoNeeded)
                .toString();
    }
}
