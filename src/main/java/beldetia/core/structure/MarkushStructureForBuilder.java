package beldetia.core.structure;

/**
 * A Markush structure (a root structure with R-group definitions) that the structure builders
 * produce.
 */
public interface MarkushStructureForBuilder extends StructureForBuilder {
}
