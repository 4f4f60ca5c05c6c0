package beldetia.util;

/**
 * Command-line argument reader for tools that take short ({@code -x}) and long ({@code --name})
 * options followed by parameters. Every argument that a lookup returns is marked used, so a
 * repeated {@link #find(char, String)} reaches the next occurrence of the option and
 * {@link #getUnused()} gives what no lookup has taken. Positions returned by {@code find} are
 * indices into the argument array; the parameters of an option follow it at position + 1,
 * position + 2 ...
 */
public class CmdLine {

    private final String[] args;
    private final boolean[] used;
    private final int[] paramCounts;
    /** Range searched by the lookups: the whole line, or the locked dynamic block. */
    private int from;
    private int to;
    /**
     * Start of the last locked block; -1 makes the first lock search from position 0.
     */
    private int lastBlock = -1;

    /**
     * Creates a reader of the given arguments.
     * @param args the command-line arguments
     */
    public CmdLine(String[] args) {
        // A null array reads as no arguments, and the copy is private to this reader.
        this.args = args == null ? new String[0] : args.clone();
        used = new boolean[this.args.length];
        paramCounts = new int[this.args.length];
        from = 0;
        to = this.args.length;
    }

    /** Returns true if there are no arguments. */
    public boolean isEmpty() {
        return args.length == 0;
    }

    /**
     * Tells whether the option is given; the first unused occurrence is taken.
     * @param c the short option letter
     * @param name the long option name
     * @return true if found
     */
    public boolean exists(char c, String name) {
        return find(c, name) != -1;
    }

    /**
     * Finds the next unused occurrence of an option without parameters.
     * @return its position, or -1
     */
    public int find(char c, String name) {
        // No parameters are taken; values after the option stay unused for later lookups.
        return find(c, name, 0, 0);
    }

    /**
     * Finds the next unused occurrence of an option that takes exactly {@code n} parameters.
     * @return its position, or -1
     */
    public int find(char c, String name, int n) {
        return find(c, name, n, n);
    }

    /**
     * Finds the next unused occurrence of an option that takes between {@code min} and
     * {@code max} parameters ({@code max} -1: no upper limit). Parameters are the arguments after
     * the option up to the next option or the limit; the option and its parameters are marked
     * used, and {@link #getParamCount(int)} tells how many were taken.
     * @return the position of the option, or -1 if it is not given
     * @throws IllegalArgumentException if fewer than {@code min} parameters follow it
     */
    public int find(char c, String name, int min, int max) {
        // Only the locked range is searched, the whole line when unlocked.
        for (int i = from; i < to; i++) {
            if (!used[i] && matches(args[i], c, name)) {
                int n = 0;
                // Parameters end at the range end, at max, at a used argument or at the next
                // option. "-i a b -o" with max -1 gives n = 2.
                while (i + n + 1 < to && (max < 0 || n < max)
                        && !used[i + n + 1] && !isOption(args[i + n + 1])) {
                    n++;
                }
                // The throw comes before anything is marked, so the option stays unused.
                if (n < min) {
                    throw new IllegalArgumentException("Option " + args[i] + " needs " + min
                            + (min == 1 ? " parameter" : " parameters"));
                }
                // The bound is inclusive: the option and its n parameters.
                for (int k = i; k <= i + n; k++) {
                    used[k] = true;
                }
                // The count is stored at the option's position; positions never returned by find
                // read 0.
                paramCounts[i] = n;
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the occurrences of an option (used or not) in the whole line.
     */
    public int countFlag(char c, String name) {
        int count = 0;
        // This ignores both the block lock and the used marks.
        for (String a : args) {
            if (matches(a, c, name)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the single parameter of the next occurrence of an option.
     * @return the parameter, or null if the option or its parameter is missing
     */
    public String getParamString(char c, String name) {
        int pos;
        try {
            pos = find(c, name, 1);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Exactly one parameter was taken, so pos + 1 is in range.
        return pos == -1 ? null : args[pos + 1];
    }

    /**
     * Returns the number of parameters taken by the option found at the position.
     */
    public int getParamCount(int pos) {
        return paramCounts[pos];
    }

    /**
     * Returns the argument at the position and marks it used.
     * @return the argument, or null if the position is out of range
     */
    public String getString(int pos) {
        // This ignores the block lock and reads used arguments too.
        if (pos < 0 || pos >= args.length) {
            return null;
        }
        used[pos] = true;
        return args[pos];
    }

    /**
     * Returns the argument at the position as an integer.
     * @throws NumberFormatException if it is not an integer
     */
    public int getInt(int pos) {
        String s = getString(pos);
        if (s == null) {
            throw new NumberFormatException("missing integer parameter");
        }
        // Surrounding spaces are tolerated.
        return Integer.parseInt(s.trim());
    }

    /**
     * Returns the argument at the position as a float.
     * @throws NumberFormatException if it is not a number
     */
    public float getFloat(int pos) {
        String s = getString(pos);
        if (s == null) {
            throw new NumberFormatException("missing numeric parameter");
        }
        return Float.parseFloat(s.trim());
    }

    /**
     * Returns the i-th file name of the leading arguments, those before the first option, as in
     * {@code tool <file1> <file2> [options]}, and marks it used.
     * @param i the index among the leading arguments
     * @return the file name, or null if there are fewer leading arguments
     */
    public String getFileName(int i) {
        int k = 0;
        // The scan stops at the first option. Used leading arguments still count in k, so indices
        // stay stable.
        for (int j = 0; j < args.length && !isOption(args[j]); j++) {
            if (k == i) {
                used[j] = true;
                return args[j];
            }
            k++;
        }
        return null;
    }

    /**
     * Returns the first argument not yet taken by any lookup and marks it used.
     * @return the argument, or null if every argument is used
     */
    public String getUnused() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    /**
     * Restricts the lookups to the next block that starts with the given option and lasts until
     * its next occurrence (or the end of the line), so that the options written after, for
     * example, each {@code -k} belong to that {@code -k}.
     * @return the start of the block, or -1 if no further block exists (the lookups then find
     *         nothing until {@link #unlockDynamicBlock()})
     */
    public int lockDynamicBlock(char c, String name) {
        int start = -1;
        // The scan starts after the previous block's start, over the whole line regardless of the
        // current lock, so each call advances one block.
        for (int i = lastBlock + 1; i < args.length; i++) {
            if (matches(args[i], c, name)) {
                start = i;
                break;
            }
        }
        if (start == -1) {
            // An empty range makes lookups find nothing. lastBlock is unchanged, so later calls
            // also return -1.
            from = to = args.length;
            return -1;
        }
        int end = args.length;
        // The block ends before the next occurrence. "-k a -x -k b" gives blocks [0,3) and [3,5).
        for (int i = start + 1; i < args.length; i++) {
            if (matches(args[i], c, name)) {
                end = i;
                break;
            }
        }
        lastBlock = start;
        // The block starts at the option itself, so a find for it inside the block succeeds.
        from = start;
        to = end;
        return start;
    }

    /**
     * Lets the lookups search the whole line again.
     */
    public void unlockDynamicBlock() {
        // lastBlock is kept, so the next lock continues after the last block.
        from = 0;
        to = args.length;
    }

    private static boolean matches(String arg, char c, String name) {
        // A null name means the option has no long form.
        return arg.equals("-" + c) || (name != null && arg.equals("--" + name));
    }

    /** An option starts with '-' and is not a negative number nor a lone "-" (standard input). */
    private static boolean isOption(String arg) {
        if (arg.length() < 2 || arg.charAt(0) != '-') {
            return false;
        }
        char d = arg.charAt(1);
        // The rule matches CLQ: "-5" and "-.5" are numbers, so they stay parameters.
        return !(Character.isDigit(d) || d == '.');
    }
}
