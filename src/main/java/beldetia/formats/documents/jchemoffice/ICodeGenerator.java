/*
 * Declares no members; CodeGenerator implements it and has only static methods.
 */
package beldetia.formats.documents.jchemoffice;

interface ICodeGenerator {
}
