package beldetia.sss.search.rg;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group definition of the query: its members and R-logic.
 */
public class RgGroup {

    /**
     * Members are added only from within the package while the query is built, and they keep that
     * order.
     */
    private final List<RgMember> members = new ArrayList<>();
    private final String occurrence;
    private final int dependency;
    private final boolean restH;

    /**
     * @param occurrence the occurrence range ("" if not set)
     * @param dependency the id of the R-group this one depends on (if R this then R that), 0 if none
     * @param restH the rest-H flag
     */
    public RgGroup(String occurrence, int dependency, boolean restH) {
        // Null is stored as the empty string, so getOccurrence never returns null.
        this.occurrence = occurrence == null ? "" : occurrence;
        this.dependency = dependency;
        this.restH = restH;
    }

    void addMember(RgMember m) {
        members.add(m);
    }

    public int getMemberCount() {
        return members.size();
    }

    public RgMember getMember(int i) {
        return members.get(i);
    }

    public String getOccurrence() {
        return occurrence;
    }

    public int getDependency() {
        return dependency;
    }

    public boolean isRestH() {
        return restH;
    }
}
