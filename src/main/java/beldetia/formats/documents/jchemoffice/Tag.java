package beldetia.formats.documents.jchemoffice;

/**
 * A name/value tag attached to a PowerPoint shape.
 */
class Tag {

    /**
     * Both are fixed at construction; null is not rejected.
     */
    private final String name;
    private final String value;

    Tag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
