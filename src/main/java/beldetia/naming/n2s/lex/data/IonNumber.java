package beldetia.naming.n2s.lex.data;

/**
 * A charge written in brackets, e.g. "(2+)" or "(-1)".
 */
public class IonNumber extends Locant {

    public IonNumber(int charge) {
        this.value = charge;
    }

    public int getCharge() {
        return value;
    }

    @Override
    public String toString() {
        // The sign goes after the number: -2 gives "2-", 1 gives "1+", 0 gives "0+".
        return Math.abs(value) + (value < 0 ? "-" : "+");
    }
}
